/*
 * Checks configuration once the Spring context is up and aborts startup when a required setting is
 * missing or malformed. Keys are tested in turn and the first failure throws, so each start
 * reports only one problem. URL settings must be HTTPS origins, and the service needs either a
 * master grace deadline or the full set of cloud validation settings.
 */
package dev.ralvonex.ing;

import java.net.URI;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class IngressConfigurationGuard implements ApplicationRunner {

    private final Environment environment;

    public IngressConfigurationGuard(Environment environment) {
        this.environment = environment;
    }

    /**
     * Any exception thrown here ends application startup.
     */
    @Override
    public void run(ApplicationArguments args) {
        requireConfigured("ralvonex.ing.oidc.issuer");
        requireHttps("ralvonex.ing.oidc.issuer");
        // ralvonex.ing.issuer is not passed through requireConfigured, so when it is absent
        // getRequiredProperty throws here outside the catch.
        requireHttps("ralvonex.ing.issuer");
        requireConfigured(
                "spring.security.oauth2.client.registration.corporate.client-id");
        requireConfigured(
                "spring.security.oauth2.client.registration.corporate.client-secret");
        requireConfigured("ralvonex.ing.oidc.desktop-client-id");
        requireConfigured("ralvonex.ing.oidc.desktop-audience");
        requireConfigured("ralvonex.ing.signing.key-alias");
        requireConfigured("ralvonex.ing.signing.public-key-base64");
        requireConfigured("ralvonex.ing.signing.key-id");
        requireConfigured("server.ssl.key-store");
        requireConfigured("server.ssl.key-store-password");
        boolean hasGrace = configured("ralvonex.ing.master-grace-until");
        // Either source is enough: a grace deadline alone, or all five cloud keys together; four
        // of the five count as none.
        boolean cloudValidationConfigured = configured("ralvonex.ing.cloud.base-url")
                && configured("ralvonex.ing.cloud.service-token")
                && configured("ralvonex.ing.cloud.license-id")
                && configured("ralvonex.ing.cloud.signing-key-id")
                && configured("ralvonex.ing.cloud.signing-public-key-base64");
        if (!hasGrace && !cloudValidationConfigured) {
            throw new IllegalStateException(
                    "Configure a master grace deadline or complete Cloud validation credentials");
        }
    }

    private void requireConfigured(String key) {
        if (!configured(key)) {
            throw new IllegalStateException(
                    "Required ING configuration is missing: " + key);
        }
    }

    /**
     * Null, blank, and values still starting with ${ as unresolved placeholder syntax all count as
     * unset.
     */
    private boolean configured(String key) {
        String value = environment.getProperty(key);
        return value != null && !value.isBlank() && !value.startsWith("${");
    }

    /**
     * Requires an https scheme, a host, and no user info or fragment; a malformed string makes
     * URI.create throw, and both cases become the same IllegalStateException naming the key.
     */
    private void requireHttps(String key) {
        try {
            URI uri = URI.create(environment.getRequiredProperty(key));
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "Required ING URL must use an HTTPS origin: " + key, exception);
        }
    }
}
