/*
 * Sets up Spring Security both for bearer tokens on the enterprise API and for browser OAuth2
 * login with PKCE. Incoming JWTs must come from the configured issuer and name the desktop
 * audience. The filter chain opens the health check and the OIDC configuration endpoint to
 * everyone. It requires the ralvonex.enterprise scope for the rest of /enterprise/v1, and any
 * authenticated user for everything else.
 */
package dev.ralvonex.ing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestCustomizers;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class CorporateSecurityConfiguration {
    @Bean
    JwtDecoder enterpriseJwtDecoder(Environment environment) {
        // getRequiredProperty throws when a property is absent, so a missing issuer or audience
        // stops context startup.
        String issuer = environment.getRequiredProperty("ralvonex.ing.oidc.issuer");
        String audience = environment.getRequiredProperty("ralvonex.ing.oidc.desktop-audience");
        NimbusJwtDecoder decoder = NimbusJwtDecoder.withIssuerLocation(issuer).build();
        // Adds the standard timestamp checks to the match on the iss claim.
        OAuth2TokenValidator<Jwt> issuerValidator = JwtValidators.createDefaultWithIssuer(issuer);
        // The aud list must contain the configured value exactly; a token issued only for other
        // audiences fails as invalid_token.
        OAuth2TokenValidator<Jwt> audienceValidator = jwt -> jwt.getAudience().contains(audience)
                ? OAuth2TokenValidatorResult.success()
                : OAuth2TokenValidatorResult.failure(new OAuth2Error("invalid_token",
                        "Required ING audience is missing", null));
        // Replaces the decoder's validator, so both the issuer check and the audience check must
        // pass.
        decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(issuerValidator, audienceValidator));
        return decoder;
    }

    @Bean
    SecurityFilterChain ingSecurityFilterChain(
            HttpSecurity http,
            ClientRegistrationRepository registrations) throws Exception {
        DefaultOAuth2AuthorizationRequestResolver resolver =
                new DefaultOAuth2AuthorizationRequestResolver(registrations, "/oauth2/authorization");
        // Adds a PKCE code challenge to every authorization request built under
        // /oauth2/authorization.
        resolver.setAuthorizationRequestCustomizer(OAuth2AuthorizationRequestCustomizers.withPkce());
        http.authorizeHttpRequests(authorize -> authorize
                        .requestMatchers("/healthz").permitAll()
                        .requestMatchers("/enterprise/v1/oidc-configuration").permitAll()
                        .requestMatchers("/enterprise/v1/**").hasAuthority("SCOPE_ralvonex.enterprise")
                        .anyRequest().authenticated())
                .csrf(csrf -> csrf.ignoringRequestMatchers("/enterprise/v1/**"))
                .oauth2Login(login -> login.authorizationEndpoint(endpoint ->
                        endpoint.authorizationRequestResolver(resolver)))
                .oauth2Client(Customizer.withDefaults())
                .oauth2ResourceServer(resource -> resource.jwt(Customizer.withDefaults()));
        return http.build();
    }
}
