/*
 * Every 60 seconds, after a 30-second start delay, checks each installed version for its data
 * files and licenses. generateReport builds a VersionConsistencyReport for each version, keys it
 * by qualifiedName and compares it with the copy kept in sentReports. A report is sent only when
 * it differs from the last one sent for that version. The map is touched only by the executor's
 * single thread, and its entries remain after a version is no longer installed.
 */
package com.cyvivio.watchdogs;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.CheckVersionConsistencyOperation;
import com.cyvivio.protocol.VersionConsistencyAutoReportMessage;
import com.cyvivio.tools.LicenseRegistrationApi;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionsConsistencyObserver implements AutoCloseable {
    protected static final Logger logger = LoggerFactory.getLogger(VersionsConsistencyObserver.class);
    private static final long PERIOD_IN_SECONDS = 60L;
    private DisAgentImpl agent;
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    /**
     * Holds the last report sent for each qualified version name; reports are compared with their
     * equals method.
     */
    private Map<String, VersionConsistencyReport> sentReports = new HashMap<>();

    public VersionsConsistencyObserver(DisAgentImpl agent) {
        this.agent = agent;
        // A run that throws is logged and the schedule goes on.
        executorService.scheduleAtFixedRate(new LoggedRunnable(this::generateReport), 30, PERIOD_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void generateReport() {
        OperationIDStorage.clearOperationId();
        for (VersionInfoBase versionInfoBase : new CyvivioVersionInfoReader().getInstalledVersions()) {
            VersionConsistencyReport report = new VersionConsistencyReport();
            // The data folder is the program data path followed by "." and the revision, so base X
            // and revision 100 give X.100. Both file flags are false when the folder is absent.
            File dataFolder = new File(String.format("%s.%s", CyvivioDirectories.getProgramDataDir(versionInfoBase.getHotfix(), versionInfoBase.getRevision()), versionInfoBase.getRevision()));
            boolean dataFolderExists = dataFolder.exists();
            report.setConfigIni(dataFolderExists && new File(dataFolder, "config.ini").exists());
            report.setCyvivioServiceXml(dataFolderExists && new File(dataFolder, "CyvivioService.xml").exists());
            // Each of the five license checks uses the same getLicense call and differs only in
            // the lookup passed to it.
            report.setServerLicenseAndProblem(CheckVersionConsistencyOperation.getLicense(versionInfoBase, LicenseRegistrationApi::getServerLicense));
            report.setDispatchLicenseAndProblem(CheckVersionConsistencyOperation.getLicense(versionInfoBase, LicenseRegistrationApi::getDispatchLicense));
            report.setOneCutLicenseAndProblem(CheckVersionConsistencyOperation.getLicense(versionInfoBase, LicenseRegistrationApi::getOneCutLicense));
            report.setWebServiceLicenseAndProblem(CheckVersionConsistencyOperation.getLicense(versionInfoBase, LicenseRegistrationApi::getWebServiceLicense));
            report.setClientLicenseAndProblem(CheckVersionConsistencyOperation.getLicense(versionInfoBase, LicenseRegistrationApi::getClientLicense));
            String versionName = qualifiedName(versionInfoBase);
            // A version with no entry yet is compared against null, which equals treats as
            // unequal, so its first report is always sent.
            if (!report.equals(sentReports.get(versionName))) {
                sentReports.put(versionName, report);
                VersionConsistencyAutoReportMessage versionConsistencyAutoReportMessage = new VersionConsistencyAutoReportMessage(versionInfoBase);
                versionConsistencyAutoReportMessage.setHost(agent.getHostName());
                versionConsistencyAutoReportMessage.setAgentDate(new Date());
                versionConsistencyAutoReportMessage.setReport(report);
                agent.sendOperationResponseToServer(versionConsistencyAutoReportMessage);
            }
        }
    }

    @Override
    public void close() {
        executorService.shutdown();
    }

    private String qualifiedName(VersionInfoBase versionInfoBase) {
        String version = versionInfoBase.getVersion();
        String revision = versionInfoBase.getRevision();
        if (version != null && revision != null) {
            String hotfix = versionInfoBase.getHotfix();
            return String.format("%s%s.%s", version, hotfix == null || hotfix.isEmpty() || hotfix.equals("null") ? "" : "." + hotfix, revision);
        } else {
            return "";
        }
    }
}
