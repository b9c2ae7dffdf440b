/*
 * Copies the Web Space configuration directory from the copy-from revision's data folder to the
 * actioned revision's data folder, using the base class directory copy. The source is looked up
 * first under the current folder name and then under the older one. The target always uses the
 * current name, so an old-layout source is renamed during the copy. A source with neither folder
 * is skipped, and the report comes back empty. This configurator is not mandatory and always
 * reports a version as configured.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSpaceConfigurator extends ConfiguratorBase {

    private Logger logger = LoggerFactory.getLogger(WebSpaceConfigurator.class);

    private static final String WEB_SPACE_DATA_DIR_NAME = "webspace-config";
    private static final String WEB_SPACE_DATA_DIR_NAME_OLD = "WebSpaceData";

    WebSpaceConfigurator() {
    }

    @Override
    public ActionReport configureVersion(
            VersionInfoBase actionedVersion, VersionInfoBase copyFromVersion, boolean deleteExisting, int progressStartPoint, int progressFrame, String configurationRules) {
        logger.debug("[WebSpaceConfigurator]  - Started, configuring version {} from version {}", actionedVersion.getRevision(), copyFromVersion);
        ActionReport actionReport = new ActionReport();
        if (actionedVersion.getRevision().equals(copyFromVersion.getRevision())) {
            actionReport.addWarnItem("[WebSpaceConfigurator] Version " + actionedVersion.getRevision() + " was not configured (source and target versions are equal)");
            return actionReport;
        }
        try {

            // The data path depends on both the hotfix and the revision of the source version.
            File fromDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(copyFromVersion.getHotfix(), copyFromVersion.getRevision()), WEB_SPACE_DATA_DIR_NAME);
            if (!fromDir.exists()) {
                logger.debug("[WebSpaceConfigurator]  - No {} directory for the source version. Checking for {}", WEB_SPACE_DATA_DIR_NAME, WEB_SPACE_DATA_DIR_NAME_OLD);
                fromDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(copyFromVersion.getHotfix(), copyFromVersion.getRevision()), WEB_SPACE_DATA_DIR_NAME_OLD);
                // The early return hands back an empty report with no warning, so MainConfigurator
                // treats the skip as success.
                if (!fromDir.exists()) {
                    logger.debug("[WebSpaceConfigurator]  - No Web Space data for the source version. Skipping.");
                    //No such directory in source, do nothing;
                    return actionReport;
                }
            }

            // The current name is used even when the source was found under the older name. For
            // example, a source "WebSpaceData" is copied into "webspace-config".
            File toDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(actionedVersion.getHotfix(), actionedVersion.getRevision()), WEB_SPACE_DATA_DIR_NAME);
            // deleteExisting is passed on unchanged to the base class copyDirectory.
            copyDirectory(fromDir, toDir, deleteExisting);


        } catch (Exception e) {
            // Path lookup failures and copyDirectory failures both end here as a single error
            // item.
            actionReport.addErrorItem("[WebSpaceConfigurator] Could not configure version " + actionedVersion.getRevision() + ". Error: " + e.getMessage(), e);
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
    public void fillVersionConfigurationState(VersionInfoBase versionInfo) {
    }
}
