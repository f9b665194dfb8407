/*
 * Tests the weekly true-up service over an embedded H2 database, with cloud requests captured by
 * MockRestServiceServer. It seeds grant periods, runs the service twice against a refusing cloud
 * and twice against an accepting one. It then checks that every attempt sent the same signed
 * report, with the right high-water mark, until the cloud acknowledged it. record() saves each
 * request body, so the report can be compared across attempts and its signature checked with the
 * gateway's public key.
 */
package dev.ralvonex.ing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ralvonex.ing.crypto.SigningKeyConfiguration;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestClient;

class WeeklyTrueUpServiceTest {
    /**
     * Start of the previous full week: on a Wednesday, previousOrSame gives this Monday and minus
     * seven days gives last Monday; on a Monday it gives the Monday a week earlier, at 00:00 UTC.
     */
    private static final Instant WEEK_START = LocalDate.now(ZoneOffset.UTC)
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(7)
            .atStartOfDay().toInstant(ZoneOffset.UTC);
    private static final String TRUE_UP = "https://localhost:9/control/v1/enterprise/true-up";

    private final EmbeddedDatabase database = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2)
            .generateUniqueName(true).addScript("schema.sql").build();
    private final JdbcTemplate jdbc = new JdbcTemplate(database);
    /**
     * Used both to read request bodies and to write the unsigned report again when checking the
     * signature.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final RestClient.Builder builder = RestClient.builder().baseUrl("https://localhost:9");
    private final MockRestServiceServer cloud = MockRestServiceServer.bindTo(builder).build();
    /**
     * Every body received, in arrival order across both phases.
     */
    private final List<Map<String, Object>> reports = new ArrayList<>();

    @AfterEach
    void shutDown() {
        database.shutdown();
    }

    @Test
    void reportsTheSignedHighWaterMarkAndResendsTheSameIdUntilAcknowledged() throws Exception {
        // Hours count from WEEK_START, and the reported interval spans hours 0 to 168.
        period("i1", -48, 96, null);
        period("i1", 12, 36, null);       // the same installation twice still counts once, until 96
        period("i2", 48, 63, null);
        period("i2", 55, 62, null);
        period("i3", 63, 144, null);      // back to back with i2
        period("i4", 60, 480, 66L);       // released early
        period("i5", 80, 100, null);
        period("i6", -24, 120, -12L);     // released before the week began
        period("i7", -120, -24, null);    // ended before the week began
        // The private half becomes the service's active key ing-1, and the public half is kept to
        // check the report's signature.
        KeyPair gateway = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        WeeklyTrueUpService service = new WeeklyTrueUpService(jdbc,
                new SigningKeyConfiguration.SigningKeys("ing-1", gateway.getPrivate(), Map.of()),
                mapper, new MockEnvironment()
                        .withProperty("ralvonex.ing.cloud.base-url", "https://localhost:9")
                        .withProperty("ralvonex.ing.cloud.service-token", "service-token")
                        .withProperty("ralvonex.ing.cloud.license-id", "0d9e8f7a-6b5c-4d3e-8f2a-1b0c9d8e7f6a"),
                builder.build());

        // Both attempts are answered 403, and record() checks and stores each body.
        cloud.expect(ExpectedCount.times(2), requestTo(TRUE_UP)).andExpect(this::record)
                .andRespond(withStatus(HttpStatus.FORBIDDEN));
        service.submitPreviousWeek();
        service.submitPreviousWeek();
        cloud.verify();
        // The report stays unsubmitted after refusals; queryForObject needs exactly one row, so
        // the second attempt reused the stored report instead of adding one.
        assertThat(submittedAt()).isNull();

        // reset drops the earlier expectations; the report id from the first refused attempt must
        // come back as the Idempotency-Key.
        cloud.reset();
        String reportId = String.valueOf(reports.getFirst().get("reportId"));
        cloud.expect(requestTo(TRUE_UP)).andExpect(header("Idempotency-Key", reportId)).andExpect(this::record)
                .andRespond(withSuccess());
        service.submitPreviousWeek();
        // Only one request is expected, so after the acknowledgment this run must send nothing.
        service.submitPreviousWeek();
        cloud.verify();
        assertThat(submittedAt()).isNotNull();

        // Three identical bodies, signature and report id included, so the report is built once
        // and resent as stored.
        assertThat(reports).hasSize(3).allSatisfy(report -> assertThat(report).isEqualTo(reports.getFirst()));
        // A TreeMap writes its keys in sorted order, so the signature verifying over it shows the
        // signed bytes are the report without its signature field, keys sorted.
        Map<String, Object> report = new TreeMap<>(reports.getFirst());
        // The mark is 3: i1 covers hours 0 to 96, i2 48 to 63, i3 63 to 144, i4 60 to 66, i5 80 to
        // 100. Hours 60 to 63 hold i1, i2 and i4; counting i2 twice, joining i2 to i3 at 63, or
        // ignoring i4's release would each give 4.
        assertThat(report).containsEntry("maxConcurrentActiveInstallations", 3)
                .containsEntry("intervalStart", WEEK_START.toString())
                .containsEntry("intervalEnd", WEEK_START.plus(Duration.ofDays(7)).toString());
        // The signature is URL-safe base64, and remove takes it out before the report is written
        // again.
        byte[] signature = Base64.getUrlDecoder().decode(String.valueOf(report.remove("signature")));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(gateway.getPublic());
        verifier.update(mapper.writeValueAsBytes(report));
        assertThat(verifier.verify(signature)).isTrue();
    }

    private void record(ClientHttpRequest request) throws IOException {
        // The cast gives access to the raw body bytes that MockClientHttpRequest keeps.
        Map<String, Object> body = mapper.readValue(((MockClientHttpRequest) request).getBodyAsBytes(),
                new TypeReference<>() { });
        // Each request must carry its report id as the Idempotency-Key and the configured service
        // token as a bearer token.
        assertThat(request.getHeaders().getFirst("Idempotency-Key")).isEqualTo(body.get("reportId"));
        assertThat(request.getHeaders().getFirst("Authorization")).isEqualTo("Bearer service-token");
        reports.add(body);
    }

    /** A grant period from and until the given hours after the week's start, released at the last. */
    private void period(String installation, long fromHour, long untilHour, Long releasedHour) {
        // A null release hour leaves released_at NULL, meaning the period was never released.
        jdbc.update("INSERT INTO ing_grant_period (grant_id, installation_id, valid_from, valid_until, released_at) "
                + "VALUES (?, ?, ?, ?, ?)", UUID.randomUUID().toString(), installation, at(fromHour), at(untilHour),
                releasedHour == null ? null : at(releasedHour));
    }

    private static Timestamp at(long hours) {
        return Timestamp.from(WEEK_START.plus(Duration.ofHours(hours)));
    }

    private Timestamp submittedAt() {
        // Fails unless ing_true_up holds exactly one row.
        return jdbc.queryForObject("SELECT submitted_at FROM ing_true_up", Timestamp.class);
    }
}
