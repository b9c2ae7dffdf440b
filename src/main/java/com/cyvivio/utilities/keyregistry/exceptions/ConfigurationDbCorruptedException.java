/*
 * Checked exception with two forms: one with only a message, for a failed check, and one that also
 * keeps the exception raised when the db could not be opened.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * The configuration db failed its integrity check or could not be opened as a db.
 */
public class ConfigurationDbCorruptedException extends Exception {

    public ConfigurationDbCorruptedException(String message) {
        super(message);
    }

    public ConfigurationDbCorruptedException(String message, Exception cause) {
        super(message, cause);
    }
}
