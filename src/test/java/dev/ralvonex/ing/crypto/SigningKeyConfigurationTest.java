/*
 * Builds the signing keys from a PKCS12 keystore in test resources and the configured public key
 * and trusted-key list. It checks that the active key appears alongside the trusted ones, and that
 * a public key not matching the keystore, or a malformed trusted entry, stops construction.
 */
package dev.ralvonex.ing.crypto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class SigningKeyConfigurationTest {
    private static final String ACTIVE_KEY = "MCowBQYDK2VwAyEAb/B2R6Wg76mlOZzL8364+Q+5yOKmMRf1oUgwgK5TNB8=";
    private static final String OTHER_KEY = "MCowBQYDK2VwAyEAI7UB9h3Bm92bOAj6DMJvkMiFsv/bGfpvnoGZyjoODmc=";

    /**
     * Trusted keys are written as id=key entries separated by semicolons; the trailing semicolon
     * here is accepted.
     */
    private final MockEnvironment environment = new MockEnvironment()
            .withProperty("ralvonex.ing.signing.key-id", "ing-1")
            .withProperty("ralvonex.ing.signing.key-store-type", "PKCS12")
            .withProperty("ralvonex.ing.signing.key-store", "src/test/resources/signing.p12")
            .withProperty("ralvonex.ing.signing.key-store-password", "test-password")
            .withProperty("ralvonex.ing.signing.key-alias", "ing-signing")
            .withProperty("ralvonex.ing.signing.public-key-base64", ACTIVE_KEY)
            .withProperty("ralvonex.ing.signing.trusted-public-keys", "ing-0=" + OTHER_KEY + ";");

    @Test
    void loadsTheProvedPairAndTheTrustedKeysById() {
        SigningKeyConfiguration.SigningKeys keys = new SigningKeyConfiguration().signingKeys(environment);
        assertThat(keys.activeKeyId()).isEqualTo("ing-1");
        // The active id ing-1 is present with ing-0, so the active public key is also trusted
        // under its own id.
        assertThat(keys.trustedKeys()).containsOnlyKeys("ing-1", "ing-0");
    }

    @Test
    void refusesAPublicKeyThatIsNotTheKeystoreKeysHalfAndMalformedTrustedEntries() {
        // A public key other than the keystore key's public half is refused.
        environment.setProperty("ralvonex.ing.signing.public-key-base64", OTHER_KEY);
        // The expected text is the root cause's, so the mismatch is reported wrapped in another
        // exception.
        assertThatThrownBy(() -> new SigningKeyConfiguration().signingKeys(environment))
                .hasRootCauseMessage("Signing keystore key does not match public key");
        environment.setProperty("ralvonex.ing.signing.public-key-base64", ACTIVE_KEY);
        // An entry whose id is only a space is refused, even though its key is a valid one.
        environment.setProperty("ralvonex.ing.signing.trusted-public-keys", " =" + OTHER_KEY);
        assertThatThrownBy(() -> new SigningKeyConfiguration().signingKeys(environment))
                .hasRootCauseMessage("Malformed trusted public key entry");
    }
}
