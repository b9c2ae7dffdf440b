/*
 * Runs command lines through cmd /c with merged output, an optional timeout and interrupt
 * handling, and builds a taskkill helper and a current-user lookup on top. runProcessAndGetOutput
 * starts the process and drains its output on a daemon thread into a byte buffer. It then waits
 * and appends the text to the caller's builder. On timeout or interrupt it kills the whole process
 * tree and throws IOException. killProcessByName turns taskkill exit codes into a boolean and
 * never throws.
 */
package com.cyvivio.utilities;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Windows command lines through cmd /c.
 */
public class WindowsUtils {
    private static final Logger logger = LoggerFactory.getLogger(WindowsUtils.class);

    private static final long KILL_TIMEOUT_MS = 15000;
    // taskkill exit code when no process matches
    private static final int TASKKILL_NOT_FOUND = 128;

    private WindowsUtils() {
    }

    /**
     * The elements follow cmd /c as its arguments, so an element may be a single argument (Java on
     * Windows quotes one holding a blank unless it is quoted already) or a whole command line. stdout and stderr are merged into
     * output. The exit code is returned, non-zero included. timeoutMs 0 means no limit; on timeout
     * the process tree is killed and IOException thrown. Exception messages name only the program,
     * never the arguments, which may hold a password.
     */
    public static int runProcessAndGetOutput(List<String> cmd, long timeoutMs, StringBuilder output) throws IOException {
        List<String> commandLine = new ArrayList<>(Arrays.asList("cmd", "/c"));
        commandLine.addAll(cmd);
        // Merging stderr into stdout lets a single reader drain everything. With a separate stderr
        // pipe left unread, the child could fill it and block.
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Drained on its own thread so the timeout can fire while the process still writes.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                // transferTo returns when the process closes its output, which also happens when
                // it is killed.
                in.transferTo(bytes);
            } catch (IOException e) {
                logger.debug("Reading process output stopped: {}", e.getMessage());
            }
        });
        // The reader is a daemon so that a child still holding the pipe cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // A timeout of 0 or less skips the bounded wait and falls through to the unbounded
            // waitFor below.
            if (timeoutMs > 0 && !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Descendants are killed first because cmd is the direct child; killing only cmd
                // would leave the real program running.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                // The reader gets at most one second, and then whatever partial output it
                // collected is appended before the exception is thrown.
                reader.join(1000);
                // The bytes are decoded with the platform default charset.
                output.append(bytes.toString());
                throw new IOException(String.format("%s did not finish within %d ms", cmd.get(0), timeoutMs));
            }
            // After a successful timed wait the process has already exited, so this returns at
            // once. With no limit it blocks until the process exits.
            int exitCode = process.waitFor();
            // Joining the reader before reading the buffer ensures the complete output is there.
            reader.join();
            output.append(bytes.toString());
            return exitCode;
        } catch (InterruptedException e) {
            // On interrupt the tree is killed so no child outlives the call, and the interrupt
            // flag is restored for the caller.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + cmd.get(0), e);
        }
    }

    /**
     * Same as above; the output is only logged.
     */
    public static int runProcessAndGetOutput(List<String> cmd, long timeoutMs) throws IOException {
        StringBuilder output = new StringBuilder();
        int exitCode = runProcessAndGetOutput(cmd, timeoutMs, output);
        logger.debug("{} exited with {}: {}", cmd, exitCode, output);
        return exitCode;
    }

    /**
     * taskkill /F /T /IM name. True when the processes were killed or none was running.
     */
    public static boolean killProcessByName(String imageName) {
        StringBuilder output = new StringBuilder();
        try {
            // The image name is quoted so that a name containing blanks reaches taskkill as one
            // argument. /T also ends child processes.
            int exitCode = runProcessAndGetOutput(Arrays.asList("taskkill", "/F", "/T", "/IM", "\"" + imageName + "\""), KILL_TIMEOUT_MS, output);
            logger.debug("taskkill {} exited with {}: {}", imageName, exitCode, output);
            // Exit code 128 counts as success, so killing a process that is not running is not
            // reported as an error.
            if (exitCode == 0 || exitCode == TASKKILL_NOT_FOUND) {
                return true;
            }
            logger.error("Could not kill {}: exit code {}, output: {}", imageName, exitCode, output);
        } catch (IOException e) {
            logger.error("Could not kill {}: {}", imageName, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The name of the thread's current (possibly impersonated) user; the process user off Windows.
     */
    public static String getCurrentUserName() {
        return Platform.isWindows() ? Advapi32Util.getUserName() : System.getProperty("user.name");
    }
}
