/*
 * Runs a command on the service named by SERVICE_NAME in a background task and answers with a
 * service status. The task first scans installed versions for one that is active or running, only
 * so its version, hotfix and revision can label the user logs. If the service exists, the task
 * then runs the command through CyvivioServicesUtil and stores the running state; otherwise it
 * stores a fixed status text. Both the normal path and the exception path stamp the agent date and
 * send the message back as the response.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartStopCyvivioServiceMessage;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the requested command against the CyvivioService service and reports the resulting service
 * status.
 */
public class AgentStartStopCyvivioServiceProcessor extends AgentMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentStartStopCyvivioServiceProcessor.class);

    /**
     * Single name used by the existence check, the command and the status query, so all three
     * target the same service.
     */
    private static final String SERVICE_NAME = "CyvivioService";

    @Override
    public void callTargetHandler(Message message) {
        logger.debug("Starting StartStopCyvivioServiceMessage...");

        CompletableFuture.runAsync(new LoggedRunnable(new StartStopCyvivioServiceProcessor((StartStopCyvivioServiceMessage) message)));

        logger.info("[AGENT <- MQ]: Async Process for [StartStopCyvivioServiceMessage] request was started!");
    }

    private class StartStopCyvivioServiceProcessor implements Runnable {

        private StartStopCyvivioServiceMessage message;

        StartStopCyvivioServiceProcessor(StartStopCyvivioServiceMessage message){
            this.message = message;
        }

        @Override
        public void run() {
            String siteName = message.getSite();
            String serviceCommand = message.getCommand();

            // These stay null when no installed version is active or running, and the user logs
            // are then sent with null version fields.
            String version = null;
            String hotfix = null;
            String revision = null;

            try {

                Set<VersionInfoBase> installedVersions = new CyvivioVersionInfoReader().getInstalledVersions();

                for (VersionInfoBase iv : installedVersions) {
                    VersionStatus status = iv.getStatus();
                    // The first match in the set's iteration order wins; if one version is ACTIVE
                    // and another RUNNING, whichever the set yields first labels the logs.
                    if (status == VersionStatus.ACTIVE || status == VersionStatus.RUNNING) {
                        version = iv.getVersion();
                        hotfix = iv.getHotfix();
                        revision = iv.getRevision();
                        break;
                    }
                }

                agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - Executing [%s] for Cyvivio Service...",
                            serviceCommand), siteName, version, hotfix, revision, 0);

                // The command string is passed through unchanged, and the running state is queried
                // right after the command call returns.
                if(CyvivioServicesUtil.serviceExists(SERVICE_NAME)){
                    CyvivioServicesUtil.startStopService(SERVICE_NAME, serviceCommand);
                    message.setServiceStatus(CyvivioServicesUtil.isServiceRunning(SERVICE_NAME));
                }
                else{
                    message.setServiceStatus("NOT STARTED");
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Executing for Cyvivio Service is failed, service is missed",
                            siteName, version, hotfix, revision, 0);
                }

                message.setAgentDate(new Date());

                // Sent on both branches, so a missing service produces the error log followed by
                // this completed log.
                agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - Executing [%s] for Cyvivio Service is completed",
                        serviceCommand), siteName, version, hotfix, revision, 0);

                agent.sendOperationResponseToServer(message);

                logger.info("[AGENT -> MQ]: Async Process for [StartStopCyvivioServiceMessage] is completed!");
            } catch (Exception e) {
                // Any exception is answered with the status ERROR.
                logger.error("[AGENT -> MQ]: Async Process for [StartStopCyvivioServiceMessage] is FAILED!");
                logger.error(e.getMessage(), e);
                message.setServiceStatus("ERROR");
                message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(message);
            }
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return StartStopCyvivioServiceMessage.class;
    }
}
