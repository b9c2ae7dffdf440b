package com.cyvivio.processors.repair;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.exceptions.DisXaJmsRuntimeException;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.ValidateOnRepairMessage;
import com.cyvivio.utilities.Version;

import java.io.IOException;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.SystemException;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMS listener for repair validation requests. It runs every validator over the request and sends
 * the filled message back to the server.
 */
public class AgentValidateOnRepairProcessor implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(AgentValidateOnRepairProcessor.class);
    private final DisAgentImpl agent;                   //DisAgent that runs this Validation Processor
    private final AgentValidator validationChain;       //Begin of Validation Chain

    public AgentValidateOnRepairProcessor(DisAgentImpl agent) {
        this.agent = agent;
        validationChain = buildValidationChain();
    }

    /**
     * Builds Validation Chain (Chain of Responsibility). For each element of the Chain following should be set:
     * - DisAgent engine
     * - Link to the next Validator from Validation Chain.
     * Validators are created in reverse order.
     *
     * @return The first Validator from Validation Chain.
     */
    private AgentValidator buildValidationChain() {
        // Built from the tail up: at run time the listener check runs first and the
        // directories-locked check last.
        AgentValidator directoriesLockedValidator = new AgentVersionDirectoriesLockedValidator(null, agent);
        AgentValidator directoriesExistValidator = new AgentVersionDirectoriesExistValidator(directoriesLockedValidator, agent);
        AgentValidator queueEmptyValidator = new AgentQueueEmptyValidator(directoriesExistValidator, agent);
        return new AgentListenerIsRunningValidator(queueEmptyValidator, agent);
    }

    @Override
    public void onMessage(Message envelope) {
        //check that message is exists
        if (envelope == null) {
            // A null envelope is dropped without a reply or an exception.
            return;
        }
        try {
            //We are in XA Transaction, we have an open envelope, read the letter from envelope
            String letter = openEnvelopeAndGetLetter(envelope);
            AgentCommandMessageWrapper wrapper = AgentCommandMessageWrapper.fromString(letter);
            com.cyvivio.protocol.Message message = wrapper.getContent();
            // Wrapped messages of other types are consumed without a reply.
            if (message instanceof ValidateOnRepairMessage) {
                ValidateOnRepairMessage vrm = (ValidateOnRepairMessage) message;
                String siteName = vrm.getCyvivioSite();
                String version = vrm.getVersion();
                String hotfix = vrm.getHotfix();
                String revision = vrm.getRevision();
                String msg = String.format("[Agent] - Start repair validation for Version [%s]...",
                        Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);
                // None of the validators stops the chain, so all four fields are set before the
                // reply is sent.
                validationChain.isValid(vrm);
                vrm.setAgentDate(new Date());
                vrm.setHost(agent.getHostName());
                // The reply is sent in its own transaction via the repair sender, separate from
                // the incoming delivery.
                returnValidateOnRepairMessageToServer(vrm);
                msg = String.format("[Agent] - Repair validation for Version [%s] was completed",
                        Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);
            }
        } catch (JMSException | IOException | SystemException e) {
            // Only these checked exceptions are converted; a runtime exception from a validator
            // propagates unchanged.
            logger.error(e.getMessage(), e);
            //Mark JMS as RollbackOnly
            throw new DisXaJmsRuntimeException("Rollback due to error");
        }
    }

    /**
     * Opens envelope and gets text of request letter to an internal entity.
     *
     * @param envelope {@link Message} from the MQ
     * @return String representation of the letter.
     * @throws JMSException if cannot open envelope or read the letter.
     */
    private String openEnvelopeAndGetLetter(Message envelope) throws JMSException {
        String letter;
        if (envelope instanceof ActiveMQTextMessage) {
            letter = ((ActiveMQTextMessage) envelope).getText();
        } else {
            // Any non-text message counts as damaged, and onMessage then rolls back the whole
            // delivery.
            throw new JMSException("Message in Queue was damaged!");
        }
        return letter;
    }

    /**
     * Sends Result of Validation (i.e. {@link ValidateOnRepairMessage}) back
     * to Server via Apache MQ (Repair Queue).
     *
     * @param rm the message to send back.
     */
    private void returnValidateOnRepairMessageToServer(com.cyvivio.protocol.Message rm) throws SystemException {
        // A send or commit failure is logged, rolled back and thrown as SystemException out to
        // onMessage, which then rolls back the incoming message.
        UserTransactionManager utx = agent.getUtx();
        try {
            utx.begin();
            agent.getResponseToRepairSender().sendTextMessage(new AgentCommandMessageWrapper(rm).getContentAsString());
            utx.commit();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            try {
                utx.rollback();
            } catch (IllegalStateException ignored) {
                // the failed commit has ended the transaction already
            }
            throw new SystemException(ex.getMessage());
        }
    }
}
