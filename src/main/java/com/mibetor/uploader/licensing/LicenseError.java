/*
 * Integer status codes for license checks; LicenseKey.validate returns OK, TrialKey, TrialExpired,
 * InvalidKey or NoKey.
 */
package com.mibetor.uploader.licensing;

public interface LicenseError {
	public static final int OK= 			0;
	public static final int TrialKey=       1;
	public static final int TrialExpired=   2;
	public static final int InvalidKey= 3;
	public static final int NoKey = 4;
	public static final int DeniedHost =    5;
	
	/**
	 * The Requires codes sit in separate numeric ranges from the validation results above.
	 */
	public static final int RequiresPremium = 100;
	public static final int RequiresProImage = 10;
	public static final int RequiresProVideo = 11;
	public static final int RequiresProMultiselection = 12;
}
