/*
 * Checks ActivateVersion on a host where the Win32 calls of the pre-change checks throw. Two
 * revisions are laid out once, and each test sends the activate command through the fixture's
 * exchange. It then reads the reply, the per-revision log lines and, inside a Desktop, the notices
 * sent. The agent log since a mark shows which native library was reached. Afterwards the ACTIVE
 * path and the service must still be absent, so a failed activation leaves the host unchanged.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.ACTIVE;
import static com.cyvivio.Layout.SERVICE;
import static com.cyvivio.Layout.dataDir;
import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.logMark;
import static com.cyvivio.Layout.logSince;
import static com.cyvivio.Layout.run;
import static com.cyvivio.processors.VersionJobsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.protocol.ActivateVersionMessage;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 2 ActivateVersion. Its checks before any change end in Win32 calls (the junction check of an
 * existing data junction, then the service user's logon): here they throw an Error, which must end
 * the job with activated false, the reason in the agent's log, and both desktop notices sent.
 */
class ActivateVersionTest {
    private static final String REV = "282020";
    private static final String NO_DATA = "282021";
    /**
     * Both notices are expected in this order even though the activation fails.
     */
    private static final List<String> NOTICES = List.of("INFO VERSION ACTIVATION STARTED", "INFO VERSION ACTIVATION COMPLETED");

    @BeforeAll
    static void layOut() throws Exception {
        AgentHarness.start();
        // NO_DATA is laid out with the flag false, and missingDataFolderFailsBeforeAnyChange
        // expects it to have no data folder.
        install("", REV, true);
        install("", NO_DATA, false);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Removes the data link in case a test left it behind, before the versions themselves are
        // removed.
        Files.deleteIfExists(DATA_LINK);
        remove("", REV, NO_DATA);
    }

    private static List<String> activate(String rev) throws Exception {
        return exchange(command(ActivateVersionMessage.class, "", rev, "nameServers", "<string>localhost</string>",
                "cyvivioServiceUserName", "LAB\\dsuser", "cyvivioServiceUserPwrd", "secret"), ActivateVersionMessage.class);
    }

    @Test
    void stopsAtTheServiceUserLogon() throws Exception {
        // The log position is taken before the command so logSince reads only what this activation
        // wrote.
        long mark = logMark();
        try (Desktop desktop = new Desktop()) {
            List<String> seen = activate(REV);

            assertEquals("false", field(reply(seen), "activated"));
            List<String> logs = logs(seen, REV);
            assertTrue(logs.containsAll(List.of("INFO [Agent] - Cyvivio data folder exists", "ERROR [Agent] - Version activation failed")), logs.toString());
            // The credential line must be missing, because the logon failure ends the job before
            // credentials are confirmed.
            assertFalse(logs.contains("INFO [Agent] - DIS User credentials are OK"));
            assertEquals(NOTICES, desktop.notices(REV));
        }
        // The native library named in the log shows the failure came from the logon call.
        assertTrue(logSince(mark).contains("Advapi32"));
        assertFalse(Files.exists(ACTIVE));
        assertTrue(run("sc", "query", SERVICE).contains("does not exist"));
    }

    /** Issue 9 item 5: the active data junction's target is compared with this version's data folder. */
    @Test
    void existingDataJunctionStopsAtTheJunctionCheck() throws Exception {
        // The link target is only the data folder's file name, a relative target, so it resolves
        // against the folder the link sits in.
        Files.createSymbolicLink(DATA_LINK, dataDir("", REV).getFileName());
        long mark = logMark();
        try (Desktop desktop = new Desktop()) {
            List<String> seen = activate(REV);

            assertEquals("false", field(reply(seen), "activated"));
            // Missing because the junction check throws before the data-folder step logs.
            assertFalse(logs(seen, REV).contains("INFO [Agent] - Cyvivio data folder exists"), seen.toString());
            assertEquals(NOTICES, desktop.notices(REV));
        } finally {
            // Deleted in finally so a failed assertion does not leave the junction in place, which
            // would change what the other tests log.
            Files.delete(DATA_LINK);
        }
        assertTrue(logSince(mark).contains("kernel32"));
    }

    @Test
    void missingDataFolderFailsBeforeAnyChange() throws Exception {
        List<String> seen = activate(NO_DATA);

        assertEquals("false", field(reply(seen), "activated"));
        // The error line must end with the full path of the missing data folder.
        assertTrue(logs(seen, NO_DATA).stream().anyMatch(l -> l.startsWith("ERROR [Agent] - Cannot create active Version directory: cannot find folder ")
                && l.endsWith(dataDir("", NO_DATA).toString())), seen.toString());
        assertFalse(Files.exists(ACTIVE));
    }
}
