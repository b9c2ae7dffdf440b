/*
 * Request to start a version: name servers, data-integrity flag, connection mode, credentials and
 * DSN are read, and started records the outcome.
 */
package com.cyvivio.protocol;

public class StartVersionMessage extends VersionMessage {

    private String[] nameservers;
    private boolean runDataIntegrity;
    private String cyvivioConnectionMode;
    private String cyvivioUser;
    private String cyvivioUserPwd;
    private String dsnName;
    private boolean started;

    /**
     * Returns the array itself, so a caller's changes to it show in the message.
     */
    public String[] getNameservers() { return nameservers; }

    public boolean isRunDataIntegrity() { return runDataIntegrity; }

    public String getCyvivioConnectionMode() { return cyvivioConnectionMode; }

    public String getCyvivioUser() { return cyvivioUser; }

    public String getCyvivioUserPwd() { return cyvivioUserPwd; }

    public String getDsnName() { return dsnName; }

    public void setStarted(boolean started) { this.started = started; }
}
