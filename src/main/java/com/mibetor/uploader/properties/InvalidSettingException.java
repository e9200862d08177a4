/*
 * Checked exception that names which setting failed and why, as one of the REQUIRED, INVALID or
 * NO_CONVERTER codes; it passes no message text to Exception.
 */
package com.mibetor.uploader.properties;

final class InvalidSettingException
extends Exception {

	static final int REQUIRED = 0;
	static final int INVALID = 1;
	static final int NO_CONVERTER = 2;
	
	private final String mKey;
	private final int mType;
	
	public
	InvalidSettingException(final String key, final int type) {
		mKey = key;
		mType = type;
	}
	
	String getKey() {
		return mKey;
	}
	
	int getType() {
		return mType;
	}
}
