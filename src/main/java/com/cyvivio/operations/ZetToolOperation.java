/*
 * Runs the zet.ps1 PowerShell script, passing it "CyvivioServer", from the directory that holds
 * this code's jar or class folder, then reports completion to the server. A failure to find or run
 * the script is logged and sent as an error user log, but the operation still reports 100%
 * progress. Only a successful run sends the message back, stamped with this host's name.
 */
package com.cyvivio.operations;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ZetToolMessage;
import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZetToolOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(ZetToolOperation.class);
    private final ZetToolMessage message;

    public ZetToolOperation(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec, Message message) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        // The message must be a ZetToolMessage, or the cast throws ClassCastException.
        this.message = (ZetToolMessage) message;
    }

    @Override
    String operationLogic() {
        boolean result = true;

        try {

            // The code source location is the jar file or classes directory; the script is looked
            // for in its parent folder.
            File zetScriptFile = new File(new File(ZetToolOperation.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI()).getParent(), "zet.ps1");

            try (PowerShell powerShell = PowerShell.openSession()) {
                Map<String, String> config = new HashMap<>();
                // jPowerShell takes maxWait in milliseconds, so the script may run up to 80
                // seconds.
                config.put("maxWait", "80000");
                PowerShellResponse response = powerShell.configuration(config).executeScript(zetScriptFile.getAbsolutePath(),"CyvivioServer");
                logger.debug("Zet Script output:" + response.getCommandOutput());
            }
        } catch (Exception e) {
            logger.error("Zet Tool Operation failed", e);
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "Zet Tool Operation failed:" + e.getMessage(), cyvivioSite, version, hotfix, revision, 0);
            result = false;
        }

        sendProgressMessageToServer(100, "Agent finished the ZetToolOperation. Sending approval to server...");
        agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] Zet tool operation finished on host %s", agent.getHostName()), cyvivioSite, version, hotfix, revision, 100);
        message.setHostName(DisAgentImpl.getLocalHostName());
        if (result)
            agent.sendOperationResponseToServer(message);
        return String.valueOf(result);
    }
}
