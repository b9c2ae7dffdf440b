/*
 * Records in the repair message whether the agent's request queue has a listener attached, then
 * passes the message to the next validator. The check only looks at whether the listener reference
 * is null.
 */
package com.cyvivio.processors.repair;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ValidateOnRepairMessage;

import javax.jms.MessageListener;

public class AgentListenerIsRunningValidator extends AgentValidator {

    AgentListenerIsRunningValidator(AgentValidator next, DisAgentImpl agent) {
        this.next = next;
        this.agent = agent;
    }

    @Override
    public void isValid(ValidateOnRepairMessage message) {
        MessageListener agentRequestsListener = agent.getJmsXaConnectionsPool().getMessageListener();
        message.setAgentQueueListenerAlive(agentRequestsListener != null);
        if (next != null) {
            next.isValid(message);
        }
    }
}
