/*
 * Base class of the repair validation chain: each subclass sets one field, then calls next unless
 * it is null.
 */
package com.cyvivio.processors.repair;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ValidateOnRepairMessage;

abstract class AgentValidator {
    DisAgentImpl agent;
    AgentValidator next;

    public abstract void isValid(ValidateOnRepairMessage message);
}
