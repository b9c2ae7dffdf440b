/*
 * Starts a version on the host: the name server Windows service first when one of the message's
 * name servers is a local address, then CyvivioService, and optionally a data integrity run
 * followed by a service restart. Each start result is reported to the server as INFO or ERROR, and
 * progress messages at 40, 80 and 98 mark the stages. A failed name server start skips
 * CyvivioService, and data integrity runs only when neither start failed. The method returns
 * "true" in every case that does not throw, so start failures appear only in the logs.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.tools.CyvivioWinServiceUtils;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.tools.StartServiceResult;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartVersionOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(StartVersionOperation.class);
    /**
     * Fixed install location of the RemoteAdmin executable used for the data integrity command.
     */
    private static final String REMOTE_ADMIN_PATH = "c:\\Program Files\\dalet\\daletplus\\bin";
    private static final String REMOTE_ADMIN_EXE = "RemoteAdmin.exe";

    /**
     * Base wait of 30,000 ms; runDataIntegrity sleeps three times this, 90,000 ms or 90 seconds,
     * both before and after the tool runs.
     */
    public static final int DS_STARTUP_MILLIS = 30_000;
    private StartVersionMessage message;

    public StartVersionOperation(StartVersionMessage mqMsg) {
        super(mqMsg.getCyvivioSite(), mqMsg.getVersion(), mqMsg.getHotfix(), mqMsg.getRevision(), mqMsg.getMaxTimeExecutionSec());
        this.message = mqMsg;
    }

    @Override
    public String operationLogic() {
        String[] nameServers = message.getNameservers();
        boolean runDataIntegrity = message.isRunDataIntegrity();

        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Starting Cyvivio Service...", cyvivioSite, version, hotfix, revision, 0);
        // Stays false when no local name server is listed, so the service start below still runs.
        boolean nameServerStartFailed = false;
        // Starts as failed, so data integrity cannot run unless the Cyvivio service start below
        // actually succeeds.
        boolean cyvivioServerStartFailed = true;
        // The null and length checks keep the stream off a missing or empty list; without a local
        // address among the name servers no name server start is attempted.
        if (nameServers != null && nameServers.length > 0 && Arrays.stream(nameServers).anyMatch(IpHelper::isLocalAddress)) {
            //use direct call of Windows Service  and check Execute Result and Service execution status
            StartServiceResult startServiceResult = CyvivioWinServiceUtils.startNameServer();

            if (startServiceResult.isExecutionResult()) {
                //success
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - CyvivioNameServiceServer Service started", cyvivioSite, version, hotfix, revision, 0);
            } else {
                //start CyvivioNameServiceServer failed
                nameServerStartFailed = true;
                String errorMsg = String.format("[Agent] - Start CyvivioNameServiceServer Service failed. Error: %s", startServiceResult.getLogs());
                agent.sendAgentUserLogToServer(LogLevel.ERROR, errorMsg, cyvivioSite, version, hotfix, revision, 0);
            }
        }
        // The Cyvivio service is started only if the name server did not fail to start.
        if (!nameServerStartFailed) {
            //use direct call of Windows Service  and check Execute Result and Service execution status
            StartServiceResult startServiceResult = CyvivioWinServiceUtils.startCyvivioService();

            if (startServiceResult.isExecutionResult()) {
                //success
                cyvivioServerStartFailed = false;
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Cyvivio Service started", cyvivioSite, version, hotfix, revision, 0);
            } else {
                //start Cyvivio Service failed
                String errorMsg = String.format("[Agent] - Start Cyvivio Service failed. Error log: %s", startServiceResult.getLogs());
                agent.sendAgentUserLogToServer(LogLevel.ERROR, errorMsg, cyvivioSite, version, hotfix, revision, 0);
            }
        }

        if (runDataIntegrity) {
            sendProgressMessageToServer(40, "Starting Data Integrity...");
        }
        // When the name server failed, cyvivioServerStartFailed also keeps its initial true, so
        // this branch needs both starts to have succeeded.
        if (runDataIntegrity && (!nameServerStartFailed) && !cyvivioServerStartFailed) {
            // run Data Integrity
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Data Integrity check", cyvivioSite, version, hotfix, revision, 0);
            //start Cyvivio service...
            CyvivioWinServiceUtils.startCyvivioService();
            runDataIntegrity(cyvivioSite, version, hotfix, revision);

            //Stop/Start CyvivioService ...
            sendProgressMessageToServer(80, "Restarting CyvivioService after Data Integrity");
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Stop CyvivioService after Data Integrity", cyvivioSite, version, hotfix, revision, 0);
            // The stop and the following start are not checked; the operation reports success
            // whatever they return.
            CyvivioWinServiceUtils.stopCyvivioService();

            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start CyvivioService after Data Integrity", cyvivioSite, version, hotfix, revision, 0);
            CyvivioWinServiceUtils.startCyvivioService();
        }
        sendProgressMessageToServer(98, "Version started on host");
        return String.valueOf(true);
    }

    /**
     * Waits, runs the RemoteAdmin command and waits again; exit code 0 is reported as INFO and
     * returns early, while any other code or any exception inside the try falls through to one
     * WARNING carrying the code or the exception message. Because those exceptions are caught,
     * operationLogic goes on to the restart after a failed run.
     */
    private void runDataIntegrity(String siteName, String version, String hotfix, String revision) {
        String errMsg;
        try {
            logger.debug("Sleep 10 sec before execute: waiting for DS normalization");
            Thread.sleep(DS_STARTUP_MILLIS * 3);
            logger.debug("start data integrity");
            // Arguments are passed as an array, so each value, including the password, stays a
            // single argument without shell quoting. Its output is discarded, so a full pipe never
            // blocks it.
            Process p = new ProcessBuilder(buildDataIntegrityCommand(message.getCyvivioConnectionMode(), message.getCyvivioUser(), message.getCyvivioUserPwd(), message.getDsnName()))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // waitFor blocks with no timeout until RemoteAdmin exits; an interrupt here lands in
            // the catch and becomes a warning.
            int exitCode = p.waitFor();
            logger.debug("end data integrity:" + exitCode);
            Thread.sleep(DS_STARTUP_MILLIS * 3);
            if (exitCode == 0) {
                agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Data Integrity check", siteName, version, hotfix, revision, 0);
                return;
            }
            errMsg = String.format("exitCode is %s", exitCode);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            errMsg = e.getMessage();
        }
        agent.sendAgentUserLogToServer(LogLevel.WARNING, String.format("[Agent] - Data Integrity failed: %s", errMsg), siteName, version, hotfix, revision, 0);
    }


    private String buildDataIntegrityCmdLine(String mode, String user, String pwd, String dsnName) {
        String cmd =
                "\"" + new File(REMOTE_ADMIN_PATH, REMOTE_ADMIN_EXE).getAbsolutePath() + "\"" +
                        " -s " +
                        " -d " + dsnName +
                        " -l " + user +
                        " -p " + pwd +
                        " -h " + agent.getHostName().split("\\.")[0] +
                        " -c " + mode +
                        " -w do_not_change";
        return cmd;
    }

    /**
     * Builds the argument array for RemoteAdmin in the order -s, -d DSN, -l user, -p password, -h
     * host, -c mode, -w do_not_change. String.valueOf turns a null value into the text "null"
     * instead of failing. The host is cut at the first dot, so "node7.lan" becomes "node7".
     */
    private String[] buildDataIntegrityCommand(String mode, String user, String pwd, String dsnName) {
        return new String[] {
                new File(REMOTE_ADMIN_PATH, REMOTE_ADMIN_EXE).getAbsolutePath(),
                "-s",
                "-d", String.valueOf(dsnName),
                "-l", String.valueOf(user),
                "-p", String.valueOf(pwd),
                "-h", agent.getHostName().split("\\.")[0],
                "-c", String.valueOf(mode),
                "-w", "do_not_change"
        };
    }
}
