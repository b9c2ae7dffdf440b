/*
 * Finds the processes that hold open handles under a directory and kills them so the directory is
 * released. unlockDirectory drives the flow: getLockedPids runs handle64.exe, and parseLockedPids
 * turns its output into a pid-to-name map. killProcessesOld then tries taskkill on each pid, and
 * killProcesses tries pskill64 only if that pass reports a failure. The directory is scanned again
 * at the end, and success means no locker remains. Both kill methods remove every pid they count
 * as gone from the map they are given, so the second pass sees only the leftovers.
 */
package com.cyvivio.tools;

import com.cyvivio.utilities.WindowsUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDetector {

    private static final Logger logger = LoggerFactory.getLogger(LockDetector.class);
    /**
     * In killProcessesOld, a taskkill exit code equal to this is treated like success, so that pid
     * is removed from the map.
     */
    private static final int NO_SUCH_PROCESS = 128;
    private static final int SUCCESS = 0;
    /**
     * Matched against the lowercased pskill64 output, so a non-zero exit whose text contains this
     * phrase still counts as killed.
     */
    private static final String NOT_EXIST = "process does not exist";
    private static final String SYSTEM = "system";
    private static final String PSKILL_TEMPLATE = "pskill64.exe /accepteula -t -nobanner %s";
    private static final String TASKKILL_TEMPLATE = "taskkill /T /F /PID %s";
    /**
     * Pid of this JVM, so the scan never lists the running process itself for killing.
     */
    private static final long disAgentPId = ProcessHandle.current().pid();
    private static final Set<String> EXCLUDED_NAME = Set.of("nameserviceserver.exe", "daletservice.exe", "explorer.exe",
            "handle.exe", "handle64.exe");
    /**
     * Group 1 is the process name (trimmed later), group 2 the decimal pid, and group 3 the text
     * after the last colon-plus-space. For example, "java.exe pid: 1234 type: File 1A4: C:\data\x"
     * gives java.exe, 1234 and C:\data\x. The colon in "C:\" is not followed by a space, so it
     * does not split the path.
     */
    private static Pattern patternPID = Pattern.compile("^(\\S.+)\\s+pid:\\s+(\\d+)\\s+type:.+:\\s+(.+)$");

    private LockDetector() {
    }

    static public boolean unlockDirectory(String dir) {
        return unlockDirectory(new File(dir));
    }

    /**
     * Returns true at once when the first scan finds no locker. Otherwise it returns true only if
     * the rescan after killing is empty. If running handle64.exe throws, the scan yields an empty
     * map, and that also reads as unlocked.
     */
    static public boolean unlockDirectory(File targetDir) {
        Map<Integer, String> lockedPids;
        boolean unlockDir = true;

        lockedPids = getLockedPids(targetDir);
        if (lockedPids.isEmpty())
            return unlockDir;

        // The map now holds only the pids that taskkill failed on, so pskill64 runs just for
        // those.
        if (!killProcessesOld(lockedPids)) {
            Thread.yield();
            killProcesses(lockedPids); // just in case
        }
        lockedPids = getLockedPids(targetDir);
        unlockDir = lockedPids.isEmpty();
        return unlockDir;
    }

    /**
     * The existence check looks only in the working directory and only logs. The command still
     * runs the bare name handle64.exe either way. Any exception from the run returns an empty map.
     */
    static private Map<Integer, String> getLockedPids(File targetDir) {
        File handleExe = new File("handle64.exe");
        if (!handleExe.exists()) {
            logger.warn("handle64.exe not found in {} using system file", System.getProperty("user.dir"));
        }
        Map<Integer, String> lockedPids = new HashMap<>();
        List<String> cmd = List.of("handle64.exe", "-accepteula", "-nobanner", targetDir.getAbsolutePath());
        StringBuilder output = new StringBuilder();

        try {
            WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
        } catch (Exception e) {
            logger.error("unlockDirectory failed", e);
            return lockedPids;
        }

        // Strips carriage returns so CRLF output splits into lines the anchored pattern can match
        // whole.
        String[] lines = output.toString().replaceAll("\r", "").split("\n");
        return parseLockedPids(lines, targetDir);
    }

    /**
     * Lines that don't match the pattern are ignored. A process locking several files appears
     * once, because the map is keyed by pid.
     */
    static private Map<Integer, String> parseLockedPids(String[] lines, File targetDir) {
        Map<Integer, String> lockedPids = new HashMap<>();
        logger.debug("Parse locked pids for directory {}", targetDir.getAbsolutePath());
        for (String line : lines) {
            logger.debug("handle.exe return: {}", line);
            Matcher match = patternPID.matcher(line);
            if (match.matches()) {
                String currentProcessName = match.group(1).trim();
                int currentPid = Integer.parseInt(match.group(2));
                String currentLockedSubDir = match.group(3).trim();
                // Pid 0 and processes named system, in any case, are never killed; they are only
                // reported.
                if (currentPid == 0 || "system".equalsIgnoreCase(currentProcessName)) {
                    logger.warn("System lock {} directory. Please check antivirus/firewall settings. Process pid: {}, name: {}",
                            currentLockedSubDir, currentPid, currentProcessName);
                    continue;
                }

                // Names are compared lowercased, so EXCLUDED_NAME matches regardless of how
                // handle64.exe prints the case.
                if (!EXCLUDED_NAME.contains(currentProcessName.toLowerCase()) && currentPid != disAgentPId) {
                    lockedPids.put(currentPid, currentProcessName);
                    logger.debug("Process pid: {}, name: {} need to be killed because it lock folder: {}", currentPid, currentProcessName, currentLockedSubDir);
                } else {
                    logger.debug("Process with pid: {}, name: {} is excluded from killing", currentPid, currentProcessName);
                }
            }
        }
        return lockedPids;
    }

    /**
     * Runs pskill64 with -t, which covers the process tree, once per pid. Entries are removed
     * through the iterator, which avoids ConcurrentModificationException and changes the caller's
     * map. An exception for one pid is logged, and the loop moves on to the next. Returns true
     * only if no pid failed; an empty map gives true.
     */
    static public boolean killProcesses(Map<Integer, String> lockedPids) {
        boolean isNotKilled = false;
        for (Iterator<Map.Entry<Integer, String>> it = lockedPids.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, String> process = it.next();
            StringBuilder output = new StringBuilder();
            try {
                List<String> cmd = Collections.singletonList(String.format(PSKILL_TEMPLATE, process.getKey()));
                logger.debug("Killing process cmd: {}", cmd);
                long exitCode = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
                if (exitCode != SUCCESS && !output.toString().toLowerCase().contains(NOT_EXIST)) {
                    logger.error("Can not kill process. Pid: {}, name: {}, exitCode: {}, output: [{}]",
                            process.getKey(), process.getValue(), exitCode, output);
                    isNotKilled = true;
                } else {
                    it.remove();
                    logger.debug("Process has been killed. Pid: {}, name: {}", process.getKey(), process.getValue());
                }
            } catch (Exception e) {
                logger.error(String.format("Can not kill process. Pid: %s, name: %s, output: [%s], exception message: [%s]",
                        process.getKey(), process.getValue(), output, e.getMessage()), e);
                isNotKilled = true;
            }
        }
        return !isNotKilled;
    }

    /**
     * Same loop as killProcesses, but it uses taskkill /T /F and judges the result by exit code
     * alone: 0 or NO_SUCH_PROCESS removes the pid, and anything else marks a failure.
     */
    static public boolean killProcessesOld(Map<Integer, String> lockedPids) {
        boolean isNotKilled = false;
        for (Iterator<Map.Entry<Integer, String>> it = lockedPids.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, String> process = it.next();
            StringBuilder output = new StringBuilder();
            try {
                List<String> cmd = Collections.singletonList(String.format(TASKKILL_TEMPLATE, process.getKey()));
                logger.debug("Killing process cmd: {}", cmd);
                long exitCode = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
                if (exitCode != SUCCESS && exitCode != NO_SUCH_PROCESS) {
                    logger.error("Can not kill process. Pid: {}, name: {}, exitCode: {}, output: [{}]",
                            process.getKey(), process.getValue(), exitCode, output);
                    isNotKilled = true;
                } else {
                    it.remove();
                    logger.debug("Process has been killed. Pid: {}, name: {}", process.getKey(), process.getValue());
                }
            } catch (Exception e) {
                logger.error(String.format("Can not kill process. Pid: %s, name: %s, output: [%s], exception message: [%s]",
                        process.getKey(), process.getValue(), output, e.getMessage()), e);
                isNotKilled = true;
            }
        }
        return !isNotKilled;
    }
}
