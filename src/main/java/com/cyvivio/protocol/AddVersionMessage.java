/*
 * Request to install a version from a repository folder. It has options for copy speed, delayed
 * start, an optional nested manual fix and a configuration copy. installed and installationMessage
 * are the only fields with setters, and they carry the result back.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

import java.util.List;

public class AddVersionMessage extends Message {

    private VersionInfoBase version;
    private String repository;
    /**
     * Matches the prefixes parameter of VersionInfoBase.getSetupFileName, just as repository and
     * useTorrent match its other arguments.
     */
    private List<String> prefixes;
    private boolean useTorrent;
    private boolean installAllJavaAgents;
    /** Copy speed limit in KB/s; below 0 means unlimited. */
    private long maxSpeenKb;
    private long delayStartInstallationMillis;
    /**
     * Compared with the id in EndDelayGroupWait, which releases the operations waiting in that
     * group.
     */
    private long delayGroupId;
    private InstallMFMessage mfMessage;
    private VersionInfoBase copyConfigurationFromVersion;
    /**
     * Rules text that goes with copyConfigurationFromVersion, like copyConfigRules in
     * CopyConfigurationMessage.
     */
    private String copyRules;
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPassword;
    private boolean installed;
    private String installationMessage;

    public VersionInfoBase getVersion() { return version; }

    public String getRepository() { return repository; }

    public List<String> getPrefixes() { return prefixes; }

    public boolean isUseTorrent() { return useTorrent; }

    public boolean isInstallAllJavaAgents() { return installAllJavaAgents; }

    public long getMaxSpeenKb() { return maxSpeenKb; }

    public long getDelayStartInstallationMillis() { return delayStartInstallationMillis; }

    public long getDelayGroupId() { return delayGroupId; }

    public InstallMFMessage getMfMessage() { return mfMessage; }

    public VersionInfoBase getCopyConfigurationFromVersion() { return copyConfigurationFromVersion; }

    public String getCopyRules() { return copyRules; }

    public String getCyvivioServiceUserName() { return cyvivioServiceUserName; }

    public String getCyvivioServiceUserPassword() { return cyvivioServiceUserPassword; }

    public boolean isInstalled() { return installed; }

    public void setInstalled(boolean installed) { this.installed = installed; }

    public String getInstallationMessage() { return installationMessage; }

    public void setInstallationMessage(String installationMessage) { this.installationMessage = installationMessage; }
}
