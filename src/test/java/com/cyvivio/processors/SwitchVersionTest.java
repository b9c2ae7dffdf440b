/*
 * Installs two versions with data folders, activates FROM before each test and sends SwitchVersion
 * requests toward TO, FROM or a revision never installed. Each test checks the reply's switched
 * flag, FROM's user-log lines and what is left at the ACTIVE link. The first test also listens to
 * desktop notices and reads the agent log written since a mark, where the Win32 library names show
 * which native calls were reached.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.ACTIVE;
import static com.cyvivio.Layout.activate;
import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.logMark;
import static com.cyvivio.Layout.logSince;
import static com.cyvivio.Layout.versionDir;
import static com.cyvivio.processors.VersionJobsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.SwitchVersionMessage;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 17 SwitchVersion: deactivate the active version, activate the target, else roll back. Here
 * the deactivation's junction check (Win32) fails, so the rollback runs: it removes the active
 * links and activates the old version again, which stops at the service user's logon (Win32).
 */
class SwitchVersionTest {
    private static final String FROM = "282030";
    private static final String TO = "282031";
    /**
     * Never installed, so no folder exists for it.
     */
    private static final String NOT_INSTALLED = "282032";

    @BeforeAll
    static void layOut() throws Exception {
        AgentHarness.start();
        install("", FROM, true);
        install("", TO, true);
    }

    @BeforeEach
    void activateFrom() throws Exception {
        // Each test starts with FROM active, since a failed rollback removes the active link.
        activate(FROM);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // ACTIVE is a link; deleteIfExists removes the link itself, not the folder it points to.
        Files.deleteIfExists(ACTIVE);
        remove("", FROM, TO);
    }

    /**
     * The from side is given as 4.0, an empty hotfix and FROM, the to side through
     * AgentHarness.version; a service user and localhost as name server are passed along. Returns
     * every text up to the reply.
     */
    private static List<String> switchTo(String to) throws Exception {
        return exchange(AgentHarness.request(SwitchVersionMessage.class, "SITE1", "90",
                "fromVersion", "4.0", "fromHotfix", "", "fromRevision", FROM, "toVersion", AgentHarness.version("4.0", "", to),
                "cyvivioServiceUser", "<name>LAB\\dsuser</name><password>secret</password>",
                "nameServer", "<string>localhost</string>"), SwitchVersionMessage.class);
    }

    @Test
    void failedDeactivationRollsBack() throws Exception {
        // Marks the agent log so that only lines written during this switch are checked below.
        long mark = logMark();
        // The listener is opened before the request, so notices sent during the switch reach it;
        // try-with-resources closes its connection.
        try (Desktop desktop = new Desktop()) {
            List<String> seen = switchTo(TO);

            assertEquals("false", field(reply(seen), "switched"));
            assertTrue(logs(seen, FROM).containsAll(List.of(
                    "WARNING [Agent] - Rolling back Switch Version from [4.0." + FROM + "] to [4.0." + TO + "]...",
                    "ERROR [Agent] - Switching failed. Returning to Version [4.0." + FROM + "] also failed. Host is in an unpredictable state")),
                    seen.toString());
            // TO's activation sends both notices even though the switch as a whole ends false.
            assertEquals(List.of("INFO VERSION ACTIVATION STARTED", "INFO VERSION ACTIVATION COMPLETED"), desktop.notices(TO));
        }
        String log = logSince(mark);
        // Both library names in the log show the native calls were reached and failed there.
        assertTrue(log.contains("kernel32") && log.contains("Advapi32"), log);
        // NOFOLLOW_LINKS tests the link itself: the rollback removed it, so it must not exist even
        // as a dangling link.
        assertFalse(Files.exists(ACTIVE, LinkOption.NOFOLLOW_LINKS));
        // The old version's files stay in place after the failed switch.
        assertTrue(Files.exists(versionDir(FROM).resolve("version.ini")));
    }

    @Test
    void aFolderAtTheSetupLinkDoesNotStopTheRollback() throws Exception {
        // The setup link's path, made here into a real folder holding a file.
        Path setup = Path.of("C:\\Program Files\\Cyvivio\\CyvivioSetup");
        Layout.write(setup.resolve("left.txt"), "a real folder, not a link");
        try {
            List<String> seen = switchTo(TO);

            assertEquals("false", field(reply(seen), "switched"));
            assertTrue(logs(seen, FROM).contains("ERROR [Agent] - Switching failed. Returning to Version [4.0." + FROM + "] also failed. Host is in an unpredictable state"),
                    seen.toString());
        } finally {
            // Runs in finally so the folder is removed even when an assertion fails, keeping it
            // from affecting other tests.
            Layout.delete(setup);
        }
    }

    @Test
    void switchToTheActiveVersionKeepsIt() throws Exception {
        // Switching to the version already active is reported as done and changes nothing.
        List<String> seen = switchTo(FROM);

        assertEquals("true", field(reply(seen), "switched"));
        assertTrue(logs(seen, FROM).containsAll(List.of("INFO Version already activated", "INFO [Agent] - Switched to Version [4.0." + FROM + "]")),
                seen.toString());
        // The active link is still a link after the switch.
        assertTrue(Files.isSymbolicLink(ACTIVE));
    }

    @Test
    void missingTargetFolderChangesNothing() throws Exception {
        // The target folder is missing, so the switch fails and returns to FROM, keeping the
        // active link.
        List<String> seen = switchTo(NOT_INSTALLED);

        assertEquals("false", field(reply(seen), "switched"));
        assertTrue(logs(seen, FROM).contains("ERROR [Agent] - Switch Version failed. Returned to Version [4.0." + FROM + "]"), seen.toString());
        assertTrue(Files.isSymbolicLink(ACTIVE));
    }
}
