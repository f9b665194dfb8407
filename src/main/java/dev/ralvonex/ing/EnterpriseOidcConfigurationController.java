/*
 * Publishes, without login, what a desktop client needs in order to sign in and trust signed
 * packages. It returns the issuer, the authorization and token endpoints of the "corporate" client
 * registration, and the desktop client id. It also lists the requested scopes and each trusted
 * signing key id mapped to its Base64-encoded key.
 */
package dev.ralvonex.ing;

import dev.ralvonex.ing.crypto.SigningKeyConfiguration;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EnterpriseOidcConfigurationController {
    private final ClientRegistration registration;
    private final String publicClientId;
    private final String issuer;
    private final SigningKeyConfiguration.SigningKeys signingKeys;

    public EnterpriseOidcConfigurationController(
            ClientRegistrationRepository registrations,
            Environment environment,
            SigningKeyConfiguration.SigningKeys signingKeys) {
        // Read once at construction; only its provider endpoints are exposed, not its own client
        // id.
        this.registration = registrations.findByRegistrationId("corporate");
        // The client id handed to desktop callers comes from this separate setting.
        this.publicClientId = environment.getRequiredProperty("ralvonex.ing.oidc.desktop-client-id");
        this.issuer = environment.getRequiredProperty("ralvonex.ing.oidc.issuer");
        this.signingKeys = signingKeys;
    }

    @GetMapping("/enterprise/v1/oidc-configuration")
    public OidcConfiguration configuration() {
        return new OidcConfiguration(issuer,
                registration.getProviderDetails().getAuthorizationUri(),
                registration.getProviderDetails().getTokenUri(),
                publicClientId,
                List.of("openid", "profile", "email", "groups", "ralvonex.enterprise"),
                signingKeys.trustedKeys().entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                        entry -> Base64.getEncoder().encodeToString(entry.getValue().getEncoded()))));
    }

    /**
     * Serialized to JSON using these component names as field names.
     */
    public record OidcConfiguration(String issuer, String authorizationEndpoint, String tokenEndpoint,
            String clientId, List<String> scopes, Map<String, String> trustedSigningKeys) {}
}
