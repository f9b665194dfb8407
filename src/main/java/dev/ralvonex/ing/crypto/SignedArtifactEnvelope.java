/*
 * Pairs a payload with its signature block: the algorithm name, the signing key ID and an unpadded
 * base64url signature value.
 */
package dev.ralvonex.ing.crypto;

/**
 * A generic JSON signature envelope.
 *
 * @param payload the signed payload
 * @param signature detached base64url-encoded signature metadata
 */
public record SignedArtifactEnvelope<T>(T payload, SignedArtifactEnvelope.SignatureBlock signature) {
    public record SignatureBlock(
            String algorithm,
            String keyId,
            String value
    ) {
    }
}
