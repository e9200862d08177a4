/*
 * Keeps the uploader's configuration in the app's default SharedPreferences, filled either from a
 * launch URI or from built-in defaults. update(uri) is the entry point. With a URI, it rewrites
 * the URI into a hierarchical form held in mUri. It then pulls each setting from its query string
 * through the typed get* helpers and validates it, storing any problem as a warning in mWarning.
 * Without a URI, it switches to standalone mode and resets every web-controlled key to its
 * default. The public getters read only from the preferences, so they reflect the last committed
 * update, and in standalone mode the upload and redirect URLs come from the credentials stored by
 * setCredentials. Converter lists are built on demand from the stored mode strings.
 */
package com.mibetor.uploader.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mibetor.uploader.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keys with a LOCAL_ prefix are written by the app itself (version, launch URL and time,
 * standalone flag, credentials); the other keys are overwritten by every update from either the
 * launch URI or the defaults.
 */
public final class Settings {
    public final static String USER_AGENT = "MijnAlbum";

    public final static String LOCAL_VERSION_KEY = "local_version";
    private final static String LOCAL_ISSTANDALONE_KEY = "local_isstandalone";
    private final static String LOCAL_LAUNCHURL_KEY = "local_launchurl";
    private final static String LOCAL_LAUNCHTIME_KEY = "local_launchtime";

    public final static String UPLOAD_URL_KEY = "uploadurl";
    public final static String REDIRECT_URL_KEY = "redirecturl";

    public final static String LOCAL_UPLOAD_URL_KEY = "local_uploadurl";
    public final static String LOCAL_REDIRECT_URL_KEY = "local_redirecturl";
    public final static String LOCAL_SETTINGS_URL_KEY = "local_settingsurl";
    public final static String RETURN_URL_KEY = "returnurl";
    public final static String LICENSE_KEY_KEY = "licensekey";
    public final static String COOKIES_KEY = "cookies";
    public final static String FIELDS_KEY = "fields";
    public final static String REDIRECT_DELAY_KEY = "redirectdelay";
    public final static String UPLOAD_TIMEOUT_KEY = "uploadtimeout";
    public final static String SESSION_TIMEOUT_KEY = "sessiontimeout";
    public final static String MAX_IMAGE_COUNT_KEY = "maximagecount";
    public final static String MAX_VIDEO_COUNT_KEY = "maxvideocount";
    public final static String MIN_IMAGE_COUNT_KEY = "minimagecount";
    public final static String MIN_VIDEO_COUNT_KEY = "minvideocount";
    public final static String IMAGE_MODE_KEY = "imagemode";
    public final static String VIDEO_MODE_KEY = "videomode";
    public final static String MINIMUM_VERSION_KEY = "minimumversion";
    public final static String MULTISELECTION_KEY = "multiselection";
    public final static String DEBUG_MODE_KEY = "debugmode";

    /**
     * Defaults apply in standalone mode and whenever a URI parameter is absent or empty; for the
     * count settings a stored 0 is reinterpreted later by the getters rather than used as is.
     */
    private final static String UPLOAD_URL_DEFVALUE = "";
    private final static String REDIRECT_URL_DEFVALUE = "";
    private final static String RETURN_URL_DEFVALUE = "";
    private final static String LICENSE_KEY_DEFVALUE = "";
    private final static String COOKIES_DEFVALUE = "";
    private final static String FIELDS_DEFVALUE = "";
    private final static int REDIRECT_DELAY_DEFVALUE = 0;
    private final static int UPLOAD_TIMEOUT_DEFVALUE = 600;
    private final static int SESSION_TIMEOUT_DEFVALUE = 300;
    private final static int MAX_IMAGE_COUNT_DEFVALUE = 500;
    private final static int MAX_VIDEO_COUNT_DEFVALUE = 0;
    private final static int MIN_IMAGE_COUNT_DEFVALUE = 1;
    private final static int MIN_VIDEO_COUNT_DEFVALUE = 1;
    private final static String IMAGE_MODE_DEFVALUE = "source";
    private final static String VIDEO_MODE_DEFVALUE = "off";
    private final static String MINIMUM_VERSION_DEFVALUE = "1.0";
    private final static boolean MULTISELECTION_DEFVALUE = true;
    private final static boolean DEBUG_MODE_DEFVALUE = false;

