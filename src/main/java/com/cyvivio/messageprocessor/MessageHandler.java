/*
 * Contract between MessageProcessor and each handler: a key class for registration and a method
 * that does the work.
 */
package com.cyvivio.messageprocessor;

import com.cyvivio.protocol.Message;

import java.sql.SQLException;

/**
 * Handles the messages of one type; {@link MessageProcessor} routes each message to the handler of its class.
 */
public abstract class MessageHandler {

    /**
     * MessageProcessor.process does not catch SQLException and passes it on to its own caller.
     */
    public abstract void callTargetHandler(Message message) throws SQLException;

    /**
     * The message class this handler is registered for.
     */
    public abstract Class<? extends Message> getMessageType();
}
