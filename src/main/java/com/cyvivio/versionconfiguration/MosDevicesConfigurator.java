/*
 * Copies the XML files in the IntegrationGateway Devices config folder from the copy-from
 * revision's CyvivioPlus tree into the actioned revision's tree, creating the target folder first.
 * configureVersion builds both paths from the same template. copyFilesWithReport then lists the
 * matching files and hands each one to the base class copy, recording per-file failures without
 * stopping. This configurator is not mandatory and reports every version as configured, so it
 * never affects MainConfigurator's configured check.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MosDevicesConfigurator extends ConfiguratorBase {
    /**
     * The %s takes the CyvivioPlus path for a revision; the separators are Windows-style.
     */
    private static final String MOS_DEVICES_FOLDER = "%s\\bin\\java\\IntegrationGateway1.5\\config\\Devices";

    MosDevicesConfigurator() {
    }

    @Override
    public ActionReport configureVersion(
            VersionInfoBase actionedVersion, VersionInfoBase copyFromVersion, boolean deleteExisting, int progressStartPoint, int progressFrame, String configurationRules
    ) {
        ActionReport actionReport = new ActionReport();
        if (actionedVersion.getRevision().equals(copyFromVersion.getRevision())) {
            actionReport.addWarnItem("[MosDevicesConfigurator] Version " + actionedVersion.getRevision() + " was not configured (source and target versions are equal)");
            return actionReport;
        }
        try {
            // The target is resolved and created before the source is examined, so a missing
            // source still leaves an empty Devices folder behind.
            File toDir = new File(String.format(MOS_DEVICES_FOLDER, CyvivioDirectories.getCyvivioPlusPath(actionedVersion.getRevision())));
            if (!toDir.exists()) {
                FileUtils.forceMkdir(toDir);
            }

            File fromDir = new File(String.format(MOS_DEVICES_FOLDER, CyvivioDirectories.getCyvivioPlusPath(copyFromVersion.getRevision())));

            actionReport.addInfoItem("[MosDevicesConfigurator] - Copying Mos devices settings from " + fromDir.getAbsolutePath() + " to " + toDir.getAbsolutePath());
            // deleteExisting is passed unchanged to the base class copy for each file.
            copyFilesWithReport(actionedVersion.getRevision(), fromDir, toDir.getAbsolutePath(), new AllConfigFilesFilter(), deleteExisting, actionReport);
            actionReport.addInfoItem("[MosDevicesConfigurator] - Done Copying Mos devices settings ");
        } catch (Exception e) {
            actionReport.addErrorItem("[MosDevicesConfigurator] Could not configure version " + actionedVersion.getRevision() + ". Error: " + e.getMessage(), e);
        }
        return actionReport;
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase versionInfoBase) {
        return true;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase versionInfoBase) {
    }

    private void copyFilesWithReport(String actionedVersion, File fromDir, String toDir, FilenameFilter filenameFilter, boolean
            deleteExisting, ActionReport actionReport) throws IOException {
        // listFiles returns only direct children, so subfolders are not copied. It returns null
        // when the path is not a directory or cannot be read.
        File[] fileList = fromDir.listFiles(filenameFilter);
        if (fileList == null) {
            throw new IOException("[MosDevicesConfigurator] Source dir " + fromDir + " does not exist, or not a directory. Exists: " + fromDir.exists() + ", isDirectory: " + fromDir.isDirectory());
        }

        for (File sourceFile : fileList) {
            try {
                copy(toDir, sourceFile, deleteExisting);
            } catch (IOException e) {
                actionReport.addErrorItem("[MosDevicesConfigurator] Could not copy file: " + sourceFile + ", to: " + toDir + ", while configuring version " + actionedVersion + ". Error: " + e.getMessage(), e);
            }
        }
    }

    private static class AllConfigFilesFilter implements FilenameFilter {
        private static final String XML_SUFFIX = ".xml";

        @Override
        public boolean accept(File dir, String name) {
            // The match ignores case: for example, "Device1.XML" is accepted while
            // "Device1.xml.bak" is not.
            return name.toLowerCase().endsWith(XML_SUFFIX);
        }
    }
}
