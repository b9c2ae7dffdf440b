package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.operations.ZetToolOperation;
import com.cyvivio.protocol.ZetToolMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 20: ZetTool runs zet.ps1 (beside the agent's code: the jar's folder, here target/) through a
 * session of the powershell stand-in, replies with the host name and closes the session.
 */
class ZetToolTest {
    private static Path script;

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
        script = Path.of(ZetToolOperation.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("zet.ps1");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Files.deleteIfExists(script);
    }

    @Test
    void runsZetScriptAndReplies() throws Exception {
        Files.writeString(script, "Write-Output \"zet collected on p1\"\n");
        long log = Layout.logMark();
        Layout.send(ZetToolMessage.class, false);
        assertEquals("localhost", Layout.field(Layout.await(false, "ZetToolMessage>"), "hostName"));
        assertTrue(Layout.logSince(log).matches("(?s).*Zet Script output:[^\\n]*zet collected on p1.*"));
        Thread.sleep(500);
        assertTrue(ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("powershell")),
                "the PowerShell session is still open");
    }
}
