/*
 * Signs arbitrary payloads with Ed25519 and checks them against trusted public keys looked up by
 * key ID. Both directions share one canonical form: Jackson converts the payload to a generic
 * tree, map keys are sorted recursively, and the tree is written as JSON bytes. Signer and
 * verifier therefore agree regardless of field or map order. sign wraps the payload and a
 * signature block in an envelope, while verify answers false instead of throwing on any mismatch
 * or malformed input.
 */
package dev.ralvonex.ing.crypto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class Ed25519ArtifactSigner {
    private static final String ALGORITHM = "Ed25519";

    private final ObjectMapper mapper;

    public Ed25519ArtifactSigner(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /**
     * Rejects a null payload or private key and a blank keyId. Security or serialization failures
     * surface as IllegalStateException.
     */
    public <T> SignedArtifactEnvelope<T> sign(T payload, String keyId, PrivateKey privateKey) {
        Objects.requireNonNull(payload, "payload");
        if (keyId == null || keyId.isBlank()) {
            throw new IllegalArgumentException("keyId is required");
        }

        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(Objects.requireNonNull(privateKey, "privateKey"));
            signature.update(canonicalBytes(payload));
            String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
            return new SignedArtifactEnvelope<>(
                    payload,
                    new SignedArtifactEnvelope.SignatureBlock(ALGORITHM, keyId, encoded)
            );
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new IllegalStateException("Unable to sign enterprise artifact", e);
        }
    }

    /**
     * Returns false for a missing payload or signature block, or an algorithm name other than
     * exactly "Ed25519". It also returns false for an unknown keyId, undecodable base64url
     * (IllegalArgumentException), or a signature that does not match.
     */
    public boolean verify(SignedArtifactEnvelope<?> envelope, Map<String, PublicKey> trustedKeys) {
        if (envelope == null || envelope.payload() == null || envelope.signature() == null) {
            return false;
        }
        if (!ALGORITHM.equals(envelope.signature().algorithm())) {
            return false;
        }

        PublicKey key = trustedKeys.get(envelope.signature().keyId());
        if (key == null) {
            return false;
        }

        try {
            byte[] signatureBytes = Base64.getUrlDecoder().decode(envelope.signature().value());
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(canonicalBytes(envelope.payload()));
            return verifier.verify(signatureBytes);
        } catch (GeneralSecurityException | IllegalArgumentException | JsonProcessingException e) {
            return false;
        }
    }

    private byte[] canonicalBytes(Object payload) throws JsonProcessingException {
        // Converting to a plain tree lets sort reach the fields of records and beans. A payload
        // parsed back from JSON into maps therefore yields the same bytes as the original object.
        Object tree = mapper.convertValue(payload, Object.class);
        return mapper.writeValueAsBytes(sort(tree));
    }

    @SuppressWarnings("unchecked")
    private static Object sort(Object value) {
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            map.forEach((k, v) -> sorted.put(String.valueOf(k), sort(v)));
            // The LinkedHashMap copy keeps the sorted key order when Jackson writes it.
            return new LinkedHashMap<>(sorted);
        }
        if (value instanceof Iterable<?> iterable) {
            ArrayList<Object> sorted = new ArrayList<>();
            iterable.forEach(item -> sorted.add(sort(item)));
            return sorted;
        }
        return value;
    }
}
