/*
 * Keeps one operation id per thread in the log4j ThreadContext map. getId creates one lazily,
 * setId hands an id over to another thread, and clearOperationId ends it, so the next getId on
 * that thread starts a new operation.
 */
package com.cyvivio.utilities.logger;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;

/**
 * The operation id of the current thread, kept in the log4j ThreadContext under "operationId"
 * so that every log line of one command carries it (log4j2.xml prints %X{operationId}).
 */
public class OperationIDStorage {
    private static final String KEY = "operationId";

    private OperationIDStorage() {
    }

    /**
     * Returns the id of this thread, creating a new one when none is set.
     */
    public static String getId() {
        String id = ThreadContext.get(KEY);
        // The first call on a thread with no id stores a random UUID, so later calls on that
        // thread return the same id until it is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            ThreadContext.put(KEY, id);
        }
        return id;
    }

    public static void setId(String id) {
        ThreadContext.put(KEY, id);
    }

    public static void clearOperationId() {
        // After this, getId on the thread makes a fresh UUID and does not return the old one.
        ThreadContext.remove(KEY);
    }
}
