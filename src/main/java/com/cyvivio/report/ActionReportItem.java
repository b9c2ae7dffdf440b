/*
 * Immutable report entry. toString gives the message alone, or the message followed by the
 * exception's own toString in parentheses when an exception was given.
 */
package com.cyvivio.report;

/**
 * One entry of an {@link ActionReport}: a message and, for errors, the exception that caused it.
 */
public class ActionReportItem {

	private final String msg;
	private final Exception exception;

	public ActionReportItem(String msg) {
		this(msg, null);
	}

	public ActionReportItem(String msg, Exception e) {
		this.msg = msg;
		this.exception = e;
	}

	@Override
	public String toString() {
		return exception == null ? msg : msg + " (" + exception + ")";
	}
}
