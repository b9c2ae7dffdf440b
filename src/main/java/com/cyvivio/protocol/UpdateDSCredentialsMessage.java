/*
 * Request to change a version's DS user and password, with its name servers; updated records
 * whether the change succeeded.
 */
package com.cyvivio.protocol;

public class UpdateDSCredentialsMessage extends VersionMessage {

    private String dsUser;
    private String dsUserPassword;
    private String[] nameServers;
    private boolean updated;

    public String getDSUser() { return dsUser; }

    public String getDSUserPassword() { return dsUserPassword; }

    public String[] getNameServers() { return nameServers; }

    public void setUpdated(boolean updated) { this.updated = updated; }
}
