/*
 * Checked exception for a failed registry write, made either from a message alone or from a
 * message with the underlying exception.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * A registry key or value could not be written.
 */
public class CouldNotCreateRegKeyException extends Exception {

    public CouldNotCreateRegKeyException(String message) {
        super(message);
    }

    public CouldNotCreateRegKeyException(String message, Exception cause) {
        super(message, cause);
    }
}
