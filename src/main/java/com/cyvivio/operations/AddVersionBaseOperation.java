/*
 * Installs one product version on a Windows host as an agent operation. operationLogic first
 * rejects a second concurrent run with the same site, version, hotfix and revision, then checks
 * the service user's rights, disk space and repository access, and waits on an optional delay
 * group. It then has a subclass fetch the setup file, tests that file with a bundled 7z.exe and
 * runs it through cmd. While the setup runs, ProgressUpdateWorker sends progress in the 10..98
 * range to the server, taken from a percent file, from the installer's console output or from
 * emulation. The outcome is stored on message as an installed flag and a text, and is returned as
 * "true" or "false".
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.FQDN;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.DiskSpaceChecker;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.WindowsUtils;
import com.cyvivio.utilities.keyregistry.ConfigurationDbBackupHelper;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsImpersonationContext;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Subclasses supply loadSetupFileFromRepository, which must leave setupFileForRunning pointing at
 * the downloaded setup. message must be set before operationLogic runs, since nearly every step
 * reads it.
 */
public abstract class AddVersionBaseOperation extends AgentOperation {

    private static final Logger logger = LoggerFactory.getLogger(AddVersionBaseOperation.class);

    /**
     * Holds the keys of operations currently inside operationLogic, built as site + version +
     * hotfix + revision; site "S", version "7", hotfix "" and revision "123" give "S7123". The
     * stored value is always 0, so only presence matters. The map is static, so the guard spans
     * all instances in the JVM.
     */
    private static final Map<String, Integer> executedActions = Collections.synchronizedMap(new HashMap<>());
    /**
     * Five-thread pool that runs the progress worker and the 300-second timeout. runSetupFile
     * shuts it down after the setup ends, so each instance serves a single setup run.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(5);

    /**
     * Receives both stdout and stderr of the setup process through the pump in runSetupFile, while
     * ProgressUpdateWorker reads it from another thread. It is reset before each run and again
     * when the worker finishes.
     */
    private ByteArrayOutputStream installerOutputStream = new ByteArrayOutputStream();
    File setupFileForRunning;
    AddVersionMessage message;

    /**
     * Delay groups released by addSkippedDelayGroup and awaited by
     * delayInstallationRegardToHostDelayGroup. The map is static, so a release from any caller
     * reaches every waiting operation in the JVM, and each entry is consumed by the first check
     * that finds it.
     */
    private static Map<Long, Long> skippedDelayGroup = Collections.synchronizedMap(new HashMap<Long, Long>());

    AddVersionBaseOperation(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
    }

    /**
     * Called from outside a running operation to let waiting installs of one group proceed; the
     * stored value 0 is never read.
     */
    public static void addSkippedDelayGroup(long groupId) {
        if(groupId == -1) {
            // -1 clears all groups, any other value marks that particular group
            skippedDelayGroup.clear();
        }else
            skippedDelayGroup.put(groupId, 0L);
    }

