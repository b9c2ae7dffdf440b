/*
 * Wraps a String supplier so that whatever it throws is logged with its stack trace before it
 * travels on to the caller unchanged.
 */
package com.cyvivio.utilities.logger;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A supplier that logs what the wrapped supplier throws and rethrows it unchanged.
 */
public class LoggableSuplier implements Supplier<String> {
    private static final Logger logger = LoggerFactory.getLogger(LoggableSuplier.class);

    private final Supplier<String> supplier;

    public LoggableSuplier(Supplier<String> supplier) {
        this.supplier = supplier;
    }

    @Override
    public String get() {
        try {
            return supplier.get();
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Supplier.get declares no checked exception, so the compiler lets t be rethrown here
            // as only a RuntimeException or an Error.
            throw t;
        }
    }
}
