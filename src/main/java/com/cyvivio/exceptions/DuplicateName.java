/*
 * Checked exception carrying only a message; MessageProcessor.addHandler throws it.
 */
package com.cyvivio.exceptions;

/**
 * Thrown when a name (e.g. a handled message type) is registered twice.
 */
public class DuplicateName extends Exception {

    public DuplicateName(String message) {
        super(message);
    }
}
