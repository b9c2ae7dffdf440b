/*
 * Lays out four version folders and two uninstall registry entries, sends a scan request to the
 * agent and checks the reply text. Revisions 280010 and 280011 are full installs, the second made
 * active. 280012 has only an empty folder and 280013 has a version.ini without version and
 * revision, so both must be left out of the list and named under versionInfoErr instead. The
 * AfterAll removes the folders and both registry keys, so later classes find none of them.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 12: the scan lists the versions laid out here with their status and highest manual fix, and
 * the folders it cannot read in versionInfoErr.
 */
class ScanInstalledVersionsTest {
    /**
     * Prefix of the uninstall keys: appending the manual-fix number and a closing brace gives the
     * full key, e.g. "9" yields ...\Uninstall\{P1-MF9}.
     */
    private static final String UNINSTALL = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{P1-MF";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Layout.remove("280010", "280011", "280012", "280013");
        Layout.run("reg", "delete", UNINSTALL + "9}", "/f");
        Layout.run("reg", "delete", UNINSTALL + "10}", "/f");
    }

    @Test
    void listsInstalledAndActiveVersionsAndReportsBrokenFolders() throws Exception {
        Layout.install("280010");
        Layout.install("280011");
        Layout.activate("280011");
        // A version folder with no version.ini, so the scan cannot read its version info.
        Files.createDirectories(Layout.versionDir("280012"));
        // version.ini exists but has no Version or Revision line, only an empty Hotfix.
        Files.writeString(Files.createDirectories(Layout.versionDir("280013")).resolve("version.ini"), "Hotfix=\n");
        // two manual fixes of 280010, registered as their MSIs register them: the highest is 10, not 9
        for (String mf : new String[]{"9", "10"}) {
            Layout.run("reg", "add", UNINSTALL + mf + "}", "/v", "DisplayName", "/d", "CyvivioPlusFix 4.0 HF Rev280010 MF" + mf, "/f");
        }
        Layout.send(ScanInstalledVersionsOnHostMessage.class, false);
        String reply = Layout.await(false, "ScanInstalledVersionsOnHostMessage>");

        String installed = Layout.entry(reply, "280010");
        String active = Layout.entry(reply, "280011");
        assertNotNull(installed, reply);
        assertNotNull(active, reply);
        assertEquals("INSTALLED", Layout.field(installed, "status"));
        // Expecting 10 rather than 9 requires a numeric comparison of the fix numbers: as strings,
        // "9" sorts after "10".
        assertEquals("10", Layout.field(installed, "manualFix"));
        assertEquals("ACTIVE", Layout.field(active, "status"));
        // No manual fix is registered for the active revision, so its entry has no manualFix
        // field.
        assertNull(Layout.field(active, "manualFix"));
        assertFalse(reply.contains("<revision>280012</revision>") || reply.contains("<revision>280013</revision>"), reply);
        // (?s) lets .* cross line breaks; the two messages must come in this order inside
        // versionInfoErr, and [^<]* keeps each match within one string element.
        assertTrue(reply.matches("(?s).*<versionInfoErr>.*<string>Cannot read version info [^<]*CyvivioPlus\\.280012/version.ini[^<]*</string>"
                + ".*<string>Version or revision missing in [^<]*CyvivioPlus\\.280013/version.ini</string>.*"), reply);
    }
}
