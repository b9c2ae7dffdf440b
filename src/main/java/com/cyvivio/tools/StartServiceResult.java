/*
 * Immutable pair of a boolean outcome and a log string, both fixed at construction.
 */
package com.cyvivio.tools;

public class StartServiceResult {
    private final boolean executionResult;
    private final String logs;

	public StartServiceResult(boolean res, String logs) {
		this.executionResult = res;
		this.logs = logs;
	}

	public boolean isExecutionResult() {
		return executionResult;
	}

	public String getLogs() {
		return logs;
	}
}
