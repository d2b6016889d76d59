/*
 * Lets the user view and edit four calibration offsets (left, right, up, down), kept as floats in
 * the default shared preferences, and send them to the connected device. Each field is loaded at
 * start-up and saved on every edit until calibrate mode is switched on by a special value in the
 * left field. The calibrate button packs one signed horizontal value and one signed vertical value
 * into a 16-byte text payload for Global.WriteCharacteristic. The shutdown button writes a
 * one-byte payload and then removes the current device. The action bar's up arrow acts as a back
 * press.
 */
package com.torrafen.sharpshottrainer.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.Global;

import java.util.Locale;

/**
 * Silences the lint warning for the synchronous commit() calls used for every preference write
 * below.
 */
@SuppressLint("ApplySharedPref")
public class CalibrateActivity extends AppCompatActivity
{
    /**
     * Empty unless a device is present; it is prepended to every preference key, so each device
     * keeps its own four offsets, and without a device the bare keys such as calibrate_left are
     * used.
     */
    String prefix = "";
    /**
     * Set only by entering the special left value and never cleared in this class; while it is
     * true, the four text watchers skip saving.
     */
    boolean calModeOn = false;

    /**
     * Empty or partial text, such as a lone decimal point, counts as 0.
     */
    private static float ToFloat(String text)
    {
        try
        {
            // For example "2.5" gives 2.5, while "." or "-" makes parseFloat throw and ends in the
            // catch.
            return text.isEmpty() ? 0 : Float.parseFloat(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Empty or partial text is stored as 0 under the prefixed key.
     */
    private void SaveChange(final SharedPreferences prefs, Editable ed, String setting)
    {
        Float F = ToFloat(ed.toString());
        // commit() writes synchronously, and this runs from the text watchers, so every edit to a
        // field rewrites its stored value.
        prefs.edit().putFloat(prefix + setting, F).commit();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());

        // Must run before the reads below so that they use the device-specific keys.
        if(Global.GetCurrentBLE() != null)
            prefix = Global.GetCurrentBLE().GetName(false);

        final TextView Left = findViewById(R.id.calibrate_left);
        float F = prefs.getFloat(prefix + "calibrate_left", 0);
        // Locale.US keeps '.' as the decimal separator, which ToFloat can parse back, so a stored
        // 1.5 shows as "1.50". These setText calls run before the watchers are attached, so
        // loading writes nothing back.
        Left.setText(String.format(Locale.US, "%.2f", F));

        final TextView Right = findViewById(R.id.calibrate_right);
        F = prefs.getFloat(prefix + "calibrate_right", 0);
        Right.setText(String.format(Locale.US, "%.2f", F));

        final TextView Up = findViewById(R.id.calibrate_up);
        F = prefs.getFloat(prefix + "calibrate_up", 0);
        Up.setText(String.format(Locale.US, "%.2f", F));

        final TextView Down = findViewById(R.id.calibrate_down);
        F = prefs.getFloat(prefix + "calibrate_down", 0);
        Down.setText(String.format(Locale.US, "%.2f", F));

        setupActionBar();

        final Button btnSetCalibration = findViewById(R.id.calibrate_btn);
        // Set on click listener
        btnSetCalibration.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v)
            {
                // Left takes precedence, and the right field is read only when left parses to 0,
                // so one signed horizontal value is sent. A positive value keeps the raw typed
                // text, left-padded with '0' to 8 characters, so "1.5" becomes "000001.5".
                String leftRight = Left.getEditableText().toString();
                float leftF = ToFloat(leftRight);
                if(leftF != 0)
                {
                    while (leftRight.length() < 8)
                        leftRight = "0" + leftRight;
                }
                else
                {
                    // A right value becomes a negative horizontal value: it is padded to 7
                    // characters and then prefixed with '-', so "2.5" becomes "-00002.5", which is
                    // 8 characters again.
                    leftRight = Right.getEditableText().toString();
                    float rightF = ToFloat(leftRight);
                    if(rightF != 0)
                    {
                        while (leftRight.length() < 7)
                            leftRight = "0" + leftRight;
                        leftRight = "-" + leftRight;
                    }
                    else
                        leftRight = "0000.000";
                }

                // The vertical axis follows the same rule: up is positive and wins over down, down
                // is sent negated, and if both are zero the value is "0000.000".
                String upDown = Up.getEditableText().toString();
                float upF = ToFloat(upDown);
                if(upF != 0)
                {
                    while (upDown.length() < 8)
                        upDown = "0" + upDown;
                }
                else
                {
                    upDown = Down.getEditableText().toString();
                    float downF = ToFloat(upDown);
                    if(downF != 0)
                    {
                        while (upDown.length() < 7)
                            upDown = "0" + upDown;
                        upDown = "-" + upDown;
                    }
                    else
                        upDown = "0000.000";
                }

                // Bytes 0-7 hold the horizontal value, bytes 8-15 the vertical one
                byte[] value = new byte[16];
                // Each character's code is stored as one byte, so digits, '.' and '-' go out as
                // their ASCII values. The loop length comes from the horizontal string, which is 8
                // whenever the typed text is no longer than that.
                for(int i = 0; i < leftRight.length(); i++)
                {
                    value[i] = (byte)leftRight.charAt(i);
                    value[i + 8] = (byte)upDown.charAt(i);
                }
                Global.WriteCharacteristic(Global.mSetCalibration, value);
            }
        });

        final Button btnShutdownHW = findViewById(R.id.calibrate_shutdown);
        btnShutdownHW.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A single zero byte is the whole payload, and the current device, if there is
                // one, is removed after the write is issued.
                byte[] nullArr = new byte[1];
                Global.WriteCharacteristic(Global.mSystemShutdown, nullArr);
                if(Global.GetCurrentBLE() != null)
                    Global.GetCurrentBLE().Remove();
            }
        });

        Left.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(calModeOn)
                    return;
                // Typing exactly "0.000000" into the left field turns on calibrate mode instead of
                // saving that value.
                if(s.toString().contentEquals("0.000000"))
                {
                    Toast.makeText(CalibrateActivity.this, "Calibrate mode active", Toast.LENGTH_SHORT).show();
                    // calModeOn is still false here, so this setText re-enters this watcher with
                    // "0.00", which does not match and so saves 0 under calibrate_left before the
                    // flag is set below.
                    Left.setText("0.00");
                    View V = findViewById(R.id.calibrate_special_layout);
                    V.setVisibility(View.VISIBLE);
                    // From here on all four watchers return early, so values typed in calibrate
                    // mode are only sent through the calibrate button and are not stored.
                    calModeOn = true;
                }
                else
                    SaveChange(prefs, s, "calibrate_left");
            }
        });

        Right.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                if(calModeOn)
                    return;
                // Unlike the left field, right has no special text: every edit is stored, and
                // unparsable text is stored as 0.
                SaveChange(prefs, s, "calibrate_right");
            }
        });

        Up.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(calModeOn)
                    return;
                SaveChange(prefs, s, "calibrate_up");
            }
        });

        Down.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(calModeOn)
                    return;
                SaveChange(prefs, s, "calibrate_down");
            }
        });
    }


    /**
     * Set up the action bar and status bar colors.
     */
    private void setupActionBar()
    {
        ActionBar ab = getSupportActionBar();

        if(ab != null)
        {
            ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
            // The up arrow shown here is handled in onOptionsItemSelected as a back press.
            ab.setDisplayHomeAsUpEnabled(true);
        }
        Window window = getWindow();
        // setStatusBarColor only takes effect when translucent status is off and the window draws
        // the system bar backgrounds, so both flags are changed first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up arrow is handled here, and every other item goes to the superclass.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
