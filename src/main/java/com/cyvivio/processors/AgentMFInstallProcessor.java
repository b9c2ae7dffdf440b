/*
 * Installs or uninstalls manual fixes on the agent host. callTargetHandler starts a lambda on the
 * common fork-join pool that casts the message and builds an InstallMFOperation. The operation
 * gets the setup location, site, version parts, the fix numbers to install and to remove, and the
 * uninstall and ignore-Java flags, and then runs. A true result sets the finished flag. Success,
 * failure and a caught exception all end with the message stamped with date and host and sent back
 * as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.InstallMFOperation;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentMFInstallProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentMFInstallProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        // The instanceof check only chooses the log text; the lambda below casts without it.
        logger.debug("Starting AgentMFInstallProcessor{}...",
                (message instanceof InstallMFMessage && ((InstallMFMessage) message).getUninstall()) ? " uninstall manual fixes" : "");
        CompletableFuture.runAsync(new LoggedRunnable(() -> {
            logger.debug("[AGENT <- MQ]: Async Process for [AgentMFInstallProcessor] request was started!");
            InstallMFMessage installMessage = (InstallMFMessage) message;

            // The constructor call sits inside the try, so a failure while building the File or
            // the operation still reaches the catch block and its response.
            try (InstallMFOperation operation = new InstallMFOperation(new File(installMessage.getSetupLocation()), installMessage.getCyvivioSite(),
                    installMessage.getVersion(), installMessage.getHotfix(), installMessage.getRevision(), installMessage.getMfNo(),
                    installMessage.getMfNo2Remove(), installMessage.getUninstall(), installMessage.isIgnoreJava(), -1L))
            {
                // finished is set only on success and never cleared, so a false result leaves the
                // value the message arrived with.
                if (operation.execute())
                    installMessage.setFinished(true);

                installMessage.setAgentDate(new Date());
                installMessage.setHost(agent.getHostName());
                // message and installMessage are the same object, so the stamped fields are part
                // of what is sent.
                agent.sendOperationResponseToServer(message);

                logger.debug("[AGENT -> MQ]: Async Process for [AgentMFInstallProcessor] is completed!");
            }
            catch (Exception e)
            {
                logger.error("[AGENT -> MQ]: Async Process for [AgentMFInstallProcessor] is FAILED!");
                logger.error("AgentMFInstallProcessor", e);
                // The server still learns the outcome.
                installMessage.setAgentDate(new Date());
                installMessage.setHost(agent.getHostName());
                agent.sendOperationResponseToServer(message);
            }
        }));
    }

    @Override
    public Class<? extends Message> getMessageType()
    {
        return InstallMFMessage.class;
    }
}
