/*
 * Switches the host's active revision by running a fixed sequence from operationLogic, after
 * returning "true" at once if the CyvivioPlus path already resolves to this revision's folder.
 * checkingFolders validates the data folder, the service state and the service credentials.
 * deleteActiveVersionJunctions then stops processes, moves aside real folders of an unexpectedly
 * active version and removes the old links. createActiveVersionJunctions links the CyvivioPlus and
 * data paths to this revision and installs the services, followed by optional log cleanup, the
 * legacy registry rename, the ActiveX batch, shortcuts and config.ini. An exception that escapes
 * any step skips the remaining steps, is reported to the server, and makes the result "false".
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.tools.CyvivioPlusShortcutsBuilder;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.WindowsUtils;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.versionconfiguration.ConfigIniSiteConfigurator;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates one revision by deleting the active CyvivioPlus junctions, pointing them at this
 * revision's folders, recreating the services, shortcuts and config.ini. The result is returned as
 * the string "true" or "false".
 */
public class ActivateVersionOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(ActivateVersionOperation.class);
    /**
     * When true, activation also deletes and recreates the three fixed log folders listed in
     * deleteLogsIfNeeded.
     */
    private final boolean deleteLogs;
    /**
     * The revision-specific data folder, computed once from hotfix and revision. It must already
     * exist or checkingFolders fails; it is the target of the data junctions and the folder where
     * config.ini is read.
     */
    private File dataFolder;
    /**
     * Joined only for logging, checked for a local address to decide whether this host installs
     * the name server service, and passed to ConfigIniSiteConfigurator.
     */
    private final String[] nameServers;
    /**
     * These service account credentials are verified in checkingFolders before any link is
     * touched, then used to install both services.
     */
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPwrd;

    public ActivateVersionOperation(String cyvivioSite,
                                    String version,
                                    String hotfix,
                                    String revision,
                                    String cyvivioServiceUserName,
                                    String cyvivioServiceUserPwrd,
                                    String[] nameServers,
                                    long maxTimeExecutionSec,
                                    boolean deleteLogs) {

        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        this.cyvivioServiceUserName = cyvivioServiceUserName;
        this.cyvivioServiceUserPwrd = cyvivioServiceUserPwrd;
        this.dataFolder = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision));
        this.nameServers = nameServers;
        this.deleteLogs = deleteLogs;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        boolean result = false;
        try {

            File file = new File(CyvivioDirectories.getCyvivioPlusPath());
            // When the active path does not exist, the early-exit check is skipped and activation
            // proceeds.
            if (file.exists()) {
                try {
                    // The active CyvivioPlus path is a junction, so the real path is the folder it
                    // points to.
                    File realActiveFolder = file.toPath().toRealPath().toFile();
                    // Paths are compared ignoring case; a match means nothing is changed and
                    // "true" is returned without any validation or service work.
                    if (CyvivioDirectories.getCyvivioPlusPath(revision).equalsIgnoreCase(realActiveFolder.getAbsolutePath())) {
                        agent.sendAgentUserLogToServer(LogLevel.INFO, "Version already activated", cyvivioSite, version, hotfix, revision, 0);
                        //already activated
                        return String.valueOf(true);
                    }
                } catch (Exception ex) {
                    // A failure to resolve the path is only logged, and activation continues as
                    // though another revision were active.
                    logger.error("to real path ? ", ex);
                }
            }

            // Validation runs before anything is deleted, so a missing data folder, a running
            // service on this same data folder, or bad credentials leave the current links intact.
            checkingFolders();

            // The old links must be gone first, because mklink /J in createActiveVersionJunctions
            // cannot create a link at a path that still exists.
            deleteActiveVersionJunctions();

            createActiveVersionJunctions();

            deleteLogsIfNeeded();

            if (isLegacyVersion()) {
                renameCyvivioVersionRegistryKey(String.format("HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio.%s", revision),
                        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio");
            }

            // This step catches its own failures and reports them only as a warning, so it never
            // aborts activation.
            executeRegActiveXDis();

            rebuildShortcuts();

            // config.ini is regenerated only when it is missing or its USE_SERVERS entry is unset;
            // a configured file is left as is.
            modifyConfigIniFile();
            result = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] activate version failed , " + e.getMessage(), cyvivioSite, version, hotfix, revision, 0);
        }
        return String.valueOf(result);
    }

    private void deleteLogsIfNeeded() {
        if (!deleteLogs) {
            return;
        }
        // Each folder is handled on its own, so a failure on one folder does not stop the others.
        String newLogFolder = "C:\\ProgramData\\Cyvivio\\CyvivioLogs";
        deleteDirWithUnlockAndRecreate(newLogFolder);

        String oldLogFolder = "C:\\ProgramData\\CyvivioPlusData\\Log";
        deleteDirWithUnlockAndRecreate(oldLogFolder);

        oldLogFolder = "C:\\ProgramData\\CyvivioPlusData\\rawlogs";
        deleteDirWithUnlockAndRecreate(oldLogFolder);
    }

    /**
     * A missing folder is neither deleted nor created. A delete failure is only logged, so the
     * folder may remain partly deleted and is not recreated.
     */
    private void deleteDirWithUnlockAndRecreate(String folder) {
        File dir = new File(folder);
        if (dir.exists()) {
            LockDetector.unlockDirectory(dir);
            try {
                FileUtils.forceDelete(dir);
                // The folder is recreated only if the delete really removed it; mkdir makes just
                // the last level.
                if (!dir.exists() && dir.mkdir()) {
                    logger.debug("Directory {} re-created", dir.getAbsolutePath());
                }
            } catch (IOException e) {
                logger.error("deleteDirWithUnlock", e);
            }
        }
    }

    private void executeRegActiveXDis() {
        // The batch file is taken from the bin folder under getCyvivioDir(true), the same folder
        // rebuildShortcuts uses.
        File batFile = new File(new File(CyvivioDirectories.getCyvivioDir(true), "bin"), "RegActiveX-DIS.bat");
        StringBuilder output = new StringBuilder();
        try {
            // The path is wrapped in quotes so that a path containing spaces stays one argument.
            int exitStatus = WindowsUtils.runProcessAndGetOutput(
                    Collections.singletonList(String.format("\"%s\"", batFile.getAbsolutePath())), 0, output);
            logger.info("executeRegActiveX_Dis exit status: {}}. {}", exitStatus, output);
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - ActiveX registered", cyvivioSite, version, hotfix, revision, 0);
        } catch (Exception e) {
            logger.error("executeRegActiveX_Dis failed: {}", output, e);
            agent.sendAgentUserLogToServer(LogLevel.WARNING, "[Agent] - ActiveX registering failed", cyvivioSite, version, hotfix, revision, 0);
        }
    }

    private void modifyConfigIniFile() throws IOException {
        // A read error in isNameServersStringEmpty yields false, so an existing file that cannot
        // be read is kept rather than regenerated.
        if (isConfigIniNotExist() || isNameServersStringEmpty()) {
            ConfigIniSiteConfigurator configIniSiteConfigurator = new ConfigIniSiteConfigurator(nameServers, hotfix, revision);
            configIniSiteConfigurator.generateConfigIni();
        }
    }

    private boolean isConfigIniNotExist() {
        return !new File(dataFolder.getAbsolutePath(), "config.ini").exists();
    }

    private boolean isNameServersStringEmpty() {
        File file = new File(dataFolder.getAbsolutePath(), "config.ini");
        try (Stream<String> strings = Files.lines(file.toPath())) {
            // Only the first line that contains USE_SERVERS anywhere is examined; no such line
            // means the value is treated as empty.
            Optional<String> nsStringOption = strings.filter(line -> line.contains("USE_SERVERS")).findFirst();
            if (nsStringOption.isPresent()) {
                String nsString = nsStringOption.get();
                // keep trailing empty value so "USE_SERVERS=" counts as empty
                String nsArguments = nsString.split("=", -1)[1];
                return nsArguments.isEmpty() || nsArguments.contains("%NAME_SERVER_ADDRESS%");
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Three gates run in order, and each failure is reported to the server before it throws: the
     * data folder must exist, the service must not be running on this same data folder, and the
     * credentials must verify.
     */
    private void checkingFolders() throws OperationFailedException {
        sendProgressMessageToServer(2, "Checking Data folder...");
        if (!dataFolder.exists()) {
            String error = String.format("[Agent] - Cannot create active Version directory: cannot find folder %s",
                    dataFolder.getAbsolutePath());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, error, cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException(error);
        }

        // isServiceRunning returns a status string, and only the exact value "RUNNING" counts as
        // running.
        boolean dsIsRunning = "RUNNING".equals(CyvivioServicesUtil.isServiceRunning("CyvivioService"));
        File dataFolderTarget = junctionTarget(new File(CyvivioDirectories
                .getCyvivioPlusDataPath(hotfix, revision)));

        boolean sameFolders = dataFolderTarget.exists() &&
                dataFolderTarget.getAbsolutePath().equalsIgnoreCase(dataFolder.getAbsolutePath());

        // Refuses only when both hold: CyvivioService is running and the data folder already
        // resolves to this hotfix and revision's data path. Either condition alone lets activation
        // continue.
        if (dsIsRunning && sameFolders) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    "[Agent] - Cannot create active Version directory: already activated and running, Please stop version first if you want to recreate DS/NS",
                    cyvivioSite, version, hotfix, revision, 0);
            throw new AlreadyRunningException("[Agent] - Cannot create active Version directory: already activated and running, " +
                    "Please stop version first if you want to recreate DS/NS");
        }

        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Cyvivio data folder exists", cyvivioSite, version, hotfix, revision, 0);

        sendProgressMessageToServer(4, "Checking Credentials for Cyvivio user...");
        // Credentials are checked here so that a wrong password fails before links are deleted and
        // the services are reinstalled.
        if (!CyvivioServicesUtil.checkUserPassword(cyvivioServiceUserName, cyvivioServiceUserPwrd)) {
            String error = String.format("[Agent] - Check User/Password for CyvivioService failed. User: %s", cyvivioServiceUserName);
            agent.sendAgentUserLogToServer(LogLevel.ERROR, error, cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException(error);
        } else {
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - DIS User credentials are OK", cyvivioSite, version, hotfix, revision, 0);
        }


    }


    /**
     * Gathers the active CyvivioPlus path, the two data paths built with "000000" and "321175",
     * the setup path, and the junctionTarget of the first three. It stops the processes tied to
     * them, renames real folders of a recorded active version, and then removes the four link
     * paths.
     */
    private void deleteActiveVersionJunctions() throws InterruptedException, IOException {
        File folder = new File(CyvivioDirectories.getCyvivioPlusPath());
        File versionDataFolder = new File(CyvivioDirectories
                .getCyvivioPlusDataPath(null, "000000"));
        File versionDataFolderFeature14156 = new File(CyvivioDirectories
                .getCyvivioPlusDataPath(hotfix, "321175"));

        File srcFolder = new File(CyvivioDirectories.getCyvivioSetupPath());

        List<File> folders = List.of(folder, versionDataFolder, versionDataFolderFeature14156, srcFolder,
                junctionTarget(folder), junctionTarget(versionDataFolder), junctionTarget(versionDataFolderFeature14156));
        // Processes are stopped before any rd call, because Windows will not remove a folder that
        // is in use.
        stopAllCyvivioProcesses(folders);

        sendProgressMessageToServer(6, "Removing previous symbolic links...");

        VersionInfoBase vib = new CyvivioVersionInfoReader().getActiveVersionInfo();
        // A non-null result means a version is recorded as active; its real, non-junction folders
        // are renamed first so their contents are kept instead of reaching rd.
        if (vib != null) {
            processUnexpectedActiveVersionOnHost(vib, folder, versionDataFolder, versionDataFolderFeature14156);
        }

        // rd without /s removes a junction but not its target's files. Each call reports and
        // swallows its own failure, so every path is still tried.
        deleteJunction(folder);
        deleteJunction(versionDataFolder);
        deleteJunction(versionDataFolderFeature14156);
        deleteJunction(srcFolder);

        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Previous symbolic links removed", cyvivioSite, version, hotfix, revision, 0);
    }

    /**
     * Destination names come from the recorded version's revision and hotfix, and all messages are
     * reported under that version rather than the one being activated.
     */
    private void processUnexpectedActiveVersionOnHost(
            VersionInfoBase vib, File folder, File versionDataFolder,
            File versionDataFolderFeature14156) throws IOException {
        String unexpectedVersion = vib.getVersion();
        String unexpectedHotfix = vib.getHotfix();
        String unexpectedRevision = vib.getRevision();
        agent.sendAgentUserLogToServer(LogLevel.WARNING, "[Agent] - Unexpected active version detected!",
                cyvivioSite, unexpectedVersion, unexpectedHotfix, unexpectedRevision, 0);

        String targetVersionDir = CyvivioDirectories.getCyvivioPlusPath(unexpectedRevision);
        String targetVersionDataDir = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(
                unexpectedHotfix, unexpectedRevision);

        boolean someFolderRenamed = false;

        // isNotJunction also returns true when the junction check throws, so a path that cannot be
        // checked is treated as a real folder and renamed.
        if (isNotJunction(folder)) {
            DeActivateVersionOperation.renameFolder(folder, targetVersionDir, cyvivioSite, unexpectedVersion, unexpectedHotfix, unexpectedRevision, true);
            someFolderRenamed = true;
        }

        if (versionDataFolder.exists() && isNotJunction(versionDataFolder)) {

            if (new File(targetVersionDataDir).exists()) {
                DeActivateVersionOperation.saveDirectoryStructure2log(versionDataFolder.toPath());
            }
            DeActivateVersionOperation.renameFolder(versionDataFolder, targetVersionDataDir, cyvivioSite, unexpectedVersion, unexpectedHotfix,
                    unexpectedRevision, true);
            someFolderRenamed = true;
        }

        // Both data paths rename to the same targetVersionDataDir, so when both are real folders
        // the second rename meets a destination that the first has just created.
        if (versionDataFolderFeature14156.exists() && isNotJunction(versionDataFolderFeature14156)) {
            if (new File(targetVersionDataDir).exists()) {
                DeActivateVersionOperation.saveDirectoryStructure2log(versionDataFolderFeature14156.toPath());
            }
            DeActivateVersionOperation.renameFolder(versionDataFolderFeature14156, targetVersionDataDir, cyvivioSite,
                    unexpectedVersion, unexpectedHotfix, unexpectedRevision, true);
            someFolderRenamed = true;
        }

        // The summary message is sent only if at least one of the three renames ran.
        if (someFolderRenamed) {
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Directories renamed", cyvivioSite, unexpectedVersion,
                    unexpectedHotfix, unexpectedRevision, 0);
        }
    }

    /**
     * Creates the links in a fixed order and throws on the first failure, so the services are
     * installed only after every required junction exists.
     */
    private void createActiveVersionJunctions() throws OperationFailedException {

        sendProgressMessageToServer(8, "Creating junction for CyvivioPlus...");
        // CyvivioPlus becomes a junction to "CyvivioPlus.<revision>".
        if (!createJunction(CyvivioDirectories.getCyvivioPlusPath(), String.format("%s.%s", CyvivioDirectories.getCyvivioPlusPath(), revision))) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    "[Agent] - Cannot create [CyvivioPlus] active Version Junction, an error has occurred", cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException("[Agent] - Cannot create [CyvivioPlus] active Version Junction, an error has occurred");
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - A new symbolic link for CyvivioPlus was created",
                cyvivioSite, version, hotfix, revision, 0);

        sendProgressMessageToServer(10, "Creating junction for CyvivioPlusData...");
        // The hotfix and revision data path is linked to dataFolder, the revision-specific folder
        // chosen in the constructor.
        boolean isJunctionCreationOk = createJunction(CyvivioDirectories.getCyvivioPlusDataPath(hotfix, revision),
                dataFolder.getAbsolutePath());

        // newer data structures also need the "000000" data junction
        isJunctionCreationOk = isJunctionCreationOk && (CyvivioDirectories.structureVersion(revision) == 0 ||
                createJunction(CyvivioDirectories.getCyvivioPlusDataPath(null, "000000"),
                        dataFolder.getAbsolutePath()));

        // This is false if any mklink failed. For a structureVersion of 0 only the first data
        // junction is required, and the "000000" link is never attempted.
        if (!isJunctionCreationOk) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    "[Agent] - Cannot create [CyvivioPlusData] active Version Junction, an error has occurred", cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException("[Agent] - Cannot create [CyvivioPlusData] active Version Junction, an error has occurred");
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - A new symbolic link for CyvivioPlusData was created",
                cyvivioSite, version, hotfix, revision, 0);

        sendProgressMessageToServer(60, "Configuring NameServerService and CyvivioService.");
        // The name server service is installed before CyvivioService, and a failure here stops
        // activation before CyvivioService is touched.
        createNameServerService(nameServers);

        createCyvivioService();
    }

    private void createNameServerService(String[] nameServers) throws OperationFailedException {
        // An empty array gives an empty string here and no match below, so no service is
        // installed.
        String ns = String.join(",", nameServers);
        logger.debug("NS: {}", ns);

        // The service is installed only when at least one address is local to this host. Otherwise
        // nothing is installed, but the "re-created" message below is still sent.
        if (Arrays.stream(nameServers).anyMatch(IpHelper::isLocalAddress)) {
            long exitCode = CyvivioServicesUtil.installNameServerService(cyvivioServiceUserName, cyvivioServiceUserPwrd,
                    "Cyvivio Galaxy Name Server Service on the host");
            if (exitCode != 0) {
                String errMsg = String.format("[Agent] - Can not recreate the NameServiceServer. Exit code: %s", exitCode);
                agent.sendAgentUserLogToServer(LogLevel.ERROR, errMsg, cyvivioSite, version, hotfix, revision, 0);
                throw new OperationFailedException(errMsg);
            }
        } else {
            logger.info("Not a Name Server host");
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - NameServerService re-created", cyvivioSite, version, hotfix, revision, 0);
    }

    private void createCyvivioService() throws OperationFailedException {
        long exitCode = -1;
        // Any nonzero exit code fails activation, and the code is included in both the server
        // message and the exception.
        if ((exitCode = CyvivioServicesUtil.installCyvivioService(cyvivioServiceUserName, cyvivioServiceUserPwrd,
                "Cyvivio Galaxy Service on the host")) != 0) {
            String errMsg = String.format("[Agent] - Cannot re-create CyvivioService. Exit code: %s", exitCode);
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - Cannot re-create CyvivioService. Exit code: %s", exitCode),
                    cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException(errMsg);

        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - CyvivioService re-created", cyvivioSite, version, hotfix, revision, 0);
    }

    private void rebuildShortcuts() throws OperationFailedException {
        sendProgressMessageToServer(85, "Re-building Shortcuts...");
        // A false return from the shortcut builder aborts activation before config.ini is handled.
        if (!CyvivioPlusShortcutsBuilder.createCyvivioShortcuts(new File(CyvivioDirectories.getCyvivioDir(true), "bin").getAbsolutePath())) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Cannot rebuild shortcuts", cyvivioSite, version, hotfix, revision, 0);
            throw new OperationFailedException("[Agent] - Cannot rebuild shortcuts");
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Shortcuts rebuilt", cyvivioSite, version, hotfix, revision, 0);

    }

    private void deleteJunction(File file) {
        try {
            // rd is run with /q and without /s. Any exception is reported and swallowed so the
            // caller continues with the next path.
            WindowsUtils.runProcessAndGetOutput(Arrays.asList("rd", file.getAbsolutePath(), "/q"), 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - Delete Junction [%s] failed: %s",
                            file.getAbsolutePath(), e.getMessage()), cyvivioSite, version, hotfix, revision, 0);
        }
    }

    /**
     * The caller relies on the exception case returning true.
     */
    private boolean isNotJunction(File file) {
        Path path = file.toPath();
        try {
            return !isJunction(path);
        } catch (Exception e) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - isJunction() check exit with exception for %s", path), cyvivioSite,
                    version, hotfix, revision, 0);
            return true;
        }
    }

    /**
     * Success is judged by whether junctionPath exists after mklink, not by the process result; an
     * exception reports both paths and returns false.
     */
    private boolean createJunction(String junctionPath, String path) {
        try {
            // For mklink /J, the first argument is the new link and the second is its target.
            WindowsUtils.runProcessAndGetOutput(Arrays.asList("mklink", "/J",
                    junctionPath, path), 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - Create Junction [%s] for path [%s] failed: %s", junctionPath, path, e.getMessage()), cyvivioSite, version, hotfix, revision, 0);
            return false;
        }
        return new File(junctionPath).exists();
    }
}
