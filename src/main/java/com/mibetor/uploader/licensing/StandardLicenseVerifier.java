/*
 * Decides whether the configured license keys allow the upload host and the enabled features, and
 * returns a numeric code where 0 means success. verify first rejects hosts on a denied list. It
 * then validates every key from the settings against the host, keeping the lowest result and
 * tracking whether all keys are Pro or Premium editions. Finally it checks Pro-only features when
 * no key grants an edition. The denied list is read from a user preference, decoded, merged with
 * built-in defaults and re-encoded back into that preference whenever preferences are available.
 */
package com.mibetor.uploader.licensing;

import com.mibetor.uploader.properties.Converter;
import com.mibetor.uploader.properties.Settings;

import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
 * Verifies the license key. Requires the following
 * settings to be already validated:
 *    UploadUrlDomain
 *    LicenseKey
 *    MultiSelection
 *    ImageConverters
 *    VideoConverters
 */
public final class StandardLicenseVerifier {
	/**
	 * Private constructor, since the class exposes only static methods.
	 */
	private
	StandardLicenseVerifier() {}
	
	/**
	 * Verifies if the license key matches the current host name.
	 * @return resulting error code, or 0 if no errors.
	 */
	public static
	int
	verify(final Settings settings) {
		final String uploadHost = settings.getUploadUrlDomain();
		
		// Exit if host is blacklisted
		if (isDeniedHost(uploadHost)) {
			return 5;
		}

		// Starts above every code the loop can produce, so Math.min keeps the best key's result;
		// with no keys at all, 4 is returned and the feature checks are skipped.
		int errorCode = 4;
		// Each flag turns false once any key lacks that edition or fails, so it ends true only if
		// every key has the edition.
		boolean pro = true;
		boolean premium = true;

		// Validate the key
		final LicenseKey licenseKey = new LicenseKey();
		final String[] licenseKeys = splitKeys(settings.getLicenseKey());
		for (int i = 0; i < licenseKeys.length; i++) {
			try {
				licenseKey.initialize(licenseKeys[i]);
				final int result = licenseKey.validate(uploadHost);
				if (pro) {
					pro = licenseKey.isProEdition();
				}
				if (premium) {
					premium = licenseKey.isPremiumEdition();
				}
				// The lowest code wins, e.g. results 2 and 0 from two keys give 0.
				errorCode = Math.min(errorCode, result);
			}
			catch (final Exception e) {
				// A key that fails to initialize or validate counts as 3, which matters only if no
				// other key does better, but it also clears both edition flags.
				errorCode = Math.min(errorCode, 3);
				pro = false;
				premium = false;
			}
		}
		
		// Feature checks run only for a valid key set without Pro or Premium; the first match
		// decides the code, in the order multiselection, image converters, video converters.
		if (errorCode == 0 && !pro && !premium) {
			// Multiselection is a Pro feature 
			if (settings.isMultiselection()) {
				return 12;
			}
			
			// Check if any of image converters requires Pro Edition
			final ArrayList<Converter> imageConverters = settings.getImageConverters();
			for (int i = 0; i < imageConverters.size(); i++) {
				if (imageConverters.get(i).requiresProVersion()) {
					return 10;
				}
			}
			
			// Check if any of video converters requires Pro Edition
			final ArrayList<Converter> videoConverters = settings.getVideoConverters();
			for (int i = 0; i < videoConverters.size(); i++) {
				if (videoConverters.get(i).requiresProVersion()) {
					return 11;
				}
			}
		}
		return errorCode;
	}
	
	/**
	 * @return <code>true</code> if the provided serial number is development one.
	 */
	public static
	boolean
	isDevelopment(final String licenseKey) {
		final String[] keys = splitKeys(licenseKey);
		final LicenseKey licenseKeyValidator = new LicenseKey();
		// Returns true as soon as any parsable key reports development; keys throwing
		// WrongLicenseKeyException are skipped, so an empty or all-invalid list gives false.
		for (final String key : keys) {
			try {
				licenseKeyValidator.initialize(key);
				if (licenseKeyValidator.isDevelopment()) {
					return true;
				}
			}
			catch (final WrongLicenseKeyException e) {}
		}
		return false;
	}
	
	/**
	 * @return <code>true</code> if the provided serial number is for staging project.
	 */
	public static
	boolean
	isStaging(final String licenseKey) {
		final String[] keys = splitKeys(licenseKey);
		final LicenseKey licenseKeyValidator = new LicenseKey();
		// Same scan as isDevelopment, but for the staging flag.
		for (final String key : keys) {
			try {
				licenseKeyValidator.initialize(key);
				if (licenseKeyValidator.isStaging()) {
					return true;
				}
			}
			catch (final WrongLicenseKeyException e) {}
		}
		return false;
	}
	
