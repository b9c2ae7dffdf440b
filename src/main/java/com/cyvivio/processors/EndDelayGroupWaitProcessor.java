/*
 * Marks a delay group as skipped by adding its id to the static set held by
 * AddVersionBaseOperation. The work is done on the calling thread, despite the log text. A message
 * of another type is only logged as an error.
 */
package com.cyvivio.processors;

import com.cyvivio.operations.AddVersionBaseOperation;
import com.cyvivio.protocol.EndDelayGroupWait;
import com.cyvivio.protocol.Message;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndDelayGroupWaitProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(EndDelayGroupWaitProcessor.class);

    @Override
    public void callTargetHandler(Message message) throws SQLException {

        if (message instanceof EndDelayGroupWait) {
            logger.debug("Starting EndDelayGroupWaitProcessor...");
            // The id is taken as it stands; repeated messages for one group pass it again.
            AddVersionBaseOperation.addSkippedDelayGroup(((EndDelayGroupWait) message).getDelayGroupId());
            logger.info("[AGENT <- MQ]: Async Process for [EndDelayGroupWaitProcessor] request was started!");
        } else
            logger.error("[AGENT <- MQ]: Async Process for [EndDelayGroupWaitProcessor] request failed! {}", message);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return EndDelayGroupWait.class;
    }
}
