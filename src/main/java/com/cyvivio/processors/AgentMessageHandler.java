package com.cyvivio.processors;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.messageprocessor.MessageHandler;

/**
 * The type Agent abstract message handler.
 */
public abstract class AgentMessageHandler extends MessageHandler
{
    /**
     * Stores singleton variable value of {@linkplain DisAgentImpl} in instance scope.
     * To avoid always call {@linkplain DisAgentImpl#getInstance()} for accessing agent class.
     */
    protected final DisAgentImpl agent;

    /**
     * Instantiates a new Agent message handler.
     */
    public AgentMessageHandler()
    {
        // Resolved once per handler, so every task the handler later starts uses this same
        // reference.
        this.agent = DisAgentImpl.getInstance();
    }
}
