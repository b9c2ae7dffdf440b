/*
 * Aborts a version installation: it marks the version as aborting, warns the server and waits two
 * heartbeat periods before calling abortSetupProcess. If that returns true, it waits, aborts the
 * site's DB upgrade, polls for completion and deletes the version's directories before reporting
 * the abort. Otherwise it only aborts the DB upgrade. The result is the string "true", or "false"
 * after any exception, which also sends an error log to the server.
 */
package com.cyvivio.operations;

import com.cyvivio.agent.DisAgentMXBeanConfiguration;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation sent from server to Abort Installation Version
 */
public class AbortInstallationVersionOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(AbortInstallationVersionOperation.class);

    /**
     * Version directory is the Cyvivio dir, a dot, then the revision.
     */
    private static final String CYVIVIO_DIR_TEMPLATE = "%s.%s";
    /**
     * Each path gets at most five unlock-and-delete rounds, and the loop stops early once the path
     * no longer exists.
     */
    public static final int MAX_DELETE_ATTEMPT_COUNTER = 5;

    public AbortInstallationVersionOperation(String cyvivioSite,
                                             String version,
                                             String hotfix,
                                             String revision,
                                             long maxTimeExecution) {

        super(cyvivioSite, version, hotfix, revision, maxTimeExecution);
    }

    @Override
    public String operationLogic() {

        OperationIDStorage.setId(this.operationId);
        String targetVersion = Version.getPrintable(this.version, this.hotfix, this.revision);
        logger.info("canceled " + targetVersion);

        agent.addVersionSetupForAborting(targetVersion);

        agent.sendAgentUserLogToServer(LogLevel.WARNING, "[Agent] - Abort command sent. Waiting...",
                cyvivioSite, version, hotfix, revision, 0);

        try {
            DisAgentMXBeanConfiguration config = DisAgentMXBeanConfiguration.getInstance();
            // With the default heartbeat of 30000 ms, this sleeps 60000 ms.
            Thread.sleep(2 * config.getAgentOperationHeartbeatPeriodMillis());

            boolean isSetupProcessStarted = abortSetupProcess();
            if (isSetupProcessStarted) {
                waitForSetupAborting();
                setAbortFlags(targetVersion);
                // Polls at most ten times. Because a failed check sleeps even on the last pass,
                // this can wait up to 50 s, and deletion then goes ahead whether or not the abort
                // has completed.
                for (int i = 0; i < 10; i++) {
                    if (agent.isVersionSetupAbortCompleted(targetVersion)) {
                        break;
                    } else {
                        Thread.sleep(5000);
                    }
                }
                final File dataDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(this.hotfix, this.revision));
                // For example, revision "1234" gives the Cyvivio directory followed by ".1234".
                final File versionDir = new File(String.format(CYVIVIO_DIR_TEMPLATE, CyvivioDirectories.getCyvivioDir(true), this.revision));
                final File setupDir = new File(CyvivioDirectories.getCyvivioSetupPathWithRevision(this.revision));
                // The old data link is handled first, then the data, version and setup
                // directories, each one separately.
                unlockAndDelete(new File(CyvivioDirectories.getCyvivioPlusDataOldLink(this.revision)));
                unlockAndDelete(dataDir);
                unlockAndDelete(versionDir);
                unlockAndDelete(setupDir);

                agent.sendAgentUserLogToServer(LogLevel.WARNING, "[Agent] - Version Installation aborted",
                        this.cyvivioSite, this.version, this.hotfix, this.revision, 0);
            } else {
                setAbortFlags(targetVersion);
            }
            // Returned once the steps finish without an exception, even if some paths were still
            // present when the delete attempts ran out.
            return String.valueOf(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that the catch cleared, so code above still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Could not send the Abort Installation command", this.cyvivioSite, this.version, this.hotfix, this.revision, 0);
            return String.valueOf(false);
        } // catch
    }

    private void setAbortFlags(String targetVersion) throws InterruptedException {
        // Abort the upgrade DB operation of this site
        UpgradeCyvivioDbOperation.abortOperation(this.cyvivioSite);
    }

    public void unlockAndDelete(File dataDir) {
        for (int i = 0; (i < MAX_DELETE_ATTEMPT_COUNTER) && dataDir.exists(); i++) {
            LockDetector.unlockDirectory(dataDir);
            deleteFolderRecursively(dataDir.toPath());
        }
    }
}// class
