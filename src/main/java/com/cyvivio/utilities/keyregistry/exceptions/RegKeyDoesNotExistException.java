/*
 * Checked exception for a missing registry key or value that carries only a message and no cause.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * A registry key, or a value in it, is missing.
 */
public class RegKeyDoesNotExistException extends Exception {

    public RegKeyDoesNotExistException(String message) {
        super(message);
    }
}
