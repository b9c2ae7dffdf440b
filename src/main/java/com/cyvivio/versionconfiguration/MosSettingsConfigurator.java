/*
 * Copies the top-level XML files of the IntegrationGateway config folder from the copy-from
 * revision's CyvivioPlus tree to the actioned revision's tree, creating the target folder if
 * needed. It follows the same flow as the Devices copier. Both paths are built from one template,
 * the matching files are listed, and each file is copied through the base class, with failures
 * recorded per file. This configurator is not mandatory and always reports a version as
 * configured.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MosSettingsConfigurator extends ConfiguratorBase {
    /**
     * %s takes the CyvivioPlus path for a revision. The Devices subfolder under this path is
     * copied by MosDevicesConfigurator, not here.
     */
    private static final String CONFIG_PATH = "%s\\bin\\java\\IntegrationGateway1.5\\config";

    MosSettingsConfigurator() {
    }

    @Override
    public ActionReport configureVersion(
            VersionInfoBase actionedVersion,
            VersionInfoBase copyFromVersion,
            boolean deleteExisting,
            int progressStartPoint,
            int progressFrame,
            String configurationRules
    ) {
        ActionReport actionReport = new ActionReport();
        if (actionedVersion.getRevision().equals(copyFromVersion.getRevision())) {
            actionReport.addWarnItem("[MosSettingsConfigurator] Version " + actionedVersion.getRevision() + " was not configured (source and target versions are equal)");
            return actionReport;
        }
        try {
            // The target folder is created before the source is checked, so it exists even when
            // the copy later fails on a missing source.
            File toDir = new File(String.format(CONFIG_PATH, CyvivioDirectories.getCyvivioPlusPath(actionedVersion.getRevision())));
            if (!toDir.exists()) {
                FileUtils.forceMkdir(toDir);
            }

            File fromDir = new File(String.format(CONFIG_PATH, CyvivioDirectories.getCyvivioPlusPath(copyFromVersion.getRevision())));
            actionReport.addInfoItem("[MosSettingsConfigurator] - Copying Mos settings from " + fromDir.getAbsolutePath() + " to " + toDir.getAbsolutePath());
            // deleteExisting is forwarded to the base class copy for every matching file.
            copyFilesWithReport(actionedVersion.getRevision(), fromDir, toDir.getAbsolutePath(), new AllConfigFilesFilter(), deleteExisting, actionReport);
            actionReport.addInfoItem("[MosSettingsConfigurator] - Done Copying Mos settings ");
        } catch (Exception e) {
            // Collects setup failures and the missing-source IOException into one error item.
            // Per-file errors were already added inside copyFilesWithReport.
            actionReport.addErrorItem("[MosSettingsConfigurator] Could not configure version " + actionedVersion.getRevision() + ". Error: " + e.getMessage(), e);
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

    private void copyFilesWithReport(String actionedVersion,
                                     File fromDir,
                                     String toDir,
                                     FilenameFilter filenameFilter,
                                     boolean deleteExisting,
                                     ActionReport actionReport) throws IOException {
        // Only immediate entries are listed, so the Devices folder and any other subfolder are
        // skipped. A null result means fromDir is not a readable directory, and the throw aborts
        // the whole copy through the caller's catch.
        File[] fileList = fromDir.listFiles(filenameFilter);
        if (fileList == null) {
            throw new IOException("[MosSettingsConfigurator] Source dir " + fromDir + " does not exist, or not a directory. Exists: " + fromDir.exists() + ", isDirectory: " + fromDir.isDirectory());
        }
        for (File sourceFile : fileList) {
            try {
                copy(toDir, sourceFile, deleteExisting);
            } catch (IOException e) {
                actionReport.addErrorItem("[MosSettingsConfigurator] Could not copy file: " + sourceFile + ", to: " + toDir + ", while configuring version " + actionedVersion + ". Error: " + e.getMessage(), e);
            }
        }
    }

    private static class AllConfigFilesFilter implements FilenameFilter {
        private static final String XML_SUFFIX = ".xml";

        @Override
        public boolean accept(File dir, String name) {
            // The match ignores case: "Gateway.XML" passes, while a folder named "Devices" does
            // not.
            return name.toLowerCase().endsWith(XML_SUFFIX);
        }
    }
}
