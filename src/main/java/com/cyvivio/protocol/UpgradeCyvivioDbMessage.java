/*
 * Request to upgrade a version's database. DSN, database name, server, SQL credentials, DSN type,
 * last user and a startDPAutoconfig flag are read, and cyvivioDbUpgraded records the outcome.
 */
package com.cyvivio.protocol;

public class UpgradeCyvivioDbMessage extends VersionMessage {

    private String sqlCyvivioDsn;
    private String sqlCyvivioDbName;
    private String sqlCyvivioServer;
    private String sqlCyvivioUser;
    private String sqlCyvivioUserPassword;
    /** "WIN" for a trusted (Windows authentication) DSN. */
    private String type;
    private String lastUser;
    private boolean startDPAutoconfig;
    /**
     * False until its setter is called, so a request that was never handled reads as not upgraded.
     */
    private boolean cyvivioDbUpgraded;

    public String getSqlCyvivioDsn() { return sqlCyvivioDsn; }

    public String getSqlCyvivioDbName() { return sqlCyvivioDbName; }

    public String getSqlCyvivioServer() { return sqlCyvivioServer; }

    public String getSqlCyvivioUser() { return sqlCyvivioUser; }

    public String getSqlCyvivioUserPassword() { return sqlCyvivioUserPassword; }

    public String getType() { return type; }

    public String getLastUser() { return lastUser; }

    public boolean isStartDPAutoconfig() { return startDPAutoconfig; }

    public void setCyvivioDbUpgraded(boolean cyvivioDbUpgraded) { this.cyvivioDbUpgraded = cyvivioDbUpgraded; }
}
