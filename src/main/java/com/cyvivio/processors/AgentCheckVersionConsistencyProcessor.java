/*
 * Runs a consistency check on a background thread for the version, hotfix, revision and status
 * named in the request, and sends the request back with the result. callTargetHandler ignores
 * other message types and submits the inner runnable to CompletableFuture.runAsync without
 * waiting. The runnable passes the site, version fields, status and time limit to the check
 * operation and logs the start and the outcome as user logs. It attaches the report only on
 * success, stamps time and host, and sends the message as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.operations.CheckVersionConsistencyOperation;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCheckVersionConsistencyProcessor extends AgentMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(AgentCheckVersionConsistencyProcessor.class);

    @Override
    public void callTargetHandler(Message message) {
        if (message instanceof CheckVersionConsistencyReportMessage) {
            logger.info("Starting Check Version Consistency Processor...");
            CompletableFuture.runAsync(new LoggedRunnable(new CheckVersionConsistencyProcessor((CheckVersionConsistencyReportMessage) message)));
            logger.info("[AGENT <- MQ]: Async Process for [CheckVersionConsistencyProcessor] request was started!");
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return CheckVersionConsistencyReportMessage.class;
    }

    private class CheckVersionConsistencyProcessor implements Runnable {

        CheckVersionConsistencyReportMessage message;

        CheckVersionConsistencyProcessor(CheckVersionConsistencyReportMessage message) {
            this.message = message;
        }

        /**
         * check version consistency
         *
         */
        public void run() {

            String siteName = message.getCyvivioSite();
            String version = message.getVersion();
            String hotfix = message.getHotfix();
            String revision = message.getRevision();
            VersionStatus status = message.getStatus();
            long maxTimeExecutionSec = message.getMaxTimeExecutionSec();
            VersionConsistencyReport report;
            String msg;

            // Status and time limit come from the request here, unlike the post-install check in
            // AgentAddVersionProcessor, which fixes them to INSTALLED and 60L.
            try (CheckVersionConsistencyOperation checkVersionConsistencyOperation
                         = new CheckVersionConsistencyOperation(siteName,
                    version, hotfix, revision, status, maxTimeExecutionSec)) {

                msg = String.format("[Agent] - Start Check Version [%s] Consistency...",
                                Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg,
                        siteName, version, hotfix, revision, 0);

                // On failure setReport is not called, so the message keeps whatever report it
                // arrived with; the response is still sent.
                if (checkVersionConsistencyOperation.execute()) {
                    msg = String.format("[Agent] - Check Version [%s] Consistency completed",
                                    Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.INFO, msg,
                            siteName, version, hotfix, revision, 0);

                    report = checkVersionConsistencyOperation.getReport();
                    message.setReport(report);
                } else {
                    msg = String.format("[Agent] - Check Version [%s] Consistency failed",
                                    Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg,
                            siteName, version, hotfix, revision, 0);
                }

                // Date and host are stamped in both outcomes, just before sending.
                message.setAgentDate(new Date());
                message.setHost(agent.getHostName());

                agent.sendOperationResponseToServer(message);

                logger.info("[AGENT -> MQ]: Async Process for [CheckVersionConsistencyProcessor] is completed!");
            } catch (Exception e) {
                logger.error("[AGENT -> MQ]: Async Process for [CheckVersionConsistencyProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            }
        }
    }
}
