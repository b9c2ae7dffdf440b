/*
 * Checks aborting an installation. One test starts an AddVersion whose setup sleeps and waits
 * until the setup has laid out its folders. It then aborts and expects an aborted abort reply, a
 * failed AddVersion reply and no setup process left. The other test aborts a revision with nothing
 * running and still expects an aborted reply. Messages are gathered with Setups.until, and the
 * tests take the last one collected as the reply that matched.
 */
package com.cyvivio.processors;

import static com.cyvivio.processors.Setups.REPOSITORY;
import static com.cyvivio.processors.Setups.addVersion;
import static com.cyvivio.processors.Setups.any;
import static com.cyvivio.processors.Setups.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.AbortInstallationVersionMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1 AbortInstallationVersion: a running AddVersion setup is ended and the AddVersion fails;
 * an abort with nothing running is answered too.
 */
class AbortInstallationVersionTest {
    /**
     * Root element that picks the abort reply out of the messages arriving from the agent.
     */
    private static final String ABORT = "<com.cyvivio.protocol.AbortInstallationVersionMessage>";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
        Setups.clean("281004");
    }

    @AfterAll
    static void clean() throws Exception {
        // an abort with no install running stays marked until an AddVersion of that version ends
        DisAgentImpl.getInstance().removeVersionSetupFromInterruptList("4.0.281009");
        Setups.clean("281004");
        // Removes the setup repository that writeSetup filled.
        FileUtils.deleteDirectory(REPOSITORY.toFile());
    }

    private static String abort(String rev) {
        return AgentHarness.request(AbortInstallationVersionMessage.class, "p2a-abort", "120", "version", "4.0", "hotfix", "", "revision", rev);
    }

    @Test
    void abortEndsTheRunningSetup() throws Exception {
        Setups.writeSetup(REPOSITORY, "281004", "sleep 60");
        AgentHarness.sendText(addVersion("p2a", "281004", "-1"), false);
        Path versionDir = Layout.versionDir("281004");
        // Waits up to 30 s (300 × 100 ms) for the version folder to appear, the first sign the
        // setup has begun.
        for (int i = 0; i < 300 && !Files.exists(versionDir); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.isDirectory(Layout.dataDir("", "281004")), "the setup did not start");

        AgentHarness.sendText(abort("281004"), false);
        List<String> seen = until(90_000, ABORT, "<revision>281004</revision>");
        assertTrue(seen.get(seen.size() - 1).contains("<aborted>true</aborted>"), seen.get(seen.size() - 1));
        // The AddVersion reply may come before or after the abort reply, so a further 30 s wait
        // runs only when it is not yet among the messages seen.
        if (!any(seen, AddVersionTest.REPLY, "<revision>281004</revision>")) {
            seen = until(30_000, AddVersionTest.REPLY, "<revision>281004</revision>");
        }
        assertTrue(any(seen, AddVersionTest.REPLY, "<installed>false</installed>", "aborted by User"));
        // Scans every process on the machine for the setup's file name in its command line. A
        // process whose command line cannot be read counts as an empty string.
        assertFalse(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(Setups.setupName("281004"))),
                "the setup still runs");
        // The folders the setup laid out are removed only when the abort still finds a process of
        // the version two heartbeats after it came; but every operation of the version (this
        // AddVersion, the abort itself) ends those processes one heartbeat after it sees the abort.
        // Which comes first is a race (reported), so they are not checked here.
    }

    @Test
    void abortWithNoInstallRunningIsAnswered() throws Exception {
        AgentHarness.sendText(abort("281009"), false);
        List<String> seen = until(30_000, ABORT, "<revision>281009</revision>");
        assertTrue(seen.get(seen.size() - 1).contains("<aborted>true</aborted>"), seen.get(seen.size() - 1));
    }
}
