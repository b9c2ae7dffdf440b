/*
 * Runs a site's database upgrade as a chain of blocking steps on the caller's thread, and checks a
 * per-site cancel token before each step and once at the end. The wizard runs as a child process.
 * While the caller waits for it, a pooled background task rereads the newest log file every two
 * seconds, turns PROGRESS lines into percentages, and can end the wizard itself when the log
 * reports success or SQL errors. The two threads share the stop flag, the success flag and the
 * process handle. Child processes are registered per site, so abortOperation, called from another
 * thread, can destroy them.
 */
package com.cyvivio.operations;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.UpgradeCyvivioDbMessage;
import com.cyvivio.tools.ODBCManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the Cyvivio database for one site: creates the DSN if needed, runs UpgradeWizard while a
 * background poller turns its log into progress messages, then optionally runs DPAutoconfig.
 * Cancellation is per site and goes through the two static maps below.
 */
public class UpgradeCyvivioDbOperation extends AgentOperation {


    private static final Logger logger = LoggerFactory.getLogger(UpgradeCyvivioDbOperation.class);
    private static final String ACTIVE_VERSION_BIN_PATH = "c:\\Program Files\\Cyvivio\\daletplus\\bin";
    private static final String UPGRADE_WIZARD_EXE = "UpgradeWizard.exe";
    private static final String UPGRADE_WIZARD_LOG_PATH = "C:\\ProgramData\\Cyvivio\\CyvivioLogs";
    private static final String DP_AUTOCONFIG_EXE = "DPAutoConfig.exe";
    private static final String STORAGE_BASE_DIR = "C:\\ProgramData\\Dalet\\Data\\DPShare";
private static final String CYVIVIO_DB_UPGRADE_SCRIPTS_PATH = "\"c:\\Program Files\\Cyvivio\\CyvivioPlus\\NewScripts\"";
/**
 * Pause between the listener's log scans, in milliseconds.
 */
private static final long SCAN_PROGRESS_FILE_INTERVAL_MILLIS = 2000;
    /**
     * Log size in bytes that counts as 100% when progress is estimated from size; a 1,000,000 byte
     * log gives 100*1,000,000/5,000,000 = 20%.
     */
    private static final long EXPECTED_MAX_LOG_SIZE = 5_000_000;

    private UpgradeCyvivioDbMessage message;
    /**
     * Set by the caller thread after the wizard exits, or by the listener on a success or
     * SQL-error line; the listener loop ends once it is true.
     */
    private AtomicBoolean stopProgressListener = new AtomicBoolean(false);
    /**
     * Written by the caller before it waits, and read by the listener, which destroys the process
     * when the log shows the run has ended.
     */
    private Process upgradeWizardProcess;
    /**
     * Set only when the listener ended the wizard after reading the success line, so that an exit
     * code of 1 still counts as success.
     */
    private AtomicBoolean interruptedByAgent = new AtomicBoolean(false);
    /**
     * Starts true. It is cleared for the rest of this operation when a PROGRESS line fails to
     * parse before any percentage was read; after that, progress comes from the log size.
     */
    private boolean readLogForProgress = true;
    /**
     * Running child processes per site; each is added after it starts and removed after it exits,
     * and abortOperation destroys whatever is listed.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<Process>> cancellationProcesses = new ConcurrentHashMap<>();
    /**
     * A present key means an abort is pending for that site; isOperationCanceled consumes it.
     */
    private static final ConcurrentHashMap<String,Boolean> cancelTokens = new ConcurrentHashMap<>();

    public UpgradeCyvivioDbOperation(UpgradeCyvivioDbMessage message) {
        // The base operation takes site, version, hotfix, revision and time limit from the
        // message.
        super(
                message.getCyvivioSite(),
                message.getVersion(),
                message.getHotfix(),
                message.getRevision(),
                message.getMaxTimeExecutionSec()
        );
        this.message = message;
    }

