/*
 * Builds the preference screen from R.xml.preferences; the framework reads and writes each entry
 * in the default shared preferences.
 */
package com.torrafen.sharpshottrainer.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torrafen.sharpshottrainer.R;

/**
 * The settings, kept in the default shared preferences. Its calibrate entry opens
 * CalibrateActivity through the intent in the preference file.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
