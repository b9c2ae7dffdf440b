/*
 * Request to activate a version. The name servers, the service account and whether to delete logs
 * are read from it, and the activated flag is written back.
 */
package com.cyvivio.protocol;

public class ActivateVersionMessage extends VersionMessage {

    private String[] nameServers;
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPwrd;
    private boolean deleteLogs;
    private boolean activated;

    public String[] getNameServers() { return nameServers; }

    public String getCyvivioServiceUserName() { return cyvivioServiceUserName; }

    public String getCyvivioServiceUserPwrd() { return cyvivioServiceUserPwrd; }

    public boolean isDeleteLogs() { return deleteLogs; }

    public void setActivated(boolean activated) { this.activated = activated; }
}