    @Override
    public String operationLogic() {
        String key = cyvivioSite + version + hotfix + revision;
        try{
            // The containment check and the insert share one lock, so two concurrent calls with
            // the same key cannot both pass. The one that loses reports an error to the server and
            // returns "false".
            synchronized (executedActions){
                if(executedActions.containsKey(key)){
                    VersionInfoBase versionInfo = message.getVersion();
                    String versionMessage = "AddVersionBaseOperation already executed: " + message.getCyvivioSite() + " " + versionInfo.getVersion() + " "
                            + versionInfo.getHotfix() + " " + versionInfo.getRevision();
                    String msg = String.format("[Agent] - Version [%s] installation exception: %s", Version.getPrintable(version, hotfix, revision), versionMessage);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
                    message.setInstalled(false);
                    message.setInstallationMessage(versionMessage);
                    logger.error(versionMessage);
                    return String.valueOf(message.isInstalled());
                }
                executedActions.put(key, 0);
            }
            OperationIDStorage.setId(operationId);
            String targetVersion = Version.getPrintable(version, hotfix, revision);
            try {
                // A bin\java folder under the revision's install path is treated as an existing
                // installation. The operation then reports success with progress 100 and returns
                // "true" without running any check or setup. Exceptions while reporting are only
                // logged, so the return still happens.
                File cyvivioPlusPath = new File(CyvivioDirectories.getCyvivioPlusPath(revision), "bin\\java");
                if(cyvivioPlusPath.exists()){
                    try {
                        agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("CyvivioPlusPath %s already exist, skipping setup execution", revision), cyvivioSite, version, hotfix, revision, 0);
                        logger.debug(String.format("CyvivioPlusPath %s already exist, skipping setup execution", revision));
                        message.setInstalled(true);
                        message.setInstallationMessage("OK");
                        sendProgressMessageToServer(100, "Agent finished the installation. Sending approval to server...");
                    } catch (Exception ex) {
                        logger.error("addversion exception ", ex);
                    }
                    return String.valueOf(true);
                }
                // The rights check throws AccessDeniedExceptionEx on failure. That lands in the
                // catch below and marks the install failed before any disk or repository work.
                sendProgressMessageToServer(1, String.format("Checking CyvivioService user rights for user: [%s]", message.getCyvivioServiceUserName()));
                checkingCyvivioServiceUserRights();
                sendProgressMessageToServer(2, "Checking free disk space...");
                // When space is short, the else branch records the failure on message without
                // throwing, so the code still reaches the final abort check and the progress-100
                // report.
                if (DiskSpaceChecker.getInstance().hasHostEnoughDiskSpaceForCyvivioInstallation(hotfix, revision)) {
                    String msg = String.format("[Agent] - Start installation of Version [%s]...", Version.getPrintable(version, hotfix, revision));
                    agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
                    sendProgressMessageToServer(3, "Checking Repository accessibility...");
                    // Repository access is checked only as File.exists on the path from message. A
                    // false result becomes an AccessDeniedException so that the shared catch
                    // records it.
                    if (checkRepositoryAccessibility()) {
                        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Repository is accessible from Host", cyvivioSite, version, hotfix, revision, 0);
                    } else {
                        throw new AccessDeniedException("Repository is not accessible from Host!");
                    }
                    // Abort checks sit between the long steps. Each throws
                    // OperationFailedException, which the catch below turns into installed=false
                    // with the text "Installation was aborted by User!".
                    checkIfAborted(targetVersion);
                    // Blocks while a positive delay is requested and its group has not been
                    // released, polling every 10 seconds; there is no upper bound on the wait.
                    delayInstallationRegardToHostDelayGroup();
                    try {
                        logger.info("calling loadSetupFileFromRepository");
                        loadSetupFileFromRepository();
                        // The setup is tested as an archive before it runs. Anything other than a
                        // passing test ends this attempt with "setup corrupted, retry operation",
                        // and the finally below still deletes the downloaded setup.
                        if(!checkIfSetupOk(setupFileForRunning.getAbsolutePath())) {
                            throw new Exception("setup corrupted, retry operation");
                        }
                        String setupName = setupFileForRunning.getAbsoluteFile().getName();
                        CyvivioServicesUtil.killProcessByName(setupName);
                        checkIfAborted(targetVersion);
                        // Removes a <tmpdir>\<setup name>.txt left by an earlier run before the
                        // new setup starts.
                        deleteSetupOutputFile();
                        // Only a true result from runSetupFile leads to the data backup and the
                        // optional configuration copy. A false result records "execution of
                        // Version Setup failed" without throwing.
                        if (runSetupFile()) {
                            backupVersionData();
                            message.setInstalled(true);
                            message.setInstallationMessage("OK");
                            msg = String.format("[Agent] - Version [%s] setup process completed", Version.getPrintable(version, hotfix, revision));
                            agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);

                            VersionInfoBase from = message.getCopyConfigurationFromVersion();
                            // Configuration is copied only when the request names a source with
                            // both a version and a revision; a missing hotfix is allowed.
                            if (from != null && from.getVersion() != null && from.getRevision() != null) {
                                msg = String.format("[Agent] - Start Copy configuration from Version [%s]...", Version.getPrintable(from.getVersion(), from.getHotfix(), from.getRevision()));
                                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
                                checkIfAborted(targetVersion);
                                copyConfigurationFromExistingVersion();
                            }
                        } else {
                            message.setInstalled(false);
                            message.setInstallationMessage("execution of Version Setup failed");
                            msg = String.format("[Agent] - Run Version [%s] setup failed", Version.getPrintable(version, hotfix, revision));
                            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
                        }
                    } finally {
                        // Runs on success, failure and exception alike, and deletes the whole
                        // folder that holds the setup file.
                        deleteSetupAfterInstallation();
                    }
                } else {
                    message.setInstalled(false);
                    String msg = String.format("[Agent] - Not enough space for Version [%s] installation", Version.getPrintable(version, hotfix, revision));
                    message.setInstallationMessage(msg);
                    agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
                }
                // Even after a finished setup, an abort requested in the meantime throws here and
                // turns the result into a failure.
                checkIfAborted(targetVersion);
            } catch (Exception e) {
                // Every failure above ends here, including the rights check, the repository check,
                // the corrupted-setup check and aborts. The exception message becomes the
                // installation message and the return value is "false".
                String msg = String.format("[Agent] - Version [%s] installation exception: %s", Version.getPrintable(version, hotfix, revision), e.getMessage());
                agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
                message.setInstalled(false);
                message.setInstallationMessage(e.getMessage());
                logger.error(e.getMessage(), e);
            } finally {
                // Runs on every path inside this try, including the early return for an existing
                // install. Its own failures are only logged, so they cannot replace the result.
                try {
                    agent.removeVersionSetupFromInterruptList(targetVersion);
                    deleteSetupOutputFile();
                } catch (Exception ex){
                    logger.error("add version finalizing failed ", ex);
                }
            }
            // Progress 100 is sent for both success and failure; the outcome is carried only by
            // the returned string and by message.
            sendProgressMessageToServer(100, "Agent finished the installation. Sending approval to server...");
            return String.valueOf(message.isInstalled());
        }finally {
            // Frees the key so that a later request for the same version can run again.
            executedActions.remove(key);
        }
    }

    /**
     * Runs 7z.exe from a 7zip folder beside the running code as t "<setup>" * -r. The result is
     * true only when the combined stdout and stderr contain "everything is ok" in any letter case.
     * The exit value does not decide the result. If launching fails, the error is sent to the
     * server and the captured text, normally empty, yields false.
     */
    protected boolean checkIfSetupOk(String setupFileForRunning) {
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
        DefaultExecutor executor = new DefaultExecutor();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(stream, stream);
        executor.setStreamHandler(streamHandler);
        CommandLine commandLine = null;
        try {
            // The code source is either a jar file or a classes folder. Climbing parents until a
            // directory is found gives the folder that should hold 7zip\7z.exe.
            File path = new File(AddVersionBaseOperation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            while (!path.isDirectory()) {
                path = path.getParentFile();
            }
            File _7z = new File(path, "7zip\\7z.exe");
            commandLine = new CommandLine(_7z.getAbsolutePath());
            commandLine.addArgument("t", false);
            // Quotes are added by hand and addArgument is told not to quote, so a setup path
            // containing spaces reaches 7z.exe as one argument.
            commandLine.addArgument("\"" + setupFileForRunning + "\"", false);
            commandLine.addArgument("*", false);
            commandLine.addArgument("-r", false);
            executor.execute(commandLine, resultHandler);
            // waitFor blocks until the 7z process ends, so the stream holds its full output before
            // the text is checked.
            resultHandler.waitFor();
            resultHandler.getExitValue();
        } catch (Exception e) {
            logger.error("ExecuteException happened while executing {}", commandLine);
            String msg = String.format("[Agent] - Exception occurred while executing: %s -> %s", commandLine, e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
        }
        return stream.toString().toLowerCase().contains("everything is ok");
    }

    /**
     * Waits only when the request carries a positive delay. It polls every 10 seconds and checks
     * for an abort each time, until delayGroupForce reports the group released. The delay value
     * decides only whether to wait, not for how long; a zero or negative delay returns at once.
     */
    private void delayInstallationRegardToHostDelayGroup() throws OperationFailedException, InterruptedException {
        final long CHECK_ABORT_INTERVAL_MILLIS = 10L * 1000L; //10 seconds
        String targetVersion = Version.getPrintable(version, hotfix, revision);
        long delay = message.getDelayStartInstallationMillis();
        long delayGroupId = message.getDelayGroupId();
        if(delay > 0) {
            sendProgressMessageToServer(4, "Standby for the delay in");
            do {
                // The sleep comes before the first release check, so even a group that is already
                // released waits at least 10 seconds.
                Thread.sleep(CHECK_ABORT_INTERVAL_MILLIS);
                checkIfAborted(targetVersion);
            } while (!delayGroupForce(delayGroupId));
        }
    }

    /**
     * Consumes a release mark: it returns true and removes the group's entry if one is present, so
     * one mark lets only the first check that sees it pass. For example, after
     * addSkippedDelayGroup(7), delayGroupForce(7) returns true and a second call returns false.
     */
    protected boolean delayGroupForce(long delayGroupId) {
        boolean contains = skippedDelayGroup.containsKey(delayGroupId);
        if(contains) {
            skippedDelayGroup.remove(delayGroupId);
        }
        return contains;
    }


    private String getStartInstallationDate(long delay) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(new Date(new Date().getTime() + delay));
    }

    /**
     * Skips the check when all java agents are being installed, or when either the user name or
     * the password is empty. Otherwise it logs on as the service user and, under impersonation,
     * tests that the install root can be read and written.
     */
    private void checkingCyvivioServiceUserRights() throws AccessDeniedExceptionEx {
        boolean isInstallAllJavaAgents = message.isInstallAllJavaAgents();
        
        String cyvivioServiceUserName = message.getCyvivioServiceUserName();
        String cyvivioServiceUserPassword = message.getCyvivioServiceUserPassword();
        logger.info("calling: checkingCyvivioServiceUserRights. isInstallAllJavaAgents: {}, CyvivioServiceUserName: {}, CyvivioServiceUserPassword is empty: {}"
                , isInstallAllJavaAgents, cyvivioServiceUserName, StringUtils.isEmpty(cyvivioServiceUserPassword));
        if(isInstallAllJavaAgents || StringUtils.isEmpty(cyvivioServiceUserName) || StringUtils.isEmpty(cyvivioServiceUserPassword))
        {
            return;
        }

        logger.info("Current user: {}", WindowsUtils.getCurrentUserName());

        IWindowsImpersonationContext context = null;
        try {
            WindowsAuthProviderImpl provider = new WindowsAuthProviderImpl();
            // The configured name is split into a user and a domain before the logon.
            FQDN userAndDomain = NslookupUtil.parseUserName(cyvivioServiceUserName);
            String username = userAndDomain.getUserName();
            String domain = userAndDomain.getDomainName();

            logger.info("user for logon+impersonate: {}", cyvivioServiceUserName);
            // logon type 8 (network cleartext), default logon provider
            IWindowsIdentity identity = provider.logonDomainUserEx(username, domain, cyvivioServiceUserPassword,
                    WinBase.LOGON32_LOGON_NETWORK_CLEARTEXT,
                    WinBase.LOGON32_PROVIDER_DEFAULT);

            // From here on, file access on this thread uses the service user's identity, so the
            // checks below test that user's rights rather than the agent's.
            context = identity.impersonate();
            logger.info("Current user after impersonate: {}", WindowsUtils.getCurrentUserName());

            Path cyvivioRoot = Paths.get("C:\\Program Files\\Cyvivio");
            // An existing root that is not both readable and writable fails at once. Otherwise the
            // root is created if missing, and a small test file is written and deleted to prove
            // write access in practice.
            if(cyvivioRoot.toFile().exists() && (!Files.isReadable(cyvivioRoot) || !Files.isWritable(cyvivioRoot))) {
                logger.error("User has no write/read permissions to C:\\Program Files\\Cyvivio!");
                throw new AccessDeniedExceptionEx("CyvivioService user missed access rights to C:\\Program Files\\Cyvivio");
            } else {
                File file = cyvivioRoot.toFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                Path testFile = Files.write(Paths.get("C:\\Program Files\\Cyvivio\\testfile.txt"), "test".getBytes());
                Files.deleteIfExists(testFile);
            }
        } catch (Exception ex){
            // Any failure is rewrapped in AccessDeniedExceptionEx with the same text plus the
            // cause, including a failed logon and the AccessDeniedExceptionEx thrown just above.
            logger.error("User has no write/read permissions to C:\\Program Files\\Cyvivio!");
            throw new AccessDeniedExceptionEx("CyvivioService user missed access rights to C:\\Program Files\\Cyvivio", ex);
        } finally {
            // Reverting in finally returns the thread to the agent's own identity on every path;
            // without it, later steps would run as the service user.
            if(context != null) {
                context.revertToSelf();
            }
        }
    }

    /**
     * Deletes <tmpdir>\<full setup file name>.txt; pkg_CyvivioPlus_7.exe gives
     * <tmpdir>\pkg_CyvivioPlus_7.exe.txt. Unlike getPercentFile, it keeps the whole name. Nothing
     * happens when no setup is loaded or the setup file is gone, and a failed delete is only
     * logged.
     */
    private void deleteSetupOutputFile() {
        if(setupFileForRunning != null && setupFileForRunning.exists()){
            String name =  new File(setupFileForRunning.getAbsoluteFile().getPath()).getName();
            File setupOutputFile = new File(System.getProperty("java.io.tmpdir"), name + ".txt");
            if(setupOutputFile.exists()){
                try {
                    Files.delete(setupOutputFile.toPath());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Deletes the entire parent directory of the setup, not just the file, so the setup must sit
     * in a folder of its own. The second delete covers a file that survived the folder removal. On
     * IOException the error is sent to the server and the file is scheduled for deletion when the
     * JVM exits.
     */
    private void deleteSetupAfterInstallation() {
        if(setupFileForRunning != null && setupFileForRunning.exists()){
            try {
                FileUtils.deleteDirectory(setupFileForRunning.getParentFile());
                if(setupFileForRunning.exists()) {
                    Files.delete(setupFileForRunning.toPath());
                }
            } catch (IOException e) {
                agent.sendAgentUserLogToServer(LogLevel.ERROR, "Delete setup after installation failed: " + e.getMessage(), cyvivioSite, version, hotfix, revision, 0);
                logger.error(e.getMessage(), e);
                setupFileForRunning.deleteOnExit();
            }
        }
    }

    /**
     * Asks the agent whether this target version was marked aborted and turns a yes into
     * OperationFailedException, which the operation's catch records.
     */
    private void checkIfAborted(String targetVersion) throws OperationFailedException {
        if (agent.isVersionSetupAborted(targetVersion)) {
            throw new OperationFailedException("Installation was aborted by User!");
        }
    }

    private boolean checkRepositoryAccessibility(){
        return new File(message.getRepository()).exists();
    }

    /**
     * When the hotfix parses below 278872, or the hotfix is empty and the revision does, it sends
     * the success message and returns without calling activateConfigurationDb. For example, a null
     * hotfix with revision "270000" returns early, while hotfix "280000" goes on. A value that
     * does not parse lands in the ignored catch and the activation is attempted.
     */
    private void backupVersionData() {
        try {
            if((hotfix != null && !hotfix.isEmpty() && Integer.parseInt(hotfix) < 278872)
                    || ((hotfix == null || hotfix.isEmpty()) && Integer.parseInt(revision) < 278872)) {
                String msg = String.format("[Agent] - Version [%s] data backed up successfully", Version.getPrintable(version, hotfix, revision));
                agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
                return;
            }
        } catch (Exception ignore) {}

        try {
            ConfigurationDbBackupHelper.activateConfigurationDb(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision));
            String msg = String.format("[Agent] - Version [%s] data backed up successfully", Version.getPrintable(version, hotfix, revision));
            agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // String.valueOf turns a null exception message into text, and single quotes become
            // double quotes before the text goes to the server; a backup problem is sent only as a
            // WARNING and never fails the install.
            String msg = String.format("[Agent] - Backup problem in Version [%s]: %s", Version.getPrintable(version, hotfix, revision), String.valueOf(e.getMessage()).replaceAll("'","\""));
            agent.sendAgentUserLogToServer(LogLevel.WARNING, msg, cyvivioSite, version, hotfix, revision, 0);
        }
    }

    private void copyConfigurationFromExistingVersion() {
        // The target is the version just installed, the source is the request's copy-from version,
        // and the copy rules come from message.
        VersionInfoBase to = message.getVersion();
        VersionInfoBase from = message.getCopyConfigurationFromVersion();
        String rules = message.getCopyRules();
        copyVersionConfiguration(from, to, 98, 2, rules);
    }

    /**
     * Must download the setup and assign setupFileForRunning; operationLogic reads its absolute
     * path as soon as this returns.
     */
    protected abstract void loadSetupFileFromRepository() throws IOException;

    /**
     * Returns true when bin\java already exists for the revision, when the setup exits with 0, or
     * when an abort was requested during the run, whatever the exit code. It returns false when an
     * existing install folder cannot be renamed away, when launching fails, or on a non-zero exit.
     */
    private boolean runSetupFile() {
        final File cyvivioPlusPath = new File(CyvivioDirectories.getCyvivioPlusPath(revision), "bin\\java");
        if (cyvivioPlusPath.exists()) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR, String.format("CyvivioPlusPath %s already exist, skipping setup execution", revision), cyvivioSite, version, hotfix, revision, 0);
            logger.debug(String.format("CyvivioPlusPath %s already exist, skipping setup execution", revision));
            return true;
        }

        // Outside install-all-java mode, an existing CyvivioPlus.<revision> folder must be renamed
        // away first. checkIfVersionExistsOnHost returns false only when that rename fails, and
        // the run is then refused.
        boolean existingVersionNotRenamed = !message.isInstallAllJavaAgents() && !checkIfVersionExistsOnHost();

        if(existingVersionNotRenamed) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] - Can not rename existing Cyvivio Version directory on the Host. When [Unpack Java] unchecked it can Cyvivio setup hanging", cyvivioSite, version, hotfix, revision, 0);
            return false;
        }

        // Clears output from any earlier run, so the progress worker parses only this setup's
        // text.
        installerOutputStream.reset();

        sendProgressMessageToServer(6, "Preparing start of NSIS setup..." );
        final String setupStr = setupFileForRunning.getAbsoluteFile().getPath();
        // Example: setup C:\tmp\s.exe, all-java off and revision 123 give cmd /C "C:\tmp\s.exe 0
        // /S /D=<base dir>\CyvivioPlus.123".
        final CommandLine command = buildCommandString(new File(getCyvivioInstallationBaseDir(), "CyvivioPlus." + revision).getAbsolutePath(), setupStr);

        logger.debug("Running setup command: {}", command);
        agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - Running setup : %s", setupFileForRunning.getAbsolutePath()), cyvivioSite, version, hotfix, revision, 0);

        // The worker starts before the process, so it is already waiting for a percent file or
        // console output when the setup begins writing.
        ProgressUpdateWorker progressUpdateWorker = new ProgressUpdateWorker(setupStr);
        executorService.submit(new LoggedRunnable(progressUpdateWorker));

        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
        int exitStatus;
        DefaultExecutor executor = new DefaultExecutor();
        PumpStreamHandler streamHandler = new PumpStreamHandler(installerOutputStream, installerOutputStream);
        executor.setStreamHandler(streamHandler);
        try {
            executor.execute(command, resultHandler);
            // waitFor blocks this thread until the setup process ends; an exception while
            // launching returns false at once.
            resultHandler.waitFor();
            exitStatus = resultHandler.getExitValue();
        } catch (Exception e) {
            logger.error("ExecuteException happened while executing {}", command);
            String msg = String.format("[Agent] - Exception occurred while executing: %s -> %s", command, e.getMessage());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
            return false;
        } finally {
            // On every path the worker is flagged to stop and the pool is shut down, so the
            // worker's polling loops end once the setup has exited.
            progressUpdateWorker.setInterrupted();
            executorService.shutdown();
        }
        String targetVersion = Version.getPrintable(version, hotfix, revision);
        // An aborted setup skips the exit-code check and returns true; the abort then surfaces
        // through the checkIfAborted calls in operationLogic.
        if (!agent.isVersionSetupAborted(targetVersion)) {
            if (exitStatus != 0) {
                // Kernel32Util.formatMessage adds the Windows system text for the exit code to the
                // error message.
                String msg = String.format("[Agent] - Error while executing: %s. ExitStatus = %s. Error: %s", command, exitStatus, Kernel32Util.formatMessage(exitStatus));
                agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
                logger.error(msg);
                return false;
            } else {
                agent.sendAgentUserLogToServer(LogLevel.INFO, String.format("[Agent] - Command executed: %s", command), cyvivioSite, version, hotfix, revision, 0);
                logger.debug("Command executed successfully: {}", command);
                return true;
            }
        }
        return true;
    }

    /**
     * Despite its name, returns true when CyvivioPlus.<revision> is absent from the fixed Program
     * Files path or has been renamed to <dir>_<nanoTime>, and false only when the rename fails.
     * The renamed folder is deleted on a new background thread, with a second pass if the first
     * leaves it in place, so the setup does not wait for the deletion.
     */
    private boolean checkIfVersionExistsOnHost() {
        String cyvivioDir = String.format("C:\\Program Files\\Cyvivio\\CyvivioPlus.%s", revision);
        File targetCyvivioDir = new File(cyvivioDir);
        if (targetCyvivioDir.exists()) {
            String renamedDir = String.format("%s_%s", cyvivioDir, System.nanoTime());
            File renamedCyvivioDir = new File(renamedDir);
            agent.sendAgentUserLogToServer(LogLevel.WARNING,
                    String.format("[Agent] - DIS Agent detected Version [%s] which is not registered in DIS. The found installation will be renamed to [%s] and deleted",
                            Version.getPrintable(version, hotfix, revision), renamedCyvivioDir.getAbsolutePath()),
                    cyvivioSite, version, hotfix, revision, 0);
            if (targetCyvivioDir.renameTo(renamedCyvivioDir)) {
                new Thread(() -> {
                    agent.sendAgentUserLogToServer(LogLevel.WARNING,
                            String.format("[Agent] - Deletion of renamed Cyvivio directory [%s] started...", renamedCyvivioDir.getAbsolutePath()),
                            cyvivioSite, version, hotfix, revision, 0);
                    deleteFolderRecursively(renamedCyvivioDir.toPath());
                    if (renamedCyvivioDir.exists()) {
                        deleteFolderRecursively(renamedCyvivioDir.toPath());
                    }
                    agent.sendAgentUserLogToServer(LogLevel.WARNING,
                            String.format("[Agent] - Deletion of renamed Cyvivio directory [%s] completed", renamedCyvivioDir.getAbsolutePath()),
                            cyvivioSite, version, hotfix, revision, 0);
                }).start();
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The whole setup call is one argument to cmd /C, already quoted. It holds the setup path, the
     * all-java flag " 1" or " 0", /S and /D=<deployDir>, and cmd receives it unchanged.
     */
    private CommandLine buildCommandString(String deployDirStr, String setupStr) {
        String argAllJava = message.isInstallAllJavaAgents() ? " 1" : " 0";
        CommandLine commandLine = new CommandLine("cmd");
        commandLine.addArgument("/C", false);
        commandLine.addArgument("\"" + setupStr + argAllJava + " /S /D=" + deployDirStr + "\"", false);
        return commandLine;
    }

    /**
     * Maps setup progress into 10..98 as 10 + p*88/100; p = 50 gives 54, and p = 100 gives 98.
     * Revisions below CYVIVIO_REVISION_WITH_NSIS_OUTPUT_SUPPORT get emulated progress.
     */
    class ProgressUpdateWorker implements Runnable {

        private static final String SETUP_STAGE_NAME = "NSIS setup unpacks files...";

        /**
         * Counter for emulated progress. It is incremented once per emulation step and forced to
         * 100 when the worker's sleep is interrupted.
         */
        private AtomicInteger progressPercentage = new AtomicInteger(0);
        /**
         * run parses revision as a long before comparing it with this value, so a non-numeric
         * revision throws NumberFormatException out of run once its finally cleanup has run.
         */
        private static final long CYVIVIO_REVISION_WITH_NSIS_OUTPUT_SUPPORT = 273409L;

        /**
         * Set by runSetupFile once the setup process has ended, and by the worker itself after an
         * abort. Every polling loop checks it.
         */
        private AtomicBoolean interrupted = new AtomicBoolean(false);
        private String setupStr;

        ProgressUpdateWorker(String setupStr) {
            this.setupStr = setupStr;
        }

        void setInterrupted() {
            interrupted.set(true);
        }

        /**
         * The setup name must contain one of these four markers; otherwise indexOf returns -1 and
         * substring throws. For example, "pkg_CyvivioPlus_7.exe" gives
         * "<tmpdir>\CyvivioPlus_7.exe.txt".
         */
        private File getPercentFile() {
            String name = new File(setupStr).getName();
            String suffix = ".txt";
            if(name.contains("DALETGALAXY")) {
                name = name.substring(name.indexOf("DALETGALAXY"));
            } else if(name.contains("CyvivioGalaxy")) {
                name = name.substring(name.indexOf("CyvivioGalaxy"));
            } else if(name.contains("DALETPLUS")) {
                name = name.substring(name.indexOf("DALETPLUS"));
            } else {
                name = name.substring(name.indexOf("CyvivioPlus"));
            }
            File file = new File(System.getProperty("java.io.tmpdir"), name + suffix);
            logger.debug("getPercentFile: {}", file.getAbsolutePath());
            return file;
        }

        /**
         * Polls the percent file every 5 seconds until it reports 100, the worker is stopped or
         * the thread is interrupted. Between reads it checks for an abort; if one is pending, it
         * asks the setup to stop, waits for that and then ends the loop.
         */
        private void readProgressFromFile() {
            String targetVersion = Version.getPrintable(version, hotfix, revision);
            File setup = getPercentFile();
            int lastPercent = 0;
            while (!Thread.interrupted() && !interrupted.get()) {
                lastPercent = getPercentFromFile(setup, lastPercent);
                if(lastPercent == 100){
                    return;
                }

                try {
                    Thread.sleep(5000);
                    if (agent.isVersionSetupAborted(targetVersion)) {
                        agent.sendAgentUserLogToServer(LogLevel.WARNING, "[Agent] - Try to abort setup process...", cyvivioSite, version, hotfix, revision, 0);
                        abortSetupProcess();
                        waitForSetupAborting();
                        interrupted.set(true);
                    }
                } catch (Exception e) {
                    // Errors here, including an interrupted sleep, are only logged, and polling
                    // goes on.
                    logger.error(e.getMessage(), e);
                }
            }
        }

        /**
         * Reads only the first line and splits it on commas. It scans from the last value
         * backwards for the first one above lastPercent and sends it mapped into 10..98. Example:
         * the line "5, 20, 35" with lastPercent 20 sends 10 + 35*88/100 = 40 and returns 35. A
         * missing file, an empty file or a non-numeric token is logged at trace level and
         * lastPercent comes back unchanged.
         */
        private int getPercentFromFile(File setup, int lastPercent) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(setup))) {
                String line = bufferedReader.readLine();
                logger.debug("Read line from percent file: {}", line);
                String[] percents = line.split(",");
                if(percents.length > 0) {
                    for (int i = percents.length - 1; i >= 0; i--) {
                        if (percents[i] != null) {
                            String percent = percents[i].trim();
                            int percentInt = Integer.parseInt(percent);
                            if (lastPercent < percentInt) {
                                logger.debug("Parsed percent from file: {}", percent);
                                lastPercent = percentInt;
                                sendProgressMessageToServer(10 + percentInt * 88 / 100, SETUP_STAGE_NAME);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.trace(e.getMessage(), e);
            }
            return lastPercent;
        }

        /**
         * Every 500 ms, parses the whole captured console text as comma-separated percents and
         * sends only values at or past startOffsetInOutputStream, so each value is sent once.
         * Example: "5,10,15" sends three updates and sets the offset to 3; when the text grows to
         * "5,10,15,20", only 20 is sent. A non-numeric token throws NumberFormatException, which
         * run catches and logs.
         */
        private void readProgressFromNsisOutput() {
            logger.debug("readProgressFromNsisOutput");
            int startOffsetInOutputStream = 0;
            int percentInt = 0;
            // Also ends when the setup has exited (the worker is stopped), even without a 100.
            while (!Thread.currentThread().isInterrupted() && !interrupted.get()) {
                String progressInstallation = installerOutputStream.toString();
                if (progressInstallation.length() > 0) {
                    logger.debug("readProgressFromFile::console::full{}", progressInstallation);
                    String[] percents = progressInstallation.split(",");
                    for (int i = startOffsetInOutputStream; i < percents.length; i++) {
                        logger.debug("readProgressFromFile::console::{}", percents[i]);
                        percentInt = Integer.parseInt(percents[i]);
                        sendProgressMessageToServer(10 + percentInt * 88 / 100, SETUP_STAGE_NAME);
                        startOffsetInOutputStream++;
                    }
                    if (percentInt >= 100) {
                        return;
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Performs one step of emulated progress: it increments the counter, sends the value
         * mapped into 10..98 and sleeps for a coefficient-scaled interval. At coefficient 1 that
         * is 4.5 s for steps 1 to 19, 4 s for steps 20 to 44 and 4.2 s after that. Once stopped it
         * sends 98 with "Finished"; past step 110 it returns without sending or sleeping.
         */
        private void emulateNsisCyvivioInstallationProgress() {
            if (interrupted.get()) {
                sendProgressMessageToServer(98, "Finished");
                return;
            }

            int currentProgress = progressPercentage.incrementAndGet();
            if (currentProgress > 110) {
                return;
            }
            float processorPerformanceCoefficient = calcProcessorPerformanceCoefficient();
            // The counter runs on past 100; what is sent stays within 10..98.
            sendProgressMessageToServer(10 + Math.min(currentProgress, 100) * 88 / 100, SETUP_STAGE_NAME);
            //Older installation packages do not report percent progress, so progress of the unpacking phase is emulated
            if (currentProgress >= 0 && currentProgress < 20) {
                delay((int) (processorPerformanceCoefficient * 4500));
            } else if (currentProgress >= 20 && currentProgress < 45) {
                delay((int) (processorPerformanceCoefficient * 4000));
            } else {
                delay((int) (processorPerformanceCoefficient * 4200));
            }
        }

        private void delay(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // An interrupted sleep sets the counter to 100 and restores the interrupt flag.
                // The next step therefore sends 98, and its sleep ends at once in the same way.
                progressPercentage.set(100);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Times two back-to-back System.nanoTime calls and divides the gap in nanoseconds by 300.
         * A 300 ns gap gives 1.0, a 600 ns gap gives 2.0 and doubles each emulated sleep, and a
         * zero gap keeps 1.0.
         */
        private float calcProcessorPerformanceCoefficient() {
            float processorPerformanceCoefficient = 1.0f;
            long start = System.nanoTime();
            long end = System.nanoTime();
            if (end > start) {
                processorPerformanceCoefficient = (end - start) / 300.0f;
            }
            return processorPerformanceCoefficient;
        }

        /**
         * Polls every 2 seconds until the console output holds at least 5 characters, the percent
         * file appears, the worker is stopped or the thread is interrupted. It always returns the
         * empty string, which is the outcome run sees when this wait finishes before the timeout.
         */
        private String waitForNsisCyvivioInstallationOutput() {
            while (installerOutputStream.toString().length() < 5
                    && !Thread.interrupted()
                    && !interrupted.get()
                    && !getPercentFile().exists()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return "";
        }

        /**
         * Returns a future that the pool fails with TimeoutException after 300 seconds; nothing
         * completes it normally, so it serves only as the timeout side of applyToEither.
         */
        private <T> CompletableFuture<T> timeoutAfter() {
            CompletableFuture<T> promise = new CompletableFuture<>();
            executorService.schedule(() -> promise.completeExceptionally(new TimeoutException()),300, TimeUnit.SECONDS);
            return promise;
        }

        /**
         * With no executor given, supplyAsync runs the wait on the common ForkJoin pool, not on
         * executorService.
         */
        private CompletableFuture<String> waitLogic() {
            return CompletableFuture.supplyAsync(this::waitForNsisCyvivioInstallationOutput);
        }

        @Override
        public void run() {
            // The percent file path is computed once up front, so the finally block deletes that
            // same file.
            File percentageFile = getPercentFile();
            try {
                if (Long.parseLong(revision) < CYVIVIO_REVISION_WITH_NSIS_OUTPUT_SUPPORT) {
                    logger.debug("readProgressFromFile::emulation");
                    // Emulation runs until runSetupFile flags the worker, so progress keeps moving
                    // even though the setup reports none.
                    while (!interrupted.get()) {
                        emulateNsisCyvivioInstallationProgress();
                    }
                } else {
                    CompletableFuture<String> future = waitLogic();
                    CompletableFuture<String> timeout = timeoutAfter();
                    // The first of the wait and the 300 s timeout wins. A timeout reaches
                    // exceptionally() wrapped in a CompletionException, whose message is the
                    // cause's class name, "java.util.concurrent.TimeoutException"; the check below
                    // matches on that text.
                    CompletableFuture<String> result = future.applyToEither(timeout, (s) -> s)
                            .exceptionally(Throwable::getMessage);
                    try {
                        String outcome = result.get();
                        if (outcome.contains("TimeoutException")) {
                            sendProgressMessageToServer(0, "No progress output file. Installation goes on without progress monitoring");
                            // This exception is caught just below and only logged, so the setup
                            // itself keeps running and only progress monitoring stops.
                            throw new OperationFailedException("No progress output file. Installation goes on without progress monitoring");
                        }
                        // After the wait, a percent file takes precedence over console output;
                        // with neither, the worker ends without further progress updates.
                        if (percentageFile.exists()) {
                            logger.debug("readProgressFromFile::file");
                            readProgressFromFile();
                        } else if (installerOutputStream.toString().length() >= 5) {
                            logger.debug("readProgressFromFile::console");
                            readProgressFromNsisOutput();
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } finally {
                // Clears the captured output and deletes the percent file on every exit, so a
                // later run does not read stale progress.
                installerOutputStream.reset();
                if (percentageFile.exists()) {
                    try {
                        Files.delete(percentageFile.toPath());
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                logger.debug("NsisSetupRunner$ProgressUpdateWorker.run -> is completed!");
            }
        }
    }
}
