/*
 * Sends DeleteVersion requests for a legacy installed version and for an active version with a
 * running service, using the VersionJobsFixture helpers, then checks the folders, the setup
 * folder, the per-version registry key and the service. The agent is started once for both tests.
 * Cleanup undoes the service registration, the active marker, both versions' folders, the setup
 * folder and the registry key whatever the test outcome.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.ACTIVE;
import static com.cyvivio.Layout.SERVICE;
import static com.cyvivio.Layout.activate;
import static com.cyvivio.Layout.dataDir;
import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.registerService;
import static com.cyvivio.Layout.run;
import static com.cyvivio.Layout.unregister;
import static com.cyvivio.Layout.versionDir;
import static com.cyvivio.processors.VersionJobsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.protocol.DeleteVersionMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 7 DeleteVersion: an installed version's folders and registry key removed; the active one's
 * services removed first.
 */
class DeleteVersionTest {
    /** Hotfix 270000 makes 282010 a legacy version: old data layout and a registry key of its own. */
    private static final String LEGACY_HOTFIX = "270000";
    /**
     * INSTALLED is installed with LEGACY_HOTFIX, and ACTIVE_REV with an empty hotfix.
     */
    private static final String INSTALLED = "282010";
    private static final String ACTIVE_REV = "282011";
    /**
     * The setup folder is named after INSTALLED and must vanish together with that version.
     */
    private static final Path SETUP = Path.of("C:\\Program Files\\Cyvivio\\CyvivioSetup." + INSTALLED);
    /**
     * The registry key is suffixed with the revision, so it belongs to INSTALLED alone.
     */
    private static final String KEY = "HKLM\\SOFTWARE\\Cyvivio." + INSTALLED;

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // The service is unregistered before the folders it runs from are deleted.
        unregister(SERVICE);
        Files.deleteIfExists(ACTIVE);
        remove(LEGACY_HOTFIX, INSTALLED);
        // ACTIVE_REV was installed with an empty hotfix, so it is removed with "".
        remove("", ACTIVE_REV);
        FileUtils.deleteDirectory(SETUP.toFile());
        // "/f" deletes the key without a prompt.
        run("reg", "delete", KEY, "/f");
    }

    @Test
    void deletesAnInstalledVersion() throws Exception {
        install(LEGACY_HOTFIX, INSTALLED, true);
        Files.createDirectories(SETUP);
        // A value is added so the key exists for the job to remove.
        run("reg", "add", KEY, "/v", "Site", "/t", "REG_SZ", "/d", "SITE1", "/f");

        List<String> seen = exchange(command(DeleteVersionMessage.class, LEGACY_HOTFIX, INSTALLED), DeleteVersionMessage.class);

        assertEquals("true", field(reply(seen), "deleted"), seen.toString());
        // The logged version is "4.0.<hotfix>.<revision>", here "4.0.270000.282010".
        assertTrue(logs(seen, INSTALLED).contains("INFO [Agent] - Version [4.0." + LEGACY_HOTFIX + "." + INSTALLED + "] deleted"));
        assertFalse(Files.exists(versionDir(INSTALLED)));
        assertFalse(Files.exists(dataDir(LEGACY_HOTFIX, INSTALLED)));
        assertFalse(Files.exists(SETUP));
        // Once the key is gone, reg query reports "unable to find".
        assertTrue(run("reg", "query", KEY).contains("unable to find"));
    }

    /**
     * The services go (sc delete), but sc query's 1060 "does not exist" arrives here as 36 (Linux
     * keeps the low byte of an exit code), so the removal counts as failed and the job ends there.
     */
    @Test
    void activeVersionGoesThroughItsServiceRemoval() throws Exception {
        install("", ACTIVE_REV, true);
        activate(ACTIVE_REV);
        // "exec sleep 300" keeps the service running until it is stopped.
        registerService(SERVICE, ACTIVE_REV, versionDir(ACTIVE_REV), "exec sleep 300");
        run("net", "start", SERVICE);

        List<String> seen = exchange(command(DeleteVersionMessage.class, "", ACTIVE_REV, "active", "true"), DeleteVersionMessage.class);

        assertEquals("false", field(reply(seen), "deleted"), seen.toString());
        assertTrue(logs(seen, ACTIVE_REV).contains("ERROR [Agent] - Can not unlock the directory of the Active Version [4.0."
                + ACTIVE_REV + "]. Error: CyvivioService do not stop"), seen.toString());
        // Although the job failed, the service itself was deleted.
        assertTrue(run("sc", "query", SERVICE).contains("does not exist"));
        // The job stopped before the folders were deleted, so version.ini is still there.
        assertTrue(Files.exists(versionDir(ACTIVE_REV).resolve("version.ini")));
    }
}
