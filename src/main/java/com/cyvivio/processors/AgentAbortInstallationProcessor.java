/*
 * Receives an abort-installation request and runs the abort on a background thread so the caller
 * is not blocked. callTargetHandler wraps the inner runnable and hands it to
 * CompletableFuture.runAsync, whose default executor is the common ForkJoinPool, and the returned
 * future is discarded. The runnable runs the abort operation and records the outcome as the
 * aborted flag on the same message object. It then stamps host and time on that message and sends
 * it back as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.AbortInstallationVersionOperation;
import com.cyvivio.protocol.AbortInstallationVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAbortInstallationProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentAbortInstallationProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        logger.debug("Starting AbortInstallationVersionProcessor...");
        // The cast has no instanceof check, so a message of another type throws ClassCastException
        // here on the caller's thread instead of being ignored.
        CompletableFuture.runAsync(new LoggedRunnable(new AbortInstallationVersion((AbortInstallationVersionMessage) message)));
        logger.info("[AGENT <- MQ]: Async Process for [AbortInstallationVersionProcessor] request was started!");
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return AbortInstallationVersionMessage.class;
    }

    private class AbortInstallationVersion implements Runnable {

        AbortInstallationVersionMessage message;

        AbortInstallationVersion(AbortInstallationVersionMessage message) {
            this.message = message;

        }

        /**
         * abort installation
         *
         */
        public void run() {

            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();
            long maxTimeExecutionSec = message.getMaxTimeExecutionSec();

            // try-with-resources closes the operation once the response is sent or an exception
            // escapes. An exception from construction, execute or any send skips the response
            // entirely and is only logged in the catch below.
            try (AbortInstallationVersionOperation abortInstallationOperation = new AbortInstallationVersionOperation(siteName,
                    version, hotfix, revision, maxTimeExecutionSec)) {

                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Abort Version Installation...",
                        siteName, version, hotfix, revision, 0);

                if (abortInstallationOperation.execute()) {
                    message.setAborted(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Version Installation aborted",
                            siteName, version, hotfix, revision, 0);
                } else {
                    message.setAborted(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Abort Version Installation failed",
                            siteName, version, hotfix, revision, 0);
                }

                // Host and date are stamped after the outcome is known, so success and failure
                // responses both carry them.
                message.setHost(agent.getHostName());
                message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [AgentAbortInstallationProcessor] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [AgentAbortInstallationProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            }
        }
    }
}
