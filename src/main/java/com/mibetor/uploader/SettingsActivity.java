/*
 * Builds the preference screen from either the local or the web settings resource, as
 * Settings.isStandalone decides, and always adds the about section. Only the standalone case sets
 * RESULT_OK. While the screen is in the foreground it listens for changes and shows the new upload
 * or redirect URL as that preference's summary.
 */
package com.mibetor.uploader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.mibetor.uploader.properties.Settings;

/** Application settings screen. */
public final class SettingsActivity extends PreferenceActivity
                                 implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Settings settings = new Settings(this);

        if (settings.isStandalone()) {

            addPreferencesFromResource(R.xml.local_settings);

            // The caller gets RESULT_OK only for the standalone screen and RESULT_CANCELED
            // otherwise.
            setResult(Activity.RESULT_OK);
        }
        else {

            addPreferencesFromResource(R.xml.web_settings);

            setResult(Activity.RESULT_CANCELED);
        }

        addPreferencesFromResource(R.xml.about_settings);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Registered in onResume and unregistered in onPause, so summaries update only while the
        // screen is visible.
        getPreferenceScreen().getSharedPreferences()
                             .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {

        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                             .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {

        Preference pref = findPreference(key);

        // Only text preferences can hold the URL keys handled below; changes to other keys are
        // ignored.
        if (pref != null && pref instanceof EditTextPreference) {

            String value = sharedPreferences.getString(key, "");

            if (key.equals(Settings.LOCAL_UPLOAD_URL_KEY)) {

                // An empty value makes the summary show the hint text instead of a blank line.
                if (value.length() <= 0) {
                    value = getString(R.string.hint_upload_url);
                }

                pref.setSummary(value);
            }
            else if (key.equals(Settings.LOCAL_REDIRECT_URL_KEY)) {

                if (value.length() <= 0) {
                    value = getString(R.string.hint_redirect_url);
                }

                pref.setSummary(value);
            }
        }
    }
}
