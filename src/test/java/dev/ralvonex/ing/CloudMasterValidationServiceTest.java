/*
 * Tests the master validation service over an embedded H2 database built from schema.sql and a
 * RestClient whose requests are answered by MockRestServiceServer. It checks that a refused or
 * unverifiable answer leaves only the instance id in ing_state. Each call to service() builds a
 * new service object, so anything reused between runs has to come from the table. state() reads
 * the whole table as key=value strings, and cloud.verify() confirms that every expected request
 * arrived.
 */
package dev.ralvonex.ing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

class CloudMasterValidationServiceTest {
    /**
     * Must equal the configured license-id, which the request's licenseId and the signed payload's
     * licenseId are both checked against.
     */
    private static final String LICENSE = "0d9e8f7a-6b5c-4d3e-8f2a-1b0c9d8e7f6a";

    /**
     * A unique name gives each test its own database, since JUnit builds a new instance per test
     * method; shutDown drops it afterwards.
     */
    private final EmbeddedDatabase database = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2)
            .generateUniqueName(true).addScript("schema.sql").build();
    private final JdbcTemplate jdbc = new JdbcTemplate(database);
    /**
     * Nothing listens at this URL, because the mock server bound on the next line replaces this
     * builder's request factory; binding happens at field initialisation, before any service()
     * call builds a client from it.
     */
    private final RestClient.Builder builder = RestClient.builder().baseUrl("https://localhost:9");
    private final MockRestServiceServer cloud = MockRestServiceServer.bindTo(builder).build();
    /**
     * These are the cloud settings the service reads; the instance-id property is absent unless a
     * test sets it, as the third test does.
     */
    private final MockEnvironment environment = new MockEnvironment()
            .withProperty("ralvonex.ing.cloud.base-url", "https://localhost:9")
            .withProperty("ralvonex.ing.cloud.service-token", "service-token")
            .withProperty("ralvonex.ing.cloud.license-id", LICENSE)
            .withProperty("ralvonex.ing.cloud.signing-key-id", "cloud-1")
            .withProperty("ralvonex.ing.cloud.signing-public-key-base64",
                    "MCowBQYDK2VwAyEAI7UB9h3Bm92bOAj6DMJvkMiFsv/bGfpvnoGZyjoODmc=");

    @AfterEach
    void shutDown() {
        database.shutdown();
    }

    @Test
    void aRefusalStoresNothingButTheInstanceIdWhichLaterRunsReuse() {
        // Exactly two POSTs are expected and each is answered 403; the ingInstanceId matcher reads
        // the table when the request arrives, so the id sent must already be stored, and the
        // second run must send that same id; activeInstallations is 0 because the fresh database
        // holds no installations.
        cloud.expect(ExpectedCount.times(2), requestTo("https://localhost:9/control/v1/enterprise/validate"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(header("Authorization", "Bearer service-token"))
                .andExpect(jsonPath("$.licenseId").value(LICENSE))
                .andExpect(jsonPath("$.activeInstallations").value(0))
                .andExpect(request -> jsonPath("$.ingInstanceId").value(state().getFirst().split("=")[1])
                        .match(request))
                .andRespond(withStatus(HttpStatus.FORBIDDEN));
        service().validateMaster();
        // A second, separate service object proves the id survives through the database rather
        // than in memory.
        service().validateMaster();
        cloud.verify();
        assertThat(state()).singleElement().asString().startsWith("ing_instance_id=");
    }

    @Test
    void anAnswerWhoseSignatureDoesNotVerifyStoresNothing() {
        // An ACTIVE answer with a grace deadline 86,400 seconds (one day) ahead, so the payload
        // itself would be accepted if its signature verified.
        String payload = """
            {"licenseId":"%s","status":"ACTIVE","validatedAt":"%s","graceUntil":"%s",
             "maxConcurrentActiveInstallations":25}""".formatted(LICENSE, Instant.now(),
                Instant.now().plusSeconds(86_400));
        // 64 bytes, URL-safe base64 without padding, under the configured key id cloud-1, so the
        // refusal must come from the signature check and not from key lookup.
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);
        cloud.expect(requestTo("https://localhost:9/control/v1/enterprise/validate"))
                .andRespond(withSuccess("{\"payload\":" + payload + ",\"signature\":{\"algorithm\":\"Ed25519\","
                        + "\"keyId\":\"cloud-1\",\"value\":\"" + signature + "\"}}", MediaType.APPLICATION_JSON));
        service().validateMaster();
        cloud.verify();
        assertThat(state()).singleElement().asString().startsWith("ing_instance_id=");
    }

    @Test
    void aConfiguredInstanceIdThatDiffersFromTheStoredOneIsRefusedBeforeAnyCall() {
        // Stores an id first, so the service finds one already present when the configured id is
        // set on the next line.
        jdbc.update("INSERT INTO ing_state (state_key, state_value) VALUES ('ing_instance_id', ?)",
                "11111111-1111-4111-8111-111111111111");
        environment.setProperty("ralvonex.ing.instance-id", "22222222-2222-4222-8222-222222222222");
        // No request expectation is set, so verify() after this run passes only when no call
        // reached the cloud.
        service().validateMaster();
        cloud.verify();
        // The stored id is neither replaced by the configured one nor joined by another row.
        assertThat(state()).containsExactly("ing_instance_id=11111111-1111-4111-8111-111111111111");
    }

    private CloudMasterValidationService service() {
        // builder.build() yields a client routed to the mock server; a new ObjectMapper is passed
        // each time.
        return new CloudMasterValidationService(jdbc, new ObjectMapper(), environment, builder.build());
    }

    private List<String> state() {
        // Ordering by key keeps the list, and so getFirst above, deterministic.
        return jdbc.query("SELECT state_key, state_value FROM ing_state ORDER BY state_key",
                (rs, row) -> rs.getString(1) + "=" + rs.getString(2));
    }
}
