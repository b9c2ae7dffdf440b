/*
 * Opens the SQLite configuration db of one installed revision and offers key checks on it. The
 * constructor finds the revision's data folder and prefers the working copy. When no working copy
 * exists yet, it activates one from the reference db. Each instance owns an open connection until
 * close, so it is meant for try-with-resources.
 */
package com.cyvivio.utilities;

import com.cyvivio.utilities.keyregistry.ConfigurationDbBackupHelper;
import com.cyvivio.utilities.keyregistry.SQLiteRegistry;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbBackupException;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;

/**
 * The registry of one installed revision: its SQLite configuration db, opened as KeyRegistryWrapper
 * opens it (the most recent db, or the reference db activated when there is none yet).
 */
public class VersionRegistryTools implements AutoCloseable {

    private static final String CYVIVIO_KEY_AT_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio";
    /**
     * Only the new-style data layout has a configuration db. Without the hotfix the layout can not be
     * judged from the revision, so a hotfix past 271530, which always selects that layout, is passed.
     */
    private static final String NEW_LAYOUT_HOTFIX = "271531";

    private final String pathToDbFile;
    private final SQLiteRegistry registry;

    public VersionRegistryTools(String revision)
            throws IOException, SQLException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        // Pads the revision to six digits, so 1234 becomes 001234. A non-numeric revision throws
        // NumberFormatException, and a revision of more than six digits stays unpadded.
        String paddedRevision = String.format("%06d", Long.parseLong(revision));
        String dataDir = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(NEW_LAYOUT_HOTFIX, paddedRevision);
        String referenceDb = Paths.get(dataDir, ".configurations", "CyvivioConfigurations.db").toString();
        // The working db sits beside the reference db. It is tried first so that changes made to
        // it are kept across openings.
        File dbFile = new File(ConfigurationDbBackupHelper.getMostRecentDbPath(referenceDb));
        if (!dbFile.exists()) {
            // Without the reference db nothing can be activated. Failing here also stops
            // SQLiteRegistry from creating an empty db at the working path.
            if (!new File(referenceDb).exists()) {
                throw new FileNotFoundException(String.format("Could not find [CyvivioConfigurations.db] for Version [%s]", revision));
            }
            // Activation runs an integrity check first and may throw the corrupted or backup
            // exceptions before any registry is opened.
            dbFile = ConfigurationDbBackupHelper.activateConfigurationDb(dataDir).toFile();
        }
        pathToDbFile = dbFile.getAbsolutePath();
        // Opened read-write, so the schema tables are created if the db lacks them.
        registry = new SQLiteRegistry(pathToDbFile, false);
    }

    public boolean keyExists(String key) throws IOException {
        return registry.keyExists(key);
    }

    /**
     * The product's root key. Each revision has its own db, so the key carries no ".<revision>" suffix there.
     */
    public String buildCyvivioKeyNameAtLocalMachine(String revision) {
        return CYVIVIO_KEY_AT_LOCAL_MACHINE;
    }

    public String getPathToDbFile() {
        return pathToDbFile;
    }

    @Override
    public void close() throws SQLException {
        registry.close();
    }
}
