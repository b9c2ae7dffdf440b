/*
 * Handles a version-activation request off the caller's thread: callTargetHandler casts the
 * message and submits the inner runnable to CompletableFuture.runAsync without waiting for it. The
 * runnable brackets its work with start and completion desktop notifications. It compares the
 * requested version, hotfix and revision with the currently active version and runs the activation
 * operation only when they differ. The activated flag, host and time are written onto the incoming
 * message, which is then sent back as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.ActivateVersionOperation;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentActivateVersionProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentActivateVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        logger.debug("Starting ActivateVersionProcessor...");
        // The cast assumes only ActivateVersionMessage instances reach this handler; any other
        // type throws before anything is submitted.
        CompletableFuture.runAsync(new LoggedRunnable(new ActivateVersionProcessor((ActivateVersionMessage) message)));
        logger.info("[AGENT <- MQ]: Async Process for [ActivateVersionProcessor] request was started!");
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return ActivateVersionMessage.class;
    }

    private class ActivateVersionProcessor implements Runnable {

        ActivateVersionMessage message;

        ActivateVersionProcessor(ActivateVersionMessage message) {
            this.message = message;
        }

        /**
         * Activates version
         *
         */
        public void run() {

            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();

            String[] nameServers = message.getNameServers();

            agent.sendNotificationToDesktop(LogLevel.INFO,
                    "VERSION ACTIVATION STARTED",
                    siteName, version, hotfix, revision, 0);

            // The operation receives the service credentials, name servers, time limit and
            // delete-logs flag. It is built before the already-active check, so it is created and
            // closed even when execute is never called.
            try (ActivateVersionOperation activateVersionOperation = new ActivateVersionOperation(
                     siteName, version, hotfix, revision
                    , message.getCyvivioServiceUserName(), message.getCyvivioServiceUserPwrd(), nameServers
                    , message.getMaxTimeExecutionSec(), message.isDeleteLogs())) {

                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Activate Version...",
                        siteName, version, hotfix, revision, 0);

                // A null result means no active version could be read; alreadyActive then stays
                // false and activation is attempted.
                VersionInfoBase activeVersion = new CyvivioVersionInfoReader().getActiveVersionInfo();

                boolean alreadyActive = false;
                if(activeVersion != null) {
                    // StringUtils.equals is null-safe, so two null fields count as equal; a
                    // request with a null hotfix matches an active version whose hotfix is also
                    // null. All three fields must match.
                    alreadyActive = StringUtils.equals(activeVersion.getHotfix(), hotfix)
                            && StringUtils.equals(activeVersion.getVersion(), version)
                            && StringUtils.equals(activeVersion.getRevision(), revision);
                }

                // An already active version is reported as activated, with the same log text as a
                // real activation, and the operation is skipped.
                if(alreadyActive) {
                    // version is already active
                    message.setActivated(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Version activated",
                            siteName, version, hotfix, revision, 0);
                } else {
                    if (activateVersionOperation.execute()) {
                        message.setActivated(true);
                        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Version activated",
                                siteName, version, hotfix, revision, 0);
                    } else {
                        message.setActivated(false);
                        agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Version activation failed",
                                siteName, version, hotfix, revision, 0);
                    }
                }

                message.setHost(agent.getHostName());
                message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [ActivateVersionProcessor] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [ActivateVersionProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            } finally {
                // Runs whether the try block succeeds, fails or throws, so the start notice is
                // followed by a completion notice even when no response was sent.
                agent.sendNotificationToDesktop(LogLevel.INFO,
                        "VERSION ACTIVATION COMPLETED",
                        siteName, version, hotfix, revision, 0);
            }
        }
    }
}
