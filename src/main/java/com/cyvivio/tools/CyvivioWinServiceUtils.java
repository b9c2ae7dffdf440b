/*
 * Stops and starts two Windows services by running "net stop" and "net start" through cmd. The
 * stop methods wait for the command and ignore its exit code. startService reads the merged
 * output, waits for the process, and turns the exit code and text into a StartServiceResult.
 */
package com.cyvivio.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of functions to control Windows services.
 */
public class CyvivioWinServiceUtils {
	private static final Logger logger = LoggerFactory.getLogger(CyvivioWinServiceUtils.class);
	
	public static void stopCyvivioService() {
		try {
			ProcessBuilder p = new ProcessBuilder("cmd", "/c", "net stop " + "CyvivioService");
			p.start().waitFor();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			// Restores the interrupt flag so callers further up the stack can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	public static void stopNameServerService() {
		try {
			ProcessBuilder p = new ProcessBuilder("cmd", "/c", "net stop " + "CyvivioNameServiceServer");
			p.start().waitFor();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	public static StartServiceResult startCyvivioService() {
		return startService("CyvivioService");
	}

	public static StartServiceResult startNameServer() {
		return startService("CyvivioNameServiceServer");
	}

	private static StartServiceResult startService(String serviceName) {
		try {
			Process process = new ProcessBuilder("cmd", "/c", String.format("net start %s", serviceName)).redirectErrorStream(true).start();
			StringBuilder logs = new StringBuilder();

			// The output is drained before waitFor so the child cannot block on a full pipe; lines
			// are appended with no separator between them.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					logs.append(line);
				}
			}

			process.waitFor();

			// Exit code 2 with the "already been started" text counts as success, so starting a
			// running service yields true; any code other than 0, including 2 with other text,
			// yields false.
			if (process.exitValue() == 2 && logs.toString().contains("The requested service has already been started")) {
				return new StartServiceResult(true, logs.toString());
			} else {
				return new StartServiceResult(process.exitValue() == 0, logs.toString());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A failure to launch the process or read its output yields false with empty output.
			return new StartServiceResult(false, "");
		}
	}

}
