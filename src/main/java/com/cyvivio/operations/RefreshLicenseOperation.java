/*
 * Fills a RefreshSiteLicensesMessage with this host's license state: the validity flag and
 * hardware key from the agent, then five license keys read concurrently through
 * LicenseRegistrationApi for the message's version, hotfix and revision. Each key is read by its
 * own pooled task that writes straight into the shared message. A read that fails with
 * CouldNotReadLicenseException stores an empty string and is reported as a warning or error
 * through sendLogToServer. The method waits up to 30 seconds for the tasks and returns "true", or
 * "false" if building the message or the wait throws.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.RefreshSiteLicensesMessage;
import com.cyvivio.tools.CouldNotReadLicenseException;
import com.cyvivio.tools.LicenseRegistrationApi;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshLicenseOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(RefreshLicenseOperation.class);
    /**
     * The message given at construction; the reader tasks set its key fields, so whoever holds
     * this message reads the results from it.
     */
    private RefreshSiteLicensesMessage refreshLicenseMessage;

    public RefreshLicenseOperation(RefreshSiteLicensesMessage refreshLicenseMessage) {
        super(refreshLicenseMessage.getCyvivioSite(), refreshLicenseMessage.getVersion(), refreshLicenseMessage.getHotfix(), refreshLicenseMessage.getRevision(), refreshLicenseMessage.getMaxTimeExecutionSec());
        this.refreshLicenseMessage = refreshLicenseMessage;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        boolean executionResult = false;
        try {
            // One VersionInfoBase, marked ACTIVE, is built once and passed to all five reader
            // tasks.
            VersionInfoBase versionInfoBase = new VersionInfoBase();
            versionInfoBase.setVersion(version);
            versionInfoBase.setHotfix(hotfix);
            versionInfoBase.setRevision(revision);
            versionInfoBase.setStatus(VersionStatus.ACTIVE);
            refreshLicenseMessage.setLicenseValid(agent.isLicenseValid());
            refreshLicenseMessage.setHwKey(agent.getHWKey());
            // A cached pool starts a new thread for a task when no idle one exists, so the five
            // reads can run at the same time.
            ExecutorService es = Executors.newCachedThreadPool();

            // Each task catches only CouldNotReadLicenseException and then sets the key to "", so
            // the message still carries a value for that license; any other exception ends the
            // task without setting the key.
            es.execute(() -> {
                try {
                    refreshLicenseMessage.setClientLicenseKey(LicenseRegistrationApi.getClientLicense(versionInfoBase));
                } catch (CouldNotReadLicenseException e1) {
                    logger.error(e1.getMessage(), e1);
                    sendLogToServer(e1, String.format("[Agent] - Client License Keys not found. Reason: %s", e1.getMessage()));
                    refreshLicenseMessage.setClientLicenseKey("");
                }
            });
            es.execute(() -> {
                try {
                    refreshLicenseMessage.setDispatchLicenseKey(LicenseRegistrationApi.getDispatchLicense(versionInfoBase));
                } catch (CouldNotReadLicenseException e1) {
                    logger.error(e1.getMessage(), e1);
                    sendLogToServer(e1, String.format("[Agent] - Dispatch License Keys not found. Reason: %s", e1.getMessage()));
                    refreshLicenseMessage.setDispatchLicenseKey("");
                }
            });
            es.execute(() -> {
                try {
                    refreshLicenseMessage.setOneCutLicenseKey(LicenseRegistrationApi.getOneCutLicense(versionInfoBase));
                } catch (CouldNotReadLicenseException e1) {
                    logger.error(e1.getMessage(), e1);
                    sendLogToServer(e1, String.format("[Agent] - OneCut License Keys not found. Reason: %s", e1.getMessage()));
                    refreshLicenseMessage.setOneCutLicenseKey("");
                }
            });
            es.execute(() -> {
                try {
                    refreshLicenseMessage.setServerLicenseKey(LicenseRegistrationApi.getServerLicense(versionInfoBase));
                } catch (CouldNotReadLicenseException e1) {
                    logger.error(e1.getMessage(), e1);
                    sendLogToServer(e1, String.format("[Agent] - Server License Keys not found. Reason: %s", e1.getMessage()));
                    refreshLicenseMessage.setServerLicenseKey("");
                }
            });
            es.execute(() -> {
                try {
                    refreshLicenseMessage.setWebServiceLicenseKey(LicenseRegistrationApi.getWebServiceLicense(versionInfoBase));
                } catch (CouldNotReadLicenseException e1) {
                    logger.error(e1.getMessage(), e1);
                    sendLogToServer(e1, String.format("[Agent] - WebService License Keys not found. Reason: %s", e1.getMessage()));
                    refreshLicenseMessage.setWebServiceLicenseKey("");
                }
            });
            // shutdown accepts no new tasks but lets the five already submitted finish;
            // awaitTermination then blocks until all end or 30 seconds pass, and the method goes
            // on to return true in either case.
            es.shutdown();
            es.awaitTermination(30, TimeUnit.SECONDS);
            executionResult = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Exception when reading License Keys: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, refreshLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
            executionResult = false;
        }
        return String.valueOf(executionResult);
    }

    /**
     * Picks severity from the cause: a RegKeyDoesNotExistException cause means a missing registry
     * key and is sent as WARNING with the given message; any other cause is sent as ERROR using
     * the exception text, with single quotes replaced by double quotes. It is called from the pool
     * threads, possibly several at once.
     */
    private void sendLogToServer(Exception e, String message) {
        if (e.getCause() instanceof RegKeyDoesNotExistException) {
            agent.sendAgentUserLogToServer(LogLevel.WARNING, message, refreshLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        } else {
            // Fatal problem
            String errMsg = String.format("[Agent] - Fatal problem with Keys Repository: %s", e.getMessage().replaceAll("'", "\""));
            agent.sendAgentUserLogToServer(LogLevel.ERROR, errMsg, refreshLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
    }
}
