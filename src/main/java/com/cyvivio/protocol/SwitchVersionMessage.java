package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

/**
 * Request to switch a host from one version to another. The current version is named by plain
 * version, hotfix and revision strings, and the target by a VersionInfoBase. The service user,
 * name servers and log-deletion flag go along, and switched records the outcome.
 */
public class SwitchVersionMessage extends Message {

    private String fromVersion;
    private String fromHotfix;
    private String fromRevision;
    private VersionInfoBase toVersion;
    private CyvivioServiceUser cyvivioServiceUser;
    private String[] nameServer;
    private boolean deleteLogs;
    private boolean switched;

    public String getFromVersion() { return fromVersion; }

    public String getFromHotfix() { return fromHotfix; }

    public String getFromRevision() { return fromRevision; }

    public VersionInfoBase getToVersion() { return toVersion; }

    public CyvivioServiceUser getCyvivioServiceUser() { return cyvivioServiceUser; }

    public String[] getNameServer() { return nameServer; }

    public boolean isDeleteLogs() { return deleteLogs; }

    public void setSwitched(boolean switched) { this.switched = switched; }
}
