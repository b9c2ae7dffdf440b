/*
 * Carries the creating thread's operation id into the thread that runs the task, so its log lines
 * share one id. The id is set before the task runs and removed after it.
 */
package com.cyvivio.utilities.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task under the operation id of the thread that created it. Anything the task throws is
 * logged and not rethrown, so a scheduled task keeps its schedule.
 */
public class LoggedRunnable implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(LoggedRunnable.class);

    private final Runnable task;
    private final String operationId;

    public LoggedRunnable(Runnable task) {
        this.task = task;
        // Read on the creating thread; getId makes and stores a new id there if none was set, so
        // the creator and the task log the same id.
        this.operationId = OperationIDStorage.getId();
    }

    @Override
    public void run() {
        OperationIDStorage.setId(operationId);
        try {
            task.run();
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        } finally {
            // Removed even when the task throws, so a pooled thread does not carry this id into
            // the next task it runs.
            OperationIDStorage.clearOperationId();
        }
    }
}
