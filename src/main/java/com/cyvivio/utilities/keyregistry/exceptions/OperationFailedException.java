/*
 * Checked exception for a failed key store operation. Built from a cause alone, it takes its
 * message from the cause's toString.
 */
package com.cyvivio.utilities.keyregistry.exceptions;

/**
 * A key store operation (copy, merge, rename, listing) failed. Not the operations package one.
 */
public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Exception cause) {
        super(cause);
    }
}
