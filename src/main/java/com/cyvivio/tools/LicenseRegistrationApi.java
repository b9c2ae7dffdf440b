/*
 * Reads and writes per-product license strings, stored as the OperationKey value under a License
 * branch below the Cyvivio registry root. Each public getter and setter fixes the product name and
 * delegates to getLicence or setLicense. Those open a KeyRegistryWrapper for the installation, so
 * the same paths work against the Windows registry or the SQLite database. A write creates the key
 * if it is missing, skips it if the trimmed stored value already matches, and otherwise modifies
 * it. Read failures become CouldNotReadLicenseException; write failures become
 * CouldNotModifyLicenseKeyException or CouldNotCreateLicenseException.
 */
package com.cyvivio.tools;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intermediate layer for accessing Cyvivio registry.
 */
public class LicenseRegistrationApi {
	private static Logger logger = LoggerFactory.getLogger(LicenseRegistrationApi.class);

	/**
	 * Product names used as the last path segment; WebService is only written, never read by the
	 * getters here.
	 */
	private static final String DISPATCH_SERVER = "DispatchServer";
	private static final String CYVIVIO_PLUS_CLIENT = "CyvivioPlusClient";
	private static final String CYVIVIO_PLUS_SERVER = "CyvivioPlusServer";
	private static final String ONE_CUT = "OneCut";
	private static final String WEB_SERVICE = "WebService";
	private static final String CYVIVIO_SOAP_API = "CyvivioSoapApi";
	private static final String OPERATION_KEY = "OperationKey";
	/**
	 * Root for all license paths; a version suffix is appended directly to it, so revision
	 * "276729" gives HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio.276729.
	 */
	private static final String CYVIVIO_KEY_ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio";
	private static final String LICENSE_KEY = "\\license\\";

	private LicenseRegistrationApi() {
	}

