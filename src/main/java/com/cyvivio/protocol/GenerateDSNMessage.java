/*
 * Request describing a DSN by name, database, SQL server, type and last user; hostName is the only
 * field written back.
 */
package com.cyvivio.protocol;

public class GenerateDSNMessage extends Message {

    private String dsnName;
    private String dbName;
    private String sqlServer;
    /** "WIN" for a trusted (Windows authentication) DSN. */
    private String type;
    private String lastUser;
    private String hostName;

    public String getDsnName() { return dsnName; }

    public String getDbName() { return dbName; }

    public String getSqlServer() { return sqlServer; }

    public String getType() { return type; }

    public String getLastUser() { return lastUser; }

    public void setHostName(String hostName) { this.hostName = hostName; }
}
