/*
 * A first-run setup screen that asks for the shooter name, a shot mode and a laser colour. The
 * name field is prefilled from preferences, and both spinners are filled from string arrays.
 * OnDone stores all three choices as codes in the default shared preferences, adds the name to the
 * shooter list kept by SelectShooterDialog if it is not already there, and closes the screen.
 */
package com.torrafen.sharpshottrainer.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.torrafen.sharpshottrainer.R;

import java.util.ArrayList;

@SuppressLint("ApplySharedPref")
public class FirstTimeActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_time);

		// Both spinners start on the first entry of their arrays, even when a value is already
		// saved.
		Spinner spnr = findViewById(R.id.dropShotMode);
        ArrayAdapter<?> adapter = new ArrayAdapter<>(this,
                R.layout.spinitem_white_medium, getResources().getStringArray(R.array.pref_shot_modes));
        spnr.setAdapter(adapter);
        spnr.setSelection(0);

        Spinner spnrLaserColor = findViewById(R.id.dropLaserColor);
        ArrayAdapter<?> colorDropAdapter = new ArrayAdapter<>(this,
                R.layout.spinitem_white_medium, getResources().getStringArray(R.array.pref_laser_colors));
        spnrLaserColor.setAdapter(colorDropAdapter);
        spnrLaserColor.setSelection(0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        EditText editText = findViewById(R.id.editShooterFirst);
        String shooterName = prefs.getString("shooter_name", "");
        editText.setText(shooterName);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus goes to the name field so the name can be typed straight away.
        editText.requestFocus();
    }

    /**
     * Saves the three choices as three separate commits and then finishes; the name is stored even
     * when it is empty.
     */
    public void OnDone(View V)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        EditText editText = findViewById(R.id.editShooterFirst);
        String shooterName = editText.getText().toString();
        prefs.edit().putString("shooter_name", shooterName).commit();
        AddToShooterList(shooterName);

        Spinner shotMode = findViewById(R.id.dropShotMode);
        String shotModeVal = shotMode.getSelectedItem().toString();
        // Only the exact label "Airsoft" maps to "2", and every other label is stored as "1". The
        // laser colour below follows the same pattern, with "Red" stored as "1" and any other
        // label as "2".
        prefs.edit().putString("Shot mode", shotModeVal.equals("Airsoft") ? "2" : "1").commit();

        Spinner laserShotColor = findViewById(R.id.dropLaserColor);
        String laserShotColorVal = laserShotColor.getSelectedItem().toString();
        prefs.edit().putString(getString(R.string.pref_laser_shot_color), laserShotColorVal.equals("Red") ? "1" : "2").commit();

        finish();
    }

    /**
     * Names match without regard to case, so "bob" is not added when "Bob" is already listed, and
     * the list is saved only when a name was added.
     */
    private void AddToShooterList(String shooterName)
    {
        ArrayList<String> shooters = SelectShooterDialog.GetShooters();
        for(String shooter : shooters)
        {
            if(shooterName.equalsIgnoreCase(shooter))
                return;
        }
        shooters.add(shooterName);
        SelectShooterDialog.SaveShooters(shooters);
    }
}
