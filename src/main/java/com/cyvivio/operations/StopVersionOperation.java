/*
 * Stops a version by running "net stop" through cmd for CyvivioService and then for
 * CyvivioNameServiceServer, and, when the message asks to stop all processes, releases locks on
 * files under the install directory through LockDetector. It reports success or failure to the
 * server and returns "true" or "false" to match.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.utilities.Version;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopVersionOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(StopVersionOperation.class);
    private StopVersionMessage message;

    public StopVersionOperation(StopVersionMessage mqMsg) {
        super(mqMsg.getCyvivioSite(), mqMsg.getVersion(), mqMsg.getHotfix(), mqMsg.getRevision(), mqMsg.getMaxTimeExecutionSec());
        this.message = mqMsg;
    }

    @Override
    public String operationLogic() {
        boolean stopAllCyvivioProcesses = message.isStopAllCyvivioProcesses();
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Stopping Cyvivio Version...", cyvivioSite, version, hotfix, revision, 0);
        // The && means the name server stop runs only after the CyvivioService stop call returns
        // true.
        if (stopCyvivioService() && stopCyvivioNameServiceServer()) {
            // Unlock all locked files in the CyvivioPlus directory
            if (stopAllCyvivioProcesses) {
                LockDetector.unlockDirectory(new File("C:\\Program Files\\Cyvivio\\CyvivioPlus"));
            }
            agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - Cyvivio Version [%s] stopped", Version.getPrintable(version, hotfix, revision)), cyvivioSite, version, hotfix, revision, 0);
            return String.valueOf(true);
        }
        // Reached when either stop call returns false, meaning its command could not be launched
        // or the wait was interrupted.
        agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Stop Cyvivio Version failed", cyvivioSite, version, hotfix, revision, 0);
        return String.valueOf(false);
    }

    private boolean stopCyvivioService() {
        return stopCyvivioService("net stop CyvivioService");
    }

    private boolean stopCyvivioNameServiceServer() {
        return stopCyvivioService("net stop CyvivioNameServiceServer");
    }

    /**
     * Returns true once the command has run and exited, whatever its exit code, so a service that
     * was already stopped or did not stop still counts as success. False comes only from a failed
     * launch or an interrupt, and an interrupt restores the thread's interrupt flag for callers.
     */
    private boolean stopCyvivioService(String command) {
        try {
            ProcessBuilder p = new ProcessBuilder("cmd", "/c", command);
            Process pr = p.start();
            pr.waitFor();
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
