/*
 * Asks for the consistency of one version in a given status and carries the
 * VersionConsistencyReport back.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionStatus;

public class CheckVersionConsistencyReportMessage extends VersionMessage {

    private VersionStatus status;
    private VersionConsistencyReport report;

    public CheckVersionConsistencyReportMessage() {
    }

    public CheckVersionConsistencyReportMessage(String cyvivioSite, String version, String hotfix, String revision,
                                                VersionStatus status, long maxTimeExecutionSec) {
        // The host is passed as null; only the site and the version identity are given.
        super(cyvivioSite, null, version, hotfix, revision);
        this.status = status;
        // Set directly on the protected field inherited from Message.
        this.maxTimeExecutionSec = maxTimeExecutionSec;
    }

    public VersionStatus getStatus() { return status; }

    public void setReport(VersionConsistencyReport report) { this.report = report; }
}
