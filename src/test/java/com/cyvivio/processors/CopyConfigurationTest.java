/*
 * Runs the copy-configuration job from a source version to B and checks what reaches B: the files
 * picked by the rules, the registry entries and licence keys, the web space, the MOS settings and
 * devices, and the BPM folder. A has a key store, while the old-layout L has none and makes the
 * job report failure. The sources are laid out once, but B is installed again before each test so
 * one test's copy cannot leak into the other.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.write;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.CopyConfigurationMessage;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 6: a version's configuration copied to another by MainConfigurator's parts. */
class CopyConfigurationTest {
    /**
     * The path is joined as a string onto bin(rev), which is why it starts with a backslash.
     */
    private static final String MOS = "\\bin\\java\\IntegrationGateway1.5\\config";

    @BeforeAll
    static void layout() throws Exception {
        for (String rev : List.of(A, L)) {
            // The sources hold files that the rules select, reject and ignore, so every rule path
            // is exercised.
            install(rev, "config.ini", "CyvivioService.xml", "sub/extra.ini", "notes.txt", "webspace-config/ws.json", "site.cfg");
            write(Path.of(bin(rev) + MOS, "mos.xml"), "");
            write(Path.of(bin(rev) + MOS + "\\Devices", "dev.xml"), "");
            write(Path.of(data(rev) + "\\BPM", "flow.bpm"), "bpm");
        }
        // Only A gets a licence key and a setting, and B has a different setting of its own, so
        // the checks can show that B's registry is replaced rather than merged.
        keys(A, LICENSE + "OneCut", "OperationKey", "OC-A", "\\Settings", "Mode", "fast");
    }

    @BeforeEach
    void target() throws Exception {
        install(B, "config.ini");
        // "Other" exists only in B, and after the copy it must be gone.
        keys(B, "\\Settings", "Other", "b");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        remove(A, B, L);
    }

    static Object copy(String from, List<String> log) throws Exception {
        // The rules are separated by ";": "!sub" rejects the sub folder, "*.ini" and
        // CyvivioService.xml select by name, x.cfg does not exist and so triggers the warning, and
        // site.cfg is an exact path; the reply's copiedConfiguration is returned.
        return field(run(command(CopyConfigurationMessage.class, "P3-COPY-" + from, null, "fromVersion", nested(from), "toVersion", nested(B),
                "copyConfigRules", "!sub;*.ini;CyvivioService.xml;" + data(from) + "\\x.cfg;" + data(from).resolve("site.cfg")),
                CopyConfigurationMessage.class, log), "copiedConfiguration");
    }

    @Test
    void copiesFilesRegistryWebSpaceKeysSettingsAndFolders() throws Exception {
        List<String> log = new ArrayList<>();
        assertEquals(true, copy(A, log), log.toString());
        assertTrue(log.contains("WARNING Warning: file or directory not found and will not be copied : " + data(A) + "\\x.cfg"), log.toString());
        // the files of the rules: the first rule that matches decides, "!" rejects
        assertEquals("config.ini of " + A, Files.readString(data(B).resolve("config.ini")));
        assertTrue(Files.exists(data(B).resolve("CyvivioService.xml")));
        // an exact path (no wildcard) selects its file
        assertEquals("site.cfg of " + A, Files.readString(data(B).resolve("site.cfg")));
        // sub/extra.ini matches "*.ini", but "!sub" comes earlier in the rules and rejects it.
        assertFalse(Files.exists(data(B).resolve("sub")));
        // notes.txt matches no rule, so it is not copied.
        assertFalse(Files.exists(data(B).resolve("notes.txt")));
        // the registry, replaced by the tool, and the licence keys
        assertEquals("fast", read(db(B, true), "\\Settings", "Mode"));
        // Reading B's own value now fails, which proves the registry was replaced.
        assertThrows(RegKeyDoesNotExistException.class, () -> read(db(B, true), "\\Settings", "Other"));
        assertEquals("OC-A", read(db(B, true), LICENSE + "OneCut", "OperationKey"));
        // web space, MOS settings and devices, folders
        assertTrue(Files.exists(data(B).resolve("webspace-config/ws.json")));
        assertTrue(Files.exists(Path.of(bin(B) + MOS, "mos.xml")));
        assertTrue(Files.exists(Path.of(bin(B) + MOS + "\\Devices", "dev.xml")));
        assertEquals("bpm", Files.readString(Path.of(data(B) + "\\BPM", "flow.bpm")));
    }

    @Test
    void anOldLayoutSourceHasNoKeyStoreSoTheCopyFails() throws Exception {
        List<String> log = new ArrayList<>();
        // L was installed without a key store, so the registry part fails and the job reports
        // false.
        assertEquals(false, copy(L, log));
        assertTrue(log.contains("ERROR [Agent] - Copy Configuration failed"), log.toString());
        // the other parts still ran, from the old-layout data folder
        assertEquals("config.ini of " + L, Files.readString(data(B).resolve("config.ini")));
        assertTrue(Files.exists(Path.of(bin(B) + MOS, "mos.xml")));
    }
}
