/*
 * Deactivates the active Cyvivio version by logging the start, stopping processes tied to its
 * folders, and then either removing junctions or renaming the real folders to revision-specific
 * names. If no program, data or setup folder exists, it returns "true" at once. For legacy
 * versions it also renames the registry key, then reports completion. Any exception is logged,
 * sent to the server as ERROR and turned into "false". The static helpers
 * saveDirectoryStructure2log and renameFolder are package-visible so other operations can reuse
 * them with their own site and version values.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeActivateVersionOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(DeActivateVersionOperation.class);
    /**
     * Timestamp pattern for each entry's last access time in the directory dump.
     */
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Uses underscores instead of colons because the timestamp becomes part of a folder name, and
     * Windows does not allow colons in names.
     */
    private static final String RENAME_FOLDER_DATA = "yyyy-MM-dd HH_mm_ss_SSS";
    /**
     * Builds the target path, ".rename", the timestamp and a numeric suffix, for example
     * "<to>.rename<timestamp><n>".
     */
    private static final String RENAME_FOLDER_FORMAT = "%s.rename%s%s";

    private File activeDataFolder;
    private File activeFolder;
    private File activeLogFolder;
    private File srcFolder;

    public DeActivateVersionOperation(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        // The data path depends on hotfix and revision, while the program, log and setup paths are
        // fixed.
        this.activeDataFolder = new File(CyvivioDirectories.getCyvivioPlusDataPath(hotfix, revision));
        this.activeFolder = new File(CyvivioDirectories.getCyvivioPlusPath());
        this.activeLogFolder = new File(CyvivioDirectories.getCyvivioPlusLogPath());
        this.srcFolder = new File(CyvivioDirectories.getCyvivioSetupPath());
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);

        String msg = String.format("[Agent] - Start Deactivate Version [%s]...", Version.getPrintable(version, hotfix, revision));
        agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);

        // The early exit needs all three of the program, data and setup folders to be missing; the
        // log folder is not considered.
        if (!activeFolder.exists() && !activeDataFolder.exists() && !srcFolder.exists()) {
            return String.valueOf(true);
        }

        try {
            sendProgressMessageToServer(5, "Stopping services...");

            sendProgressMessageToServer(20, "Stopping Cyvivio processes...");
            // The folder list includes the targets of the program and data junctions as well as
            // the links themselves.
            List<File> folders = List.of(activeDataFolder, activeFolder, activeLogFolder, srcFolder, junctionTarget(activeFolder), junctionTarget(activeDataFolder));
            stopAllCyvivioProcesses(folders);

            sendProgressMessageToServer(80, "Removing junctions...");
            // Runs only after processes are stopped, since renaming or deleting folders that are
            // still in use could fail.
            deleteCyvivioVersionDirectories();

            // if Version is legacy then rename Key name "HKLM\\SOFTWARE\\Cyvivio" to "HKLM\\SOFTWARE\\Cyvivio.<revision>"
            renameWindowsRegistryKeysForLegacyCyvivioVersions();

            msg = String.format("[Agent] - Version [%s] deactivated", Version.getPrintable(version, hotfix, revision));
            agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
            sendProgressMessageToServer(100, "Deactivation is completed");
            return String.valueOf(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            msg = String.format("[Agent] - Deactivate Version [%s] failed. Error: %s", Version.getPrintable(version, hotfix, revision), e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
        }

        return String.valueOf(false);
    }

    private void deleteCyvivioVersionDirectories() throws IOException {
        // Whether activeFolder is a junction decides the handling for all three folders: links are
        // deleted, otherwise real directories are renamed.
        if (isJunction(activeFolder.toPath())) {
            Files.deleteIfExists(activeDataFolder.toPath());
            Files.deleteIfExists(activeFolder.toPath());
            Files.deleteIfExists(srcFolder.toPath());
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Symbolik links removed", cyvivioSite, version, hotfix, revision, 0);
        } else {
            // Target names carry the revision, so the deactivated version keeps its own program
            // and data directories.
            String targetVersionDir = CyvivioDirectories.getCyvivioPlusPath(revision);
            String targetVersionDataDir = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision);
            // A data-directory collision is logged in detail before the rename, which will then
            // fall back to a unique name.
            if (activeDataFolder.exists() && new File(targetVersionDataDir).exists()) { // target data directory already exists
                saveDirectoryStructure2log(activeDataFolder.toPath());
            }

            // Each folder is renamed only if it exists, the program folder first; the data folder
            // is renamed only if the first rename did not fail.
            if (activeFolder.exists() && !renameFolder(activeFolder, targetVersionDir) || activeDataFolder.exists() && !renameFolder(activeDataFolder, targetVersionDataDir)) {
                throw new IOException("[Agent] - Can not rename Cyvivio Version directories on deactivation");
            }

            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Directories renamed", cyvivioSite, version, hotfix, revision, 0);
        }
    }

    private void renameWindowsRegistryKeysForLegacyCyvivioVersions() throws InterruptedException, com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException, DeletingRegKeyException, IOException {
        // The key is renamed only for legacy versions, and the new name gets ".<revision>"
        // appended.
        if (isLegacyVersion()) {
            renameCyvivioVersionRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio", String.format("HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio.%s", revision));
        }
    }

    /**
     * Walks the tree and logs one line per entry: the path, with a trailing separator for
     * directories, followed by its last access time. An entry whose attributes cannot be read
     * becomes an empty line. Any other failure is logged, not thrown.
     */
    static void saveDirectoryStructure2log(Path path) {
        logger.warn("Directory structure of {}", path);
        try (Stream<Path> paths = Files.walk(path)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FILE_DATE_FORMAT);
            List<String> list = paths.map(f -> {
                try {
                    return String.format("%s %s", f.toFile().isDirectory() ? f.toString() + File.separator : f.toString(), simpleDateFormat.format(new Date(Files.readAttributes(f, BasicFileAttributes.class).lastAccessTime().toMillis())));
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
                return "";
            }).collect(Collectors.toList());

            // List.toString gives "[a, b]", and replacing ", " turns it into CRLF-separated lines
            // while the brackets stay.
            String directories = list.toString().replace(", ", "\r\n");
            logger.warn("{}", directories);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private boolean renameFolder(File from, String to) throws IOException {
        return renameFolder(from, to, cyvivioSite, version, hotfix, revision, false);
    }

    /**
     * If the target already exists, a unique ".rename" name is used and an ERROR is sent, so an
     * existing folder is not overwritten. A failed rename is sent as ERROR, and then the method
     * either throws or returns false depending on throwException.
     */
    static boolean renameFolder(File from, String to, String cyvivioSite, String version, String hotfix, String revision, boolean throwException) throws IOException {
        File toFile = new File(to);
        if (toFile.exists()) { // !!! Should never happen
            // The timestamp plus the last six digits of System.nanoTime() keep two renames within
            // the same millisecond apart.
            String toUnique = String.format(RENAME_FOLDER_FORMAT, to, new SimpleDateFormat(RENAME_FOLDER_DATA).format(new Date()), System.nanoTime() % 1_000_000L);
            toFile = new File(toUnique);
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - Version structure Error! Path %s already exists. %s rename to %s",
                            to, from.getAbsolutePath(), toFile.getAbsolutePath()),
                    cyvivioSite, version, hotfix, revision, 0);
        }

        // File.renameTo reports failure by returning false rather than throwing.
        if (from.renameTo(toFile)) {
            return true;
        }

        String errMsg = String.format("[Agent] - Can not rename active Version directory! %s to %s", from.getName(), toFile.getName());
        agent.sendAgentUserLogToServer(LogLevel.ERROR, errMsg, cyvivioSite, version, hotfix, revision, 0);

        // The instance overload passes false, so deleteCyvivioVersionDirectories checks the
        // boolean and throws its own IOException.
        if (throwException) {
            throw new IOException(errMsg);
        }

        return false;
    }
}
