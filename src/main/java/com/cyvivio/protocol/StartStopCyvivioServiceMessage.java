/*
 * Asks to start or stop the service of a site: site and command are read, and the resulting status
 * is written back.
 */
package com.cyvivio.protocol;

public class StartStopCyvivioServiceMessage extends Message {

    private String site;
    private String command;
    /** "RUNNING", "NOT STARTED" or "ERROR". */
    private String serviceStatus;

    public String getSite() { return site; }

    public String getCommand() { return command; }

    public void setServiceStatus(String serviceStatus) { this.serviceStatus = serviceStatus; }
}
