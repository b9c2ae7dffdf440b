/*
 * Checks whether this host is compatible with the requested software, off the caller's thread, and
 * sends the verdict back to the server. callTargetHandler skips messages of other types and
 * submits the inner runnable to CompletableFuture.runAsync without waiting. The runnable executes
 * the compatibility operation and stores its boolean result as the message's compatible flag. It
 * then stamps the host name and time and returns the same message as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.CheckSoftwareCompatibilityOperation;
import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCheckHostForSoftwareCompatibilityProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentCheckHostForSoftwareCompatibilityProcessor.class);

    @Override
    public Class<? extends Message> getMessageType() {
        return CheckHostForSoftwareCompatibilityMessage.class;
    }

    @Override
    public void callTargetHandler(Message message) {
        if (message instanceof CheckHostForSoftwareCompatibilityMessage) {
            logger.debug("Starting CheckHostForSoftwareCompatibilityProcessor...");
            CompletableFuture.runAsync(new LoggedRunnable(new CheckSoftwareCompatibilityProcessor((CheckHostForSoftwareCompatibilityMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [CheckHostForSoftwareCompatibility] request was started!");
        }
    }

    private class CheckSoftwareCompatibilityProcessor implements Runnable {
        private CheckHostForSoftwareCompatibilityMessage message;

        CheckSoftwareCompatibilityProcessor(CheckHostForSoftwareCompatibilityMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            // The operation receives the whole request message. The user logs here pass null for
            // version, hotfix and revision and carry only the site.
            try (CheckSoftwareCompatibilityOperation checkSoftwareCompatibilityOperation = new CheckSoftwareCompatibilityOperation(message)) {
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Check Host Compatibility...",
                        message.getCyvivioSite(), null, null, null, 0);

                if (checkSoftwareCompatibilityOperation.execute()) {
                    message.setCompatible(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Host Compatibility checked",
                            message.getCyvivioSite(), null, null, null, 0);
                } else {
                    message.setCompatible(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Host Compatibility check failed",
                            message.getCyvivioSite(), null, null, null, 0);
                }

                // The host name comes from the DisAgentImpl singleton and is stored with
                // setHostName, unlike the other processors, which call agent.getHostName() and
                // setHost.
                message.setHostName(DisAgentImpl.getInstance().getHostName());
                message.setAgentDate(new Date());

                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [CheckHostForSoftwareCompatibilityProcessor] is completed!");
            } catch (Exception ex) {
                logger.error("[AGENT -> MQ]: Async Process for [CheckHostForSoftwareCompatibilityProcessor] is FAILED!");
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
