/*
 * Writes the five license keys carried by a SetCyvivioLicenseMessage through
 * LicenseRegistrationApi for the message's version, hotfix and revision, then stores the agent's
 * hardware key back in the message. The keys are saved one after another, each in its own try
 * block, so a failure on one is logged locally and sent to the server as ERROR while the next key
 * is still tried. The result is "true" even when some or all saves failed; failures show only in
 * the logs.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.tools.LicenseRegistrationApi;
import com.cyvivio.utilities.logger.OperationIDStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetLicenseOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(SetLicenseOperation.class);
    private SetCyvivioLicenseMessage setCyvivioLicenseMessage;

    public SetLicenseOperation(SetCyvivioLicenseMessage setCyvivioLicenseMessage) {
        super(setCyvivioLicenseMessage.getCyvivioSite(), setCyvivioLicenseMessage.getVersion(), setCyvivioLicenseMessage.getHotfix(), setCyvivioLicenseMessage.getRevision(), setCyvivioLicenseMessage.getMaxTimeExecutionSec());
        this.setCyvivioLicenseMessage = setCyvivioLicenseMessage;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        // Only version, hotfix and revision are filled here; no status is set on this
        // VersionInfoBase, unlike the refresh operation.
        VersionInfoBase versionInfoBase = new VersionInfoBase();
        versionInfoBase.setVersion(version);
        versionInfoBase.setHotfix(hotfix);
        versionInfoBase.setRevision(revision);

        // Catching Exception rather than one checked type means a runtime error from one save
        // cannot stop the remaining four.
        try {
            LicenseRegistrationApi.setClientLicense(versionInfoBase, setCyvivioLicenseMessage.getClientLicenseKey());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Saving Client License Keys failed . Error: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, setCyvivioLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
        try {
            LicenseRegistrationApi.setDispatchLicense(versionInfoBase, setCyvivioLicenseMessage.getDispatchLicenseKey());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Saving Dispatch License Keys failed . Error: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, setCyvivioLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
        try {
            LicenseRegistrationApi.setOneCutLicense(versionInfoBase, setCyvivioLicenseMessage.getOneCutLicenseKey());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Saving OneCut License Keys failed . Error: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, setCyvivioLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
        try {
            LicenseRegistrationApi.setServerLicense(versionInfoBase, setCyvivioLicenseMessage.getServerLicenseKey());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Saving Server License Keys failed . Error: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, setCyvivioLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
        try {
            LicenseRegistrationApi.setWebServiceLicense(versionInfoBase, setCyvivioLicenseMessage.getWebServiceLicenseKey());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Agent] - Saving WebService License Keys failed . Error: %s", e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, message, setCyvivioLicenseMessage.getCyvivioSite(), version, hotfix, revision, 0);
        }
        // The hardware key is set after all saves regardless of their outcome, so the reply
        // carries it even when every save failed.
        setCyvivioLicenseMessage.setHwKey(agent.getHWKey());
        return String.valueOf(true);
    }
}
