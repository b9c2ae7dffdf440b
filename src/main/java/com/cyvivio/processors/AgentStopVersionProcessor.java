/*
 * Stops a version in a background task when the incoming message is a StopVersionMessage and
 * ignores other types. The task runs StopVersionOperation and records its boolean result as the
 * stopped flag. A finally block then stamps host and date and sends the message back, so a
 * response goes out even when the operation throws.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.StopVersionOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStopVersionProcessor extends AgentMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentStopVersionProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        if (message instanceof StopVersionMessage) {
            logger.debug("Starting StopVersionProcessor...");

            CompletableFuture.runAsync(new LoggedRunnable(new StopVersionProcessor((StopVersionMessage) message)));

            logger.info("[AGENT <- MQ]: Async Process for [StopVersion] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StopVersionMessage.class;
    }

    private class StopVersionProcessor implements Runnable{
        StopVersionMessage message;
        StopVersionProcessor(StopVersionMessage message){
            this.message = message;
        }
        @Override
        public void run() {
            try(StopVersionOperation stopVersion = new StopVersionOperation(message)) {

                message.setStopped(stopVersion.execute());

            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                // Re-sets the interrupt flag that catching InterruptedException clears, so later
                // code on this thread can still observe it.
                Thread.currentThread().interrupt();
            } finally {
                // Also runs after other exceptions; the stopped flag then keeps its earlier value,
                // and the exception propagates once the response is sent.
                message.setHost(agent.getHostName());
                message.setAgentDate(new Date());

                agent.sendOperationResponseToServer(message);
                logger.info("[AGENT -> MQ]: Async Process for [StopVersionProcessor] is completed!");
            }
        }
    }
}
