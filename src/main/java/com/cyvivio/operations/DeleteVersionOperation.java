/*
 * Deletes one installed version of the product from a Windows host. operationLogic runs the steps
 * in order: it aborts any running setup and waits for it, computes the version's data, binary and
 * setup folders, removes a Data junction and stops processes using the folders. It then uninstalls
 * matching manual fixes and deletes their backup and SQL folders, then links, registry keys,
 * shortcuts and finally the folders themselves. The three folder fields are set in operationLogic
 * and read later by deleteVersionDirs. A single-thread scheduler repeats a 50% progress message
 * while the deletion runs, and the result is returned as the string "true" or "false".
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.tools.AppManagerHelper;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.tools.WindowsRegistry;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteVersionOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(DeleteVersionOperation.class);

    /**
     * True when the caller says so or when the installed-version reader reports this version as
     * ACTIVE at construction. It picks the longer folder list and service deletion in
     * operationLogic.
     */
    private final boolean isActiveVersion;
    /**
     * Read only at the end of deleteDirectories: while false, an "unlocked" message is sent to the
     * server.
     */
    private AtomicBoolean isError = new AtomicBoolean(false);
    /**
     * Joins a base directory and a revision with a dot, e.g. base X and revision R give "X.R".
     */
    private static final String CYVIVIO_DIR_TEMPLATE = "%s.%s";


    /**
     * One thread, used only for the repeating progress task.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);

    /**
     * The folder fields are assigned in operationLogic, so deleteVersionDirs must not run before
     * that point.
     */
    private File dataDir;
    private File versionDir;
    private File setupDir;
    /**
     * The first placeholder is the revision and the second is the manual fix name.
     */
    private static final String SQL_MF_FOLDER = "C:\\ProgramData\\Dalet\\Data.%s\\mfsql.%s";
    private static String DATA_DIR_FOR_BACKUPS = "C:\\ProgramData\\Dalet\\Data.%s\\mfbackup\\%s\\";


    public DeleteVersionOperation(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec, boolean isActiveVersion) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        // isVersionActive reads the installed versions now, so this part of the flag reflects the
        // state at construction time.
        this.isActiveVersion = isActiveVersion || isVersionActive();
    }

    @Override
    public String operationLogic() {

        OperationIDStorage.setId(operationId);
        try {
            // A running setup is aborted and waited for before any path is computed or deleted.
            abortSetupProcess();

            waitForSetupAborting();

            dataDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision));
            versionDir = new File(String.format(CYVIVIO_DIR_TEMPLATE, CyvivioDirectories.getCyvivioDir(true), revision));
            setupDir = new File(CyvivioDirectories.getCyvivioSetupPathWithRevision(revision));


            List<File> folders;
            // The active version also has its services deleted, and its process-stop list adds the
            // shared data paths and the general setup path.
            if (isActiveVersion) {
                deleteServices();
                folders = List.of(dataDir, versionDir, setupDir, new File(CyvivioDirectories.getCyvivioPlusDataPath(null, "000000")),
                        new File(CyvivioDirectories.getCyvivioPlusDataPath(hotfix, "321175")), new File(CyvivioDirectories.getCyvivioSetupPath()));
            } else {
                folders = List.of(dataDir, versionDir, setupDir);
            }

            // The junction under the version folder is removed before any recursive delete walks
            // that folder.
            removeCycledJunctions();

            startProgressReader();

            stopAllCyvivioProcesses(folders);

            // true unless deleteDirectories threw; exceptions from manual-fix uninstall reach the
            // outer catch instead.
            String result = String.valueOf(deleteVersionBinAndDataDirectories());
            try {

                // Stops the repeating 50% task before the final 100% message is sent.
                executorService.shutdownNow();
            } catch (Exception ignored) {
            }
            logger.error("Delete operation ended");
            sendProgressMessageToServer(100, String.format("Deleting version [%s]. All files were removed. exiting...",
                    Version.getPrintable(version, hotfix, revision)));
            return result;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any failure in the steps returns "false" without sending the 100% message.
            return String.valueOf(false);
        } finally {
            // Also stops the progress task when an exception skipped the shutdownNow above.
            executorService.shutdown();
        }
    }


    /**
     * Builds the same path as versionDir plus "\Data", and deletes it only when isJunction reports
     * a junction; IO errors are logged, not thrown.
     */
    private void removeCycledJunctions() {
        String root = String.format(CYVIVIO_DIR_TEMPLATE, CyvivioDirectories.getCyvivioDir(true), revision);
        String junction = root + "\\Data";
        try {
            Path cycledJunction = FileSystems.getDefault().getPath(junction);
            if (isJunction(cycledJunction))
                Files.deleteIfExists(cycledJunction);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sends 1%, then a 50% message at once (initial delay 0) and every 25 seconds until the
     * executor is shut down.
     */
    private void startProgressReader() {
        sendProgressMessageToServer(1, String.format("DIS starts deleting version [%s]. ...", Version.getPrintable(version, hotfix, revision)));
        executorService.scheduleAtFixedRate(new LoggedRunnable(() -> sendProgressMessageToServer(50,
                        String.format("Deleting files {%s}..", Version.getPrintable(version, hotfix, revision))))
                , 0, 25, TimeUnit.SECONDS);
    }


    /**
     * A missing folder is a no-op; an IO failure is logged and not thrown, so the manual-fix loop
     * continues.
     */
    private static void deleteDirIfExist(String folder) {
        try {
            logger.info("deleting  folder after:{}", folder);
            File directory = new File(folder);
            if (directory.exists()) {
                FileUtils.deleteDirectory(directory);
            }
        } catch (IOException e) {
            logger.error("cant delete  folder:" + folder, e);
        }
    }

    /**
     * Manual fixes matching version, revision and hotfix (ignoring case) are uninstalled in
     * ascending string order of fix name, so "10" comes before "9". Two info logs then go to the
     * server before deleteDirectories runs; any exception from it yields false.
     */
    private boolean deleteVersionBinAndDataDirectories() {
        AppManagerHelper.getAllManualFixes().stream().
                filter(x -> x.getVersion().equalsIgnoreCase(version) && x.getRevision().equalsIgnoreCase(revision) && x.getHotfix().equalsIgnoreCase(hotfix)).
                sorted(Comparator.comparing(VersionInfoBase::getManualFix))
                .forEach(ver -> {

                            String mf = ver.getManualFix();
                            AppManagerHelper.uninstallMF(version, hotfix, revision, mf);
                            // E.g. revision R and fix F give
                            // C:\ProgramData\Dalet\Data.R\mfbackup\F\.
                            String folderForBackUps = String.format(DATA_DIR_FOR_BACKUPS, revision, mf);
                            String targetSqlDirStr = String.format(SQL_MF_FOLDER, revision, mf);
                            deleteDirIfExist(folderForBackUps);
                            deleteDirIfExist(targetSqlDirStr);
                        }

                );


        String msg = String.format("[Agent] - Start Delete Version [%s]...", Version.getPrintable(version, hotfix, revision));
        agent.sendAgentUserLogToServer(LogLevel.INFO, msg,
                cyvivioSite, version, hotfix, revision, 0);

        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Start Delete Version directories...",
                cyvivioSite, version, hotfix, revision, 0);

        try {
            deleteDirectories();
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }


    /**
     * Counts program folders under the parent of the product directory and data folders under the
     * parent of the data path, removes links and registry keys by active state, then shortcuts
     * when needed and finally the three version folders.
     */
    private void deleteDirectories() throws IOException, InterruptedException, DeletingRegKeyException {
        File cyvivioRoot = new File(CyvivioDirectories.getCyvivioDir(true)).getParentFile();
        File cyvivioDataRoot = new File(CyvivioDirectories.getCyvivioPlusDataPath(hotfix, revision)).getParentFile();

        // Matching is on the lower-cased full path; listFiles returns null when the parent cannot
        // be listed, which the count log treats as 0.
        File[] dirs = cyvivioRoot.listFiles(file -> file.getAbsolutePath().toLowerCase().contains("\\daletplus") && file.isDirectory());
        File[] data = cyvivioDataRoot.listFiles(file -> (file.getAbsolutePath().toLowerCase().contains("\\daletp") || file.getAbsolutePath().toLowerCase().contains("\\dalet.")) && file.isDirectory());
        logger.info("File dirs count: {}, data dirs count: {}",
                dirs != null ? dirs.length : 0, data != null ? data.length : 0);

        // Re-checked here rather than using the field, so a caller-forced isActiveVersion does not
        // choose this branch.
        boolean isDeletingVersionActive = isVersionActive();
        if (isDeletingVersionActive) {
            deleteActiveVersion();
        } else {
            deleteInstalledVersion();
        }


        // Shortcuts go when this version is active or at most one program folder remains. E.g. one
        // remaining folder removes them; two folders with an inactive version keep them.
        if (isDeletingVersionActive  || (dirs == null || dirs.length <= 1)) {
            Path galaxyStartMenuPath = CyvivioDirectories.getGalaxyStartMenuPath();
            deleteFolderRecursively(galaxyStartMenuPath);
            if (Files.exists(galaxyStartMenuPath))
                logger.error("Can not delete Galaxy Start Menu Path: {}", galaxyStartMenuPath);

            //delete galaxy desktop shortcut
            deleteDesktopShortcut(cyvivioDataRoot.getAbsolutePath());
            // Shortcuts are looked up for both the data root and the program root.
            deleteDesktopShortcut(cyvivioRoot.getAbsolutePath());
        }


        if (!isError.get()) {
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Directories unlocked by DIS Agent",
                    cyvivioSite, version, hotfix, revision, 0);
        }

        deleteVersionDirs();
    }

    /**
     * Takes the first ACTIVE entry; version and revision must be equal. If the active entry has a
     * non-empty hotfix it must equal ours; otherwise ours must be null or empty. E.g. active
     * hotfix "" and ours null match.
     */
    private boolean isVersionActive() {
        AtomicBoolean result = new AtomicBoolean(false);
        Set<VersionInfoBase> installedVersions = new CyvivioVersionInfoReader().getInstalledVersions();
        Optional<VersionInfoBase> activeVersion = installedVersions.stream().filter(vib -> vib.getStatus() == VersionStatus.ACTIVE).findFirst();
        activeVersion.ifPresent(activeVib -> {
            if (activeVib.getVersion().equals(this.version) &&
                    ((activeVib.getHotfix() != null && !activeVib.getHotfix().isEmpty()) ? activeVib.getHotfix().equals(this.hotfix) : this.hotfix == null || this.hotfix.isEmpty()) &&
                    activeVib.getRevision().equals(this.revision)) {
                result.getAndSet(true);
            }
        });

        return result.get();
    }

    /**
     * Links are unlocked and deleted before the registry key is removed.
     */
    private void deleteActiveVersion() throws InterruptedException, DeletingRegKeyException, IOException {
        deleteLinks();

        removeActiveCyvivioRegistryKey();
    }

    /**
     * The old-style data link exists only for structure versions above 0.
     */
    private void deleteInstalledVersion() throws InterruptedException, DeletingRegKeyException, IOException {
        if (CyvivioDirectories.structureVersion(revision) > 0)
            doDeleteLink(CyvivioDirectories.getCyvivioPlusDataOldLink(revision), "[Agent] - CyvivioPlusData old style -> new style link deleted");

        removeCyvivioRegistryKey();
    }

    /**
     * The active version uses the key without a revision suffix, and only for legacy versions.
     */
    private void removeActiveCyvivioRegistryKey() throws InterruptedException, DeletingRegKeyException, IOException {
        if (isLegacyVersion())
            WindowsRegistry.getInstance().deleteKeyIfExist("HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio");
    }

    /**
     * The installed version uses the key suffixed with ".revision", e.g. revision R gives
     * Cyvivio.R.
     */
    private void removeCyvivioRegistryKey() throws InterruptedException, DeletingRegKeyException, IOException {
        if (isLegacyVersion())
            WindowsRegistry.getInstance().deleteKeyIfExist(String.format("HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio.%s", revision));
    }

    /**
     * Deletes each of the three folders computed in operationLogic that still exists.
     */
    private void deleteVersionDirs() {
        for (File file : new File[]{dataDir, versionDir, setupDir}) {
            if (file.exists()) {
                deleteFolderRecursively(file.toPath());
            }
        }
    }

    /**
     * All five paths are unlocked first. The product and data links are always deleted; the shared
     * data, old link and setup links only for structure versions above 0.
     */
    private void deleteLinks() {
        String cyvivioPlusPath = new File(CyvivioDirectories.getCyvivioDir(true)).getAbsolutePath();
        String cyvivioSetupPath = CyvivioDirectories.getCyvivioSetupPath();
        String cyvivioPlusDataPath = CyvivioDirectories.getCyvivioPlusDataPath(hotfix, revision);
        String cyvivioPlusSharedDataPath = CyvivioDirectories.getCyvivioPlusDataPath(hotfix, "000000");
        String cyvivioPlusDataOldLink = CyvivioDirectories.getCyvivioPlusDataOldLink(revision);
        // Unlock the directories and links before removing...
        LockDetector.unlockDirectory(cyvivioPlusPath);
        LockDetector.unlockDirectory(cyvivioSetupPath);
        LockDetector.unlockDirectory(cyvivioPlusDataPath);
        LockDetector.unlockDirectory(cyvivioPlusSharedDataPath);
        LockDetector.unlockDirectory(cyvivioPlusDataOldLink);

        doDeleteLink(cyvivioPlusPath, "[Agent] - CyvivioPlus link deleted");
        doDeleteLink(cyvivioPlusDataPath, "[Agent] - CyvivioPlusData link deleted");
        if (CyvivioDirectories.structureVersion(revision) > 0) {
            doDeleteLink(cyvivioPlusSharedDataPath, "[Agent] - Programdata\\CyvivioPlusData deleted");
            doDeleteLink(cyvivioPlusDataOldLink, "[Agent] - CyvivioPlusData old style -> new style link deleted");
            doDeleteLink(cyvivioSetupPath, "[Agent] - CyvivioSetup link deleted");
        }
    }

    /**
     * Deletes the path when it exists and logs errors. The WARNING message is sent to the server
     * whether or not anything was deleted.
     */
    private void doDeleteLink(String path, String msg) {
        try {
            File directory = new File(path);
            if (directory.exists())
                FileUtils.deleteDirectory(directory);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        agent.sendAgentUserLogToServer(LogLevel.WARNING, msg,
                cyvivioSite, version, hotfix, revision, 0);
    }

}
