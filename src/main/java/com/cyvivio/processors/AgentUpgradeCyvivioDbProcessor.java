/*
 * Runs a database upgrade for one site version on a pool thread and reports the result to the
 * server. callTargetHandler only hands the message to the inner Runnable, so the caller never
 * waits for the upgrade. The Runnable reads the site and version fields, runs
 * UpgradeCyvivioDbOperation, writes the success flag, host and date onto the same message object,
 * and sends that message back as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.AgentOperation;
import com.cyvivio.operations.UpgradeCyvivioDbOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.UpgradeCyvivioDbMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles UpgradeCyvivioDbMessage requests by running the upgrade off the calling thread and
 * reporting the outcome back to the server when it finishes.
 */
public class AgentUpgradeCyvivioDbProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentUpgradeCyvivioDbProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        // Messages of any other type are ignored without a log entry.
        if (message instanceof UpgradeCyvivioDbMessage) {
            logger.debug("Starting UpgradeCyvivioDbProcessor...");
            // runAsync returns at once, so the info line below is logged before the upgrade has
            // done any work.
            CompletableFuture.runAsync(new LoggedRunnable(new UpgradeCyvivioDbProcessor((UpgradeCyvivioDbMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [UpgradeCyvivioDbProcessor] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return UpgradeCyvivioDbMessage.class;
    }

    private class UpgradeCyvivioDbProcessor implements Runnable {

        /**
         * The request object, which is also filled in and sent back as the response.
         */
        UpgradeCyvivioDbMessage message;

        UpgradeCyvivioDbProcessor(UpgradeCyvivioDbMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Starting upgrade Cyvivio database...", siteName, version, hotfix, revision, 0);
            // The try-with-resources closes the operation after the response has been sent, and an
            // exception from close lands in the catch below.
            try (AgentOperation upgradeCyvivioDbOperation = new UpgradeCyvivioDbOperation(message)) {
                if (upgradeCyvivioDbOperation.execute()) {
                    // The flag is set before the response is sent, so the server reads it from the
                    // returned message.
                    message.setCyvivioDbUpgraded(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Upgrade Cyvivio database completed", siteName, version, hotfix, revision, 0);
                } else {
                    message.setCyvivioDbUpgraded(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Upgrade Cyvivio database failed", siteName, version, hotfix, revision, 0);
                }
                // Date and host are stamped after the operation, so they show when and where the
                // upgrade ended.
                message.setAgentDate(new Date());
                message.setHost(agent.getHostName());
                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [UpgradeCyvivioDbProcessor] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [UpgradeCyvivioDbProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            }
        }
    }
}
