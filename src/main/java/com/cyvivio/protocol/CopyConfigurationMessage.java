/*
 * Request to copy configuration from one version to another by the given rules;
 * copiedConfiguration and hostName are written back as the result.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

public class CopyConfigurationMessage extends Message {

    private VersionInfoBase fromVersion;
    private VersionInfoBase toVersion;
    private String copyConfigRules;
    /**
     * Stays false unless set, so an unfinished copy reads as not copied.
     */
    private boolean copiedConfiguration;
    private String hostName;

    public VersionInfoBase getFromVersion() { return fromVersion; }

    public VersionInfoBase getToVersion() { return toVersion; }

    public String getCopyConfigRules() { return copyConfigRules; }

    public void setCopiedConfiguration(boolean copiedConfiguration) { this.copiedConfiguration = copiedConfiguration; }

    public void setHostName(String hostName) { this.hostName = hostName; }
}
