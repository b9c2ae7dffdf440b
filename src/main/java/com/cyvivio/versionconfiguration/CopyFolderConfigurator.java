package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configurator for copying the BPM, CyvivioRestXChange and PADServer-config folders
 * from the application data folder of the old version to the new one.
 * return mandatory = false
 */
public class CopyFolderConfigurator extends ConfiguratorBase {

    /**
     * The leading backslash is needed because these names are appended directly to the data path.
     */
    private static final String CYVIVIO_REST_XCHANGE = "\\CyvivioRestXChange";
    private static final String BPM = "\\BPM";
    private static final String PADSERVER_CONFIG = "\\PADServer-config";

    private Logger logger = LoggerFactory.getLogger(CopyFolderConfigurator.class);

    @Override
    public ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, boolean force, int progressStartPoint, int progressFrame, String rules) {
        ActionReport report = new ActionReport();

        try {
            // Both folders come from the data path with hotfix and revision. Any exception here,
            // such as from a null fromVersion, is caught below into the report.
            String source = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(fromVersion.getHotfix(), fromVersion.getRevision());
            String target = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(), version.getRevision());

            String cyvivioRestXChangeSrc = source + CYVIVIO_REST_XCHANGE;
            String cyvivioRestXChangeDst = target + CYVIVIO_REST_XCHANGE;

            String bpmSource = source + BPM;
            String bpmTarget = target + BPM;

            String padServerConfigSrc = source + PADSERVER_CONFIG;
            String padServerConfigDst = target + PADSERVER_CONFIG;

            File srcBpm = new File(bpmSource);
            File dstBpm = new File(bpmTarget);
            File srcRestXChange = new File(cyvivioRestXChangeSrc);
            File dstRestXChange = new File(cyvivioRestXChangeDst);
            File srcPADServerConfig = new File(padServerConfigSrc);
            File dstPADServerConfig = new File(padServerConfigDst);

            // Each folder is copied on its own. copyFolder records an IOException in the report,
            // so one failure does not stop the others.
            copyFolder(srcBpm, dstBpm, report);
            copyFolder(srcRestXChange, dstRestXChange, report);
            copyFolder(srcPADServerConfig, dstPADServerConfig, report);

        } catch (Exception e) {
            String fromRevision = fromVersion == null ? null : fromVersion.getRevision();
            String toRevision = version == null ? null : version.getRevision();
            logger.error("failed to copy bpm from {} to {}", fromRevision, toRevision, e);
            report.addErrorItem("failed to copy bpm from " + fromRevision + "to " + toRevision + " " + e.getMessage(), e);
        }

        return report;
    }

    /**
     * copy folder if it exists
     *
     * @param source source folder
     * @param target target folder
     * @param report gets an error item when the copy fails
     */
    private void copyFolder(File source, File target, ActionReport report) {
        try {
            if (!source.exists()) {
                // An absent source is not an error. The same message is logged for all three
                // folders.
                logger.debug("There is no bpm folder in {} ignore bpm configurator", source.getAbsolutePath());
                return;
            }
            copyDirectory(source, target, true);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            report.addErrorItem("failed to copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + " " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase version) {
        boolean ans = false;
        try {
            String path = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(),version.getRevision());
            // Only the BPM folder is checked, so a version holding only CyvivioRestXChange or
            // PADServer-config counts as not configured.
            path += BPM;
            File ver = new File(path);
            ans = ver.exists();
        } catch (Exception e) {
            // Any exception makes the answer false.
            logger.error(e.getMessage(),e);
        }
        return ans;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    /**
     * No state is kept. isVersionConfigured reads the disk on every call.
     */
    @Override
    public void fillVersionConfigurationState(VersionInfoBase version) {
    }
}
