/*
 * Runs a delete-version request on the agent host without blocking the caller. callTargetHandler
 * accepts only a DeleteVersionMessage and starts an inner Runnable on the common fork-join pool.
 * The Runnable registers the version with the DiskSpaceChecker singleton while the delete runs. It
 * executes a DeleteVersionOperation built from the site, the version parts, the time limit and the
 * active flag, and reports the start and the outcome to the server as user logs. It then writes
 * the deleted flag, host and date into the request message and sends it back as the response. The
 * registration is removed in a finally block.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.DeleteVersionOperation;
import com.cyvivio.protocol.DeleteVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.DiskSpaceChecker;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent delete version processor.
 */
public class AgentDeleteVersionProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentDeleteVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        // Messages of any other type are ignored.
        if (message instanceof DeleteVersionMessage)
		{
            logger.info("Starting Delete Version Processor...");
            // The returned future is dropped, so the handler returns as soon as the task is queued
            // on the common pool.
            CompletableFuture.runAsync(new LoggedRunnable(new DeleteVersionProcessor((DeleteVersionMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [DeleteVersionProcessor] request was started!");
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
        return DeleteVersionMessage.class;
    }

    /**
     * Non-static inner class, so run can use the enclosing handler's agent.
     */
    private class DeleteVersionProcessor implements Runnable
    {
        DeleteVersionMessage message;

        /**
         * Instantiates a new Delete version processor
         *
         * @param message the message
         */
        DeleteVersionProcessor(DeleteVersionMessage message)
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            // Fetched once, so the same checker receives both the subscribe and the unsubscribe
            // call.
            DiskSpaceChecker diskSpaceChecker = DiskSpaceChecker.getInstance();
            String siteName = this.message.getCyvivioSite();
            String version = this.message.getVersion();
            String hotfix = this.message.getHotfix();
            String revision = this.message.getRevision();
            boolean isActiveVersion = this.message.isActive();
            long maxTimeExecutionSec = message.getMaxTimeExecutionSec();
            // Built outside the try, so the finally block passes unsubscribe the very object that
            // subscribe received.
            VersionInfoBase deletingInstance = new VersionInfoBase(version, hotfix, revision);
            // Only InterruptedException is caught here; any other exception propagates out of run
            // after the finally block, and no response is sent.
            try (DeleteVersionOperation deleteVersionOperation =
						 new DeleteVersionOperation(siteName, version, hotfix, revision, maxTimeExecutionSec, isActiveVersion))
			{
                // Registers the version as being deleted before any log or delete work starts.
                diskSpaceChecker.subscribeCyvivioDeleting(deletingInstance);
                String msg = String.format("[Agent] - Start Delete Version [%s]...", Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);
                // The boolean result sets both the deleted flag and the log level: INFO when true,
                // ERROR when false.
                if (deleteVersionOperation.execute())
                {
                    this.message.setDeleted(true);
                    msg = String.format("[Agent] - Version [%s] deleted", Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.INFO, msg, siteName, version, hotfix, revision, 0);
                }
                else
                {
                    this.message.setDeleted(false);
                    msg = String.format("[Agent] - Delete Version [%s] failed", Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, siteName, version, hotfix, revision, 0);
                }
                this.message.setHost(agent.getHostName());
                this.message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(this.message);

                logger.info("[AGENT -> MQ]: Async Process for [DeleteVersionProcessor] is completed!");
            }
            catch (InterruptedException e)
            {
                // Catching InterruptedException clears the thread's interrupt status, so it is set
                // again here for code further up the pool thread; no response is sent on this
                // path.
                Thread.currentThread().interrupt();
            }
            finally
            {
                // Runs whether the operation succeeds, fails or throws, so the checker does not
                // keep a version once this run has finished with it.
                diskSpaceChecker.unsubscribeCyvivioDeleting(deletingInstance);
            }
        }
    }
}
