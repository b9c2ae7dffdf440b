/*
 * Maps a reference configuration db to the path of its working copy and creates that copy.
 * activateConfigurationDb first checks that the reference exists and runs SQLite's integrity check
 * on it read-only. Only after that does it copy the reference to a temporary file in the same
 * folder and move it over the working db. Each failure cause has its own exception: a missing
 * file, a corrupt or unreadable db, or a failed copy.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbBackupException;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A version's data folder holds the reference configuration db that setup installs,
 * ".configurations/CyvivioConfigurations.db". The agent works on a copy of it beside it, the most
 * recent db, made by activation; the reference stays as setup left it, the backup to activate from again.
 */
public class ConfigurationDbBackupHelper {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDbBackupHelper.class);

    private static final String CONFIGURATIONS_DIR = ".configurations";
    private static final String REFERENCE_DB = "CyvivioConfigurations.db";
    private static final String ACTIVE_DB = "CyvivioConfigurations.active.db";

    private ConfigurationDbBackupHelper() {
    }

    /**
     * The working db that belongs to the given reference db; it exists only once activated.
     */
    public static String getMostRecentDbPath(String referenceDbPath) {
        // Only path arithmetic, with nothing checked on disk. A path ending in
        // .configurations/CyvivioConfigurations.db gives
        // .configurations/CyvivioConfigurations.active.db in the same folder.
        return Paths.get(referenceDbPath).resolveSibling(ACTIVE_DB).toString();
    }

    /**
     * Checks the reference db of the data folder and copies it over the working db.
     *
     * @return the working db
     */
    public static Path activateConfigurationDb(String dataDir) throws IOException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        Path reference = Paths.get(dataDir, CONFIGURATIONS_DIR, REFERENCE_DB);
        if (!Files.exists(reference)) {
            throw new FileNotFoundException(String.format("Configuration db [%s] does not exist", reference));
        }
        String integrity;
        try {
            // The reference is opened read-only, so the check cannot alter the file it vouches
            // for.
            integrity = SQLiteRegistry.checkIntegrity(reference.toString());
        } catch (SQLException e) {
            throw new ConfigurationDbCorruptedException(String.format("Configuration db [%s] can not be read: %s", reference, e.getMessage()), e);
        }
        // Anything other than the exact text ok counts as corruption, including the empty string
        // returned when the check yields no row.
        if (!"ok".equals(integrity)) {
            throw new ConfigurationDbCorruptedException(String.format("Configuration db [%s] is corrupted: %s", reference, integrity));
        }

        // copied under a temporary name and moved in one step, so a registry opened in parallel never sees half a file
        Path active = Paths.get(getMostRecentDbPath(reference.toString()));
        Path temp = null;
        try {
            // The temporary file is created in the target's own folder, which the check above
            // proved exists. Keeping it there keeps the move on one file system, which an atomic
            // move needs.
            temp = Files.createTempFile(active.getParent(), ACTIVE_DB, ".tmp");
            Files.copy(reference, temp, StandardCopyOption.REPLACE_EXISTING);
            // ATOMIC_MOVE throws when the file system cannot rename atomically, so activation
            // fails instead of falling back to a partial copy.
            Files.move(temp, active, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // temp is null only when createTempFile itself failed. Otherwise the leftover
            // temporary file is removed before the error is reported.
            if (temp != null) {
                Files.deleteIfExists(temp);
            }
            throw new ConfigurationDbBackupException(String.format("Could not copy configuration db [%s] to [%s]: %s", reference, active, e.getMessage()), e);
        }
        logger.info("Configuration db [{}] activated as [{}]", reference, active);
        return active;
    }
}
