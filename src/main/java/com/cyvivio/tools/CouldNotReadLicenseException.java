package com.cyvivio.tools;

/**
 * An exception in case of something went wrong while reading a license.
 */
public class CouldNotReadLicenseException extends Exception {
    /**
     * Keeps the read failure as the cause. The constructor is package-private.
     */
    CouldNotReadLicenseException(String message, Exception cause) {
        super(message, cause);
    }
}
