/*
 * Runs the startup guard straight against a MockEnvironment that begins with every required
 * setting present, then spoils one setting at a time and checks the exception text. guard() passes
 * null to run, so the guard draws everything from the environment.
 */
package dev.ralvonex.ing;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class IngressConfigurationGuardTest {
    /**
     * This set passes untouched, as the first assertion shows, so each later failure comes only
     * from the property the test changes; no master grace deadline is set.
     */
    private final MockEnvironment environment = new MockEnvironment()
            .withProperty("ralvonex.ing.oidc.issuer", "https://idp.localhost/corporate")
            .withProperty("ralvonex.ing.issuer", "https://localhost:8443")
            .withProperty("spring.security.oauth2.client.registration.corporate.client-id", "ing-gateway")
            .withProperty("spring.security.oauth2.client.registration.corporate.client-secret", "secret")
            .withProperty("ralvonex.ing.oidc.desktop-client-id", "ralvonex-desktop")
            .withProperty("ralvonex.ing.oidc.desktop-audience", "ralvonex-desktop")
            .withProperty("ralvonex.ing.signing.key-alias", "ing-signing")
            .withProperty("ralvonex.ing.signing.public-key-base64", "key")
            .withProperty("ralvonex.ing.signing.key-id", "ing-1")
            .withProperty("server.ssl.key-store", "tls.p12")
            .withProperty("server.ssl.key-store-password", "password")
            .withProperty("ralvonex.ing.cloud.base-url", "https://localhost:9")
            .withProperty("ralvonex.ing.cloud.service-token", "token")
            .withProperty("ralvonex.ing.cloud.license-id", "0d9e8f7a-6b5c-4d3e-8f2a-1b0c9d8e7f6a")
            .withProperty("ralvonex.ing.cloud.signing-key-id", "cloud-1")
            .withProperty("ralvonex.ing.cloud.signing-public-key-base64", "key");

    @Test
    void stopsTheStartNamingTheFirstMissingOrNonHttpsSetting() {
        assertThatCode(this::guard).doesNotThrowAnyException();
        // A single space counts as missing, so blank values fail the same way absent ones do.
        environment.setProperty("ralvonex.ing.oidc.desktop-audience", " ");
        assertThatThrownBy(this::guard)
                .hasMessage("Required ING configuration is missing: ralvonex.ing.oidc.desktop-audience");
        // The audience is still blank here, yet the issuer's HTTPS failure is reported, so that
        // URL check runs ahead of the missing-audience check.
        environment.setProperty("ralvonex.ing.oidc.issuer", "http://idp.localhost/corporate");
        assertThatThrownBy(this::guard)
                .hasMessage("Required ING URL must use an HTTPS origin: ralvonex.ing.oidc.issuer");
    }

    @Test
    void refusesAStartWithNeitherGraceNorCompleteCloudSettings() {
        // With no grace deadline configured, one blank cloud credential is enough to stop the
        // start.
        environment.setProperty("ralvonex.ing.cloud.signing-public-key-base64", " ");
        assertThatThrownBy(this::guard)
                .hasMessage("Configure a master grace deadline or complete Cloud validation credentials");
    }

    private void guard() {
        // Any argument the guard is given is ignored by this test, which passes null.
        new IngressConfigurationGuard(environment).run(null);
    }
}
