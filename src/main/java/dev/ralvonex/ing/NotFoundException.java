/*
 * Unchecked exception for unknown or released installations.
 */
package dev.ralvonex.ing;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
