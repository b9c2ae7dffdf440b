/*
 * Request holding the DIS and service credentials used to check a host. compatible,
 * compatibilityMessage and hostName are written back through setters.
 */
package com.cyvivio.protocol;

public class CheckHostForSoftwareCompatibilityMessage extends Message {

    private String disUserName;
    private String disUserPassword;
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPassword;
    /**
     * Defaults to false, so a reply whose check never set it reads as not compatible.
     */
    private boolean compatible;
    private String compatibilityMessage;
    private String hostName;

    public String getDisUserName() { return disUserName; }

    public String getDisUserPassword() { return disUserPassword; }

    public String getCyvivioServiceUserName() { return cyvivioServiceUserName; }

    public String getCyvivioServiceUserPassword() { return cyvivioServiceUserPassword; }

    public void setCompatible(boolean compatible) { this.compatible = compatible; }

    public void setCompatibilityMessage(String compatibilityMessage) { this.compatibilityMessage = compatibilityMessage; }

    public void setHostName(String hostName) { this.hostName = hostName; }
}
