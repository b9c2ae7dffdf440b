package com.cyvivio.operations;

/**
 * Checked exception used only within com.cyvivio.operations; optionally wraps an underlying cause.
 */
class AccessDeniedExceptionEx extends Exception {
    AccessDeniedExceptionEx (String msg) {
        super(msg);
    }

    AccessDeniedExceptionEx (String msg, Exception cause) {
        super (msg, cause);
    }
}
