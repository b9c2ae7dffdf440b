/*
 * Receives a license request, casts it to SetCyvivioLicenseMessage and hands it to a background
 * task on the common fork-join pool, so the handler returns before the license work runs. The task
 * reads site and version fields to label user logs and runs SetLicenseOperation inside
 * try-with-resources. It then records the boolean outcome on the message, stamps host and agent
 * date, and sends the same message back as the response. Exceptions inside the task reach the
 * catch, which only writes them to the local log.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.SetLicenseOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SetCyvivioLicenseMessage by running the license operation as a background task and
 * reporting its outcome to the server.
 */
public class AgentSetCyvivioLicenseProcessor extends AgentMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentSetCyvivioLicenseProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        logger.debug("Starting SetCyvivioLicenseProcessor...");

        // The cast throws ClassCastException for any other message type before a task is queued;
        // the returned future is discarded, so nothing waits on the task.
        CompletableFuture.runAsync(new LoggedRunnable(new SetLicenseProcessor((SetCyvivioLicenseMessage) message)));

        logger.info("[AGENT <- MQ]: Async Process for [SetCyvivioLicenseProcessor] request was started!");
    }

    private class SetLicenseProcessor implements Runnable {
        SetCyvivioLicenseMessage message;

        SetLicenseProcessor(SetCyvivioLicenseMessage message){
            this.message = message;
        }

        @Override
        public void run() {

            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();

            // The operation is built before the start log, so a constructor failure reaches the
            // catch without any user log being sent.
            try(SetLicenseOperation operation = new SetLicenseOperation(message)) {

                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Setting license...", siteName, version, hotfix, revision, 0);

                if(operation.execute()) {
                    message.setResultOperation(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - License set", siteName, version, hotfix, revision, 0);
                } else {
                    message.setResultOperation(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Set license failed", siteName, version, hotfix, revision, 0);
                }



                // Host and date are stamped after the result on both branches, so the response
                // carries them whether the operation succeeded or failed.
                message.setHost(agent.getHostName());
                message.setAgentDate(new Date());


                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [SetLicense] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [SetLicense] is FAILED!");
                logger.error(e.getMessage(), e);
            }

        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return SetCyvivioLicenseMessage.class;
    }
}
