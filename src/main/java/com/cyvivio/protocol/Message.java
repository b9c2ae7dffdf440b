/*
 * The fields are protected, so subclasses such as AgentUserLogMessage set agentDate and
 * maxTimeExecutionSec directly in their constructors.
 */
package com.cyvivio.protocol;

import java.util.Date;

/**
 * Base of every message exchanged with the DIS server. Holds the fields most messages share.
 */
public abstract class Message {

    protected String cyvivioSite;
    protected String host;
    protected Date agentDate;
    /**
     * Zero until a subclass such as CheckVersionConsistencyReportMessage sets it.
     */
    protected long maxTimeExecutionSec;

    public String getCyvivioSite() { return cyvivioSite; }

    public void setHost(String host) { this.host = host; }

    public void setAgentDate(Date agentDate) { this.agentDate = agentDate; }

    public long getMaxTimeExecutionSec() { return maxTimeExecutionSec; }
}
