/*
 * Installs versions with and without a backup folder in their data folder, runs the restore job
 * for each, and checks the reply's restored flag and which files in the data folder changed.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.RestoreVersionConfigurationFromBackupMessage;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 11: a version's configuration restored from the backup folder in its data folder. */
class RestoreVersionConfigurationFromBackupTest {

    @AfterAll
    static void cleanUp() throws Exception {
        remove(A, B);
    }

    static Object restore(String rev) throws Exception {
        // The version travels only nested, so command gets a null revision.
        return field(run(command(RestoreVersionConfigurationFromBackupMessage.class, "P3-RESTORE-" + rev, null, "version", nested(rev)),
                RestoreVersionConfigurationFromBackupMessage.class), "restored");
    }

    @Test
    void restoresTheBackupOverTheDataFolder() throws Exception {
        // B's backup copies hold "backup/... of 283001", which sets them apart from the originals.
        install(B, "config.ini", "CyvivioService.xml", "backup/config.ini", "backup/sub/extra.ini");
        assertEquals(true, restore(B));
        assertEquals("backup/config.ini of " + B, Files.readString(data(B).resolve("config.ini")));
        // Subfolders of the backup are restored as well.
        assertEquals("backup/sub/extra.ini of " + B, Files.readString(data(B).resolve("sub/extra.ini")));
        // A file with no copy in the backup keeps its content.
        assertEquals("CyvivioService.xml of " + B, Files.readString(data(B).resolve("CyvivioService.xml")));
        // without a backup nothing is restored
        install(A, "config.ini");
        // A has no backup folder, so the job reports false and config.ini stays as it was.
        assertEquals(false, restore(A));
        assertEquals("config.ini of " + A, Files.readString(data(A).resolve("config.ini")));
    }
}
