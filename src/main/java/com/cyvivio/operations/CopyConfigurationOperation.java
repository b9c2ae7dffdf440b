/*
 * Copies configuration from one version to another under a rules string and keeps the resulting
 * ActionReport for getReport. Progress goes to the server at 1 before the copy and at 98 after it.
 * The operation succeeds ("true") only when the report's error list is empty. getReport returns
 * null until operationLogic has run.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class CopyConfigurationOperation extends AgentOperation {
    private VersionInfoBase to;
    private VersionInfoBase from;
    private final String rules;
    private ActionReport report;

    public CopyConfigurationOperation(String cyvivioSite, VersionInfoBase version, VersionInfoBase fromVersion, String rules, long maxTimeExecutionSec) {
        // The operation's version, hotfix and revision are taken from the destination version.
        super(cyvivioSite, version.getVersion(), version.getHotfix(), version.getRevision(), maxTimeExecutionSec);
        this.to = version;
        this.from = fromVersion;
        this.rules = rules;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);

        sendProgressMessageToServer(1, "Create report...");
        report = copyVersionConfiguration(from, to, 2, 96, rules);
        sendProgressMessageToServer(98, "Report was created");

        return String.valueOf(report.getErrorList().isEmpty());
    }

    public ActionReport getReport() {
        return report;
    }
}
