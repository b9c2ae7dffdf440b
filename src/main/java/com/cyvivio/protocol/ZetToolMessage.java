/*
 * Message carrying a host name, set through its only setter.
 */
package com.cyvivio.protocol;

public class ZetToolMessage extends Message {

    private String hostName;

    public void setHostName(String hostName) { this.hostName = hostName; }
}
