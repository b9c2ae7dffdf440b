/*
 * Launches an external converter with the source and target database paths to copy the Cyvivio key
 * under HKEY_LOCAL_MACHINE between two revisions' SQLite registry databases. VersionRegistryTools
 * instances supply the database file paths and are closed through try-with-resources.
 * configureVersion records tool failures in the report, then adds a summary item based on the
 * report's error list and a didCopy flag. isVersionConfigured checks whether the revision's own
 * database holds the Cyvivio key and returns false on any error. This configurator is not
 * mandatory, so MainConfigurator leaves it out of its check.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.VersionRegistryTools;
import com.cyvivio.utilities.WindowsUtils;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the registry subtree between the two revisions' SQLite registry files by running
 * RegistryCyvivioToSQLite.exe.
 */
public class RegistryConfigurator extends ConfiguratorBase {

    public static final Logger logger = LoggerFactory.getLogger(RegistryConfigurator.class);

    /**
     * The same key is passed as both source and target key, so the subtree lands at an identical
     * path in the target database.
     */
    private static final String CYVIVIO_ACTIVE_VERSION_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio";
    private static final String SOURCE_KEY = "--source-key";
    private static final String TARGET_KEY = "--target-key";
    /**
     * Wraps each value in double quotes so that a path containing spaces stays a single argument
     * for the Windows tool.
     */
    private static final String WRAPPED_CMD_OPTION_KEY = "\"%s\"";

    RegistryConfigurator() {
    }

    /**
     * Uses the RegistryCyvivioToSQLite.exe utility to copy the registry keys
     * from the copy-from version's registry database to the actioned version's one.
     */
    @Override
    public ActionReport configureVersion(
            VersionInfoBase versionInfo,
            VersionInfoBase copyFromVersion, boolean deleteExisting,
            int progressStartPoint,
            int progressFrame,
            String configurationRules
    ) {
        ActionReport actionReport = new ActionReport();
        if (versionInfo.getRevision().equals(copyFromVersion.getRevision())) {
            actionReport.addWarnItem("[RegistryConfigurator] Version " + versionInfo.getRevision() + " was not configured (source and target versions are equal)");
            return actionReport;
        }

        try {
            // copyRegWithReport catches its own exceptions and returns false instead, so the outer
            // catch only sees failures from the revision lookups or the summary step.
            boolean didCopy = copyRegWithReport(versionInfo.getRevision(), copyFromVersion.getRevision(), actionReport);
            addSummaryItem(versionInfo.getRevision(), copyFromVersion.getVersion(), actionReport, didCopy);
        } catch (Exception e) {
            actionReport.addErrorItem("[RegistryConfigurator] Could configure registry for version " + versionInfo.getRevision() + ", from version " + copyFromVersion.getRevision(), e);
        }

        return actionReport;
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase versionInfoBase) {
        boolean ans;
        // The key name is built for the same revision whose database is opened. A failure to open
        // or query the database counts as not configured.
        try (VersionRegistryTools versionRegistryTools = new VersionRegistryTools(versionInfoBase.getRevision())) {
            ans = versionRegistryTools.keyExists(versionRegistryTools.buildCyvivioKeyNameAtLocalMachine(versionInfoBase.getRevision()));
        } catch (Exception e) {
            ans = false;
        }

        return ans;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase versionInfo) {
    }

    private boolean copyRegWithReport(String actionedVersion, String copyFromVersion, ActionReport actionReport) {
        boolean didCopy = false;
        StringBuilder registryToolOutput = new StringBuilder();
        Path pathToRegTool;

        // Both tool objects are opened only to read their database paths, and both are closed once
        // the external tool returns or fails.
        try (VersionRegistryTools fromRegistryTools = new VersionRegistryTools(copyFromVersion);
             VersionRegistryTools toRegistryTools = new VersionRegistryTools(actionedVersion)
        ) {

            // The path is resolved against the working directory, so the process must start from
            // the folder that contains batches.
            pathToRegTool = FileSystems.getDefault().
                    getPath(new File(System.getProperty("user.dir"), "/batches/RegistryCyvivioToSQLite.exe").getAbsolutePath());

            List<String> startUtilityCmd = Arrays.asList(
                    String.format(WRAPPED_CMD_OPTION_KEY, pathToRegTool.toAbsolutePath().toString()),
                    "--source-sqlite",
                    String.format(WRAPPED_CMD_OPTION_KEY, fromRegistryTools.getPathToDbFile()),
                    SOURCE_KEY,
                    String.format(WRAPPED_CMD_OPTION_KEY, CYVIVIO_ACTIVE_VERSION_KEY),
                    "--target-sqlite",
                    String.format(WRAPPED_CMD_OPTION_KEY, toRegistryTools.getPathToDbFile()),
                    TARGET_KEY,
                    String.format(WRAPPED_CMD_OPTION_KEY, CYVIVIO_ACTIVE_VERSION_KEY),
                    "--merge",
                    "false"
            );

            // The list is joined with commas only for the log line; the list itself is what gets
            // executed.
            String commandAsString = String.join(",", startUtilityCmd);


            logger.info("registry config cmd: {}", commandAsString);
            // Output is appended to registryToolOutput, which is also put into the error item if
            // the run throws, so partial output is kept.
            WindowsUtils.runProcessAndGetOutput(startUtilityCmd, 0L, registryToolOutput);
            logger.info("registry config cmd output: {}", registryToolOutput);

            // Reached only when the tool run returned without throwing.
            didCopy = true;
        } catch (Exception e) {
            actionReport.addErrorItem("[RegistryConfigurator] Could not copy registry info from " + copyFromVersion + " to " + actionedVersion + " " + registryToolOutput, e);
        }
        return didCopy;
    }

    private void addSummaryItem(String version, String copiedFromVersion, ActionReport actionReport, boolean didCopy) {
        // Looks at the whole report's error list, so an error added by copyRegWithReport produces
        // a second error item with no exception attached.
        if (!actionReport.getErrorList().isEmpty()) {
            actionReport.addErrorItem("[RegistryConfigurator] Registry keys was not copied successfully from version " + copiedFromVersion + " to version " + version, null);
        } else {
            if (didCopy) {
                actionReport.addInfoItem("[RegistryConfigurator] Registry keys copied from version " + copiedFromVersion + " to version " + version + " successfully");
            } else {
                actionReport.addInfoItem("[RegistryConfigurator] No registry key was copied to version " + version + ", no key was missing.");
            }
        }
    }

}
