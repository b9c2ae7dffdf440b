/*
 * Handles a copy-configuration request from the message queue on the agent host. callTargetHandler
 * accepts only a CopyConfigurationMessage and hands it to an inner Runnable on the common
 * fork-join pool, so the caller returns at once. The Runnable builds a CopyConfigurationOperation
 * from the message's site, target and source versions, copy rules and time limit, runs it, and
 * reports the start and the outcome to the server as user logs. It then writes the result flag,
 * host name and agent date back into the same message object and sends that object to the server
 * as the response. An exception thrown before the send is only logged, so the server gets no
 * response in that case.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.CopyConfigurationOperation;
import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent copy configuration processor.
 */
public class AgentCopyConfigurationProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentCopyConfigurationProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        // Messages of any other type are ignored without a log entry.
        if (message instanceof CopyConfigurationMessage)
		{
            logger.debug("Starting CopyConfigurationProcessor...");
            // runAsync with no executor runs on the common fork-join pool, and the returned future
            // is dropped, so failures show up only through the Runnable's own logging.
            CompletableFuture.runAsync(new LoggedRunnable(new CopyConfigurationProcessor((CopyConfigurationMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [CopyConfigurationProcessor] request was started!");
        }
    }

    /**
     * Non-static inner class, so run can reach the enclosing handler's agent field.
     */
    private class CopyConfigurationProcessor implements Runnable
    {
        /**
         * The Message.
         */
        CopyConfigurationMessage message;

        /**
         * Instantiates a new Copy configuration Processor.
         *
         * @param message the message
         */
        CopyConfigurationProcessor(CopyConfigurationMessage message)
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            String siteName = this.message.getCyvivioSite();
            // The version, hotfix and revision used in every user log come from the source
            // version, not the target version.
            String version = this.message.getFromVersion().getVersion();
            String hotfix = this.message.getFromVersion().getHotfix();
            String revision = this.message.getFromVersion().getRevision();
            long maxTimeExecutionSec = this.message.getMaxTimeExecutionSec();
            String copyRules = this.message.getCopyConfigRules();

            // try-with-resources closes the operation when the block ends or throws, before the
            // catch block runs.
            try(CopyConfigurationOperation operation =
                        new CopyConfigurationOperation(siteName, message.getToVersion(), message.getFromVersion(), copyRules, maxTimeExecutionSec))
            {
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Copy Configuration...", siteName, version, hotfix, revision, 0);

                // The boolean from execute decides both the copied flag and the log level: INFO on
                // success, ERROR on failure.
                if (operation.execute())
                {
                    this.message.setCopiedConfiguration(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Copy Configuration completed", siteName, version, hotfix, revision, 0);
                }
                else
                {
                    this.message.setCopiedConfiguration(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Copy Configuration failed", siteName, version, hotfix, revision, 0);
                }
                // The response reuses the request message, stamped with this host's name and the
                // current time, on both the success and the failure branch.
                this.message.setHostName(agent.getHostName());
                this.message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(this.message);

                logger.info("[AGENT -> MQ]: Transaction for [CopyConfiguration] request was committed!");
            }
            catch (Exception e)
            {
                logger.error("[AGENT -> MQ]: Async Process for [CopyConfiguration] is FAILED!");
                logger.error(e.getMessage(), e);
            }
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
        return CopyConfigurationMessage.class;
    }
}
