/*
 * Collects error, warning and info messages in three separate lists and logs each one through
 * SLF4J at the matching level when it is added. addReport merges another report into this one, and
 * toString prints all three lists.
 */
package com.cyvivio.report;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the listing of the Errors, Warnings and Info messages.
 */
public class ActionReport {

	public static final Logger logger = LoggerFactory.getLogger(ActionReport.class);

	/**
	 * Each list keeps items in the order they were added; the lists start empty and no method here
	 * removes items.
	 */
	private List<ActionReportItem> errorList = new ArrayList<>();
	private List<ActionReportItem> infoList = new ArrayList<>();
	private List<ActionReportItem> warnList = new ArrayList<>();

	public void addErrorItem(String msg, Exception e) {
		logger.error("[ActionReport] Error added: {}", msg, e);
		errorList.add(new ActionReportItem(msg, e));
	}

	public void addInfoItem(String msg) {
		logger.info("[ActionReport] Info added: {}", msg);
		infoList.add(new ActionReportItem(msg));
	}

	public void addWarnItem(String msg) {
		logger.warn("[ActionReport] Warning added: {}", msg);
		warnList.add(new ActionReportItem(msg));
	}

	public List<ActionReportItem> getErrorList() {
		return errorList;
	}

	private List<ActionReportItem> getInfoList() {
		return infoList;
	}

	private List<ActionReportItem> getWarnList() {
		return warnList;
	}

	/**
	 * Appends the other report's items after this report's own, list by list, so an error stays an
	 * error; the other report is read but not changed.
	 */
	public void addReport(ActionReport other) {
		errorList.addAll(other.getErrorList());
		warnList.addAll(other.getWarnList());
		infoList.addAll(other.getInfoList());
	}

	@Override
	public String toString() {
		return "[ActionReport: Errors=" + errorList + ", Warnings=" + warnList + ", Info=" + infoList + "]";
	}
}
