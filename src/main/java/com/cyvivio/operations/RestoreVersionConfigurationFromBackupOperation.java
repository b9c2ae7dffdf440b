/*
 * Restores a version's configuration by copying the "backup" subdirectory of that revision's data
 * folder back over the folder itself, with Commons IO keeping file dates. The data folder is
 * resolved once in the constructor from the hotfix and revision. The result is "true" only when
 * the backup directory exists and the copy finishes without IOException; a missing backup yields
 * "false" with no error logged.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreVersionConfigurationFromBackupOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(RestoreVersionConfigurationFromBackupOperation.class);
    private File versionPath;

    public RestoreVersionConfigurationFromBackupOperation(String cyvivioSite, VersionInfoBase version, long maxTimeExecutionSec) {
        super(cyvivioSite, version.getVersion(), version.getHotfix(), version.getRevision(), maxTimeExecutionSec);
        // The backup is looked up inside this folder, so it must already exist under the
        // revision's data path.
        this.versionPath = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(), version.getRevision()));
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Restore Version Configuration from Backup", cyvivioSite, version, hotfix, revision, 0);
        File backup = new File(versionPath, "backup");
        boolean result = false;
        // Both checks are needed: a plain file named backup is skipped and the result stays false.
        if (backup.exists() && backup.isDirectory()) {
            try {
                // Files from backup overwrite same-named files in versionPath; files present only
                // in versionPath are left in place.
                FileUtils.copyDirectory(backup, versionPath, true);
                result = true;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - Restore Version Configuration from Backup", cyvivioSite, version, hotfix, revision, 0);
        return String.valueOf(result);
    }
}
