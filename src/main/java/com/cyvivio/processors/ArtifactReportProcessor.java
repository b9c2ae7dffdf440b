/*
 * Builds an artifact report for the requested version on a pool thread and sends the filled
 * message back as the response. The message is cast without a type check, inside the task, so a
 * message of another type fails on the pool thread and not in the caller. A failed read sets the
 * error flag, but a response is still sent.
 */
package com.cyvivio.processors;

import com.cyvivio.protocol.ArtifactsReportMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.tools.JNA.FileVersionInfo;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactReportProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactReportProcessor.class);

    @Override
    public void callTargetHandler(Message message) throws SQLException {
        logger.debug("Starting ArtifactReportProcessor...");
        CompletableFuture.runAsync(new LoggedRunnable(() ->
                {
                    ArtifactsReportMessage msg = (ArtifactsReportMessage) message;

                    try {
                        // The report matrix is computed from the version string alone.
                        msg.setReportMatrix(FileVersionInfo.getReportForVersion(msg.getVersion()));
                    } catch (IOException e) {
                        logger.error("[AGENT -> MQ]: Async Process for [ArtifactReportProcessor] cause error (but continue)!");
                        logger.error(e.getMessage(), e);
                        // Processing does not stop here: the same message is sent below with the
                        // error flag set, so the server still gets a reply.
                        msg.setErrorState(true);
                    }
                    logger.debug("sending answer ArtifactReportProcessor...");
                    agent.sendOperationResponseToServer(msg);
                    logger.info("[AGENT -> MQ]: Async Process for [ArtifactReportProcessor] is completed!");
                }

        ));
        // Logged as soon as the task is queued, before the report exists.
        logger.info("[AGENT <- MQ]: Async Process for [ArtifactReportProcessor] request was started!");
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return ArtifactsReportMessage.class;
    }
}
