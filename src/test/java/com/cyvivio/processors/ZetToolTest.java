/*
 * Sends a ZetTool request, then waits in turn for the error log line, the 100 percent progress
 * message and the finish log line. It then checks that no ZetTool reply arrives within 3 seconds.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.ZetToolMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 20: ZetTool runs zet.ps1 through a PowerShell session and replies only on success. Debian
 * serves no PowerShell, so here it is followed to its failure: the error and the finish reach the
 * server, the reply does not.
 */
class ZetToolTest {

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @Test
    void reportsTheFailureAndSendsNoReplyWithoutPowerShell() throws Exception {
        Layout.send(ZetToolMessage.class, false);
        Layout.await(false, "AgentUserLogMessage", "<logLevel>ERROR</logLevel>", "Zet Tool Operation failed");
        Layout.await(false, "OperationProgressMessage", "<percentage>100</percentage>");
        Layout.await(false, "AgentUserLogMessage", "Zet tool operation finished on host LOCALHOST");
        // A null reply after 3 s is what the test expects.
        assertNull(AgentHarness.awaitReplyText(ZetToolMessage.class, false, 3000));
    }
}
