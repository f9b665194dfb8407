/*
 * Asks a cloud control service to validate the master license and checks the Ed25519 signature on
 * its answer before trusting any field. It then stores the license status, grace deadline,
 * validation time and seat limit in the ing_state table. validateMaster runs once when the
 * application is ready and then every hour. It does nothing unless the base URL, token, license
 * id, key id and public key are all configured. The request carries a persistent instance UUID and
 * a live count of installations that hold open grant periods. Any failure is only logged, so the
 * values cached by the last successful run stay in the table.
 */
package dev.ralvonex.ing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class CloudMasterValidationService {
    private static final Logger LOG = Logger.getLogger(CloudMasterValidationService.class.getName());
    private final JdbcTemplate jdbc;
    private final ObjectMapper mapper;
    private final String baseUrl;
    private final String token;
    private final String licenseId;
    private final String configuredInstanceId;
    private final String version;
    private final String signingKeyId;
    /**
     * Null when no key is configured; validateMaster then returns at once instead of calling the
     * cloud.
     */
    private final PublicKey signingKey;
    /**
     * Null when built through the public constructor, in which case each validation run creates
     * its own client from baseUrl.
     */
    private final RestClient injectedCloudClient;

    /**
     * Spring uses this constructor, so no client is injected.
     */
    @Autowired
    public CloudMasterValidationService(JdbcTemplate jdbc, ObjectMapper mapper, Environment environment) {
        this(jdbc, mapper, environment, null);
    }

    CloudMasterValidationService(
            JdbcTemplate jdbc,
            ObjectMapper mapper,
            Environment environment,
            RestClient injectedCloudClient) {
        this.jdbc = jdbc;
        this.mapper = mapper;
        // Blank or missing cloud settings become empty strings and quietly turn validation off. A
        // non-blank but malformed public key instead fails construction, because publicKey throws.
        this.baseUrl = environment.getProperty("ralvonex.ing.cloud.base-url", "").trim();
        this.token = environment.getProperty("ralvonex.ing.cloud.service-token", "").trim();
        this.licenseId = environment.getProperty("ralvonex.ing.cloud.license-id", "").trim();
        this.configuredInstanceId = environment.getProperty("ralvonex.ing.instance-id", "").trim();
        // Not trimmed, unlike the other settings; it falls back to "0.1.0".
        this.version = environment.getProperty("ralvonex.ing.version", "0.1.0");
        this.signingKeyId = environment.getProperty("ralvonex.ing.cloud.signing-key-id", "").trim();
        this.signingKey = publicKey(environment.getProperty("ralvonex.ing.cloud.signing-public-key-base64", ""));
        this.injectedCloudClient = injectedCloudClient;
    }

    /**
     * The cron fields start with seconds, so this fires at second 0 of minute 15 of every hour, in
     * UTC. The event listener adds one run at startup.
     */
    @Scheduled(cron = "0 15 * * * *", zone = "UTC")
    @EventListener(ApplicationReadyEvent.class)
    public void validateMaster() {
        if (baseUrl.isBlank() || token.isBlank() || licenseId.isBlank()
                || signingKey == null || signingKeyId.isBlank()) return;
        try {
            // Throws for a license id that is not a UUID; the catch below logs the failure and
            // nothing is stored.
            UUID.fromString(licenseId);
            URIValidator.requireHttpsOrigin(baseUrl);
            Map<String, Object> request = Map.of("licenseId", licenseId,
                    "ingInstanceId", instanceId(), "softwareVersion", version,
                    "activeInstallations", activeInstallations());
            RestClient cloudClient = injectedCloudClient == null
                    ? RestClient.create(baseUrl) : injectedCloudClient;
            JsonNode response = cloudClient.post()
                    .uri("/control/v1/enterprise/validate")
                    .headers(headers -> headers.setBearerAuth(token))
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(request)
                    .retrieve()
                    .body(JsonNode.class);
            // The signature is checked before any payload field is read, so the checks that follow
            // only ever see signed data.
            if (!verify(response)) {
                throw new IllegalStateException("Cloud master entitlement signature is invalid");
            }
            JsonNode payload = response.path("payload");
            // asText gives "" for a missing field, so a payload without licenseId is rejected
            // here.
            if (!licenseId.equals(payload.path("licenseId").asText())) {
                throw new IllegalStateException("Cloud entitlement is for another license");
            }
            String status = payload.path("status").asText();
            // A missing or malformed timestamp reaches Instant.parse as "" or bad text and throws,
            // which ends the run without any write.
            Instant validatedAt = Instant.parse(payload.path("validatedAt").asText());
            Instant graceUntil = Instant.parse(payload.path("graceUntil").asText());
            // A missing or non-numeric seat limit reads as -1 and is rejected below; 0 is
            // accepted.
            int maxSeats = payload.path("maxConcurrentActiveInstallations").asInt(-1);
            Instant now = Instant.now();
            // This allows up to 5 minutes of clock skew ahead and at most 24 hours behind. With
            // now = 12:00, a validatedAt of 12:04 passes, while 12:06 or 11:59 on the previous day
            // fails.
            if (validatedAt.isAfter(now.plusSeconds(300))
                    || validatedAt.isBefore(now.minusSeconds(86_400))) {
                throw new IllegalStateException("Cloud master entitlement validation time is stale");
            }
            if (maxSeats < 0) {
                throw new IllegalStateException("Cloud license seat limit is missing or invalid");
            }
            // 90 days is 7,776,000 seconds. With validatedAt at day 0, a graceUntil on day 91 is
            // rejected.
            if (graceUntil.isAfter(validatedAt.plusSeconds(90L * 86_400))) {
                throw new IllegalStateException("Cloud master entitlement exceeds the 90-day grace limit");
            }
            // Any status other than ACTIVE stores epoch as the grace deadline, so the cached grace
            // is already over. The status itself is still stored.
            if (!"ACTIVE".equals(status)) graceUntil = Instant.EPOCH;
            // MERGE ... KEY(state_key) upserts one row per key, so repeated runs overwrite the
            // same four rows.
            jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                    "master_grace_until", graceUntil.toString());
            jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                    "master_license_status", status);
            jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                    "master_last_validated_at", validatedAt.toString());
            jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                    "master_max_active_installations", Integer.toString(maxSeats));
        } catch (Exception exception) {
            // Only the exception's class name is logged, not its message.
            LOG.log(Level.WARNING,
                    "ING master-license validation failed; cached grace remains in effect category={0}",
                    exception.getClass().getSimpleName());
        }
    }

    /**
     * Counts each installation once if it has a grant period covering now, using the half-open
     * range valid_from <= now < valid_until, with no release time. A null count is treated as 0.
     */
    private long activeInstallations() {
        Instant now = Instant.now();
        Long active = jdbc.queryForObject("SELECT COUNT(DISTINCT installation_id) FROM ing_grant_period "
                        + "WHERE valid_from <= ? AND valid_until > ? AND released_at IS NULL",
                Long.class, now, now);
        return active == null ? 0L : active;
    }

    /**
     * A stored id always wins. A configured id that differs from the stored one throws, and when
     * nothing is stored the configured id or a fresh random UUID is saved. UUID.fromString
     * normalizes the configured text to the canonical lowercase form before the comparison.
     */
    private String instanceId() {
        List<String> rows = jdbc.query("SELECT state_value FROM ing_state WHERE state_key = 'ing_instance_id'",
                (rs, row) -> rs.getString(1));
        String id = configuredInstanceId.isBlank()
                ? UUID.randomUUID().toString()
                : UUID.fromString(configuredInstanceId).toString();
        if (!rows.isEmpty()) {
            if (!rows.getFirst().equals(id) && !configuredInstanceId.isBlank()) {
                throw new IllegalStateException("Configured ING instance UUID does not match persistent identity");
            }
            return rows.getFirst();
        }
        jdbc.update("MERGE INTO ing_state (state_key, state_value) KEY(state_key) VALUES (?, ?)",
                "ing_instance_id", id);
        return id;
    }

    /**
     * Returns false for a null body, another algorithm or an unexpected key id. Otherwise the
     * payload is reserialized with sorted keys and checked against the base64url-decoded
     * signature, and bad base64 throws.
     */
    private boolean verify(JsonNode response) throws Exception {
        if (response == null
                || !"Ed25519".equals(response.path("signature").path("algorithm").asText())
                || !signingKeyId.equals(response.path("signature").path("keyId").asText())) return false;
        byte[] payload = mapper.writeValueAsBytes(sort(response.path("payload")));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(signingKey);
        verifier.update(payload);
        return verifier.verify(Base64.getUrlDecoder().decode(response.path("signature").path("value").asText()));
    }

    /**
     * Expects standard Base64, not base64url, of an X.509 SubjectPublicKeyInfo. A blank value
     * yields null rather than an error.
     */
    private PublicKey publicKey(String encoded) {
        if (encoded.isBlank()) return null;
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid Cloud Ed25519 public key", exception);
        }
    }

    /**
     * Object keys are rebuilt in String natural order at every depth, while array element order
     * and scalars stay as they are. For example, {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}.
     */
    private static JsonNode sort(JsonNode node) {
        if (node.isObject()) {
            ObjectNode result = JsonNodeFactory.instance.objectNode();
            TreeMap<String, JsonNode> sorted = new TreeMap<>();
            node.fields().forEachRemaining(entry -> sorted.put(entry.getKey(), entry.getValue()));
            sorted.forEach((key, value) -> result.set(key, sort(value)));
            return result;
        }
        if (node.isArray()) {
            ArrayNode result = JsonNodeFactory.instance.arrayNode();
            node.forEach(value -> result.add(sort(value)));
            return result;
        }
        return node;
    }

    private static final class URIValidator {
        private static void requireHttpsOrigin(String value) {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IllegalArgumentException("Cloud API URL must use HTTPS");
            }
        }
    }
}
