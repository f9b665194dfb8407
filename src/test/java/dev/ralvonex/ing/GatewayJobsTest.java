/*
 * Drives the gateway's HTTP endpoints through the full application context under the test profile,
 * using MockMvc in place of a running server. Callers are made with the jwt() post-processor,
 * which places a ready token in the security context. Before each test both installation tables
 * are emptied; the helpers build enroll, package, refresh and release requests for one random
 * installation id. refused() checks the status and the resolved exception's message, so the exact
 * refusal texts are part of what is tested.
 */
package dev.ralvonex.ing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.jwt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.JwtRequestPostProcessor;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * The jobs through the started application context. Bearer tokens come from spring-security-test,
 * so the decoder, which would fetch the issuer's discovery document, is replaced.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class GatewayJobsTest {
    /**
     * Tokens are built with this issuer, and the endpoint URLs expected from the sign-in settings
     * are this value plus /authorize and /token.
     */
    private static final String ISSUER = "https://localhost:9/corporate";
    /**
     * Written into rows by owned(); the tests never check it.
     */
    private static final String ORGANIZATION = "6f1c2b3a-4d5e-4f60-8a7b-9c0d1e2f3a4b";
    /**
     * Ends in a slash because every path is built by appending to it.
     */
    private static final String INSTALLATIONS = "/enterprise/v1/installations/";

    @Autowired MockMvc mvc;
    @Autowired JdbcTemplate jdbc;
    @MockitoBean JwtDecoder decoder;

    /**
     * A fresh id per test instance, shared by every request and inserted row within one test.
     */
    private final UUID installation = UUID.randomUUID();

    /**
     * Also called at the end of each loop pass in the package/refresh test, so the second action
     * starts from an empty table.
     */
    @BeforeEach
    void emptyTables() {
        jdbc.update("DELETE FROM ing_installation");
        jdbc.update("DELETE FROM ing_grant_period");
    }

    @Test
    void healthAnswersUpWithoutLogin() throws Exception {
        // Reachable without any token, and the body must match the JSON {"status":"UP"}.
        mvc.perform(get("/healthz")).andExpect(status().isOk()).andExpect(content().json("{\"status\":\"UP\"}"));
    }

    @Test
    void publishesSignInSettingsAndTrustedKeysWithoutLogin() throws Exception {
        // Also reachable without a token; scopes[4] is the fifth scope in the published list, and
        // the trusted key is looked up under the id ing-test-1.
        mvc.perform(get("/enterprise/v1/oidc-configuration"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.issuer").value(ISSUER))
                .andExpect(jsonPath("$.authorizationEndpoint").value(ISSUER + "/authorize"))
                .andExpect(jsonPath("$.tokenEndpoint").value(ISSUER + "/token"))
                .andExpect(jsonPath("$.clientId").value("ralvonex-desktop"))
                .andExpect(jsonPath("$.scopes[4]").value("ralvonex.enterprise"))
                .andExpect(jsonPath("$.trustedSigningKeys.ing-test-1")
                        .value("MCowBQYDK2VwAyEAb/B2R6Wg76mlOZzL8364+Q+5yOKmMRf1oUgwgK5TNB8="));
    }

    @Test
    void enrollmentEndsInTheLicenceRefusalForAMember() throws Exception {
        // A valid member is refused only for lack of a seat, and the row count stays zero, so a
        // refused enrollment leaves no installation behind.
        refused(enroll(caller("alice", "ing-members"), "LINUX"), 403, "No active network license seat is available");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM ing_installation", Long.class)).isZero();
    }

    @Test
    void enrollmentRefusesBadCallersAndBodies() throws Exception {
        // The contractors group is not a configured member group, so the caller gets 403 with no
        // membership.
        refused(enroll(caller("oscar", "contractors"), "LINUX"), 403, "No active organization membership");
        // No token at all gives 401 rather than 403.
        mvc.perform(enroll(null, "LINUX")).andExpect(status().isUnauthorized());
        // The right issuer and group but only the openid scope still gives 403, so the enterprise
        // scope is required separately from membership.
        mvc.perform(enroll(jwt().jwt(token -> token.issuer(ISSUER).subject("alice")
                .claim("groups", List.of("ing-members")).claim("scope", "openid")), "LINUX"))
                .andExpect(status().isForbidden());
        // Lower-case "linux" is rejected with 400, so platform names are matched case-sensitively.
        mvc.perform(enroll(caller("alice", "ing-members"), "linux")).andExpect(status().isBadRequest());
        // Pre-binds the same installation id to bob without a grant, so alice's enrollment then
        // meets a conflict (409).
        owned("bob", null);
        refused(enroll(caller("alice", "ing-members"), "LINUX"), 409, "Installation is already bound to another identity");
    }

    @Test
    void packageAndRefreshNeedAnOwnedUnreleasedInstallationAndThenASeat() throws Exception {
        // The same four steps run for both actions and show the check order: existence, then
        // owner, then seat; at the released step there is still no seat, yet the answer is "was
        // released", so that check comes before the seat check.
        for (String action : List.of("package", "refresh")) {
            refused(reissue(action, "alice"), 404, "Installation not found");
            owned("bob", null);
            refused(reissue(action, "alice"), 403, "Installation belongs to another identity");
            // Subjects are stored as issuer plus "#" plus the token subject, the form owned() also
            // writes.
            jdbc.update("UPDATE ing_installation SET subject = ?", ISSUER + "#alice");
            refused(reissue(action, "alice"), 403, "No active network license seat is available");
            jdbc.update("UPDATE ing_installation SET released_at = ?", Timestamp.from(Instant.now()));
            refused(reissue(action, "alice"), 404, "Installation was released");
            // Clears both tables so the next action starts again from "not found".
            emptyTables();
        }
    }

    @Test
    void releaseFreesTheSeatAndMayBeRepeated() throws Exception {
        // With no row, the answer is 404 before any ownership check.
        refused(release("alice"), 404, "Installation not found");
        // A grant id also writes a period valid for one hour, which the release then marks.
        owned("alice", UUID.randomUUID().toString());
        refused(release("bob"), 403, "Installation belongs to another identity");
        // Success is 204 and stamps released_at on the grant period.
        mvc.perform(release("alice")).andExpect(status().isNoContent());
        Instant releasedAt = jdbc.queryForObject("SELECT released_at FROM ing_grant_period", Instant.class);
        assertThat(releasedAt).isNotNull();
        // A repeated release also answers 204 and keeps the first timestamp, so releasing is
        // idempotent.
        mvc.perform(release("alice")).andExpect(status().isNoContent());
        assertThat(jdbc.queryForObject("SELECT released_at FROM ing_grant_period", Instant.class))
                .isEqualTo(releasedAt);
    }

    @Test
    void browserSignInStartsTheCodeFlowWithPkce() throws Exception {
        // An unauthenticated request redirects (302) to the issuer's authorize endpoint using the
        // gateway's own client id, not the desktop one.
        String location = mvc.perform(get("/oauth2/authorization/corporate"))
                .andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
        // The redirect must carry an S256 PKCE challenge and a nonce.
        assertThat(location).startsWith(ISSUER + "/authorize?response_type=code&client_id=ing-gateway")
                .contains("code_challenge=", "code_challenge_method=S256", "nonce=");
    }

    private static JwtRequestPostProcessor caller(String subject, String group) {
        // Each caller belongs to exactly one group and holds the enterprise scope.
        return jwt().jwt(token -> token.issuer(ISSUER).subject(subject)
                .claim("groups", List.of(group)).claim("scope", "ralvonex.enterprise"));
    }

    private RequestBuilder enroll(JwtRequestPostProcessor caller, String platform) {
        // The platform is placed in the JSON verbatim, which lets the lower-case case reach the
        // server.
        var request = post(INSTALLATIONS + "enroll").contentType(MediaType.APPLICATION_JSON)
                .content("{\"installationId\":\"" + installation + "\",\"platform\":\"" + platform + "\"}");
        // A null caller sends the request without a token, for the 401 case.
        return caller == null ? request : request.with(caller);
    }

    private RequestBuilder reissue(String action, String subject) {
        var path = INSTALLATIONS + installation + "/" + action;
        // package is a GET and refresh a POST; both carry a member-group token for the given
        // subject.
        return ("package".equals(action) ? get(path) : post(path)).with(caller(subject, "ing-members"));
    }

    private RequestBuilder release(String subject) {
        return post(INSTALLATIONS + installation + "/release").with(caller(subject, "ing-members"));
    }

    /** Writes an installation row for the subject and, given a grant id, a current grant period. */
    private void owned(String subject, String grantId) {
        // One timestamp serves as both the enrollment time and the last-seen time.
        Timestamp now = Timestamp.from(Instant.now());
        // The row is always a LINUX MEMBER installation under this test's installation id.
        jdbc.update("""
            INSERT INTO ing_installation
            (installation_id, organization_id, subject, role, platform, enrolled_at, last_seen_at)
            VALUES (?, ?, ?, 'MEMBER', 'LINUX', ?, ?)""",
                installation.toString(), ORGANIZATION, ISSUER + "#" + subject, now, now);
        // Without a grant id, no grant period is written.
        if (grantId != null) {
            jdbc.update("INSERT INTO ing_grant_period (grant_id, installation_id, valid_from, valid_until) "
                    + "VALUES (?, ?, ?, ?)", grantId, installation.toString(), now,
                    Timestamp.from(Instant.now().plusSeconds(3600)));
        }
    }

    private void refused(RequestBuilder request, int status, String message) throws Exception {
        MvcResult result = mvc.perform(request).andExpect(status().is(status)).andReturn();
        // The resolved exception is the one Spring MVC turned into the response, so its message is
        // the refusal text.
        assertThat(result.getResolvedException()).hasMessage(message);
    }
}