    /**
     * Marks the site canceled first, so a step that has not started yet sees the token, then
     * destroys each listed process; a destroyed process returns from waitFor and the operation
     * meets the token at its next check.
     */
    static void abortOperation(String site){
        cancelTokens.put(site,true);
        var processes = cancellationProcesses.get(site);
        if(processes !=null)
            for (var p:processes){
                p.destroy();
            }
    }

    private boolean isOperationCanceled(){
        // remove both tests and clears the token, so one abort cancels at most one check; an
        // absent key means no abort is pending.
        if( cancelTokens.remove(cyvivioSite) == null)
            return false;
        // Reports 100% so the server sees the operation as ended.
        sendProgressMessageToServer(100,"Cyvivio database upgrade canceled");
        return true;
    }

    /**
     * Returns "" when canceled, "false" when the DSN cannot be created, and otherwise "true" or
     * "false" from the wizard; the DPAutoconfig outcome does not change the result.
     */
    @Override
    public String operationLogic() {
        if(isOperationCanceled())
            return "";
        // The DSN is made only when isDsnExist finds no DSN with this name and database.
        if (isCyvivioDsnNotExist()) {
            agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - DSN [%s] does not exist or configured for other database. Will create...",
                    message.getSqlCyvivioDsn()), cyvivioSite, version, hotfix, revision, 0);
            try {
                if(isOperationCanceled())
                    return "";
                createCyvivioDsn();
                agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - DSN [%s] created",
                        message.getSqlCyvivioDsn()), cyvivioSite, version, hotfix, revision, 0);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                agent.sendAgentUserLogToServer(LogLevel.ERROR, String.format("[Agent] - Can not create DSN [%s]: %s",
                        message.getSqlCyvivioDsn(), e.getMessage()), cyvivioSite, version, hotfix, revision, 0);
                // Without a DSN the wizard is not started.
                return String.valueOf(false);
            }
        }
        if(isOperationCanceled())
            return "";
        // Blocks until the wizard exits and the listener has been told to stop.
        boolean uwResult = startUpgradeWizard();

        // DPAutoconfig runs only after a successful wizard and only when the message asks for it.
        if (uwResult && message.isStartDPAutoconfig()) {
            sendProgressMessageToServer(90, "UpgradeWizard completed. DPAutoconfig started...");
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - DPAutoconfig started", cyvivioSite, version, hotfix, revision, 0);
            if(isOperationCanceled())
                return "";
            startDPAutoconfig();
        }
        // An abort that came while the wizard or DPAutoconfig ran is taken here, so it does not
        // cancel the site's next upgrade.
        if(isOperationCanceled())
            return "";
        sendProgressMessageToServer(100, "Cyvivio database upgrade finished");
        return String.valueOf(uwResult);
    }

    private boolean isCyvivioDsnNotExist() {
        ODBCManager odbcManager = new ODBCManager();
        // isDsnExist gets both the DSN name and the database name, so a DSN that does not match
        // the database counts as absent.
        return !odbcManager.isDsnExist(message.getSqlCyvivioDsn(), message.getSqlCyvivioDbName());
    }

    private void createCyvivioDsn() throws IOException {
        ODBCManager odbcManager = new ODBCManager();
        logger.debug("message.getSqlCyvivioServer():" + message.getSqlCyvivioServer());
        // The fourth argument is true only when the message type equals "WIN", ignoring case.
        odbcManager.createDsn(message.getSqlCyvivioDsn(), message.getSqlCyvivioDbName(), message.getSqlCyvivioServer(), "WIN".equalsIgnoreCase(message.getType()), message.getLastUser());
    }

    private void startDPAutoconfig() {
        Process p;
        try {
            logger.debug("start DPAutoconfig");
            ProcessBuilder pb = new ProcessBuilder(buildDPAutoconfigCmdLine());
            // The site's list is fetched before the start, so the process can be registered right
            // after it.
            var processes = cancellationProcesses.computeIfAbsent(cyvivioSite, x -> new CopyOnWriteArrayList<>());
            p = pb.start();
            processes.add(p);
            // Blocks until DPAutoconfig exits; its exit code is not read.
            p.waitFor();
            // Unregisters the finished process, so the site's list holds only running ones.
            processes.remove(p);
        } catch (Exception e) {
            // Start and wait failures are logged here and the operation goes on, including the
            // IndexOutOfBoundsException that ProcessBuilder.start throws for an empty command
            // list.
            logger.error(e.getMessage(), e);
        }
        logger.debug("end DPAutoconfig");
    }

    /**
     * dPAutoConfig.exe
     * -l (Log user)
     * -p (password)
     * -d (ini DSN)
     * -h (hostname)
     * -s (sitename)
     * -c (Path to Storage Folder)
     * -q (Quiet mode)
     */
    private List<String> buildDPAutoconfigCmdLine() {
        // The host name is fetched before anything is added, so if that lookup throws, the list
        // comes back empty.
        List<String> cmd = new ArrayList<>();
        try {
            String hostname = DisAgentImpl.getLocalHostName();
            // The executable path is wrapped in double quotes because it contains spaces.
            cmd.add(String.format("\"%s\"", new File(ACTIVE_VERSION_BIN_PATH, DP_AUTOCONFIG_EXE).getAbsolutePath()));
            cmd.add("-l");
            cmd.add(message.getSqlCyvivioUser());
            cmd.add("-p");
            cmd.add(message.getSqlCyvivioUserPassword());
            cmd.add("-d");
            cmd.add(message.getSqlCyvivioDsn());
            cmd.add("-h");
            cmd.add(hostname);
            cmd.add("-s");
            cmd.add(message.getCyvivioSite());
            cmd.add("-c");
            cmd.add(STORAGE_BASE_DIR);
            // Quiet mode is passed with the value 1.
            cmd.add("-q");
            cmd.add("1");
        }
        catch (Exception ex){
            logger.error("buildDPAutoconfigCmdLine:",ex);
        }
        return cmd;
    }

    /**
     * Returns true for exit code 0, or for exit code 1 when the listener ended the wizard after
     * the success line; any other exit code, or an exception, gives false.
     */
    private boolean startUpgradeWizard() {
        //clean UpgradeWizard log folder
        logger.debug("cleanUpgradeWizardLog");
        // Old UpgradeWizard logs are removed first, so the listener reads only files written by
        // this run.
        cleanUpgradeWizardLog();
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - UpgradeWizard log was cleaned", cyvivioSite, version, hotfix, revision, 0);

        //start progress listener
        startUpgradeWizardProgressListener();
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - UpgradeWizard progress listener is started", cyvivioSite, version, hotfix, revision, 0);
        // 2% is also the floor the listener keeps, so later reports never go below this first
        // value.
        sendProgressMessageToServer(2, "UpgradeWizard started. Please, wait...");
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - UpgradeWizard started", cyvivioSite, version, hotfix, revision, 0);
        //start UpgradeWizard from command line 
        logger.debug("start UpgradeWizard");
        try {
            File exeFile = new File(ACTIVE_VERSION_BIN_PATH, UPGRADE_WIZARD_EXE);
            logger.info("{} exist {}",exeFile.getAbsolutePath(),exeFile.exists());
            ProcessBuilder pb = new ProcessBuilder(buildUpgradeWizardCmdLine());
            // The process is started before it is registered; abortOperation can destroy it only
            // once it is in the site's list.
            upgradeWizardProcess = pb.start();
            var processes = cancellationProcesses.computeIfAbsent(cyvivioSite, x -> new CopyOnWriteArrayList<>());
            processes.add(upgradeWizardProcess);
            //blocking waiting
            int exitCode = upgradeWizardProcess.waitFor();
            processes.remove(upgradeWizardProcess);
            // Stops the listener in case the wizard ended without a success or error line being
            // seen.
            stopProgressListener.getAndSet(true);
            // Pauses four seconds after stopping the listener, which is longer than one 2000 ms
            // scan interval.
            Thread.sleep(4000);
            logger.debug("end UpgradeWizard: {}", exitCode);
            if (exitCode == 0) {
                return true;
            }
            if (exitCode == 1) {
                // interruptedByAgent is not set when the process was destroyed for SQL errors or
                // by abortOperation, so those runs give false.
                if (interruptedByAgent.get()) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The wizard did not start or was not waited for: the listener stops too.
            stopProgressListener.set(true);
            // The command is rebuilt for logging with the value after -p replaced by asterisks, so
            // the password does not reach the log.
            List<String> failedCmd = buildUpgradeWizardCmdLine();
            failedCmd.set(failedCmd.indexOf("-p") + 1, "****");
            logger.error("failed cmd{}",failedCmd);
            return false;
        }
        return false;
    }

    private void cleanUpgradeWizardLog() {
        // Files.walk visits every nested directory under the log root; a missing root throws and
        // is only logged.
        try (Stream<Path> cyvivioLogRootPath = Files.walk(Paths.get(UPGRADE_WIZARD_LOG_PATH))) {
            // A directory is selected when its absolute path contains "UpgradeWizard@" anywhere,
            // so subdirectories of such a directory are selected too.
            List<Path> uwLogPaths = cyvivioLogRootPath.map(Path::toFile).
                    filter(f -> f.isDirectory() && f.getAbsolutePath().contains("UpgradeWizard@")).
                    map(File::toPath).collect(Collectors.toList());
            for (Path uwLog : uwLogPaths) {
                deleteDirectoryContent(uwLog);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    private void deleteDirectoryContent(Path path) {
        try (Stream<Path> logStream = Files.walk(path)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when its turn comes; the start path is part of the walk and is deleted last.
            logStream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    // A failed delete is logged and the remaining paths are still tried.
                    Files.delete(p);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            });
        } catch (Exception ioe) {
            logger.error(ioe.getMessage(), ioe);
        }
    }

    private List<String> buildUpgradeWizardCmdLine() {
        List<String> cmd = new ArrayList<>();
        // Same quoted executable path style as DPAutoconfig, in the active bin directory.
        cmd.add(String.format("\"%s\"", new File(ACTIVE_VERSION_BIN_PATH, UPGRADE_WIZARD_EXE).getAbsolutePath()));
        cmd.add("-l");
        cmd.add(message.getSqlCyvivioUser());
        cmd.add("-p");
        cmd.add(message.getSqlCyvivioUserPassword());
        cmd.add("-d");
        cmd.add(message.getSqlCyvivioDsn());
        // "-s" is passed with no value of its own, followed by "-q" and the scripts directory,
        // which the constant already wraps in quotes.
        cmd.add("-s");
        cmd.add("-q");
        cmd.add(CYVIVIO_DB_UPGRADE_SCRIPTS_PATH);
        return cmd;
    }

    /**
     * starts inner thread for scanning upgrade wizard log
     * and sending information to server
     */
    private void startUpgradeWizardProgressListener() {
        // With no executor given, the task runs on the default async pool; the loop lasts until
        // stopProgressListener is set.
        CompletableFuture.runAsync(() -> {
            // Holds the last reported percentage between scans, so a value is sent only when it
            // changes.
            int prevPercentage = 0;
            while (!stopProgressListener.get()) {
                try {
                    // Sleeps before each scan, so the first look at the log comes two seconds
                    // after start.
                    Thread.sleep(SCAN_PROGRESS_FILE_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
                // A missing log file makes the carried value 0, so the next reading from a log is
                // sent even if it equals an earlier one.
                prevPercentage = getUpgradeWizardProgressStage(getRecentLogFile(), prevPercentage);
            }
        });
    }

    /**
     * Takes the first UpgradeWizard@ directory in walk order and returns its most recently
     * modified regular file; it returns null when there is no such directory or file, or on an I/O
     * error.
     */
    private Path getRecentLogFile() {
        try {
            try (Stream<Path> cyvivioLogRootPath = Files.walk(Paths.get(UPGRADE_WIZARD_LOG_PATH))) {
                Optional<Path> uwLogPathOptional = cyvivioLogRootPath.map(Path::toFile).
                        filter(f -> f.isDirectory() && f.getAbsolutePath().contains("UpgradeWizard@")).
                        map(File::toPath).findFirst();
                if (uwLogPathOptional.isPresent()) {
                    Path uwLogPath = uwLogPathOptional.get();
                    // Depth 1 limits the search to files directly inside the directory.
                    try (Stream<Path> s = Files.find(uwLogPath, 1, (p, attrs) -> attrs.isRegularFile())) {
                        Optional<Path> recentFile = s.max(Comparator.comparingLong(p -> p.toFile().lastModified()));
                        if (recentFile.isPresent()) {
                            return recentFile.get();
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

	private int getUpgradeWizardProgressStage(Path logFile, int prevPercentage) {
        if (logFile == null)
            return 0;

        // The log is read from its end, so the first PROGRESS line met is the latest one.
        if (readLogForProgress) {
            try (var log = new ReversedLinesFileReader(logFile.toFile(), Charset.defaultCharset())) {
                String line;
                // Lines newer than the latest PROGRESS line are checked for an SQL error or the
                // success line; if the file start is reached first, line ends as null and nothing
                // is sent.
                while ((line = log.readLine()) != null) {
                    if (line.contains("::PROGRESS"))
                        break;

                    //stop progress listener in a case of Upgrade Wizard error due to problems with SQL Server
                    if (line.contains("sql errors in upgrade wizard process")) {
                        // The message keeps the log text from "There were" onward and names this
                        // host.
                        String errMsg = String.format("%s. See UpgradeWizard log on Host [%s] for details", line.substring(line.indexOf("There were")), agent.getHostName());
                        // 98 marks the error without reaching 100, which operationLogic sends when
                        // it ends.
                        sendProgressMessageToServer(98, errMsg);
                        agent.sendAgentUserLogToServer(LogLevel.ERROR,
                                errMsg, cyvivioSite, version, hotfix, revision, 98);
                        stopProgressListener.getAndSet(true);
                        // Destroying the wizard makes waitFor return; interruptedByAgent stays
                        // false here, so exit code 1 is not taken as success.
                        upgradeWizardProcess.destroy();
                        // A null line skips the percentage parsing below.
                        line = null;
                        break;
                    }

                    if (line.contains("Upgrade wizard finished successfully")) {
                        stopProgressListener.getAndSet(true);
                        // The flag is set before the destroy, so startUpgradeWizard already sees
                        // it when waitFor returns.
                        interruptedByAgent.getAndSet(true);
                        upgradeWizardProcess.destroy();
                        line = null;
                        break;
                    }
                }
                if (line != null) {
                    try {
                        // The text from two characters past "::PROGRESS" is split on "::";
                        // parts[0] names the stage and the value is parts[2] divided by parts[1],
                        // so "Tables::40::10" gives 10/40*100 = 25.
                        String progressChunk = line.substring(line.indexOf("::PROGRESS") + 12);
                        String[] parts = progressChunk.split("::");
                        logger.warn("getUpgradeWizardProgressStage...");
                        int percentage = (int) ((Float.parseFloat(parts[2]) / Float.parseFloat(parts[1])) * 100);
                        logger.warn("getUpgradeWizardProgressStage={}", prevPercentage);
                        // Only a changed value is sent; the report is raised to at least 2, but
                        // the raw value is what gets returned and compared next time.
                        if (prevPercentage != percentage) {
                            sendProgressMessageToServer(Math.max(percentage, 2), String.format("Processing [%s]...", parts[0]));
                            return percentage;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // A parse failure before any percentage switches this operation to size
                        // estimates; a later failure keeps the last value.
                        if (prevPercentage == 0)
                            readLogForProgress = false;
                    }
                }
                return prevPercentage;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                return prevPercentage;
            }
        }
        try {
            // estimate progress from the log size
            int percentage = Math.max(2, Math.min(97, (int) ((100 * Files.size(logFile)) / EXPECTED_MAX_LOG_SIZE)));
            if (prevPercentage == percentage) {
                return prevPercentage;
            }
            // No stage name is known in this mode, so a fixed text is sent.
            sendProgressMessageToServer(percentage, "Processing [Some upgrade wizard routine. Completion percent is estimated]...");
            return percentage;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return prevPercentage;
    }

}
