/*
 * Checked exception that carries a plain failure message.
 */
package com.cyvivio.operations;

public class OperationFailedException extends Exception{

    public OperationFailedException(String s) {
        super(s);
    }
}
