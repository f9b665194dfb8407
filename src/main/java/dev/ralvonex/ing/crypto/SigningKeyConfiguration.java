/*
 * Builds the SigningKeys bean at startup. It loads the Ed25519 private key from a keystore (PKCS11
 * by default, or a file-backed type), parses the configured public key, and proves the two form a
 * pair. It then collects verification keys by ID. Any failure, including a missing required
 * property, is wrapped in one IllegalStateException, so the context fails to start instead of
 * running with a partial key set. The returned trusted map is immutable and holds the active key
 * unless an entry with the same ID replaces it.
 */
package dev.ralvonex.ing.crypto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class SigningKeyConfiguration {

    @Bean
    Ed25519ArtifactSigner ed25519ArtifactSigner(ObjectMapper mapper) {
        return new Ed25519ArtifactSigner(mapper);
    }

    @Bean
    SigningKeys signingKeys(Environment environment) {
        try {
            String activeKeyId = environment.getRequiredProperty("ralvonex.ing.signing.key-id");
            String storeType = environment.getProperty("ralvonex.ing.signing.key-store-type", "PKCS11");
            String storeProvider = environment.getProperty("ralvonex.ing.signing.key-store-provider", "");
            // A blank provider means the JDK picks the first provider supporting storeType.
            KeyStore keyStore = storeProvider.isBlank()
                    ? KeyStore.getInstance(storeType)
                    : KeyStore.getInstance(storeType, storeProvider);
            char[] storePassword = keyStorePassword(environment);
            String keyStorePath = environment.getProperty("ralvonex.ing.signing.key-store", "");
            // PKCS11 stores are loaded without an input stream. Every other type needs a file
            // path, which is checked before opening.
            if ("PKCS11".equalsIgnoreCase(storeType)) {
                keyStore.load(null, storePassword);
            } else {
                if (keyStorePath.isBlank()) {
                    throw new IllegalStateException("Signing keystore path is required");
                }
                try (InputStream input = Files.newInputStream(Path.of(keyStorePath))) {
                    keyStore.load(input, storePassword);
                }
            }
            String keyAlias = environment.getRequiredProperty("ralvonex.ing.signing.key-alias");
            // The store password also unlocks the key entry.
            Key key = keyStore.getKey(keyAlias, storePassword);
            // Also fails when the alias is absent, since getKey then yields null.
            if (!(key instanceof PrivateKey privateKey)) {
                throw new IllegalStateException("Configured signing alias does not contain a private key");
            }

            // Standard (not URL-safe) base64 of an X.509 SubjectPublicKeyInfo encoding.
            byte[] publicBytes = Base64.getDecoder().decode(
                    environment.getRequiredProperty("ralvonex.ing.signing.public-key-base64"));
            PublicKey activePublicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(publicBytes));
            // Runs before any key is collected, so a mismatched pair never produces a bean.
            verifyKeyPair(privateKey, activePublicKey);
            HashMap<String, PublicKey> keys = new HashMap<>();
            // The active key goes in first, so a trusted entry with the same ID overwrites it.
            keys.put(activeKeyId, activePublicKey);
            String trustedPublicKeys =
                    environment.getProperty("ralvonex.ing.signing.trusted-public-keys", "");
            // Entries look like id=base64, separated by semicolons. Blank segments, such as after
            // a trailing semicolon, are skipped. The split limit of 2 keeps base64 padding
            // characters in the value.
            for (String entry : trustedPublicKeys.split(";")) {
                if (entry.isBlank()) {
                    continue;
                }
                String[] parts = entry.split("=", 2);
                // An entry without '=' or with a blank ID aborts the whole configuration.
                if (parts.length != 2 || parts[0].isBlank()) {
                    throw new IllegalArgumentException("Malformed trusted public key entry");
                }
                keys.put(
                        parts[0].trim(),
                        KeyFactory.getInstance("Ed25519").generatePublic(
                                new X509EncodedKeySpec(Base64.getDecoder().decode(parts[1].trim()))));
            }
            // Map.copyOf gives callers an unmodifiable snapshot of the trusted keys.
            return new SigningKeys(activeKeyId, privateKey, Map.copyOf(keys));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load configured Ed25519 signing key from keystore", e);
        }
    }

    // Signs and verifies a fixed challenge to prove the keystore key matches the configured public key.
    private static void verifyKeyPair(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        byte[] challenge = "ralvonex-ing-signing-key-pair-check".getBytes(StandardCharsets.UTF_8);
        Signature challengeSigner = Signature.getInstance("Ed25519");
        challengeSigner.initSign(privateKey);
        challengeSigner.update(challenge);
        byte[] challengeSignature = challengeSigner.sign();
        Signature challengeVerifier = Signature.getInstance("Ed25519");
        challengeVerifier.initVerify(publicKey);
        challengeVerifier.update(challenge);
        if (!challengeVerifier.verify(challengeSignature)) {
            throw new IllegalStateException("Signing keystore key does not match public key");
        }
    }

    /**
     * A password file takes precedence over the inline property, and its trailing whitespace, such
     * as a final newline, is stripped. With neither set, the password is empty.
     */
    private static char[] keyStorePassword(Environment environment) throws Exception {
        String path = environment.getProperty("ralvonex.ing.signing.key-store-password-file", "");
        String password = path.isBlank()
                ? environment.getProperty("ralvonex.ing.signing.key-store-password", "")
                : Files.readString(Path.of(path), StandardCharsets.UTF_8).stripTrailing();
        return password.toCharArray();
    }

    /**
     * The active key ID and private key used for signing, plus all public keys accepted for
     * verification by ID.
     */
    public record SigningKeys(
            String activeKeyId,
            PrivateKey privateKey,
            Map<String, PublicKey> trustedKeys
    ) {
    }
}
