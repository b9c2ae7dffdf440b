/*
 * Pairs an installed version with its consistency report; the version comes in through the
 * constructor and the report is set afterwards.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;

/**
 * Sent on its own when the consistency report of an installed version changes.
 */
public class VersionConsistencyAutoReportMessage extends Message {

    private VersionInfoBase version;
    private VersionConsistencyReport report;

    /**
     * Leaves both version and report null.
     */
    public VersionConsistencyAutoReportMessage() {
    }

    public VersionConsistencyAutoReportMessage(VersionInfoBase version) {
        this.version = version;
    }

    public void setReport(VersionConsistencyReport report) { this.report = report; }
}
