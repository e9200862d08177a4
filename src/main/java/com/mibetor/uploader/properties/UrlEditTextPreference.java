package com.mibetor.uploader.properties;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text preference for URLs.
 */
public final class UrlEditTextPreference extends EditTextPreference {

    public UrlEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Trims the URL and adds "http://" when it has no scheme; an empty URL stays empty.
     */
    public static String normalizeUrl(final String url) {
        String result = url == null ? "" : url.trim();
        if (result.length() > 0 && !result.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            result = "http://" + result;
        }
        return result;
    }
}
