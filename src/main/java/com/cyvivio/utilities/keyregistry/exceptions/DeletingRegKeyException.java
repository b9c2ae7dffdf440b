/*
 * Checked exception for a failed registry delete, or for a missing value to replace, made from a
 * message alone or from a message with its cause.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * A registry key or value could not be deleted (also raised when the value to replace is missing).
 */
public class DeletingRegKeyException extends Exception {

    public DeletingRegKeyException(String message) {
        super(message);
    }

    public DeletingRegKeyException(String message, Exception cause) {
        super(message, cause);
    }
}
