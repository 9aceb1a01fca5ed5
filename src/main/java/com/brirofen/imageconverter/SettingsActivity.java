package com.brirofen.imageconverter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the settings that the convert screen reads from the default SharedPreferences: output
 * folder, file naming, overwrite and open after conversion.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
