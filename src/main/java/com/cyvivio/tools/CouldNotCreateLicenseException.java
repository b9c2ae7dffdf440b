package com.cyvivio.tools;

/**
 * Exception for creating license key
 */
class CouldNotCreateLicenseException extends Exception {
	/**
	 * The underlying failure is kept as the cause, so its stack trace survives.
	 */
	CouldNotCreateLicenseException(String s, Throwable e) {
		super(s, e);
	}
}
