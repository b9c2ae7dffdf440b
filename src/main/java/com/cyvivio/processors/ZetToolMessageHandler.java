/*
 * Starts a ZetToolOperation for the message's site on a pool thread. The caller returns at once,
 * and the result of execute is not used or sent back. The operation also receives the message
 * itself, along with fixed arguments.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.ZetToolOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ZetToolMessage;

import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZetToolMessageHandler extends AgentMessageHandler{

    private static final Logger logger = LoggerFactory.getLogger(ZetToolMessageHandler.class);


    @Override
    public void callTargetHandler(Message message) throws SQLException {

        if (message instanceof ZetToolMessage) {
            logger.debug("Starting AddVersionProcessor...");
            // The task is not wrapped in LoggedRunnable, so an unchecked exception here ends up
            // only in the returned future, which is discarded.
            CompletableFuture.runAsync(() -> {
                try (ZetToolOperation zetTool = new ZetToolOperation(message.getCyvivioSite(), "4.0",
                        "", "", 90L, message)) {
                    zetTool.execute();
                } catch (InterruptedException e) {
                    // Restores the interrupt status, which catching InterruptedException clears,
                    // so the pool thread can still see it.
                    Thread.currentThread().interrupt();
                }
            });
            logger.debug("[AGENT <- MQ]: Async Process for [AddVersionProcessor] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return ZetToolMessage.class;
    }
}