	public static String getClientLicense(VersionInfoBase installationDescriptor) throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, CYVIVIO_PLUS_CLIENT);
	}

	/**
	 * Each setter opens the backend twice: once to probe for a versioned branch and once to write.
	 */
	public static void setClientLicense(VersionInfoBase installationDescriptor, String licenseValue) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, CYVIVIO_PLUS_CLIENT);
	}

	public static String getServerLicense(VersionInfoBase installationDescriptor) throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, CYVIVIO_PLUS_SERVER);

	}

	public static void setServerLicense(VersionInfoBase installationDescriptor, String licenseValue) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, CYVIVIO_PLUS_SERVER);
	}

	public static String getOneCutLicense(VersionInfoBase installationDescriptor) throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, ONE_CUT);
	}

	public static String getWebServiceLicense(VersionInfoBase installationDescriptor) throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, CYVIVIO_SOAP_API);
	}

	public static void setOneCutLicense(VersionInfoBase installationDescriptor, String licenseValue) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, ONE_CUT);

	}

	/**
	 * This license is written under both WebService and CyvivioSoapApi, but reads use CyvivioSoapApi
	 * only. If the first write throws, the second is not attempted.
	 */
	public static void setWebServiceLicense(VersionInfoBase installationDescriptor, String licenseValue) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, WEB_SERVICE);
		setLicense(installationDescriptor, licenseValue, CYVIVIO_SOAP_API);
	}

	public static String getDispatchLicense(VersionInfoBase installationDescriptor) throws CouldNotReadLicenseException {
		return getLicence(installationDescriptor, DISPATCH_SERVER);
	}

	public static void setDispatchLicense(VersionInfoBase installationDescriptor, String licenseValue) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException {
		setLicense(installationDescriptor, licenseValue, DISPATCH_SERVER);
	}

	private static String getActiveVersionPath(VersionInfoBase version) {
		VersionStatus status = version.getStatus();
		// Active or running versions read from the unsuffixed root, others from the branch named
		// with their revision; for revision "276729" the suffix is ".276729".
		if (status == VersionStatus.ACTIVE || status == VersionStatus.RUNNING) {
			return "";
		}
		return "." + version.getRevision();
	}

	/**
	 * Obtains the current Cyvivio License from a local computer
	 * 
	 * @param installationDescriptor Version info
	 * @param licenseType            The type of license to get, e.g. initialized in the
	 *                               constants above
	 * @return The license that was found in the reg key
	 * @throws CouldNotReadLicenseException In case of failure to read the license.
	 */
	private static String getLicence(VersionInfoBase installationDescriptor, String licenseType) throws CouldNotReadLicenseException {
		final String regKeyPath = CYVIVIO_KEY_ROOT;

		logger.info("read license from {}", regKeyPath);
		try {
			try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
				// Only the Windows registry gets the version suffix; SQLite always reads under the
				// bare root. For a Windows install with revision "276729" that is neither active
				// nor running, OneCut reads from
				// HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio.276729\License\OneCut.
				String licenseRegPath = regKeyPath.concat(keyRegistry.isWinRegistry() ? getActiveVersionPath(installationDescriptor) : "").concat("\\License\\").concat(licenseType);

				String readRes;

				readRes = keyRegistry.readRegistry(licenseRegPath, OPERATION_KEY);

				// The trimmed copy is only logged; the value is returned as read, so an empty
				// value comes back as an empty string rather than an exception.
				if (!readRes.isEmpty()) {
					String result = readRes.trim();
					logger.debug("license of {} is: {}", licenseRegPath, result);
				} else {
					logger.warn("license of {} is Empty!!!", licenseRegPath);
				}
				return readRes;
			}
		} catch (RegKeyDoesNotExistException e) {
			logger.trace("The {} key is missing: {}", licenseType, e.getMessage());
			throw new CouldNotReadLicenseException("The " + licenseType + " key is missing: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CouldNotReadLicenseException("Reading " + licenseType + " key Caused Interrupted Exception: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new CouldNotReadLicenseException("Reading " + licenseType + " key Caused IOException: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the Cyvivio License in the appropriate Cyvivio registry reg key specific to each version
	 * 
	 * @param installationDescriptor the version we are installing
	 * @param licenseValue           the license value we are registering
	 * @param licenseType            the type of the license: DispatchServer/CyvivioPlusClient/CyvivioPlusServer/OneCut...
	 * @throws CouldNotModifyLicenseKeyException Returned if the configuration db is missing or cannot be opened
	 * @throws CouldNotCreateLicenseException    Returned if writing the license key fails
	 */
	private static void setLicense(VersionInfoBase installationDescriptor, String licenseValue, String licenseType) throws CouldNotModifyLicenseKeyException, CouldNotCreateLicenseException {
		final String regKeyPath = CYVIVIO_KEY_ROOT;

		logger.info("save license to {}", regKeyPath);

		// Probe key for the versioned branch, for example
		// HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio.276729 for revision "276729".
		String key = regKeyPath.concat("." + installationDescriptor.getRevision());
		boolean brunchExist = true;

		try (KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor)) {
			// The versioned branch is used only for the Windows registry and only when
			// "Cyvivio.<revision>" exists. SQLite always writes under the unsuffixed root. Unlike
			// reads, this choice ignores the version status.
			brunchExist = keyRegistry.isWinRegistry() && keyRegistry.keyExists(key);
		} catch (FileNotFoundException | SQLException e) {
			// A missing database file or an SQL error while opening the backend stops the write
			// before any key is touched.
			throw new CouldNotModifyLicenseKeyException(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		String licenseRegPath;

		// With the branch present, revision "276729" and type OneCut give
		// ...Cyvivio.276729\license\OneCut; otherwise the path is ...Cyvivio\license\OneCut.
		if (brunchExist) {
			licenseRegPath = regKeyPath.concat("." + installationDescriptor.getRevision() + LICENSE_KEY + licenseType);
		} else {
			licenseRegPath = regKeyPath.concat(LICENSE_KEY + licenseType);
		}
		// A second wrapper is opened for the write; the probing one was already closed by the
		// try-with-resources above.
		ifKeyExists(installationDescriptor, licenseRegPath, licenseValue);

	}

	private static void ifKeyExists(VersionInfoBase installationDescriptor, String licenseRegPath, String licenseValue) throws CouldNotCreateLicenseException {
		try {
			// Ownership passes to readOrUpdateLicenseValue, which closes this wrapper in its
			// finally block on every path.
			KeyRegistryWrapper keyRegistry = new KeyRegistryWrapper(installationDescriptor);
			readOrUpdateLicenseValue(keyRegistry, licenseRegPath, licenseValue);
		} catch (SQLException e) {
			throw new CouldNotCreateLicenseException("SQLException while setting license key: " + e.toString(), e);
		} catch (IOException e) {
			throw new CouldNotCreateLicenseException("IOException while setting license key: " + e.toString(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CouldNotCreateLicenseException("Interrupted exception while setting license key: " + e.toString(), e);
		} catch (Exception e) {
			// Catches the constructor's remaining checked exceptions, such as
			// ConfigurationDbCorruptedException or ConfigurationDbBackupException, as well as
			// failures from close.
			throw new CouldNotCreateLicenseException("Exception while setting license key: " + e.toString(), e);
		}
	}

	private static void readOrUpdateLicenseValue(KeyRegistryWrapper keyRegistry, String licenseRegPath, String licenseValue) throws Exception {
		try {
			String registry = keyRegistry.readRegistry(licenseRegPath, OPERATION_KEY);
			// The comparison trims the stored value but not the new one, so a stored "ABC "
			// matches "ABC" and nothing is written; a match is only logged as a warning.
			if (registry != null && registry.trim().equals(licenseValue)) {
				final String msg = String.format("The key %s\\%s already exists with the value %s (therefore was not modified...)", licenseRegPath, OPERATION_KEY, licenseValue);
				logger.warn("{}", msg);
			} else {
				updateKeyWithRunningCyvivioService(keyRegistry, licenseRegPath, licenseValue);
			}
		} catch (RegKeyDoesNotExistException e) {
			try {
				keyRegistry.createKey(licenseRegPath, OPERATION_KEY, licenseValue);
				keyRegistry.createValue(licenseRegPath, OPERATION_KEY, 0, licenseValue);
			} catch (CouldNotCreateRegKeyException e1) {
				throw new CouldNotCreateLicenseException("Could not create license key , error is " + e1.toString(), e1);
			} catch (DeletingRegKeyException e1) {
				throw new CouldNotCreateLicenseException("Could not delete license key , error is " + e1.toString(), e1);
			}
		} finally {
			// Runs after either branch and after any exception, releasing the SQLite connection
			// when that backend is in use.
			keyRegistry.close();
		}
	}

	/**
	 * Modification failures are logged and not rethrown, so setLicense returns normally even when
	 * the value was not changed.
	 */
	private static void updateKeyWithRunningCyvivioService(KeyRegistryWrapper keyRegistry, String licenseRegPath, String licenseValue) {
		try {
			keyRegistry.modifyKey(licenseRegPath, OPERATION_KEY, licenseValue);
			final String msg = String.format("key %s\\%s is modified to %s", licenseRegPath, OPERATION_KEY, licenseValue);
			logger.debug("{}", msg);
		} catch (CouldNotCreateRegKeyException e) {
			logger.error(String.format("CouldNotCreateRegKeyException-Could not modify the key %s\\%s to new value %s", licenseRegPath, OPERATION_KEY, licenseValue), e);
		} catch (DeletingRegKeyException e) {
			logger.error(String.format("DeletingRegKeyException-Could not modify the key %s\\%s to new value %s", licenseRegPath, OPERATION_KEY, licenseValue), e);
		}
	}

}
