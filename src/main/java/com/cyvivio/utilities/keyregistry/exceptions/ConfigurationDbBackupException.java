/*
 * Checked exception that keeps both a message and the exception that made the copy fail, so
 * callers must catch or declare it.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * The configuration db could not be copied to its working copy.
 */
public class ConfigurationDbBackupException extends Exception {

    public ConfigurationDbBackupException(String message, Exception cause) {
        super(message, cause);
    }
}
