/*
 * Carries the client, dispatch, one-cut, server and web-service license keys from the previous
 * version over to the new version through LicenseRegistrationApi. Each key is read and written in
 * its own try block, so a failure on one is logged and the rest are still copied. Failures are
 * only logged, never added to the returned report.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.tools.LicenseRegistrationApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeysConfigurator extends ConfiguratorBase {
    public static final Logger logger = LoggerFactory.getLogger(LicenseKeysConfigurator.class);

    @Override
    public ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, boolean force,
            int progressStartPoint, int progressFrame, String rules) {
        final ActionReport report = new ActionReport();

        // copy client key
        try {
            // The key is read from fromVersion and written unchanged to version. If the read
            // throws, nothing is written for this key.
            final String clientLicenseKey = LicenseRegistrationApi.getClientLicense(fromVersion);
            LicenseRegistrationApi.setClientLicense(version, clientLicenseKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // copy dispatch key
        try {
            final String dispatchLicenseKey = LicenseRegistrationApi.getDispatchLicense(fromVersion);
            LicenseRegistrationApi.setDispatchLicense(version, dispatchLicenseKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // copy onecut key
        try {
            final String oneCutLicenseKey = LicenseRegistrationApi.getOneCutLicense(fromVersion);
            LicenseRegistrationApi.setOneCutLicense(version, oneCutLicenseKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // copy server key
        try {
            final String serverLicenseKey = LicenseRegistrationApi.getServerLicense(fromVersion);
            LicenseRegistrationApi.setServerLicense(version, serverLicenseKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // copy webservice key
        try {
            final String webServiceLicenseKey = LicenseRegistrationApi.getWebServiceLicense(fromVersion);
            LicenseRegistrationApi.setWebServiceLicense(version, webServiceLicenseKey);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return report;
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase version) {
        // Always true, so this step counts as configured for any version.
        return true;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase version) {

    }
}
