/*
 * Restores a version's configuration from backup on the agent host, running directly on the thread
 * that calls callTargetHandler rather than on the common pool. It casts the message and builds a
 * RestoreVersionConfigurationFromBackupOperation from the site, the version object and the time
 * limit. It runs the operation and reports the start and the outcome to the server as user logs.
 * The restored flag, host name and date are written into the request message, which is sent back
 * as the response. Any exception is only logged.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.operations.RestoreVersionConfigurationFromBackupOperation;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.RestoreVersionConfigurationFromBackupMessage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Agent Restore Version Configuration From Backup processor.
 */
public class AgentRestoreVersionConfigurationFromBackupProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentRestoreVersionConfigurationFromBackupProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        // The cast is unconditional, so a message of another type throws ClassCastException out of
        // this method.
        RestoreVersionConfigurationFromBackupMessage rvc =
                (RestoreVersionConfigurationFromBackupMessage) message;

        String siteName = rvc.getCyvivioSite();
        // The three version parts feed only the user logs; the operation receives the version
        // object itself.
        String version = rvc.getVersion().getVersion();
        String hotfix = rvc.getVersion().getHotfix();
        String revision = rvc.getVersion().getRevision();
        long maxTimeExecutionSec = rvc.getMaxTimeExecutionSec();

        // The operation is closed when the block ends or throws, before the catch block runs.
        try(RestoreVersionConfigurationFromBackupOperation operation =
                    new RestoreVersionConfigurationFromBackupOperation(siteName, rvc.getVersion(), maxTimeExecutionSec))
        {
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Restore Version Configuration from backup...", siteName, version, hotfix, revision, 0);

            // The result sets both the restored flag and the log level: INFO on success, ERROR on
            // failure.
            if (operation.execute())
            {
                rvc.setRestored(true);
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Version Configuration restored from backup", siteName, version, hotfix, revision, 0);
            }
            else
            {
                rvc.setRestored(false);
                agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Restore Version Configuration from backup failed", siteName, version, hotfix, revision, 0);
            }
            rvc.setHost(agent.getHostName());
            rvc.setAgentDate(new Date());
            agent.sendOperationResponseToServer(rvc);

            logger.info("[AGENT -> MQ]: Transaction for [RestoreVersionConfigurationFromBackupProcessor] request was committed!");
        }
        catch (Exception e)
        {
            logger.error("[AGENT -> MQ]: Async Process for [RestoreVersionConfigurationFromBackupProcessor] is FAILED!");
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType()
    {
        return RestoreVersionConfigurationFromBackupMessage.class;
    }
}
