/*
 * Generates a config.ini file on the agent host in response to a GenerateConfigIniFilesMessage.
 * callTargetHandler ignores other message types and runs an inner Runnable on the common fork-join
 * pool. The Runnable passes the whole request message to a GenerateConfigIniFileOperation, runs
 * it, and reports the start and the finish both to the server as user logs and to the local
 * logger. No return value from execute is read, so the finish log and the response follow whenever
 * execute returns without throwing. The response is the request message stamped with host name and
 * date, and exceptions are only logged.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.GenerateConfigIniFileOperation;
import com.cyvivio.protocol.GenerateConfigIniFilesMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent generate config ini file processor.
 */
public class AgentGenerateConfigIniFileProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentGenerateConfigIniFileProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        if (message instanceof GenerateConfigIniFilesMessage)
		{
            logger.debug("Starting GenerateConfigIniProcessor...");
            // The future is dropped, so completion and failure are seen only in this Runnable's
            // own logs.
            CompletableFuture.runAsync(new LoggedRunnable(new GenerateConfigIniFileProcessor((GenerateConfigIniFilesMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [GenerateConfigIniProcessor] request was started!");
        }
    }

    /**
     * Non-static inner class, so run can reach the enclosing handler's agent.
     */
    private class GenerateConfigIniFileProcessor implements Runnable
    {
        /**
         * The Message.
         */
        GenerateConfigIniFilesMessage message;

        /**
         * Instantiates a new Generate config ini file processor.
         *
         * @param message the message
         */
        GenerateConfigIniFileProcessor(GenerateConfigIniFilesMessage message)
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            String siteName = this.message.getCyvivioSite();
            String version = this.message.getVersion();
            String hotfix = this.message.getHotfix();
            String revision = this.message.getRevision();
            // The operation receives the whole message; the fields read above serve only the user
            // log calls.
            try(GenerateConfigIniFileOperation generateOperation = new GenerateConfigIniFileOperation(this.message))
            {
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start generate [config.ini] file...", siteName, version, hotfix, revision, 0);
                logger.info("[Agent] - Start generate [config.ini] file...");
                // Only an exception from execute stops the generated-file log and the response
                // that follow.
                generateOperation.execute();
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - [config.ini] file generated", siteName, version, hotfix, revision, 0);
                logger.info("[Agent] - [config.ini] file generated");
                // The same request object goes back as the response, carrying this host's name and
                // the current time.
                this.message.setHost(agent.getHostName());
                this.message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(this.message);

                logger.info("[AGENT -> MQ]: Async Process for [GenerateConfigIniProcessor] is completed!");
            }
            catch (Exception e)
            {
                logger.error("[AGENT -> MQ]: Async Process for [GenerateConfigIniProcessor] is FAILED!");
                logger.error(e.getMessage(),e);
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
        return GenerateConfigIniFilesMessage.class;
    }
}
