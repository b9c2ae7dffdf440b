/*
 * Installs a requested version on a background thread and reports the result, followed by a
 * consistency report, to the server. callTargetHandler ignores messages that are not
 * AddVersionMessage and submits the inner runnable to CompletableFuture.runAsync without waiting.
 * The runnable registers the version with the DiskSpaceChecker singleton for the duration of the
 * install and removes manual fixes already recorded for that exact version. It then runs either
 * the torrent or the plain add-version operation and, if the message carries one, a manual fix.
 * sendResult writes the outcome onto the incoming message, sends it, and starts a separate
 * consistency check whose report is sent as its own message.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.operations.AddVersionFromTorrentOperation;
import com.cyvivio.operations.AddVersionOperation;
import com.cyvivio.operations.AgentOperation;
import com.cyvivio.operations.CheckVersionConsistencyOperation;
import com.cyvivio.operations.InstallMFOperation;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.tools.AppManagerHelper;
import com.cyvivio.utilities.DiskSpaceChecker;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAddVersionProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentAddVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        if (message instanceof AddVersionMessage) {
            logger.debug("Starting AddVersionProcessor...");
            CompletableFuture.runAsync(new LoggedRunnable(new AddVersionProcessor((AddVersionMessage) message)));
            logger.debug("[AGENT <- MQ]: Async Process for [AddVersionProcessor] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return AddVersionMessage.class;
    }

    /** Add Version Processor
     *
     */
    private class AddVersionProcessor implements Runnable {
        private final AddVersionMessage message;

        AddVersionProcessor(AddVersionMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            DiskSpaceChecker diskSpaceChecker = DiskSpaceChecker.getInstance();

            String siteName = message.getCyvivioSite();
            String version = message.getVersion().getVersion();
            String hotfix = message.getVersion().getHotfix();
            String revision = message.getVersion().getRevision();

            // The same object is used to subscribe and to unsubscribe, so the finally block
            // removes the instance registered here.
            VersionInfoBase installingInstance = new VersionInfoBase(version, hotfix, revision);

            agent.sendNotificationToDesktop(LogLevel.INFO,
                    "VERSION INSTALLATION STARTED",
                    siteName, version, hotfix, revision, 0);

            // The isUseTorrent flag picks the operation class. Both classes are used only through
            // the AgentOperation type, so the rest of the flow is identical for either source.
            try (AgentOperation addVersionOperation = message.isUseTorrent()
                    ? new AddVersionFromTorrentOperation(message) : new AddVersionOperation(message)) {
                // The subscription lasts until the finally block and covers the add operation, the
                // manual-fix install and both result messages.
                diskSpaceChecker.subscribeCyvivioInstallation(installingInstance);

                addVersionOperation.sendProgressMessageToServer(2, "Clear old manual fixes");
                clearMF(version, hotfix, revision);

                if (addVersionOperation.execute()) {
                    // When the request carries a manual-fix message, success also requires the
                    // manual fix to install; without one, a successful add alone counts.
                    InstallMFMessage installMessage = message.getMfMessage();
                    boolean executed = true;
                    if (installMessage != null) {
                        executed = false;
                        // If this nested operation throws, the exception skips sendResult and
                        // reaches the outer catch, so no install response is sent.
                        try (InstallMFOperation operation = new InstallMFOperation(new File(installMessage.getSetupLocation()),
                                    installMessage.getCyvivioSite(), installMessage.getVersion(),
                                    installMessage.getHotfix(), installMessage.getRevision(),
                                    installMessage.getMfNo(), installMessage.getMfNo2Remove(),
                                    installMessage.getUninstall(),
                                    installMessage.isIgnoreJava(),
                                    -1L)) {
                            if (operation.execute()) {
                                installMessage.setFinished(true);
                                executed = true;
                            }
                            // Host and date are stamped on the nested manual-fix message whether
                            // or not it succeeded; its finished flag is set only on success.
                            installMessage.setAgentDate(new Date());
                            installMessage.setHost(agent.getHostName());
                        }
                    }
                    sendResult(executed, siteName, version, hotfix, revision);
                } else {
                    // A message already set by the operation is kept; only a missing one is
                    // replaced with the generic interruption text.
                    message.setInstallationMessage(message.getInstallationMessage() == null
                            ? "Installation was interrupted!" : message.getInstallationMessage());
                    sendResult(false, siteName, version, hotfix, revision);
                }
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [AddVersionProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            } finally {
                // Runs even after a logged exception, so a failed installation does not stay
                // registered with the disk checker, and the desktop receives the completion notice
                // with progress 100.
                diskSpaceChecker.unsubscribeCyvivioInstallation(installingInstance);
                agent.sendNotificationToDesktop(LogLevel.INFO,
                        "VERSION INSTALLATION COMPLETED",
                        siteName, version, hotfix, revision, 100);
            }
        }

        /**
         * Turns the outcome into the installed flag and an INFO or ERROR user log, and sets the
         * installation message to OK only on success; failure keeps any message already set. It
         * then sends the updated request back as the response. The consistency check runs after
         * the response in both cases, so the server gets a report even for a failed install.
         */
        private void sendResult(boolean ok, String siteName, String version, String hotfix, String revision) {
            if(ok) {
                message.setInstalled(true);
                message.setInstallationMessage("OK");
                String msg = String.format("[Agent] - Version [%s] installed",
                        Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);
            } else {
                message.setInstalled(false);
                String msg = String.format("[Agent] - Version [%s] installation failed",
                        Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, version, hotfix, revision, 0);
            }

            message.setAgentDate(new Date());
            message.setHost(agent.getHostName());
            agent.sendOperationResponseToServer(message);

            checkVersionConsistencyAndSendToServer(siteName, version, hotfix, revision);

            logger.info("[AGENT -> MQ]: Async Process for [AddVersionProcessor] is completed!");
        }

        /**
         * Builds a fresh consistency request with INSTALLED status and passes 60L in the slot that
         * the standalone consistency processor fills from getMaxTimeExecutionSec. When the check
         * fails, the report stays unset but the message is still sent. Exceptions are caught here
         * so they do not stop sendResult from logging completion.
         */
        private void checkVersionConsistencyAndSendToServer(String siteName, String version, String hotfix, String revision) {
            VersionConsistencyReport report;
            String msg;
            CheckVersionConsistencyReportMessage consistencyMessage = new CheckVersionConsistencyReportMessage(
                    siteName, version, hotfix, revision, VersionStatus.INSTALLED, 60L);

            try (
                    CheckVersionConsistencyOperation checkVersionConsistencyOperation =
                    new CheckVersionConsistencyOperation(siteName, version, hotfix, revision, VersionStatus.INSTALLED, 60L)
            ) {

                msg = String.format("[Agent] - Start Check Version [%s] Consistency...",
                        Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);

                if (checkVersionConsistencyOperation.execute()) {
                    msg = String.format("[Agent] - Check Version [%s] Consistency completed",
                            Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);

                    report = checkVersionConsistencyOperation.getReport();
                    consistencyMessage.setReport(report);
                } else {
                    msg = String.format("[Agent] - Check Version [%s] Consistency failed",
                            Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, version, hotfix, revision, 0);
                }

                consistencyMessage.setAgentDate(new Date());
                consistencyMessage.setHost(agent.getHostName());
                agent.sendOperationResponseToServer(consistencyMessage);
            } catch (Exception error) {
                logger.error(error.getMessage(), error);
            }
        }

        /**
         * Repeatedly reloads the installed manual fixes and uninstalls each entry whose version,
         * hotfix and revision match case-insensitively and whose manual-fix value is non-empty.
         * Any pass that uninstalls something is followed by another pass, and the loop ends only
         * after a pass finds nothing to remove. It therefore depends on uninstallMF taking the
         * entry out of getAllManualFixes.
         */
        private void clearMF(String version, String hotfix, String revision) {
            boolean handled;
            do {
                handled = false;
                List<VersionInfoBase> versions = AppManagerHelper.getAllManualFixes();
                // Sorts descending with String.compareTo on revision, which is lexicographic, so
                // "9" comes before "10".
                versions.sort((o1, o2) -> o2.getRevision().compareTo(o1.getRevision()));
                for(VersionInfoBase ver : versions) {
                    if (   ver.getVersion().equalsIgnoreCase(version)
                            && ver.getHotfix().equalsIgnoreCase(hotfix)
                            && ver.getRevision().equalsIgnoreCase(revision)
                    ) {
                        String mfNo2RemoveStr = ver.getManualFix();
                        if(mfNo2RemoveStr != null && !mfNo2RemoveStr.isEmpty()) {
                            AppManagerHelper.uninstallMF(version, hotfix, revision, mfNo2RemoveStr);
                            handled = true;
                        }
                    }
                }
            } while(handled);
        }
    }
}
