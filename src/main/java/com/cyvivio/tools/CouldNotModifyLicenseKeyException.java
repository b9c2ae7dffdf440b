package com.cyvivio.tools;

/**
 * Exception for modifying license key
 */
class CouldNotModifyLicenseKeyException extends Exception {
	/**
	 * Carries only a message. Callers pass the cause's message text, not the cause itself.
	 */
	CouldNotModifyLicenseKeyException(String s) {
		super(s);
	}
}
