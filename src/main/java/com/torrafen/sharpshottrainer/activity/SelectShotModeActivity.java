/*
 * Shows two spinners, preselected from the "Shot mode" preference and the laser-colour preference.
 * Done stores the value at each spinner's position in its values array. Each spinner's entries
 * must share order and length with its values array.
 */
package com.torrafen.sharpshottrainer.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.torrafen.sharpshottrainer.R;

import java.util.Arrays;

/**
 * Chooses the shot mode and laser colour, stored as the values of the settings lists.
 */
@SuppressLint("ApplySharedPref")
public class SelectShotModeActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shot_mode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unset preferences default to "1".
        Select(R.id.spinnerShotMode, R.array.pref_shot_mode_values, prefs.getString("Shot mode", "1"));
        Select(R.id.spinnerLaserColor, R.array.pref_laser_color_values,
                prefs.getString(getString(R.string.pref_laser_shot_color), "1"));
    }

    /**
     * An unknown value leaves the first entry selected.
     */
    private void Select(int spinnerId, int valuesId, String value)
    {
        // An unknown value gives index -1, and Math.max turns it into 0.
        int index = Arrays.asList(getResources().getStringArray(valuesId)).indexOf(value);
        ((Spinner)findViewById(spinnerId)).setSelection(Math.max(index, 0));
    }

    private String GetSelected(int spinnerId, int valuesId)
    {
        // The spinner position indexes the values array directly.
        return getResources().getStringArray(valuesId)[((Spinner)findViewById(spinnerId)).getSelectedItemPosition()];
    }

    public void OnDone(View v)
    {
        // Both values go in one synchronous commit before the screen closes.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("Shot mode", GetSelected(R.id.spinnerShotMode, R.array.pref_shot_mode_values))
                .putString(getString(R.string.pref_laser_shot_color),
                        GetSelected(R.id.spinnerLaserColor, R.array.pref_laser_color_values))
                .commit();
        finish();
    }
}
