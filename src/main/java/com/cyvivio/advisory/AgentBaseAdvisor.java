/*
 * Runs each incoming JMS message inside an XA transaction taken from the shared
 * XATransactionManager: begin, hand the message to the subclass's targetHandler, then commit. An
 * exception from begin, the handler or commit is logged and the transaction is rolled back, and a
 * failed rollback is also only logged.
 */
package com.cyvivio.advisory;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.core.XATransactionManager;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AgentBaseAdvisor implements MessageListener {

    private static final Logger logger = LoggerFactory
            .getLogger(AgentBaseAdvisor.class);

    protected final DisAgentImpl agent;


    AgentBaseAdvisor(DisAgentImpl agent) {
        this.agent = agent;
    }

    @Override
    public void onMessage(Message message) {
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();

        try {
            utx.begin();
            targetHandler(message);
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    /**
     * Subclasses process the message here; anything thrown rolls back the work enlisted in the
     * surrounding transaction.
     */
    protected abstract void targetHandler(Message message) throws JMSException;

}
