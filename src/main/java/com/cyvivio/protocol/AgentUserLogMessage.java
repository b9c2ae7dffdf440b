/*
 * Version message with a level, a text and a progress value, all set by the full constructor; the
 * empty constructor leaves them unset.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.LogLevel;

import java.util.Date;

/**
 * A user-visible log line sent to the server (or to the desktops).
 */
public class AgentUserLogMessage extends VersionMessage {

    private LogLevel logLevel;
    private String message;
    private int progress;

    public AgentUserLogMessage() {
    }

    public AgentUserLogMessage(LogLevel logLevel, Date agentDate, String message, String cyvivioSite, String host,
                               String version, String hotfix, String revision, int progress) {
        super(cyvivioSite, host, version, hotfix, revision);
        this.logLevel = logLevel;
        // agentDate is assigned directly because it is a protected field of Message, not an
        // argument of the parent constructor.
        this.agentDate = agentDate;
        this.message = message;
        this.progress = progress;
    }
}
