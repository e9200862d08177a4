package com.mibetor.uploader.licensing;

/**
 * This exception is thrown during initialization if the license key
 * has wrong format or content.
 */
public class WrongLicenseKeyException extends Exception{
	/**
	 * The rejected key is included in the message text.
	 */
	public WrongLicenseKeyException(final String licenseKey) {
		super("Wrong license key: " + licenseKey);
	}
}
