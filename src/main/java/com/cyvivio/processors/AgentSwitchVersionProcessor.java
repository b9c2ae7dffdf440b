/*
 * Switches the host's version in a background task and rolls back to the previous version when the
 * switch fails. The task takes the target from the message's to-version object and the current
 * version from its from fields, notifies the desktop, and refuses early if the target's plus
 * directory is missing. Otherwise it deactivates the current version (skipped when both are
 * identical) and activates the target. On failure it clears some directories and re-activates the
 * current version. Each outcome sets the switched flag and goes through sendOperationResponse.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.ActivateVersionOperation;
import com.cyvivio.operations.DeActivateVersionOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SwitchVersionMessage;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentSwitchVersionProcessor extends AgentMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentSwitchVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        // Other message types are ignored without a log.
        if (message instanceof SwitchVersionMessage) {
            logger.debug("Starting SwitchVersionProcessor...");

            CompletableFuture.runAsync(new LoggedRunnable(new SwitchVersionProcessor((SwitchVersionMessage) message)));

            logger.info("[AGENT <- MQ]: Async Process for [SwitchVersion] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return SwitchVersionMessage.class;
    }

    private class SwitchVersionProcessor implements Runnable {
        SwitchVersionMessage message;

        SwitchVersionProcessor(SwitchVersionMessage message){
            this.message = message;
        }

        @Override
        public void run() {
            String siteName = message.getCyvivioSite();
            String toVersion = message.getToVersion().getVersion();
            String toHotfix = message.getToVersion().getHotfix();
            String toRevision = message.getToVersion().getRevision();

            String fromVersion = message.getFromVersion();
            String fromHotfix = message.getFromHotfix();
            String fromRevision = message.getFromRevision();
            
            // The service user's name and password go to both the forward activation and the
            // rollback activation.
            String cyvivioServiceUserName = message.getCyvivioServiceUser().getName();
            String cyvivioServiceUserPassword = message.getCyvivioServiceUser().getPassword();
            String[] nameServers = message.getNameServer();
            long maxTimeExecutionSec = message.getMaxTimeExecutionSec();

            agent.sendNotificationToDesktop(LogLevel.INFO, "VERSION ACTIVATION STARTED",
                    siteName, toVersion, toHotfix, toRevision, 0);

            // The plus path is derived from the target revision alone; if it does not exist, the
            // switch is refused before any operation is built.
            File cyvivioPlusPath = new File(CyvivioDirectories.getCyvivioPlusPath(toRevision));
            if (!cyvivioPlusPath.exists()) {

                logger.error("directory not exist {}, impossible switch version", cyvivioPlusPath.getAbsolutePath());
                
                String msg = String.format(
                        "[Agent] - Switch Version failed. Returned to Version [%s]",
                        Version.getPrintable(fromVersion, fromHotfix, fromRevision));
                
                // Logged under the from version, since no operation has run yet.
                agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, 
                        siteName,fromVersion, fromHotfix, fromRevision, 0);
                message.setSwitched(false);

                sendOperationResponse();
                // Returning here skips the try block, so the desktop gets no VERSION ACTIVATION
                // COMPLETED notification on this path.
                return;
            }

            boolean needDeactivate = true;
            // All three parts compare case-insensitively; from 5.1/HF2/r10 and to 5.1/hf2/R10
            // count as the same version, so deactivation is skipped and only activation runs.
            if(fromVersion.equalsIgnoreCase(toVersion) &&
                    fromHotfix.equalsIgnoreCase(toHotfix) &&
                    fromRevision.equalsIgnoreCase(toRevision)){
                logger.warn("activate same version");
                needDeactivate = false;
            }

            // All three operations are constructed up front even if deactivation or rollback never
            // runs. Try-with-resources closes them in reverse order, rollbackVersion first, and an
            // exception from any constructor or close lands in the catch below.
            try (
                    DeActivateVersionOperation deActivateVersionOperation =
                        new DeActivateVersionOperation(siteName, fromVersion, fromHotfix, fromRevision, maxTimeExecutionSec);

                    ActivateVersionOperation activateVersion =
                        new ActivateVersionOperation(siteName, toVersion, toHotfix, toRevision, cyvivioServiceUserName,
                                cyvivioServiceUserPassword, nameServers, maxTimeExecutionSec, message.isDeleteLogs());

                    ActivateVersionOperation rollbackVersion =
                        new ActivateVersionOperation(siteName, fromVersion, fromHotfix, fromRevision, cyvivioServiceUserName,
                            cyvivioServiceUserPassword, nameServers, maxTimeExecutionSec, false)) {

                String msg = String.format("[Agent] - Start Switch Version from [%s] to [%s]...",
                        Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                        Version.getPrintable(toVersion, toHotfix, toRevision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, toVersion, toHotfix, toRevision, 0);

                boolean deactivated = needDeactivate ? deActivateVersionOperation.execute() : true;
                // A skipped deactivation counts as success; && short-circuits, so a false
                // deactivation means activateVersion never runs and result is false, which leads
                // to the rollback.
                boolean result = deactivated && activateVersion.execute();

                // Success is logged under the target version; every failure message below is
                // logged under the from version.
                if(result) {
                    msg = String.format("[Agent] - Switched to Version [%s]",
                            Version.getPrintable(toVersion, toHotfix, toRevision));
                    agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, toVersion, toHotfix, toRevision, 0);
                    message.setSwitched(true);
                } else {
                    msg = String.format("[Agent] - Rolling back Switch Version from [%s] to [%s]...",
                            Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                            Version.getPrintable(toVersion, toHotfix, toRevision));
                    agent.sendAgentUserLogToServer(LogLevel.WARNING, msg, siteName, fromVersion, fromHotfix, fromRevision, 0);

                    // Files.deleteIfExists removes only files or empty directories. A non-empty
                    // directory throws; that is logged and the rollback still runs (activation
                    // keeps a real folder it finds there).
                    try {
                        // Clears these three paths before reactivating; the first IOException
                        // skips the remaining deletes.
                        Files.deleteIfExists(Paths.get(CyvivioDirectories.getCyvivioDir(true)));
                        Files.deleteIfExists(Paths.get(CyvivioDirectories.getCyvivioPlusDataPath(fromHotfix, fromRevision)));
                        Files.deleteIfExists(Paths.get(CyvivioDirectories.getCyvivioSetupPath()));
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }

                    // roll back
                    if(rollbackVersion.execute()) {
                        // The rollback reactivated the from version, passing false where the
                        // forward activation passed message.isDeleteLogs().
                        msg = String.format("[Agent] - Switch Version failed. Returned to Version [%s]",
                                Version.getPrintable(fromVersion, fromHotfix, fromRevision));
                    } else {
                        // Both activations failed; the response still carries switched false and
                        // no further recovery is attempted.
                        msg = String.format("[Agent] - Switching failed. Returning to Version [%s] also failed. Host is in an unpredictable state",
                                Version.getPrintable(fromVersion, fromHotfix, fromRevision));
                    }

                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, fromVersion, fromHotfix, fromRevision, 0);
                    message.setSwitched(false);
                }

                sendOperationResponse();
            } catch (Exception e) {
                // This path sends a user log and the response with switched false.
                logger.error("[AGENT -> MQ]: Async Process for [SwitchVersionProcessor] is FAILED!");
                logger.error(e.getMessage(), e);

                // Unlike the other failure messages, this one names both versions and includes the
                // exception text.
                String msg = String.format("[Agent] - Switch Version from [%s] to [%s] failed: %s",
                        Version.getPrintable(fromVersion, fromHotfix, fromRevision),
                        Version.getPrintable(toVersion, toHotfix, toRevision),
                        e.getMessage());
                agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, fromVersion, fromHotfix, fromRevision, 0);
                message.setSwitched(false);
                sendOperationResponse();
            } finally {

                // Sent on every path that reaches the try, whether the switch succeeded, rolled
                // back or threw.
                agent.sendNotificationToDesktop(LogLevel.INFO, "VERSION ACTIVATION COMPLETED",
                        siteName, toVersion, toHotfix, toRevision, 0);
            }
        }

        /**
         * Shared by the early refusal, the normal end and the catch; it stamps host and agent date
         * right before sending, so the response is dated at the end of the attempt.
         */
        private void sendOperationResponse() {
            message.setHost(agent.getHostName());
            message.setAgentDate(new Date());

            agent.sendOperationResponseToServer(message);
            logger.info("[AGENT -> MQ]: Async Process for [SwitchVersionProcessor] is completed!");
        }
    }
}
