/*
 * Carries only a message; because it is unchecked, it passes through listener signatures without
 * being declared.
 */
package com.cyvivio.exceptions;

/**
 * Unchecked exception thrown from a JMS listener so the XA transaction of the delivery is rolled back.
 */
public class DisXaJmsRuntimeException extends RuntimeException {

    public DisXaJmsRuntimeException(String message) {
        super(message);
    }
}