	private static
	String[]
	splitKeys(final String licenseKeys) {
		final ArrayList<String> list = Settings.parseValueString(licenseKeys);
		// Walks backwards so removing an entry does not shift entries not yet visited, e.g. ["A",
		// " ", "B"] becomes ["A", "B"].
		for (int i = list.size() - 1 ; i >= 0; i--) {
			final String key = list.get(i);
			if (key.trim().length() < 1) {
				list.remove(i);
			}
		}
		final String[] keys = new String[list.size()];
		return list.toArray(keys);
	}
	
	/**
	 * @return <code>true</code> if the host is blacklisted.
	 */
	private static
	boolean
	isDeniedHost(final String host) {
		// Both names are normalized by LicensingTools and compared ignoring case, so any matching
		// entry, default or stored, blocks the host.
		final String[] deniedHosts = getDeniedHostNames2();
		for (int i = 0; i < deniedHosts.length; i++) {
			final String h1 = LicensingTools.normalizeHostName(host);
			final String h2 = LicensingTools.normalizeHostName(deniedHosts[i]);
			if (h1.compareToIgnoreCase(h2) == 0) {
				return true;
			}
		}
		return false;
	}
	
	private static
	String[]
	getDeniedHostNames2() {
		final String defaultParameterDelimiter = ";";
		final String strDefaultUrlDeniedHosts = "denied-one.example"  +
				defaultParameterDelimiter + "denied-two.example";
		// Shift table applied cyclically by position: the byte at index i is offset by arrKey[i %
		// 8], added when encoding and subtracted when decoding.
		final int[] arrKey = { 1, 2, 3, 4, 5, 6, 7, 8 };

		Preferences prefs = Preferences.userNodeForPackage(LicensingTools.class);

		String strRegistry = "";
		String[] arrRegistry = null;

		String strDefault = null;
		String[] arrDefault = null;
		String strResult = "";
		String[] arrResult = null;
		if (prefs != null)
		{
			// Reads the stored list under key hashVal0, empty if absent.
			strRegistry = prefs.get("hashVal0", "");
		}
		strDefault = strDefaultUrlDeniedHosts.toLowerCase();
		arrDefault = strDefault.split(defaultParameterDelimiter);
		if (strRegistry != null && !strRegistry.equals("") )
		{
			// Decode the stored list
			String strTemp = "";
			char x;
			int n = 0;
			int k = 0;
			// Subtracts the cyclic shift from each byte, e.g. stored "bd" decodes to "ab" ('b' -
			// 1, 'd' - 2).
			while (n < strRegistry.length()) {
				int t = (int)strRegistry.getBytes()[n];
				x = (char)(t - arrKey[k++]);
				if (k >= arrKey.length) {
					k = 0;
				}

				strTemp += x;
				n++;
			}
			strRegistry = strTemp.toLowerCase();
			arrRegistry = strRegistry.split(defaultParameterDelimiter);
		}
		// The stored list is used only if it has at least as many entries as the defaults;
		// otherwise the built-in defaults replace it.
		if (arrRegistry == null || arrRegistry.length == 0
		    					|| arrRegistry.length < arrDefault.length )
		{
			arrResult = new String[arrDefault.length];
			for (int i = 0; i < arrDefault.length; i++) {
				arrResult[i] = arrDefault[i];
			}
		}
		else
		{
			arrResult = new String[arrRegistry.length];
			for (int i = 0; i < arrRegistry.length; i++) {
				arrResult[i] = arrRegistry[i];
			}
		}
		// Rejoins the non-empty entries with the delimiter for storage.
		for (int i = 0; i < arrResult.length; i++) {
			if ( arrResult[i] != null && !arrResult[i].equals("") )
			{
				strResult += arrResult[i];
				if (i < arrResult.length - 1 ) {
					strResult += defaultParameterDelimiter;
				}
			}
		}

		// Encode the list before storing it back
		String strTemp = strResult;
		String strEncoded = "";
		char x;
		int n = 0;
		int k = 0;
		// Adds the same cyclic shift, reversing the decoding loop above, e.g. "ab" becomes "bd".
		while (n < strTemp.length()) {
			int t = (int)strTemp.getBytes()[n];
			x = (char)(t + arrKey[k++]);
			if (k >= arrKey.length) {
				k = 0;
			}

			strEncoded += x;
			n++;
		}
		if (prefs != null)
		{
			// Writes the merged list back, so after the first call the defaults are stored as
			// well.
			prefs.put("hashVal0", strEncoded);
		}
		// Returns the chosen entries as they are, including any empty ones, which isDeniedHost
		// also compares.
		return arrResult;
	}

}
