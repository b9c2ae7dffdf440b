/*
 * Checks the host compatibility reply under two .NET release values written to the registry. Each
 * call sets the value with reg and sends the check with sample user names and passwords. It
 * asserts the host is not compatible and is named LOCALHOST, then returns the reasons text. The
 * expected reasons are the fixed OS and account failures, plus a disk-space reason worked out from
 * the file store the test itself runs on.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 4: the compatibility check of this host. Its OS is no supported Windows and the account
 * checks cannot log on (no Win32), so it is not compatible; the .NET level comes from the
 * registry, the disk figure from the drive of the installation folder.
 */
class CheckHostForSoftwareCompatibilityTest {
    private static final String NET4 = "HKLM\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Deletes the Release value the checks wrote so it does not stay in the registry after the
        // tests.
        Layout.run("reg", "delete", NET4, "/v", "Release", "/f");
    }

    private static String check(String netRelease) throws Exception {
        // /f overwrites an existing value without a prompt, so the second check replaces the first
        // release.
        Layout.run("reg", "add", NET4, "/v", "Release", "/t", "REG_DWORD", "/d", netRelease, "/f");
        Layout.send(CheckHostForSoftwareCompatibilityMessage.class, false, "disUserName", "CORP\\dis", "disUserPassword", "pw1",
                "cyvivioServiceUserName", "svc@corp.example", "cyvivioServiceUserPassword", "pw2");
        String reply = Layout.await(false, "CheckHostForSoftwareCompatibilityMessage>");
        assertEquals("false", Layout.field(reply, "compatible"), reply);
        assertEquals("LOCALHOST", Layout.field(reply, "hostName"), reply);
        return Layout.field(reply, "compatibilityMessage");
    }

    @Test
    void hostIsNotCompatibleWithItsReasons() throws Exception {
        FileStore store = Files.getFileStore(Path.of("").toAbsolutePath());
        // The disk reason is expected only when usable space is under 20% of total, computed in
        // longs. For example, 15 GB usable of 100 GB gives 15×100 = 1500 against 100×20 = 2000, so
        // the reason is added.
        String reasons = " Incompatible OS Version DIS User [CORP\\dis] does not have sufficient rights"
                + " Cyvivio Service User [svc@corp.example] does not have sufficient rights"
                + (store.getUsableSpace() * 100 >= store.getTotalSpace() * 20 ? "" : " Host does not have sufficient usable disk space (less than 20%)");
        long log = Layout.logMark();
        // .NET 4.7.2 (release 461808, which reg prints in hex) passes
        assertEquals(reasons, check("461808"));
        // The account reasons come from logons that fail, and the failure is logged with this
        // text.
        assertTrue(Layout.logSince(log).contains("Windows logon is not available"));
        // one below the first 4.5 release fails
        assertEquals("Incompatible .Net Version" + reasons, check("378388"));
    }
}
