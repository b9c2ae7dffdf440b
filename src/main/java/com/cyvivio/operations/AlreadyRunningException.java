/*
 * Subtype of OperationFailedException that only passes its message to the parent constructor.
 */
package com.cyvivio.operations;

public class AlreadyRunningException extends OperationFailedException {
    public AlreadyRunningException(String s) {
        super(s);
    }
}
