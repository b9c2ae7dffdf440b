/*
 * Scans the agent host for installed versions, running directly on the thread that calls
 * callTargetHandler. It runs a ScanInstalledVersionsOperation built from the request message
 * itself. The finally block then stamps that message with host and date and sends it back as the
 * response.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.ScanInstalledVersionsOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent scan installed versions on host processor.
 */
public class AgentScanInstalledVersionsOnHostProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentScanInstalledVersionsOnHostProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        ScanInstalledVersionsOnHostMessage siv = (ScanInstalledVersionsOnHostMessage) message;
        try(ScanInstalledVersionsOperation scanInstalledVersions = new ScanInstalledVersionsOperation(siv)) 
        {
        	// The return value of execute, if any, is not read.
        	scanInstalledVersions.execute();
        }
        catch (InterruptedException e)
        {
            logger.error(e.getMessage(), e);
            // Sets the interrupt status again, since catching InterruptedException cleared it.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // The finally block runs after success, after an interrupt, and before any other
            // exception leaves the method, so the response is sent in each of these cases.
            siv.setHost(agent.getHostName());
            siv.setAgentDate(new Date());
            agent.sendOperationResponseToServer(siv);
            logger.info("[AGENT -> MQ]: Transaction for [ScanInstalledVersionsOnHostMessage] request was committed!");
        }
    }

    /**
     * Get message type class.
     *
     * @return the message type class
     */
    @Override
    public Class<? extends Message> getMessageType()
    {
        return ScanInstalledVersionsOnHostMessage.class;
    }
}
