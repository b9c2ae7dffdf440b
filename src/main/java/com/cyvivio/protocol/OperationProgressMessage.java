/*
 * Progress report for a version operation. The version identity goes to the VersionMessage
 * constructor, and this message adds the current stage name and its percentage.
 */
package com.cyvivio.protocol;

public class OperationProgressMessage extends VersionMessage {

    private String stageName;
    /**
     * Percentage of the stage; the constructor stores it without range checks.
     */
    private int percentage;

    public OperationProgressMessage() {
    }

    public OperationProgressMessage(String cyvivioSite, String host, String version, String hotfix, String revision,
                                    String stageName, int percentage) {
        super(cyvivioSite, host, version, hotfix, revision);
        this.stageName = stageName;
        this.percentage = percentage;
    }
}
