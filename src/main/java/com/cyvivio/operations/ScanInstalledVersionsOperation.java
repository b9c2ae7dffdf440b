/*
 * Scans the host for installed versions with CyvivioVersionInfoReader and stores the list in the
 * incoming message, with an INFO log before and after. No version, hotfix or revision applies, so
 * null is passed for all three, and the result is "true" whenever the scan returns normally.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ScanInstalledVersionsOperation extends AgentOperation {
    private ScanInstalledVersionsOnHostMessage message;

    public ScanInstalledVersionsOperation(ScanInstalledVersionsOnHostMessage message) {
        super(message.getCyvivioSite(), null, null, null, message.getMaxTimeExecutionSec());
        this.message = message;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start scanning installed Versions on Host...", cyvivioSite, null, null, null, 0);
        // The message's getVersionInfoErr value is handed to the reader, and the returned list
        // replaces the message's version list.
        message.setCyvivioVersions(new CyvivioVersionInfoReader().getInstalledVersions(message.getVersionInfoErr()));
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Scanning installed Versions on Host completed", cyvivioSite, null, null, null, 0);
        return String.valueOf(true);
    }
}
