/*
 * Installs or uninstalls one MF (an MSI, possibly inside a zip) for a given version, hotfix and
 * revision, reporting progress to the server and notices to the desktop. doOperation warns users
 * and optionally waits, checks that the revision's folders exist, then either repairs an already
 * registered MF or takes the install path. The install path copies the installer to temp,
 * uninstalls earlier MFs and restores their backups, then unpacks the MSI, copies its SQL scripts,
 * backs up the files it will overwrite, installs it and runs any NSIS setups inside. Backups and
 * SQL scripts live in per-revision, per-MF folders that restoreFiles later reads and deletes.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.tools.AppManagerHelper;
import com.cyvivio.tools.LockDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * operationLogic is the entry point and returns the outcome as the text "true" or "false". Every
 * installation path is a fixed Windows location, made revision-specific by appending "." plus the
 * revision.
 */
public class InstallMFOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(InstallMFOperation.class);
    /**
     * isNsis lowercases the 7z test output and looks for this substring to classify an .exe as an
     * NSIS setup.
     */
    private static final String TYPE_NSIS = "type = nsis";
    private static final String CYVIVIO_DATA_PARENT = "C:\\ProgramData\\Cyvivio";
    /**
     * The first %s is the revision and the second the MF number; with an empty MF number the
     * result is the common prefix of all per-MF SQL folders, which is how excludeSql is built.
     */
    private static final String SQL_MF_FOLDER = CYVIVIO_DATA_PARENT + "\\Data.%s\\mfsql.%s";
    public static final String NOTIFICATOR_PATH = "C:\\Program Files (x86)\\Cyvivio\\CyvivioInstallerNotifications";

    /**
     * Quoted in advance because it is spliced into single command strings for ProcessBuilder.
     */
    private static String _7Z = "\"C:\\Program Files\\Cyvivio\\DisAgent\\7zip\\7z.exe\"";
    private static String binDir = "C:\\Program Files\\Cyvivio\\CyvivioPlus";
    private static String dataDir = "C:\\ProgramData\\Dalet\\Data";
    /**
     * The first %s is the revision and the second the MF number. The trailing backslash matters:
     * restoreFiles removes this exact prefix from each backed-up path to rebuild the original
     * location.
     */
    private static String DATA_DIR_FOR_BACKUPS = "C:\\ProgramData\\Dalet\\Data.%s\\mfbackup\\%s\\";

    private final File msi;
    private final boolean uninstall;
    private final int mfNo;
    /**
     * A value above zero uninstalls just that MF; zero or below takes the branch that walks every
     * registered MF of this version.
     */
    private final int mfNo2Remove;
    private final String excludeBackup;
    private final String excludeSql;
    private final boolean ignoreJava;

    public InstallMFOperation(File msi, String cyvivioSite, String version, String hotfix, String revision,
                              int mfNo, int mfNo2Remove, boolean uninstall, boolean ignoreJava,
                              long maxTimeExecutionSec) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        this.msi = msi;
        this.uninstall = uninstall;
        this.mfNo = mfNo;
        this.mfNo2Remove = mfNo2Remove;
        // Upper-cased so excludeAlreadyBackuped can compare it against upper-cased paths; revision
        // "R1" gives dataDir + ".R1\MFBACKUP\" in capitals.
        this.excludeBackup = String.format("%s.%s\\mfbackup\\", dataDir, revision).toUpperCase();
        // The empty MF number leaves the path ending in "MFSQL.", so the prefix matches the SQL
        // folder of every MF in this revision.
        this.excludeSql = String.format(SQL_MF_FOLDER, revision, "").toUpperCase();
        this.ignoreJava = ignoreJava;
    }

    @Override
    String operationLogic() {
        return doOperation(msi);
    }

    /**
     * True only when both the revision's data folder and its bin folder exist.
     */
    private boolean isVersionExistOnHost() {
        String dataDir = String.format("%s.%s", InstallMFOperation.dataDir, revision).toUpperCase();
        String binDir = String.format("%s.%s", InstallMFOperation.binDir, revision);
        return new File(dataDir).exists() && new File(binDir).exists();
    }

    private @NotNull
    String doOperation(File msi) {
        try {
            agent.sendNotificationToDesktop(LogLevel.WARNING,"MANUAL FIX INSTALLATION STARTING IN 60 SEC, PLEASE FINISH YOU JOB, CYVIVIO APPS WILL BE CLOSED!", cyvivioSite, version, hotfix, revision, 0);
            // An AtomicBoolean is used because the Java setup loop updates the result from inside
            // a lambda, where a plain local could not be reassigned.
            AtomicBoolean res = new AtomicBoolean(false);
            if (new File(NOTIFICATOR_PATH).exists()) {
                // Six sleeps of 10 seconds make the announced 60-second window, re-sending
                // progress 4 each time; an interrupt is swallowed and the wait goes on. The wait
                // and the unlock calls run only when the notification folder exists.
                for (int i = 0; i < 6; i++) {
                    try {
                        Thread.sleep(10_000);
                    } catch (InterruptedException ignored) {
                    }
                    this.sendProgressMessageToServer(4, "60 SEC WAIT FOR FINISHING USER JOB");
                }
                // The unlock calls get the base bin and data paths, without the revision suffix.
                LockDetector.unlockDirectory(binDir);
                LockDetector.unlockDirectory(dataDir);
            }

            // Fails before any file is touched, with progress already at 100.
            if (!isVersionExistOnHost()) {
                agent.sendAgentUserLogToServer(LogLevel.ERROR, "Version not found on host", cyvivioSite, version, hotfix, revision, 0);
                this.sendProgressMessageToServer(100, "Installation failed");
                return String.valueOf(false);
            }
            logger.info(String.format("InstallMFOperation doOperation %s ", msi));
            // An MF that is already registered is repaired instead of reinstalled; the uninstall,
            // backup and restore steps are all skipped on this branch.
            if (AppManagerHelper.isMFExist(version, hotfix, revision, String.valueOf(mfNo))) {
                try {
                    AppManagerHelper.repairMF(version, hotfix, revision, String.valueOf(mfNo));
                    res.set(true);
                } catch (Exception ex) {
                    logger.error("repair failed", ex);
                }
            } else {
                if (!uninstall) {
                    // A failure to create the folder is only logged and the install continues.
                    Path cyvivioDataParent = Path.of(CYVIVIO_DATA_PARENT);
                    if (!cyvivioDataParent.toFile().exists()) {
                        try {
                            Files.createDirectories(cyvivioDataParent);
                        } catch (IOException e) {
                            logger.error(String.format("%s folder creation error!", CYVIVIO_DATA_PARENT), e);
                        }
                    }
                    this.sendProgressMessageToServer(5, "Coping mf to temp dir");
                    try {
                        // createTempFile followed by delete only locates the system temp folder;
                        // the installer is copied there under its own name, replacing any earlier
                        // copy.
                        var ext = FilenameUtils.getExtension(msi.getName());
                        var tempfile = File.createTempFile("cyvivio", "mf." + ext);
                        tempfile.delete();
                        msi = Files.copy(msi.toPath(), new File(tempfile.getParentFile(), msi.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
                        logger.info("extension: " + ext);
                        // For a zip, 7z "e" extracts everything flat into a new temp folder, and
                        // the first entry whose name contains ".msi" becomes the installer. With
                        // no such entry, indexing the empty array throws; the catch below then
                        // returns "false".
                        if ("zip".equalsIgnoreCase(ext)) {
                            var dirForExtract = Files.createTempDirectory("dis").toFile();
                            var cmd = String.format(_7Z + " e \"%s\" -o\"%s\"", msi, dirForExtract.getAbsolutePath());
                            logger.info("unzipping:" + cmd);
                            try {
                                // The whole command is passed as one string; the output is read to
                                // the end before waitFor so the child process cannot stall on a
                                // full pipe.
                                var process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                                String resExtract = "";
                                try (var br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        resExtract = resExtract + line + "\n";
                                    }
                                }
                                process.waitFor();
                                if (resExtract != null) {
                                    logger.info(resExtract);
                                }
                            } catch (Exception e) {
                                logger.error("extract msi from zip", e);
                            }
                            msi = new File(dirForExtract, Objects.requireNonNull(dirForExtract.list((dir1, name) -> name.toLowerCase().contains(".msi")))[0]);
                        }
                    } catch (Exception ex) {
                        logger.error("exception", ex);
                        res.set(false);
                        return String.valueOf(res.get());
                    }
                    logger.info(String.format("InstallMFOperation doOperation after local copy %s ", msi));
                }
                try {
                    // The listed MFs are restored newest first, so the oldest backup, holding the
                    // files from before any MF, is written last. MF numbers are compared as
                    // numbers, so 10 comes before 9.
                    if (mfNo2Remove > 0) {
                        this.sendProgressMessageToServer(10, "Uninstall old MFs");
                        // Gathers every registered MF of the same version, revision and hotfix,
                        // compared without regard to case.
                        List<VersionInfoBase> versions = AppManagerHelper.getAllManualFixes().stream()
                                .filter(x -> x.getVersion().equalsIgnoreCase(version) &&
                                        x.getRevision().equalsIgnoreCase(revision) &&
                                        x.getHotfix().equalsIgnoreCase(hotfix)).sorted(Comparator.comparing(VersionInfoBase::getManualFix)).collect(Collectors.toList());

                        // Only mfNo2Remove is uninstalled, but the backups of all listed MFs are
                        // restored. restoreFiles skips an MF with no backup folder and deletes
                        // each folder it restores without error.
                        AppManagerHelper.uninstallMF(version, hotfix, revision, Integer.toString(mfNo2Remove));
                        this.sendProgressMessageToServer(20, "Revert previous manual fixes files");
                        // Integer.valueOf throws for a non-numeric MF number; the outer catch then
                        // sets the result to false.
                        versions.stream().map(VersionInfoBase::getManualFix).sorted(Comparator.comparing(Integer::valueOf, Comparator.reverseOrder())).forEach((x) -> restoreFiles(revision, x));
                    } else {
                        this.sendProgressMessageToServer(10, "Uninstall old MFs");
                        List<VersionInfoBase> versions = AppManagerHelper.getAllManualFixes().stream()
                                .filter(x -> x.getVersion().equalsIgnoreCase(version) &&
                                        x.getRevision().equalsIgnoreCase(revision) &&
                                        x.getHotfix().equalsIgnoreCase(hotfix)).sorted(Comparator.comparing(VersionInfoBase::getManualFix)).collect(Collectors.toList());

                        // An MF with no backup folder is skipped and not uninstalled. A restore
                        // deletes the folders it completes, so later iterations find those folders
                        // gone.
                        for (VersionInfoBase versionObj : versions) {
                            if (versionObj.getManualFix() != null && !versionObj.getManualFix().isEmpty()) {
                                String folderForBackUps = String.format(DATA_DIR_FOR_BACKUPS, revision, versionObj.getManualFix());
                                if (!new File(folderForBackUps).exists()) {
                                    continue;
                                }
                                AppManagerHelper.uninstallMF(version, hotfix, revision, versionObj.getManualFix());
                                this.sendProgressMessageToServer(20, "Revert previous manual fixes files");
                                versions.stream().map(VersionInfoBase::getManualFix).sorted(Comparator.comparing(Integer::valueOf, Comparator.reverseOrder())).forEach((x) -> restoreFiles(revision, x));
                            }
                        }
                    }
                    // In uninstall mode nothing is installed, and the result is "true" even when
                    // no MF was removed.
                    if (uninstall) {
                        this.sendProgressMessageToServer(100, "Uninstall done");
                        return String.valueOf(true);
                    }
                    // msiexec /a unpacks the MSI into a fresh temp folder without installing it,
                    // so its file names and contents can be inspected.
                    Path dir = extractAndReturnPath(msi);
                    String mf = Integer.toString(mfNo);
                    copySql(dir, mf);
                    // Files are chosen for backup only by name, matched against the names unpacked
                    // from the MSI.
                    List<File> files = getListFileForBackUp(dir, revision);
                    List<File> javaSetupsFiles = ignoreJava ? new ArrayList<>() : getJavaSetupsFiles(dir);
                    this.sendProgressMessageToServer(40, "Preparing installation");
                    // The backup must come before installMsi because it copies the current files
                    // that the MSI is about to overwrite; restoreFiles later puts these copies
                    // back.
                    backUpFiles(revision, mf, files, javaSetupsFiles);
                    this.sendProgressMessageToServer(60, "Installing msi");
                    // A verbose msiexec log, written to the logger only when the install fails.
                    File log = File.createTempFile("dis2", ".log");
                    res.set(installMsi(msi, log));
                    if (!res.get()) {
                        this.sendProgressMessageToServer(100, "Installation done with errors");
                        logger.error("MSI log: \n{}", new String(Files.readAllBytes(log.toPath())));
                        return String.valueOf(res.get());
                    }
                    this.sendProgressMessageToServer(80, "Installing Java setups");
                    // Because of the short-circuit &&, once one setup returns false the remaining
                    // setups are not run.
                    javaSetupsFiles.forEach(f -> res.set(res.get() && installlNsis(f, revision)));
                    // Afterwards, files named like the setup executables are deleted from the
                    // revision's bin tree.
                    deleteJavaSetupsFromBin(javaSetupsFiles, revision);
                } catch (Exception ex) {
                    logger.error("exception", ex);
                    res.set(false);
                } finally {
                    if (!uninstall) {
                    }
                }
            }
            // Reached after a repair, or after the install path finishes or throws.
            this.sendProgressMessageToServer(100, "Installation done");
            return String.valueOf(res.get());
        } finally {
            agent.sendNotificationToDesktop(LogLevel.INFO,"MANUAL FIX INSTALLATION DONE", cyvivioSite, version, hotfix, revision, 0);
        }
    }

    /**
     * Names are compared without regard to case through the TreeSet comparator, and the walk goes
     * at most four levels below the revision's bin folder; a failed delete is logged and the loop
     * goes on.
     */
    private void deleteJavaSetupsFromBin(List<File> javaSetupsFiles, String revision) {
        String BinDir = binDir + "." + revision;
        Set<String> files = new TreeSet<>(String::compareToIgnoreCase);
        for (File file : javaSetupsFiles) {
            files.add(file.getName());
        }
        try (Stream<Path> stream =  Files.walk(Path.of(BinDir), 4)) {
            List<Path> filesForDelete = stream
                    .filter(p -> files.contains(p.toFile().getName()))
                    .collect(Collectors.toList());
            for (Path file : filesForDelete) {
                logger.info("delete file from bin {}", file);
                boolean res = file.toFile().delete();
                if (!res) logger.error("cant delete file {}", file);
            }
        } catch (IOException e) {
            logger.error("deleteJavaSetupsFromBin", e);
        }
    }

    /**
     * Each .sql file anywhere under the unpacked folder is copied flat into the MF's SQL folder.
     * Scripts with the same name overwrite each other, so the last one walked wins. A failed copy
     * is logged and the loop moves on.
     */
    private void copySql(Path dir, String mf) {
        logger.info(String.format("Copy Sql %s %s", dir.toString(), mf));
        String targetDirStr = String.format(SQL_MF_FOLDER, revision, mf);
        var targetDir = Path.of(targetDirStr);
        try {
            if (!targetDir.toFile().exists()) {
                Files.createDirectories(targetDir);
            }
            var files = Files.walk(dir)
                    .filter(Files::isRegularFile)
                    .filter(x -> x.toFile().getAbsolutePath().toLowerCase().endsWith(".sql"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());

            for (var f : files) {
                try {
                    Files.copy(f.toPath(), Path.of(String.format("%s\\%s", targetDir, f.getName())), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    logger.error("copy failed", ex);
                }
            }
        } catch (Exception ex) {
            logger.error("restoreFiles", ex);
        }
    }

    /**
     * REINSTALLMODE=amus makes Windows Installer rewrite every file regardless of version and
     * refresh machine and user registry data and shortcuts. /qb shows basic UI, /norestart stops a
     * reboot and /L*V writes the verbose log. Only exit code 0 counts as success.
     */
    private static boolean installMsi(File msiFile, File log) {
        logger.info(String.format("installMsi %s", msiFile));
        try {
            logger.info(String.format("installMsi %s log %s", msiFile, log));
            var process = new ProcessBuilder(
                    "cmd", "/C", "msiexec.exe", "/i", String.format("\"%s\"", msiFile.getAbsolutePath()),
                    "REINSTALLMODE=amus", "/norestart", "/qb", "/L*V", String.format("\"%s\"", log))
                    .redirectErrorStream(true).start();
            process.waitFor();
            return process.exitValue() == 0;
        } catch (Exception ex) {
            logger.error("installMsi", ex);
            return false;
        }
    }
    /**
     * Runs the setup silently (/S), with /D pointing at the revision's bin folder. The exit code
     * is not read, so false means only that starting or waiting on the process threw.
     */
    private static boolean installlNsis(File nsisFile, String revision) {
        logger.info(String.format("installlNsis %s", nsisFile));
        try {
            String BinDir = binDir + "." + revision;
            var process = new ProcessBuilder(
                    "cmd", "/C", String.format("\"%s /S /D=%s\"", nsisFile.getAbsolutePath(), BinDir))
                    .redirectErrorStream(true).start();
            process.waitFor();
            return true;
        } catch (Exception ex) {
            logger.error("installMsi", ex);
            return false;
        }
    }

    /**
     * The exit code of the administrative install is not read; the caller gets the folder whatever
     * it holds.
     */
    private static Path extractAndReturnPath(File msiFile) throws IOException, InterruptedException {
        logger.info(String.format("extractAndReturnPath %s", msiFile));
        var dir = Files.createTempDirectory("msiexec");
        var process = new ProcessBuilder(
                "cmd", "/C", "msiexec.exe", "/a", String.format("\"%s\"", msiFile.getAbsolutePath()),
                "/qb", String.format("TARGETDIR=\"%s\"", dir.toAbsolutePath()))
                .redirectErrorStream(true).start();
        process.waitFor();
        return dir;
    }

    /**
     * Copies each backed-up file back to its original place. The backup folder and the MF's SQL
     * folder are deleted only when every copy succeeded; otherwise both stay, so a later call
     * finds and retries them.
     */
    private static void restoreFiles(String revision, String mf) {
        logger.info(String.format("restoreFiles %s %s", revision, mf));
        String folderForBackUps = String.format(DATA_DIR_FOR_BACKUPS, revision, mf);
        String targetSqlDirStr = String.format(SQL_MF_FOLDER, revision, mf);
        if (!new File(folderForBackUps).exists()) {
            logger.info("folder not exist:" + folderForBackUps);
            return;
        }
        boolean hasError = false;
        try {
            var files = Files.walk(Path.of(folderForBackUps))
                    .filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .collect(Collectors.toList());
            for (var f : files) {
                // Removing the backup prefix and prefixing c:\ rebuilds the path; backup\5\Program
                // Files\App\a.dll returns to c:\Program Files\App\a.dll. The replace is
                // case-sensitive, so the prefix must match the walked path exactly.
                File targetFile = new File("c:\\", f.getAbsolutePath().replace(folderForBackUps, ""));
                try {
                    File parentFile = targetFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    logger.info("restoring: {} -> {}", f.getAbsolutePath(), targetFile.getAbsolutePath());
                    Files.copy(f.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ex) {
                    hasError = true;
                    logger.error("copy failed", ex);
                }
            }
        } catch (Exception ex) {
            hasError = true;
            logger.error("restoreFiles", ex);
        }
        if (!hasError) {
            deleteFolder(folderForBackUps);
            deleteFolder(targetSqlDirStr);
        }
    }

    private static void deleteFolder(String folderForBackUps) {
        try {
            logger.info("deleting bkp folder after restore:{}", folderForBackUps);
            FileUtils.deleteDirectory(new File(folderForBackUps));
        } catch (IOException e) {
            logger.error("cant delete backup folder:" + folderForBackUps, e);
        }
    }

    /**
     * Lists the archive with 7z and takes the path segment after the first "bin\java\" found. For
     * "...bin\java\agentA\lib\x.jar" the result is "agentA". It returns null when no line matches
     * or when the segment has no following backslash, because substring then throws and the catch
     * returns null.
     */
    private static String getInstallPathfromNsis(File nsis) {
        logger.info(String.format("getInstallPathfromNsis %s", nsis));
        try {
            var process = new ProcessBuilder(String.format("%s l \"%s\"", _7Z, nsis.getAbsolutePath()))
                    .redirectErrorStream(true).start();
            String line = null;
            try (var br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = br.readLine()) != null) {
                    if (line.toLowerCase().contains("bin\\java\\")) {
                        int index = line.toLowerCase().indexOf("bin\\java\\");
                        line = line.substring(index + "bin\\java\\".length());
                        index = line.indexOf("\\");
                        line = line.substring(0, index);
                        break;
                    }
                }
            }
            process.waitFor();
            if (line == null) {
                logger.error("getInstallPathfromNsis: Java Agent Folder not found");
            }
            return line;
        } catch (Exception e) {
            logger.error("getInstallPathfromNsis", e);
            return null;
        }
    }

    /**
     * Each file is mirrored under the backup folder by its absolute path without "C:\". For
     * example, C:\Program Files\App\a.dll becomes backup + "Program Files\App\a.dll", which is the
     * form restoreFiles maps back. The two other regexes rewrite the data-folder and
     * PROGRAMFILES64FOLDER segments before the copy.
     */
    private static void backUpFiles(String revision, String mf, List<File> fileList, List<File> javaSetups) {
        logger.info(String.format("backUpFiles %s %s", revision, mf));
        String folderForBackUps = String.format(DATA_DIR_FOR_BACKUPS, revision, mf);
        new File(folderForBackUps).mkdirs();
        for (var f : fileList) {
            var targetFile = new File(folderForBackUps, f.getAbsolutePath()
                    .replaceAll("(?i)C:\\\\", "")
                    .replaceAll("(?i)DALET\\\\DATA\\\\", "PROGRAMDATA\\DALET\\DATA\\")
                    .replaceAll("(?i)PROGRAMFILES64FOLDER", "PROGRAM FILES"));
            try {
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                logger.info("backup files {}->{}", f.toPath(), targetFile.toPath());
                Files.copy(f.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("backup file exist: {}->{}", targetFile.toPath(), targetFile.exists());
            } catch (Exception ex) {
                logger.error("copy failed", ex);
            }
        }

        // For each NSIS setup, the whole Java agent folder it targets under the revision's
        // bin\java is copied into the backup; setups whose folder name cannot be read are skipped.
        for (var f : javaSetups) {
            var javaAgentDirName = getInstallPathfromNsis(f);
            if (javaAgentDirName != null) {
                var javaAgentDir = new File(String.format("C:\\Program Files\\Cyvivio\\CyvivioPlus.%s\\bin\\java", revision), javaAgentDirName);
                var targetDir = new File(folderForBackUps, String.format("Program Files\\Cyvivio\\CyvivioPlus.%s\\bin\\java\\%s", revision, javaAgentDirName));
                try {
                    logger.info("backup java agent files {}->{}", javaAgentDir, targetDir);
                    FileUtils.copyDirectory(javaAgentDir, targetDir);
                } catch (Exception ex) {
                    logger.error("copy failed", ex);
                }
            }
        }
    }

    /**
     * The unpacked MSI's file names, upper-cased, decide which files in the revision's bin and
     * data folders are backed up. In the data folder, existing backup and SQL folders are excluded
     * so earlier backups are not copied again. Any IOException yields an empty list, so the
     * install goes on without a backup.
     */
    private List<File> getListFileForBackUp(Path dir, String revision) {
        logger.info(String.format("getListFileForBackUp %s %s", dir, revision));
        try {
            var set = Files.walk(dir)
                    .filter(Files::isRegularFile)
                    .map(p -> p.toFile().getName().toUpperCase())
                    .collect(Collectors.toSet());
            // A case-insensitive TreeSet gives a sorted list for logging, and its contains checks
            // also ignore case.
            TreeSet<String> allFiles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            allFiles.addAll(set);
            allFiles.forEach(x -> logger.info("File in mf msi: {}", x));

            String BinDir = binDir + "." + revision;
            String DataDir = dataDir + "." + revision;
            List<File> filesForBkp = Stream.concat(
                            Files.walk(Path.of(BinDir))
                                    .filter(x -> allFiles.contains(x.toFile().getName().toUpperCase())),

                            Files.walk(Path.of(DataDir))
                                    .filter(Files::isRegularFile)
                                    .filter(this::excludeAlreadyBackuped)
                                    .filter(x -> allFiles.contains(x.toFile().getName().toUpperCase()))
                    )
                    .map(Path::toFile)
                    .collect(Collectors.toList());
            logger.info("DataDir:{}, BinDir: {}", DataDir, BinDir);
            filesForBkp.forEach(x -> logger.info("Files for bkp: {}", x.getAbsolutePath()));
            return filesForBkp;
        } catch (IOException e) {
            logger.error("getListFileForBackUp", e);
            return new ArrayList<>();
        }
    }

    /**
     * Both prefixes were upper-cased in the constructor, so upper-casing the path makes the check
     * ignore case.
     */
    private boolean excludeAlreadyBackuped(Path path) {
        String upperCasePath = path.toString().toUpperCase();
        return !upperCasePath.startsWith(excludeBackup) && !upperCasePath.startsWith(excludeSql);
    }

    /**
     * Keeps the .exe files under the unpacked folder that 7z identifies as NSIS setups; each
     * candidate starts a 7z process.
     */
    private @NotNull
    List<File> getJavaSetupsFiles(Path dir) throws IOException {
        logger.info(String.format("getJavaSetupsFiles %s", dir));
        return Files.walk(dir)
                .filter(Files::isRegularFile)
                .filter(f -> f.toFile().getAbsolutePath().toLowerCase().endsWith(".exe"))
                .map(Path::toFile)
                .filter(InstallMFOperation::isNsis)
                .collect(Collectors.toList());
    }

    /**
     * The 7z test output lines are joined without separators and searched for TYPE_NSIS; any
     * exception counts as not NSIS.
     */
    private static boolean isNsis(File exeFile) {
        logger.info(String.format("isNsis %s", exeFile));
        try {
            var process = new ProcessBuilder(String.format("%s t \"%s\"", _7Z, exeFile.getAbsolutePath()))
                    .redirectErrorStream(true).start();
            StringBuilder result = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
            }
            process.waitFor();
            return result.toString().toLowerCase().contains(TYPE_NSIS);
        } catch (Exception ex) {
            logger.error("isNsis", ex);
            return false;
        }
    }
}
