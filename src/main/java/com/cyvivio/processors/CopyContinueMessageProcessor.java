/*
 * Lets a waiting copy step continue by setting the shared static flag
 * AddVersionOperation.CopyAllowed to true. The message content is not read, and no type check is
 * made.
 */
package com.cyvivio.processors;

import com.cyvivio.messageprocessor.MessageHandler;
import com.cyvivio.operations.AddVersionOperation;
import com.cyvivio.protocol.CopyContinueMessage;
import com.cyvivio.protocol.Message;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyContinueMessageProcessor extends MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(CopyContinueMessageProcessor.class);

    @Override
    public void callTargetHandler(Message message) throws SQLException {
        logger.info("CopyContinueMessageProcessor called");
        // The flag is never reset here, so it stays true until other code clears it.
        AddVersionOperation.CopyAllowed.set(true);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CopyContinueMessage.class;
    }
}
