/*
 * Signs a nested map with a new Ed25519 pair, turns the payload into JSON and back, and checks
 * that the round-tripped payload verifies against a map of trusted keys by id. Changing the
 * payload, the key id or the algorithm name each makes verification fail.
 */
package dev.ralvonex.ing.crypto;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Ed25519ArtifactSignerTest {
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * The same mapper writes the payload out and parses it back in the test.
     */
    private final Ed25519ArtifactSigner signer = new Ed25519ArtifactSigner(mapper);

    @Test
    void verifiesWhatItSignedAndNothingChanged() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Map<String, PublicKey> trusted = Map.of("ing-1", pair.getPublic());
        // The payload mixes a number, a nested map with keys b then a, and a list, so the signer
        // has to encode each kind consistently.
        SignedArtifactEnvelope<Map<String, Object>> envelope = signer.sign(
                Map.of("schema", "test.v1", "sequence", 4, "features", Map.of("b", true, "a", List.of("x"))),
                "ing-1", pair.getPrivate());

        // Verifying a freshly parsed map, not the original object, shows the signature holds over
        // the JSON content and not over one map's own order.
        Map<String, Object> parsed = mapper.readValue(mapper.writeValueAsString(envelope.payload()),
                new TypeReference<>() { });
        assertThat(signer.verify(new SignedArtifactEnvelope<>(parsed, envelope.signature()), trusted)).isTrue();

        Map<String, Object> changed = new HashMap<>(parsed);
        // Only sequence changes, from 4 to 5, and the old signature no longer matches.
        changed.put("sequence", 5);
        assertThat(signer.verify(new SignedArtifactEnvelope<>(changed, envelope.signature()), trusted)).isFalse();
        SignedArtifactEnvelope.SignatureBlock block = envelope.signature();
        // Same value and algorithm, but ing-2 is not a trusted key id.
        assertThat(signer.verify(new SignedArtifactEnvelope<>(parsed, new SignedArtifactEnvelope.SignatureBlock(
                block.algorithm(), "ing-2", block.value())), trusted)).isFalse();
        // Same key and value, but another algorithm name is refused, so the name must match
        // exactly.
        assertThat(signer.verify(new SignedArtifactEnvelope<>(parsed, new SignedArtifactEnvelope.SignatureBlock(
                "EdDSA", block.keyId(), block.value())), trusted)).isFalse();
    }
}
