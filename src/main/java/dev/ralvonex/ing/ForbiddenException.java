/*
 * Unchecked exception for callers refused on membership, seat, grace or ownership.
 */
package dev.ralvonex.ing;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
