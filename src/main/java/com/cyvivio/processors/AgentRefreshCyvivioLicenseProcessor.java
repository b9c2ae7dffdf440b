/*
 * Refreshes site licenses on the agent host for a RefreshSiteLicensesMessage. callTargetHandler
 * casts the message and runs an inner Runnable on the common fork-join pool. The Runnable hands
 * the whole message to a RefreshLicenseOperation, runs it, and reports the start and the outcome
 * to the server as user logs at INFO or ERROR. The boolean result goes into the message as its
 * result flag, and the message is stamped with host name and date and sent back as the response.
 * Any exception is only logged.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.RefreshLicenseOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.RefreshSiteLicensesMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent refresh Cyvivio license processor.
 */
public class AgentRefreshCyvivioLicenseProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentRefreshCyvivioLicenseProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        logger.debug("Starting RefreshCyvivioLicenseProcessor...");
        // The cast is unconditional, so any other message type throws ClassCastException here, on
        // the calling thread, before a task is queued.
        CompletableFuture.runAsync(new LoggedRunnable(new RefreshLicenseProcessor((RefreshSiteLicensesMessage)message)));
        logger.info("[AGENT <- MQ]: Async Process for [RefreshCyvivioLicenseProcessor] request was started!");
    }

    /**
     * Non-static inner class, so run can use the enclosing handler's agent.
     */
    private class RefreshLicenseProcessor implements Runnable
    {
        /**
         * The Message.
         */
        RefreshSiteLicensesMessage message;

        /**
         * Instantiates a new Refresh license processor.
         *
         * @param message the message
         */
        RefreshLicenseProcessor(RefreshSiteLicensesMessage message)
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            // These fields are read only for the user log calls; the operation itself gets the
            // whole message.
            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();

            // The operation is closed when the block ends or throws, before the catch block runs.
            try (RefreshLicenseOperation operation = new RefreshLicenseOperation(this.message))
            {
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Refresh license...", siteName, version, hotfix, revision, 0);

                // The result sets both the result flag and the log level: true gives INFO, false
                // gives ERROR.
                if (operation.execute())
                {
                    this.message.setResultOperation(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - License refreshed", siteName, version, hotfix, revision, 0);
                }
                else
                {
                    this.message.setResultOperation(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Refresh license failed", siteName, version, hotfix, revision, 0);
                }
                // The response reuses the request object, stamped with this host and the current
                // time on both branches.
                this.message.setHost(agent.getHostName());
                this.message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(this.message);

                logger.info("[AGENT -> MQ]: Async Process for [RefreshSiteLicenses] is completed!");
            }
            catch (Exception e)
            {
                logger.error("[AGENT -> MQ]: Async Process for [RefreshSiteLicenses] is FAILED!");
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
        return RefreshSiteLicensesMessage.class;
    }
}
