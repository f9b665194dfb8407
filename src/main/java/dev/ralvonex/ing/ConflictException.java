/*
 * Unchecked exception that carries only a message and no cause.
 */
package dev.ralvonex.ing;

public class ConflictException extends RuntimeException {
    public ConflictException(String message) {
        super(message);
    }
}
