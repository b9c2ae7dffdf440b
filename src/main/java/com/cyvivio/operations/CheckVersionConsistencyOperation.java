/*
 * Checks whether an installed version's data folder holds two mandatory files and whether five
 * license keys can be read, recording each finding in a VersionConsistencyReport. Callers read the
 * findings through getReport after operationLogic has run. The operation itself always returns
 * "true", so problems show up only in the report. The static getLicense turns each key lookup into
 * a Pair with the key in first, or a problem text in second.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.tools.CouldNotReadLicenseException;
import com.cyvivio.tools.LicenseRegistrationApi;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.Pair;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This operation check if Version folders contains mandatory files and license keys,
 * in other words if version installation completed well.
 *
 */
public class CheckVersionConsistencyOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(CheckVersionConsistencyOperation.class);
    /**
     * Upper bound, in characters, for the unexpected-exception text that getLicense stores as a
     * problem.
     */
    private static final int MAX_ERR_MESSAGE_LEN = 160;

    private final VersionConsistencyReport report = new VersionConsistencyReport();
    private File dataFolder;
    private VersionStatus status;

    public CheckVersionConsistencyOperation(String cyvivioSite, String version, String hotfix, String revision, VersionStatus status, long maxTimeExecutionSec) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        // The data folder is the program-data path with "." and the revision appended; for
        // revision "5" and a base path P it is "P.5".
        this.dataFolder = new File(String.format("%s.%s", CyvivioDirectories.getProgramDataDir(hotfix, revision), revision));
        this.status = status;
    }

    public VersionConsistencyReport getReport() {
        return report;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);

        checkVersionConsistency();

        // Returns "true" whatever the checks found.
        return String.valueOf(true);
    }

    private void checkVersionConsistency() {
        // A missing data folder makes both mandatory-file results false.
        report.setConfigIni(checkMandatoryFile("config.ini"));
        report.setCyvivioServiceXml(checkMandatoryFile("CyvivioService.xml"));

        // One VersionInfoBase built from this operation's fields is shared by all five license
        // lookups.
        VersionInfoBase versionInfoBase = new VersionInfoBase();
        versionInfoBase.setVersion(version);
        versionInfoBase.setHotfix(hotfix);
        versionInfoBase.setRevision(revision);
        versionInfoBase.setStatus(status);

        report.setServerLicenseAndProblem(getLicense(versionInfoBase, LicenseRegistrationApi::getServerLicense));
        report.setDispatchLicenseAndProblem(getLicense(versionInfoBase, LicenseRegistrationApi::getDispatchLicense));
        report.setOneCutLicenseAndProblem(getLicense(versionInfoBase, LicenseRegistrationApi::getOneCutLicense));
        report.setWebServiceLicenseAndProblem(getLicense(versionInfoBase, LicenseRegistrationApi::getWebServiceLicense));
        report.setClientLicenseAndProblem(getLicense(versionInfoBase, LicenseRegistrationApi::getClientLicense));
    }

    /**
     * Starts from ("", ""): a non-empty key fills first, and every failure leaves first empty and
     * describes the problem in second.
     */
    public static Pair<String, String> getLicense(VersionInfoBase versionInfoBase, LicenseFunction<VersionInfoBase, String> function) {
        Pair<String, String> result = new Pair<>("", "");

        try {
            String licenseKey = function.apply(versionInfoBase);
            if (licenseKey.isEmpty()) {
                result.setSecond("Key is empty");
            } else {
                result.setFirst(licenseKey);
            }
        } catch (CouldNotReadLicenseException e) {
            // Read failures are classified by the exception's cause: a missing file, a missing
            // registry key, or anything else.
            if (e.getCause() instanceof FileNotFoundException) {
                result.setSecond("Can not read key, [CyvivioConfigurations.db] not found");
            } else if (e.getCause() instanceof RegKeyDoesNotExistException) {
                result.setSecond("Key does not exist");
            } else {
                // A cause of IOException gives "Cannot read key [Read operation throw
                // IOException]", and no cause gives "Cannot read key []".
                result.setSecond(String.format("Cannot read key [%s]", e.getCause() == null ? "" : String.format("Read operation throw %s", e.getCause().getClass().getSimpleName())));
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            logger.error(errMsg, e);
            // The message is cut to at most 160 characters and each single quote is doubled, so
            // "it's" is stored as "it''s".
            result.setSecond(errMsg.substring(0, Integer.min(MAX_ERR_MESSAGE_LEN, errMsg.length())).replace("'", "''"));
        }

        return result;
    }

    private boolean checkMandatoryFile(String fileName) {
        return dataFolder.exists() && new File(dataFolder, fileName).exists();
    }

    @FunctionalInterface
    public interface LicenseFunction<T, R> {
        R apply(T t) throws CouldNotReadLicenseException;
    }
}
