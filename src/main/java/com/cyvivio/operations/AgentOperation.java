/*
 * Base for the agent's version operations, giving each one a heartbeat thread, a time-limited run
 * and shared helpers. The constructor starts the heartbeat at once. Each pass sends a heartbeat
 * and checks whether the agent marks this version's setup as aborted; if it does, the pass kills
 * matching processes and waits for them to exit. execute runs the subclass's operationLogic
 * asynchronously and races it against a timer from a shared scheduler. close must be called
 * afterwards to stop and join the heartbeat thread. Messages to the server go through one static
 * JTA transaction manager shared by all instances.
 */
package com.cyvivio.operations;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.agent.DisAgentMXBeanConfiguration;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.OnHostVersionOperationHeartbeatMessage;
import com.cyvivio.protocol.OperationProgressMessage;
import com.cyvivio.report.ActionReport;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.tools.WindowsRegistry;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.logger.LoggableSuplier;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;
import com.cyvivio.versionconfiguration.MainConfigurator;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.transaction.SystemException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AgentOperation implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(AgentOperation.class);
    final static String CYVIVIO_ACTIVE_BIN_DIRECTORY = "C:\\Program Files\\Cyvivio\\CyvivioPlus";

    /**
     * Used by isLegacyVersion: a hotfix at or below this value counts as legacy.
     */
    private static final long THRESHOLD_CYVIVIO_HOTFIX = 271530;

    /**
     * Used by isLegacyVersion when there is no hotfix: a revision below this value counts as
     * legacy.
     */
    private static final long THRESHOLD_CYVIVIO_REVISION = 276729;

    /**
     * Ten threads shared by every operation, used only to complete timeout futures. A scheduled
     * task stays queued until its delay passes, even after the operation has finished.
     */
    private static final ScheduledExecutorService pool = Executors.newScheduledThreadPool(10);

    /**
     * One transaction manager serves all operations and all their heartbeat threads.
     */
    private static UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
    protected static DisAgentImpl agent = DisAgentImpl.getInstance();

    final String cyvivioSite;
    private final String host;

    protected final String version;
    final String hotfix;
    final String revision;

    private final Thread heartbeat;
    private AtomicBoolean stopHeartbeat = new AtomicBoolean(false);
    /**
     * -1 means no limit; execute turns it into Long.MAX_VALUE seconds.
     */
    private final long maxTimeExecutionSec; //max time for executing
    final String operationId;

    /**
     * A sorted set, so duplicate texts collapse. It is never cleared, so each report from
     * deleteServices lists every distinct error this operation has had, in alphabetical order.
     */
    private ConcurrentSkipListSet<String> errorMessages = new ConcurrentSkipListSet<>();

    AgentOperation(String cyvivioSite, String version, String hotfix, String revision, long maxTimeExecutionSec) {
        operationId = OperationIDStorage.getId();
        this.cyvivioSite = cyvivioSite;

        // Without an agent instance the host falls back to localhost.
        host = (agent == null) ? "localhost" : agent.getHostName();
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.maxTimeExecutionSec = maxTimeExecutionSec;

        DisAgentMXBeanConfiguration config = DisAgentMXBeanConfiguration.getInstance();

        // The thread starts inside this constructor, before any subclass constructor body runs, so
        // it reads only fields of this class, all assigned above.
        heartbeat = new Thread(() -> {
            //any operation should report that it is still alive - need to notify task
            while (!stopHeartbeat.get() && !Thread.currentThread().isInterrupted()) {
                boolean abortSetup = false;
                sendHeartbeat();

                //check if aborting setup process requested
                String printableVersion = Version.getPrintable(version, hotfix, revision);
                // An UNKNOWN printable version ends the thread after a single heartbeat, so no
                // abort check ever runs for it.
                if ("UNKNOWN".equalsIgnoreCase(printableVersion))
                    return;

                if (agent.isVersionSetupAborted(printableVersion)) {
                    abortSetup = true;
                }
                // An abort found above is acted on only after this sleep, so killing the setup can
                // lag the request by one heartbeat period.
                try {
                    Thread.sleep(config.getAgentOperationHeartbeatPeriodMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    stopHeartbeat.set(true);
                    return;
                }

                // Once the processes are gone the flag ends the loop, and no more heartbeats are
                // sent.
                if (abortSetup) {
                    abortSetupProcess();
                    waitForSetupAborting();
                    stopHeartbeat.set(true);
                }
            }
        });
        heartbeat.start();
    }

    public String getCyvivioSite() {
        return cyvivioSite;
    }

    private void sendHeartbeat() {
        try {
            OnHostVersionOperationHeartbeatMessage heartbeatMessage = new OnHostVersionOperationHeartbeatMessage(cyvivioSite, host, version, hotfix, revision);
            heartbeatMessage.setAgentDate(new Date());

            // Failures are rolled back and swallowed, so a missed heartbeat never stops the
            // heartbeat thread; a failed begin or commit leaves no transaction to roll back.
            utx.begin();
            utx.setTransactionTimeout(3600);
            agent.getResponseToServerSender().sendTextMessage(new AgentCommandMessageWrapper(heartbeatMessage).getContentAsString());
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException e1) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public boolean execute() {
        CompletableFuture<String> future = operation();
        long maxTimeExecutionValue = maxTimeExecutionSec == -1 ? Long.MAX_VALUE : maxTimeExecutionSec;
        CompletableFuture<String> timeout = AgentOperation.timeoutAfter(maxTimeExecutionValue);
        // Whichever future finishes first wins. A timer win becomes a CompletionException, whose
        // message holds the TimeoutException class name. A failure in operationLogic likewise
        // becomes its message text.
        CompletableFuture<String> result = future.applyToEither(timeout, str -> str).exceptionally(Throwable::getMessage);

        try {
            String outcome = result.get();
            logger.debug("execute result:" + outcome);
            if (outcome.contains("TimeoutException")) {
                agent.sendAgentUserLogToServer(LogLevel.ERROR, String.format("[Agent] - Operation time exceeded [%s] seconds", maxTimeExecutionSec), cyvivioSite, version, hotfix, revision, 0);
                sendProgressMessageToServer(100, "Operation time exceeded");
                return false;
            } else {
                // operationLogic returns true or false as text; anything else, including an
                // exception message, yields false.
                return Boolean.parseBoolean(outcome);
            }
        } catch (ExecutionException | InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * The returned future only ever completes exceptionally, with TimeoutException, after the
     * given number of seconds.
     */
    private static <T> CompletableFuture<T> timeoutAfter(long duration) {
        final CompletableFuture<T> promise = new CompletableFuture<>();
        AgentOperation.pool.schedule(() -> promise.completeExceptionally(new TimeoutException()), duration, TimeUnit.SECONDS);
        return promise;
    }

    private CompletableFuture<String> operation() {
        // supplyAsync with no executor runs the logic on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(new LoggableSuplier(this::operationLogic));
    }

    /**
     * Subclasses return the outcome as text that execute parses with Boolean.parseBoolean.
     */
    abstract String operationLogic();


    static File getCyvivioInstallationBaseDir() {
        // Built from the ProgramFiles environment variable, so it follows the machine's configured
        // Program Files folder.
        return new File(System.getenv("ProgramFiles"), "Cyvivio");
    }

    @Override
    public void close() throws InterruptedException {
        stopHeartbeat.set(true);
        heartbeat.join();
    }

    //Overridden by operations that copy a setup file
    protected void sendCopyEndToServer(String site, String host) {
    }

    /**
     * Percentages above 100 are capped. Failures are logged and rolled back, never thrown, so
     * progress reporting does not stop an operation.
     */
    public void sendProgressMessageToServer(int percentage, String stageName) {
        logger.info("stage: {} <-> {}", stageName, percentage);
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            OperationProgressMessage progressMessage = new OperationProgressMessage(cyvivioSite, agent.getHostName(), version, hotfix, revision, stageName, Math.min(percentage, 100));
            agent.getResponseToServerSender().sendTextMessage(new AgentCommandMessageWrapper(progressMessage).getContentAsString());
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    /**
     * Takes every tasklist CSV line containing the printable version, strips the quotes and maps
     * the second field (PID) to the first (image name). E.g. fields setupX.exe and 4321 give 4321
     * -> setupX.exe. Later fields are ignored, so commas inside them do no harm.
     */
    boolean abortSetupProcess() {
        String searchSetupName = Version.getPrintable(version, hotfix, revision);
        List<String> processes = getListOfSystemProcesses();
        Map<Integer, String> setupProcess = new HashMap<>();
        for (String p : processes) {
            if (p.contains(searchSetupName)) {
                String[] parts = p.replaceAll("\"", "").split(",");
                setupProcess.put(Integer.valueOf(parts[1]), parts[0]);
            }
        }
        if (!setupProcess.isEmpty()) {
            // The second kill method is tried only when the first reports failure. The result is
            // true whenever a process matched, whether or not it was killed.
            if (!LockDetector.killProcessesOld(setupProcess)) {
                Thread.yield();
                LockDetector.killProcesses(setupProcess);
            }
            return true;
        }
        return false;
    }

    void waitForSetupAborting() {
        String searchSetupName = Version.getPrintable(version, hotfix, revision);
        boolean stillRunning = true;
        // Polls every 5 s until no line contains the printable version. The sleep also follows the
        // final check, so the wait lasts at least 5 s. An interrupt ends it with the flag set.
        while (!Thread.currentThread().isInterrupted() && stillRunning) {
            stillRunning = false;
            try {
                List<String> processes = getListOfSystemProcesses();
                for (String p : processes) {
                    if (p.contains(searchSetupName)) {
                        stillRunning = true;
                        break;
                    }
                }
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private List<String> getListOfSystemProcesses() {
        List<String> processes = new ArrayList<>();
        try {
            // Lines are returned raw, header included. After an IOException the list is empty,
            // which abortSetupProcess reads as nothing to kill and waitForSetupAborting as
            // finished.
            String cmd = System.getenv("windir") + "\\system32\\tasklist.exe /FO CSV";
            Process p = Runtime.getRuntime().exec(cmd);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String process;
                while ((process = input.readLine()) != null) {
                    processes.add(process);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return processes;
    }

    boolean isLegacyVersion() {
        // With no hotfix the revision decides, e.g. 276000 is legacy and 276729 is not. With a
        // hotfix, 271530 is legacy and 271531 is not. The string consulted must hold a number, or
        // parseLong throws.
        return (hotfix.isEmpty() && Long.parseLong(revision) < THRESHOLD_CYVIVIO_REVISION) || (!hotfix.isEmpty() && Long.parseLong(hotfix) <= THRESHOLD_CYVIVIO_HOTFIX);
    }

    void renameCyvivioVersionRegistryKey(String source, String target) throws InterruptedException, DeletingRegKeyException, com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException, IOException {
        WindowsRegistry wr = WindowsRegistry.getInstance();
        wr.renameKeyIfExist(source, target);
        wr.deleteKeyIfExist(source);
    }

    ActionReport copyVersionConfiguration(VersionInfoBase from, VersionInfoBase to, int progressStartPoint, int progressFrame, String rules) {
        MainConfigurator config = new MainConfigurator(this, to);
        String message = String.format("[Agent] - Copy Version Configuration from [%s] to [%s]",
                Version.getPrintable(from.getVersion(), from.getHotfix(), from.getRevision()),
                Version.getPrintable(to.getVersion(), to.getHotfix(), to.getRevision()));
        // report user message to  server
        agent.sendAgentUserLogToServer(LogLevel.INFO, message, cyvivioSite, version, hotfix, revision, 0);
        // The target version is passed first and the source second. progressStartPoint,
        // progressFrame and rules are handed on unchanged.
        return config.configureVersion(to, from, true, progressStartPoint, progressFrame, rules);
    }

    void deleteFolderRecursively(Path folder) {
        try {
            // A failure is logged and reported to the server but not thrown, so callers go on even
            // if the folder remains.
            FileUtils.deleteDirectory(folder.toFile()); //deletes the content and the directory itself
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            agent.sendAgentUserLogToServer(LogLevel.ERROR, String.format("[Agent] - Delete folder [%s] failed: %s", folder.toAbsolutePath().toString(), e.getMessage()), cyvivioSite, version, hotfix, revision, 0);
        }
    }

    void deleteDesktopShortcut(String targetPathStartsWith) {
        try {
            // A path with spaces is quoted unless it already starts with a quote, so cmd passes it
            // to delShortcut.bat as one argument.
            if (targetPathStartsWith.contains(" ") && !targetPathStartsWith.startsWith("\"")) {
                targetPathStartsWith = String.format("\"%s\"", targetPathStartsWith);    // should be enclosed in quotes
            }
            // cmd looks up the batch file in the working directory and then on PATH. The call
            // waits for it to finish, and any failure is only logged.
            new ProcessBuilder(Arrays.asList("cmd", "/c", "delShortcut.bat", targetPathStartsWith)).start().waitFor();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected void deleteServices() throws IOException {
        try {
            // A failing step skips the ones after it. Its text joins errorMessages, and the server
            // log lists all collected errors before the IOException is rethrown.
            CyvivioServicesUtil.killServicesWindow();
            if (!CyvivioServicesUtil.deleteCyvivioService())
                throw new IOException(String.format("%s do not stop", "CyvivioService"));
            if (!CyvivioServicesUtil.deleteNSService())
                throw new IOException(String.format("%s do not stop", "CyvivioNameServiceServer"));
        } catch (IOException e) {
            errorMessages.add(e.getMessage());
            String errors = errorMessages.stream().map(Object::toString).collect(Collectors.joining(", "));
            String msg = String.format("[Agent] - Can not unlock the directory of the Active Version [%s]. Error: %s", Version.getPrintable(version, hotfix, revision), errors);
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
            throw e;
        }
    }

    //This method is used if several folders should be unlocked simultaneously
    protected void stopAllCyvivioProcesses(List<File> folders) throws InterruptedException {
        logger.debug("stopAllCyvivioProcesses:" + folders);
        ExecutorService es = Executors.newCachedThreadPool();

        // Only existing folders get a task, each unlocked on its own thread. The wait is capped at
        // 30 s, and the two logs below are sent even if some tasks are still running.
        folders.stream().forEach(folder -> {
            if (folder.exists())
                es.execute(new UnlockCyvivioDirectories(folder));
        });
        es.shutdown();
        es.awaitTermination(30, TimeUnit.SECONDS);

        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - All Version processes stopped", cyvivioSite, version, hotfix, revision, 0);
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Version directories unlocked", cyvivioSite, version, hotfix, revision, 0);
    }

    static boolean isJunction(Path path) throws IOException {
        // A null or missing path gives false, and any exception from the native call becomes an
        // IOException.
        if (path == null || !path.toFile().exists()) return false;
        else {
            try {
                // 0x400 - FILE_ATTRIBUTE_REPARSE_POINT
                return (Kernel32.INSTANCE.GetFileAttributes(path.toFile().getAbsolutePath()) & WinNT.FILE_ATTRIBUTE_REPARSE_POINT) == WinNT.FILE_ATTRIBUTE_REPARSE_POINT;
            } catch (Exception e) {
                logger.error("isJunction", e);
                throw new IOException(e);
            }
        }
    }

    static File junctionTarget(Path path) {
        File result = new File("");
        try {
            if (isJunction(path)) {
                // toRealPath follows the reparse point to where it leads. Non-junctions and errors
                // yield a File with an empty path.
                result = path.toRealPath().toFile();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    static File junctionTarget(File file) {
        try {
            // A null or missing file, or any exception, yields the same empty-path File as the
            // Path overload.
            if (file != null && file.exists())
                return junctionTarget(file.toPath());
        } catch (Exception ignored) {
        }

        return new File("");
    }

    /**
     * Lets stopAllCyvivioProcesses unlock each folder on its own pool thread.
     */
    private static class UnlockCyvivioDirectories implements Runnable {
        final private File directory;

        UnlockCyvivioDirectories(File directory) {
            this.directory = directory;
        }

        @Override
        public void run() {
            LockDetector.unlockDirectory(directory);
        }
    }

}