    private final SharedPreferences mPrefs;
    private final Context mContext;
    /**
     * Set by update and read by the get* helpers through getQueryParameter, which throws on null,
     * so those helpers may only run while this is non-null, as update ensures.
     */
    private Uri mUri;
    /**
     * Held only in memory: a new Settings instance has no warning even if the stored settings were
     * rejected earlier.
     */
    private String mWarning;

    public Settings(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
    }

    /**
     * True only when no key of any kind has been stored yet, for example before the first update.
     */
    public boolean isEmpty() {
        return mPrefs.getAll().isEmpty();
    }

    public void update(Uri uri) {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values already stored are kept.
        PreferenceManager.setDefaultValues(mContext, R.xml.web_settings, false);
        PreferenceManager.setDefaultValues(mContext, R.xml.local_settings, false);

        SharedPreferences.Editor editor = mPrefs.edit();

        // Falls back to "1.0" if the package's own info cannot be found.
        String version = MINIMUM_VERSION_DEFVALUE;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        editor.putString(LOCAL_VERSION_KEY, version);

        if (uri != null) {

            if (!uri.isHierarchical()) {
                String scheme = uri.getScheme();
                String uriString = uri.toString().substring(scheme.length() + 1);
                mUri = Uri.parse(scheme + "://" + uriString);
            } else {
                mUri = Uri.parse(uri.toString());
            }
        }  else {
            mUri = null;
        }

        // The raw URI is stored, not the rewritten mUri, so getUri returns the form the app was
        // launched with.
        editor.putString(LOCAL_LAUNCHURL_KEY, uri == null ? "" : uri.toString());
        editor.putLong(LOCAL_LAUNCHTIME_KEY, System.currentTimeMillis());

        // Settings are read in this order and the upload URL comes first because it is required;
        // if any helper throws, the remaining puts are skipped, and the catch commits only what
        // was gathered so far, leaving later keys with their previous stored values.
        if (mUri != null) {
            try {
                editor.putBoolean(LOCAL_ISSTANDALONE_KEY, false);

                // URL-valued parameters are passed through UrlEditTextPreference.normalizeUrl
                // before they are stored.
                editor.putString(UPLOAD_URL_KEY, UrlEditTextPreference.normalizeUrl(
                        getString(UPLOAD_URL_KEY, UPLOAD_URL_DEFVALUE, true)));
                editor.putString(REDIRECT_URL_KEY, UrlEditTextPreference.normalizeUrl(
                        getString(REDIRECT_URL_KEY, REDIRECT_URL_DEFVALUE, false)));
                editor.putString(RETURN_URL_KEY, UrlEditTextPreference.normalizeUrl(
                        getString(RETURN_URL_KEY, RETURN_URL_DEFVALUE, false)));
                editor.putString(LICENSE_KEY_KEY, getString(LICENSE_KEY_KEY, LICENSE_KEY_DEFVALUE, false));
                editor.putString(COOKIES_KEY, getString(COOKIES_KEY, COOKIES_DEFVALUE, false));
                editor.putString(FIELDS_KEY, getString(FIELDS_KEY, FIELDS_DEFVALUE, false));
                editor.putInt(REDIRECT_DELAY_KEY, getInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE));
                editor.putInt(UPLOAD_TIMEOUT_KEY, getInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE));
                editor.putInt(MAX_IMAGE_COUNT_KEY, getInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE));
                editor.putInt(MAX_VIDEO_COUNT_KEY, getInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE));
                editor.putInt(MIN_IMAGE_COUNT_KEY, getInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE));
                editor.putInt(MIN_VIDEO_COUNT_KEY, getInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE));
                editor.putString(IMAGE_MODE_KEY, getString(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE, false));
                editor.putString(VIDEO_MODE_KEY, getString(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE, false));
                editor.putString(MINIMUM_VERSION_KEY, getString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE, false));
                editor.putBoolean(MULTISELECTION_KEY, getBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE));
                editor.putBoolean(DEBUG_MODE_KEY, getBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE));
                editor.putInt(SESSION_TIMEOUT_KEY, getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE));
                // The commit must come before the check below because getImageMode and
                // getVideoMode read the modes from the preferences, not from this editor.
                editor.commit();

                if (getImageMode() == Converter.Mode.OFF && getVideoMode() == Converter.Mode.OFF) {
                    // no usable converters
                    throw new InvalidSettingException(null, InvalidSettingException.NO_CONVERTER);
                }
            } catch (InvalidSettingException e) {
                // Commits the standalone flag and every value put before the failing setting, so
                // the app is no longer in standalone mode even when a warning is produced.
                editor.commit();
                // Each message embeds the upper-cased key and the upload URL's host; when the
                // upload URL itself was missing, the stored one from an earlier launch (or "") is
                // used for the host.
                switch (e.getType()) {
                    case InvalidSettingException.REQUIRED: // required setting missing
                        mWarning = String.format(mContext.getString(R.string.message_required_warning),
                            e.getKey().toUpperCase(), getUploadUrlDomain());
                        break;
                    case InvalidSettingException.INVALID: // setting has an invalid value
                        mWarning = String.format(mContext.getString(R.string.message_invalid_warning),
                            e.getKey().toUpperCase(), getUploadUrlDomain());
                        break;
                    case InvalidSettingException.NO_CONVERTER: // no usable converters
                        mWarning = String.format(mContext.getString(R.string.message_converters_warning),
                            getUploadUrlDomain());
                        break;
                }
            }
        } else {
            // Resetting every web-controlled key keeps settings from an earlier URI launch from
            // lingering; the upload and redirect URLs then come from the LOCAL_ credential keys.
            editor.putBoolean(LOCAL_ISSTANDALONE_KEY, true);

            editor.putString(UPLOAD_URL_KEY, UPLOAD_URL_DEFVALUE);
            editor.putString(REDIRECT_URL_KEY, REDIRECT_URL_DEFVALUE);
            editor.putString(RETURN_URL_KEY, RETURN_URL_DEFVALUE);
            editor.putString(LICENSE_KEY_KEY, LICENSE_KEY_DEFVALUE);
            editor.putString(COOKIES_KEY, COOKIES_DEFVALUE);
            editor.putString(FIELDS_KEY, FIELDS_DEFVALUE);
            editor.putInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE);
            editor.putInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE);
            editor.putInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE);
            editor.putInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE);
            editor.putInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE);
            editor.putInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE);
            editor.putString(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE);
            editor.putString(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE);
            editor.putString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE);
            editor.putBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE);
            editor.putBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE);
            editor.putInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE);

            editor.commit();
        }
    }

    /**
     * Only the timestamp changes; the stored launch URL and all settings stay as they were.
     */
    public void updateLaunchTime() {
        mPrefs.edit().
                putLong(LOCAL_LAUNCHTIME_KEY, System.currentTimeMillis()).
                commit();
    }

    /**
     * The upload and redirect values are read back only in standalone mode, while the settings URL
     * is returned in both modes.
     */
    public void setCredentials(String uploadUrl, String redirectUrl, String settingsUrl) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(LOCAL_UPLOAD_URL_KEY, uploadUrl);
        editor.putString(LOCAL_REDIRECT_URL_KEY, redirectUrl);
        editor.putString(LOCAL_SETTINGS_URL_KEY, settingsUrl);
        editor.commit();
    }

    /**
     * All three must be non-empty; outside standalone mode the upload and redirect checks look at
     * the URI-derived keys instead of the stored credentials.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(getUploadUrl()) && !TextUtils.isEmpty(getRedirectUrl()) &&
                !TextUtils.isEmpty(getSettingsUrl());
    }

    public boolean isStandalone() {
        // Defaults to true when update has never stored the flag.
        return mPrefs.getBoolean(LOCAL_ISSTANDALONE_KEY, true);
    }

    public Uri getUri() {
        String uri = mPrefs.getString(LOCAL_LAUNCHURL_KEY, "");
        // The "" written for a missing launch URI maps back to null.
        return !uri.equals("") ? Uri.parse(uri) : null;
    }

    public long getLaunchTime() {
        return mPrefs.getLong(LOCAL_LAUNCHTIME_KEY, 0L);
    }

    public boolean hasWarning() {
        return mWarning != null && mWarning.length() > 0;
    }

    public String getWarning() {
        return mWarning;
    }

    public String getSettingsUrl() {
        return mPrefs.getString(LOCAL_SETTINGS_URL_KEY, "");
    }

    public String getUploadUrl() {
        return mPrefs.getString(isStandalone() ? LOCAL_UPLOAD_URL_KEY : UPLOAD_URL_KEY, "");
    }

    public String getUploadUrlDomain() {
        String domainName = "";
        try {
            URL url = new URL(getUploadUrl());
            domainName = url.getHost();
        } catch (Exception e) {
        }
        return domainName;
    }

    public String getRedirectUrl() {
        return mPrefs.getString(isStandalone() ? LOCAL_REDIRECT_URL_KEY : REDIRECT_URL_KEY, "");
    }

    public String getReturnUrl() {
        return mPrefs.getString(RETURN_URL_KEY, "");
    }

    public String getLicenseKey() {
        return mPrefs.getString(LICENSE_KEY_KEY, "");
    }

    public String getCookies() {
        return mPrefs.getString(COOKIES_KEY, "");
    }

    public String getFields() {
        return mPrefs.getString(FIELDS_KEY, "");
    }

    public int getRedirectDelay() {
        return mPrefs.getInt(REDIRECT_DELAY_KEY, REDIRECT_DELAY_DEFVALUE);
    }

    public int getUploadTimeout() {
        return mPrefs.getInt(UPLOAD_TIMEOUT_KEY, UPLOAD_TIMEOUT_DEFVALUE);
    }

    public ArrayList<Converter> getImageConverters() {
        return initConverters(IMAGE_MODE_KEY, IMAGE_MODE_DEFVALUE);
    }

    public ArrayList<Converter> getVideoConverters() {
        return initConverters(VIDEO_MODE_KEY, VIDEO_MODE_DEFVALUE);
    }

    /**
     * A stored 0 means no limit and is returned as Integer.MAX_VALUE; the default is 500 images.
     */
    public int getMaxImageCount() {
        int value = mPrefs.getInt(MAX_IMAGE_COUNT_KEY, MAX_IMAGE_COUNT_DEFVALUE);
        return value != 0 ? value : Integer.MAX_VALUE;
    }

    public int getMaxVideoCount() {
        int value = mPrefs.getInt(MAX_VIDEO_COUNT_KEY, MAX_VIDEO_COUNT_DEFVALUE);
        return value != 0 ? value : Integer.MAX_VALUE;
    }

    /**
     * A minimum of 0 is replaced by 1; getInt already rejects negative values, so 0 is the only
     * case that needs handling here.
     */
    public int getMinImageCount() {
        int value = mPrefs.getInt(MIN_IMAGE_COUNT_KEY, MIN_IMAGE_COUNT_DEFVALUE);
        return value != 0 ? value : MIN_IMAGE_COUNT_DEFVALUE;
    }

    public int getMinVideoCount() {
        int value = mPrefs.getInt(MIN_VIDEO_COUNT_KEY, MIN_VIDEO_COUNT_DEFVALUE);
        return value != 0 ? value : MIN_VIDEO_COUNT_DEFVALUE;
    }

    /**
     * The stored version is converted with versionToFloat, whose NumberFormatException reaches the
     * caller for a non-numeric string.
     */
    public float getMinimumVersion() {
        return versionToFloat(mPrefs.getString(MINIMUM_VERSION_KEY, MINIMUM_VERSION_DEFVALUE));
    }

    public boolean isMultiselection() {
        return mPrefs.getBoolean(MULTISELECTION_KEY, MULTISELECTION_DEFVALUE);
    }

    public boolean isDebugMode() {
        return mPrefs.getBoolean(DEBUG_MODE_KEY, DEBUG_MODE_DEFVALUE);
    }

    public int getSessionTimeout() {
        return mPrefs.getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_DEFVALUE);
    }

    public boolean isVideoEnabled() {
        return getVideoMode() != Converter.Mode.OFF;
    }

    /**
     * Images count as enabled when their mode is not OFF, or when video is also OFF, so that with
     * both modes OFF images are still reported enabled, while with image OFF and video on only
     * video is.
     */
    public boolean isImageEnabled() {
        return getImageMode() != Converter.Mode.OFF || getVideoMode() == Converter.Mode.OFF;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * An empty parameter counts as absent; the required check runs after the default is applied,
     * so with the empty default for uploadurl a missing or empty parameter always throws REQUIRED.
     */
    private String getString(String key, String defValue, boolean required)
            throws InvalidSettingException {
        String value = getQueryParameter(mUri, key);
        if (value == null || value.length() == 0)
            value = defValue;
        if (required && (value == null || value.length() == 0))
            throw new InvalidSettingException(key, InvalidSettingException.REQUIRED);
        return value;
    }

    /**
     * An absent or empty parameter gives the default; "10" gives 10, while "-1" or "1.5" both end
     * as an INVALID exception naming the key.
     */
    private int getInt(String key, int defValue) throws InvalidSettingException {
        int value = defValue;
        try {
            String param = getQueryParameter(mUri, key);
            if (param != null && param.length() > 0) {
                value = Integer.parseInt(param);
                if (value < 0)
                    throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new InvalidSettingException(key, InvalidSettingException.INVALID);
        }
        return value;
    }

    /**
     * Follows the same rules as getInt for floats: "2.5" gives 2.5, while "-0.1" or "abc" raise
     * INVALID.
     */
    private float getFloat(String key, float defValue) throws InvalidSettingException {
        float value = defValue;
        try {
            String param = getQueryParameter(mUri, key);
            if (param != null && param.length() > 0) {
                value = Float.parseFloat(param);
                if (value < 0.0F)
                    throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new InvalidSettingException(key, InvalidSettingException.INVALID);
        }
        return value;
    }

    /**
     * Never fails: any text other than "true" (in any letter case) becomes false, so "1" or "yes"
     * give false.
     */
    private boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        try {
            String param = getQueryParameter(mUri, key);
            if (param != null && param.length() > 0)
                value = Boolean.parseBoolean(param);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Each ';'-separated item of the stored mode string becomes one Converter; converters built
     * before an exception are kept, and if none were built a single converter from the default
     * mode string is added.
     */
    private ArrayList<Converter> initConverters(String key, String defValue) {
        ArrayList<Converter> converters = new ArrayList<Converter>();
        try {
            String value = mPrefs.getString(key, defValue);
            ArrayList<String> strings = parseValueString(value);
            for (String item : strings) {
                converters.add(new Converter(item));
            }
        } catch (Exception ignored) {
        }
        if (converters.size() == 0) {
            converters.add(new Converter(defValue));
        }
        return converters;
    }

    /**
     * Only the first converter's mode counts for the whole list.
     */
    private Converter.Mode getImageMode() {
        ArrayList<Converter> converters = getImageConverters();
        return converters.size() > 0 ? converters.get(0).getMode() : Converter.Mode.OFF;
    }

    private Converter.Mode getVideoMode() {
        ArrayList<Converter> converters = getVideoConverters();
        return converters.size() > 0 ? converters.get(0).getMode() : Converter.Mode.OFF;
    }

    /**
     * Matching ignores case because the key and a lowered copy of the query are compared, but the
     * value is cut from the original encoded query at the same positions, so the value keeps its
     * case.
     */
    private static String getQueryParameter(Uri uri, String key) {
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        if (key == null) {
            throw new NullPointerException("key");
        }
        key = key.toLowerCase();
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        query = query.toLowerCase();

        String encodedKey = Uri.encode(key);

        int encodedKeyLength = encodedKey.length();
        int encodedKeySearchIndex = 0;
        // This is the last start position that still leaves room for the key plus an '=' after it.
        int encodedKeySearchEnd = query.length() - (encodedKeyLength + 1);

        while (encodedKeySearchIndex <= encodedKeySearchEnd) {
            int keyIndex = query.indexOf(encodedKey, encodedKeySearchIndex);
            if (keyIndex == -1) {
                break;
            }

            encodedKeySearchIndex = keyIndex + encodedKeyLength;
            if (encodedKeySearchIndex >= query.length()) {
                break;
            }
            // A hit counts only if '=' follows it and it starts the query or follows '&'; for key
            // "b" in "ab=1&b=2", the hit at index 1 is skipped because 'a' precedes it, and the
            // one after '&' yields "2".
            if (query.charAt(encodedKeySearchIndex) != '=') {
                encodedKeySearchIndex++;
                continue;
            }


            if (keyIndex != 0 && query.charAt(keyIndex - 1) != '&') {
                encodedKeySearchIndex++;
                continue;
            }

            int valueIndex = encodedKeySearchIndex + 1;
            int ampersandIndex = query.indexOf('&', valueIndex);
            if (ampersandIndex == -1) {
                ampersandIndex = query.length();
            }

            // The value runs to the next '&' or the end of the query and is percent-decoded; the
            // first matching occurrence wins, and "b=" yields "", which callers treat as absent.
            return Uri.decode(uri.getEncodedQuery().substring(valueIndex, ampersandIndex));
        }

        return null;
    }

    /**
     * With more than two parts, the later parts are joined without dots: "1.2.3" becomes "1.23"
     * and then 1.23f, while "4" parses as 4.0f.
     */
    public static float versionToFloat(String str) {
        String[] parts = str.split("\\.");
        if (parts.length > 2) {
            str = parts[0] + "." + parts[1];
            for (int i = 2; i < parts.length; i++) {
                str += parts[i];
            }
        }
        return Float.parseFloat(str);
    }

    /**
     * Finds name=value pairs ended by the separator or the end of the text; values may be in
     * single or double quotes, and escaped quotes inside them are unescaped. With separator ";",
     * the text "a=1; b='x y'" gives params [a, b] and values [1, x y]. The separator is spliced
     * into the pattern as regex text. For null or empty text both lists are left untouched, and
     * otherwise they are cleared first.
     */
    public static void parseParamString(String text, ArrayList<String> params,
                                        ArrayList<String> values, String separator) {
        Pattern paramPattern =
                Pattern.compile(
                        // param
                        "\\s*([ \\w,.*?]+?)\\s*" +
                                // '='
                                "=\\s*" +
                                // quote
                                "(['\"]?)" +
                                // value
                                "(.*?)" +
                                // unescaped quote
                                "(?<!\\\\)\\2\\s*(?:" +
                                // separator
                                separator +
                                // EOL
                                "|$)");
        if (text == null || text.length() == 0) {
            return;
        }
        params.clear();
        values.clear();
        Matcher m = paramPattern.matcher(text);
        while (m.find()) {
            params.add(m.group(1));
            String value = m.group(3);
            value = value.trim().replace("\\'", "'").replace("\\\"", "\"");
            values.add(value);
        }
    }

    /**
     * Splits a ';'-separated list whose items may be quoted, so "a; 'b;c'" gives [a, b;c]; an item
     * cannot start with ';', so empty items are skipped, as in "a;;b" giving [a, b], and null or
     * empty text gives an empty list.
     */
    public static ArrayList<String> parseValueString(String text) {
        Pattern valuePattern =
                // quote
                Pattern.compile("\\s*(['\"]?)" +
                        // value, starting with character other than ';'
                        "((?=[^;]).*?)" +
                        // unescaped quote
                        "(?<!\\\\)\\1\\s*(?:;|$)");
        ArrayList<String> result = new ArrayList<String>();
        if (text == null || text.length() == 0) {
            return result;
        }
        Matcher m = valuePattern.matcher(text);
        while (m.find()) {
            String value = m.group(2);
            value = value.trim().replace("\\'", "'").replace("\\\"", "\"");
            result.add(value);
        }
        return result;
    }
}
