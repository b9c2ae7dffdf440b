/*
 * Starts a version in a background task when the incoming message is a StartVersionMessage; any
 * other message is ignored without a log. The task runs StartVersionOperation, stores its boolean
 * result as the started flag, stamps host and agent date, and returns the message to the server.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.StartVersionOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStartVersionProcessor extends AgentMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentStartVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        if (message instanceof StartVersionMessage) {
            logger.debug("Starting StartVersionProcessor...");

            // The future is discarded; the handler returns as soon as the task is queued on the
            // common pool.
            CompletableFuture.runAsync(new LoggedRunnable(new StartVersionProcessor((StartVersionMessage) message)));

            logger.info("[AGENT <- MQ]: Async Process for [StartVersionProcessor] request was started!");
        } 
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StartVersionMessage.class;
    }

    private class StartVersionProcessor implements Runnable {
        StartVersionMessage message;

        StartVersionProcessor(StartVersionMessage message){
            this.message = message;
        }

        @Override
        public void run() {
                // Only an interrupt while closing the operation is caught here. If the operation
                // throws, no response is sent and the exception goes to the wrapping LoggedRunnable.
                try (StartVersionOperation startVersion = new StartVersionOperation(this.message)) {
                    this.message.setStarted(startVersion.execute());
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                    // Restores the interrupt flag that the catch cleared, so code running after
                    // this task can still see the interrupt; the response below is still sent.
                    Thread.currentThread().interrupt();
                }
                // If the interrupt came while closing, setStarted has already run, so the response
                // carries the operation's result.
                this.message.setHost(agent.getHostName());
                this.message.setAgentDate(new Date());

                agent.sendOperationResponseToServer(this.message);
                logger.info("[AGENT -> MQ]: Async Process for [StartVersionProcessor] is completed!");
        }
    }
}
