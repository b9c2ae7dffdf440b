/*
 * Holds a registry of handlers keyed by message class, and all handlers must be added with
 * addHandler before process can reach them. process resets the operation id, looks up the
 * message's class and runs the matching handler synchronously.
 */
package com.cyvivio.messageprocessor;

import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches each incoming message to the one handler registered for its exact class.
 */
public class MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

    private final Map<Class<? extends Message>, MessageHandler> handlers = new HashMap<>();

    public void addHandler(MessageHandler handler) throws DuplicateName {
        Class<? extends Message> type = handler.getMessageType();
        // The check runs before put, so a second registration fails and the first handler stays in
        // place.
        if (handlers.containsKey(type)) {
            throw new DuplicateName("A handler for " + type.getName() + " is already registered");
        }
        handlers.put(type, handler);
    }

    /**
     * Counts registered types, one per handler, since duplicates are refused.
     */
    public int getHandlersQty() {
        return handlers.size();
    }

    /**
     * Runs the handler of the message's class on the calling thread. A message without a handler
     * is logged and dropped, so it is not redelivered forever.
     */
    public void process(Message message) throws SQLException {
        // Each command starts with a fresh operation id.
        OperationIDStorage.clearOperationId();
        // Lookup is by exact runtime class: a handler registered for VersionMessage would not
        // receive an InstallMFMessage.
        MessageHandler handler = handlers.get(message.getClass());
        if (handler == null) {
            logger.warn("No handler for message type [{}], message dropped", message.getClass().getName());
            return;
        }
        logger.debug("Dispatching [{}] to [{}]", message.getClass().getSimpleName(), handler.getClass().getSimpleName());
        handler.callTargetHandler(message);
    }
}
