/*
 * Updates the service credentials for one site and version in a background task and reports
 * whether the update worked. The handler casts the message and queues the task. The task copies
 * the credential, name-server and time-limit fields from the message into
 * UpdateDSCredentialsOperation and runs it inside try-with-resources. It records the result as the
 * updated flag with a matching user log, then stamps host and agent date and sends the message
 * back. Exceptions in the task reach the catch, which only writes them to the local log.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.UpdateDSCredentialsOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.UpdateDSCredentialsMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the CyvivioService credentials for the given site and version and reports the outcome.
 */
public class AgentUpdateDSCredentialsProcessor extends AgentMessageHandler{
    private static final Logger logger = LoggerFactory.getLogger(AgentUpdateDSCredentialsProcessor.class);

    @Override
    public void callTargetHandler(Message message) {

        logger.debug("Starting [AgentUpdateDSCredentialsProcessor]...");

        // A message of another type throws ClassCastException here in the handler thread, before
        // any task is queued.
        CompletableFuture.runAsync(new LoggedRunnable(new UpdateDSCredentials((UpdateDSCredentialsMessage) message)));

        logger.info("[AGENT <- MQ]: Async Process for [AgentUpdateDSCredentialsProcessor] request was started!");
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return UpdateDSCredentialsMessage.class;
    }

    private class UpdateDSCredentials implements Runnable {

        UpdateDSCredentialsMessage message;

        UpdateDSCredentials(UpdateDSCredentialsMessage message){
            this.message = message;
        }

        @Override
        public void run() {

            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();
            
            String dsUser = message.getDSUser();
            String dsUserPassword = message.getDSUserPassword();
            String[] nameServers = message.getNameServers();
            // The time limit is passed to the operation as-is; this processor does not enforce it
            // itself.
            long maxTimeExecutionSec = message.getMaxTimeExecutionSec();

            // The operation is constructed before the start log, so an exception from the
            // constructor reaches the catch with no user log sent to the server.
            try(UpdateDSCredentialsOperation updateDSCredentialsOperation =
                new UpdateDSCredentialsOperation(siteName, dsUser, dsUserPassword, version, hotfix, revision, nameServers, maxTimeExecutionSec)) {

                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Update CyvivioService Credentials...",
                        siteName, version, hotfix, revision, 0);

                if(updateDSCredentialsOperation.execute()) {
                    message.setUpdated(true);
                    agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - CyvivioService Credentials updated",
                            siteName, version, hotfix, revision, 0);
                } else {
                    message.setUpdated(false);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Update CyvivioService Credentials failed",
                            siteName, version, hotfix, revision, 0);
                }

                // Host and date are stamped after the result on both branches, so every response
                // sent from here carries them.
                message.setHost(agent.getHostName());
                message.setAgentDate(new Date());

                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [AgentUpdateDSCredentialsProcessor] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [AgentUpdateDSCredentialsProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            }
        }
    }
}
