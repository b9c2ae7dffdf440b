package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.OperationFailedException;
import com.cyvivio.report.ActionReport;

/**
 * define interface for all configures
 */
public interface ConfiguratorIfc {

	/**
	 * Configure version, using fromVersion as the source of the configuration.
	 */
	ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, boolean force, int progressStartPoint, int progressFrame, String rules);
	/**
	 * Implementations may throw. CopyFolderConfigurator narrows this and reports false on any
	 * error.
	 */
	boolean isVersionConfigured(VersionInfoBase version) throws OperationFailedException;
	/**
	 * CopyFolderConfigurator returns false here.
	 */
	boolean isMandatory();

	/**
	 * Configure version without the force flag; ConfiguratorBase implements it with force = true.
	 */
	ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, final int progressStartPoint, final int progressFrame, String rules);

	/**
	 * Iniitialize version configuration data
	 * @param version version to initialize
	 * @throws OperationFailedException
	 */
	void fillVersionConfigurationState(VersionInfoBase version) throws OperationFailedException;
}
