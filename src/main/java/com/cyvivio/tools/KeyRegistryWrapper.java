/*
 * Picks a storage backend for one installation and forwards registry reads and writes to it. The
 * constructor decides once, from version, hotfix and revision, whether to open the SQLite
 * configuration database or use the Windows registry instance, and that choice holds for the
 * wrapper's life. For SQLite it locates the database file, activating the reference copy when the
 * helper's path does not exist. close releases only the SQLite backend, so each wrapper should be
 * closed after use.
 */
package com.cyvivio.tools;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.keyregistry.ConfigurationDbBackupHelper;
import com.cyvivio.utilities.keyregistry.KeyRegistry;
import com.cyvivio.utilities.keyregistry.SQLiteRegistry;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbBackupException;
import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;
import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper over registry implementation while hiding the type of registry (windows or SQLite) from the caller.
 */
public class KeyRegistryWrapper implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(KeyRegistryWrapper.class);

    /**
     * Set once in the constructor; isWinRegistry and close test its runtime type.
     */
    private final KeyRegistry keyRegistry;

    private static final long THRESHOLD_CYVIVIO_HOTFIX = 271530;
    private static final long THRESHOLD_CYVIVIO_REVISION = 276729;

    /**
     * A revision that is not numeric makes Long.parseLong throw an unchecked NumberFormatException
     * out of the constructor.
     */
    KeyRegistryWrapper(VersionInfoBase installationDescriptor)
            throws IOException, SQLException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        if (useSQLiteStorage(installationDescriptor)) {
            keyRegistry = new SQLiteRegistry(getDbFile(installationDescriptor.getHotfix(), Long.parseLong(installationDescriptor.getRevision())).getAbsolutePath(), false);
            logger.debug("SQLite Key Repository for Version {} will be used!", installationDescriptor);
        } else {
            keyRegistry = WindowsRegistry.getInstance();
            logger.debug("Windows Key Repository for Version {} will be used!", installationDescriptor);
        }
    }

    private static boolean useSQLiteStorage(VersionInfoBase installationDescriptor) {
        String hotfix = installationDescriptor.getHotfix();
        String revision = installationDescriptor.getRevision();
        boolean isModernVersion = installationDescriptor.getVersion().equals("4.0");
        // Only version "4.0" qualifies. With no hotfix, the revision must be at least 276729, so
        // 276729 gives SQLite and 276728 gives Windows. With a hotfix, the hotfix must exceed
        // 271530, so "271531" gives SQLite and "271530" gives Windows. The revision is parsed only
        // when the hotfix is null or empty.
        return isModernVersion && (((hotfix == null || hotfix.isEmpty()) && Long.parseLong(revision) >= THRESHOLD_CYVIVIO_REVISION) || (hotfix != null && !hotfix.isEmpty() && Long.parseLong(hotfix) > THRESHOLD_CYVIVIO_HOTFIX));
    }

    private File getDbFile(String hotfix, long cyvivioRevision) throws IOException, ConfigurationDbCorruptedException, ConfigurationDbBackupException {
        // The revision is zero-padded to six digits, so 1234 becomes "001234". The path ends in
        // ".configurations/CyvivioConfigurations.db".
        String dbFilePath = String.format("%s/%s/%s", CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, String.format("%06d", cyvivioRevision)), ".configurations", "CyvivioConfigurations.db");
        // The helper's path is used if that file exists. Otherwise the reference file at
        // dbFilePath is activated, and if that is missing too the call fails.
        File dbFile = new File(ConfigurationDbBackupHelper.getMostRecentDbPath(dbFilePath));

        if (!dbFile.exists()) {
            // no active db found: activate the reference db of the .configurations folder if it exists
            if (Paths.get(dbFilePath).toFile().exists()) {
                return new File(activateReferenceDb(dbFilePath));
            } else {
                // The message shows the revision as a plain number, not in its zero-padded form.
                throw new FileNotFoundException(String.format("Could not find [CyvivioConfigurations.db] for Version [%s]", cyvivioRevision));
            }
        }

        return dbFile;
    }

    private String activateReferenceDb(String dbFilePath) throws ConfigurationDbCorruptedException, IOException, ConfigurationDbBackupException {
        // Two getParent calls climb from ".configurations/CyvivioConfigurations.db" up to the data
        // directory that activateConfigurationDb takes.
        Path dataDir = Paths.get(dbFilePath).getParent().getParent();
        Path activeDbPath = ConfigurationDbBackupHelper.activateConfigurationDb(dataDir.toString());

        return activeDbPath.toString();
    }

    boolean isWinRegistry() {
        return keyRegistry instanceof WindowsRegistry;
    }

    String readRegistry(String location, String key)
            throws RegKeyDoesNotExistException, IOException, InterruptedException {
        // Each forwarding method passes its arguments unchanged and lets the backend's checked
        // exceptions through.
        return keyRegistry.readRegistry(location, key);
    }

    void modifyKey(String regPath, String key, String newValue)
            throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        keyRegistry.modifyKey(regPath, key, newValue);
    }

    void createKey(String regPath, String key, String newValue)
            throws CouldNotCreateRegKeyException {
        keyRegistry.createKey(regPath, key, newValue);
    }

    void createValue(String regPath, String key, int type, String value)
            throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        keyRegistry.createValue(regPath, key, type, value);
    }

    boolean keyExists(String key)
            throws IOException, InterruptedException {
        return keyRegistry.keyExists(key);
    }

    @Override
    public void close() throws Exception {
        // The Windows registry instance from getInstance is left open; only the SQLite connection
        // is closed.
        if (keyRegistry instanceof SQLiteRegistry) {
            ((SQLiteRegistry)keyRegistry).close();
        }
    }
}
