/*
 * Creates an ODBC data source on the agent host when the server asks. callTargetHandler casts the
 * message to GenerateDSNMessage and runs an inner Runnable on the common fork-join pool. The
 * Runnable logs the start to the server with "ALL" for version, hotfix and revision. It asks an
 * ODBCManager to create the DSN only when the DSN name, database name and SQL server are all
 * present. Whether or not a DSN was created, the request message is stamped with host name and
 * date and sent back as the response, and exceptions are only logged.
 */
package com.cyvivio.processors;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.GenerateDSNMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.tools.ODBCManager;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentGenerateDSNProcessor extends AgentMessageHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AgentGenerateDSNProcessor.class);

    @Override
    public void callTargetHandler(Message message)
    {
        logger.debug("Starting AgentGenerateDSNProcessor...");
        // The cast is unconditional, so a message of another type throws ClassCastException on the
        // calling thread before any task starts.
        CompletableFuture.runAsync(new LoggedRunnable(new GenerateDSNProcessor((GenerateDSNMessage) message)));
        logger.info("[AGENT <- MQ]: Async Process for [AgentGenerateDSNProcessor] request was started!");
    }

    private class GenerateDSNProcessor implements Runnable
    {
        private GenerateDSNMessage message;

        GenerateDSNProcessor(GenerateDSNMessage message)
        {
            this.message = message;
        }

        @Override
        public void run()
        {
            try
            {
                // This request is not tied to one version, so "ALL" fills the version, hotfix and
                // revision slots of the user log.
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start generate DSN...", this.message.getCyvivioSite(),
                        "ALL", "ALL", "ALL", 0);
                logger.info("[Agent] - Start generate DSN...");

                // A new manager is created for each request, and no state is kept between runs.
                ODBCManager odbcManager = new ODBCManager();

                String dsnName = this.message.getDsnName();
                String dbName = this.message.getDbName();
                String sqlServer = this.message.getSqlServer();
                String type = this.message.getType();

                // A field counts as missing when it is null, empty, or the text "null" in any
                // case; for example, a dsnName of "NULL" skips creation. Calling equalsIgnoreCase
                // on the constant keeps a null field from throwing.
                if (StringUtils.isEmpty(dsnName) || "null".equalsIgnoreCase(dsnName) ||
                    StringUtils.isEmpty(dbName) || "null".equalsIgnoreCase(dbName) ||
                    StringUtils.isEmpty(sqlServer) || "null".equalsIgnoreCase(sqlServer))
                    logger.debug("DSN was not created.");
                else
                    odbcManager.createDsn(dsnName, dbName, sqlServer, "WIN".equalsIgnoreCase(type), this.message.getLastUser());

                // Reached on both branches, so the server gets a response even when the DSN was
                // skipped.
                this.message.setHostName(agent.getHostName());
                this.message.setAgentDate(new Date());
                agent.sendOperationResponseToServer(this.message);

                logger.info("[AGENT -> MQ]: Async Process for [AgentGenerateDSNProcessor] is completed!");
            }
            catch (Exception e)
            {
                logger.error("[AGENT -> MQ]: Async Process for [AgentGenerateDSNProcessor] is FAILED!");
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public Class<? extends Message> getMessageType()
    {
        return GenerateDSNMessage.class;
    }
}
