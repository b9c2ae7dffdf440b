/*
 * Report of the file versions found for one version, filled through setReportMatrix and
 * setErrorState.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

public class ArtifactsReportMessage extends Message {

    private VersionInfoBase version;
    /** Rows of file, file version, product version. */
    private String[][] reportMatrix;
    /**
     * Stays false until it is set.
     */
    private boolean errorState;

    public VersionInfoBase getVersion() { return version; }

    public void setReportMatrix(String[][] reportMatrix) { this.reportMatrix = reportMatrix; }

    public void setErrorState(boolean errorState) { this.errorState = errorState; }
}
