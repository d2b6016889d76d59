/*
 * Holds the display data and option values of one training exercise, and runs the timed sequence
 * of the current exercise through static state shared by every instance. ShowOptions picks a
 * dialog from the global exercise type; each dialog fills its controls from
 * Global.GetCurrentExerciseInfo(), and on Ok writes the values back and stores them in the default
 * SharedPreferences under the keys SetOptions later reads. StartTimer waits a number of seconds
 * and then, only while a session is active, runs one step of Quick Draw, Shoot/Don't Shoot or
 * Steel Plate. DoShootDontShoot calls StartTimer again, so its rounds keep chaining until the
 * session ends or the exercise type changes.
 */
package com.torrafen.sharpshottrainer.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.torrafen.sharpshottrainer.BLEControlActivity;
import com.torrafen.sharpshottrainer.R;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Instances carry per-exercise options; the exercise logic itself is static and always acts on
 * Global.GetCurrentExerciseInfo(), not on this.
 */
public class ExerciseInfo {

    // META
    public Integer mExerciseImageId = 0;   // image for exercise button
    public Integer mExerciseImageIdDark;   // dark variant of the exercise button image
    public String mExerciseName;           // descriptive name for exercise
    public String mExerciseSummary;        // summary description

    // OPTIONS
    public boolean mBoolOption1 = false;
    /**
     * Flash-lights flag for Quick Draw; DoQuickDraw flashes the current target only when it is
     * set.
     */
    public boolean mBoolOption2 = false;
    /**
     * Auto-repeat flag, read through IsAutoRepeatOn and set only by the Quick Draw and Steel Plate
     * dialogs.
     */
    public boolean mBoolOption3 = false;
    /**
     * Report-time flag, read through IsReportOn.
     */
    public boolean mBoolOption4 = false;
    /**
     * Whole seconds from a seek bar: the Quick Draw delay, or the Shoot/Don't Shoot minimum wait
     * between rounds.
     */
    public double mValueOption1 = 0.0;
    /**
     * Shoot/Don't Shoot maximum wait between rounds, in whole seconds; the dialog keeps it no
     * smaller than mValueOption1.
     */
    public double mValueOption2 = 0.0;
    /**
     * Shoot/Don't Shoot window, in seconds, during which a hit is still accepted after a round
     * starts.
     */
    public double mValueOption3 = 0.0;

    // INTERNAL
    private static int mHitCount;                   // used for shoot/dont shoot exercise
    private static CountDownTimer mAllowHitTimer;   // can be used to stop receiving valid hits after a specified period of time
    /**
     * Set true when a round starts and false when mAllowHitTimer runs out, so hits after the
     * window can be told apart.
     */
    public static boolean mAllowHit = true;
    /**
     * True for a "shoot" round and false for a "don't shoot" round, chosen at random in
     * DoShootDontShoot.
     */
    public static boolean mValidHit = true;

    /**
     * Option fields keep their defaults here; SetOptions has to be called to load the stored
     * values.
     */
    public ExerciseInfo(Integer imageId, Integer imageIdDark, String nameParam, String summary) {
        mExerciseImageId = imageId;
        mExerciseImageIdDark = imageIdDark;
        mExerciseName = nameParam;
        mExerciseSummary = summary;
    }

    public boolean IsReportOn() { return mBoolOption4; }
    /**
     * Depends only on the global exercise type, not on this instance, so it gives the same answer
     * for every ExerciseInfo.
     */
    public boolean SupportsAutoRepeat() {
        return (Global.IsQuickDraw() || Global.IsSteelPlate());
    }
    public boolean IsAutoRepeatOn() { return mBoolOption3; }
    public static boolean IsValidHit() { return mValidHit; }
    public static boolean IsHitAllowed() { return mAllowHit; }

    /**
     * Any exercise type other than the three checked ends up with the Free Fire message.
     */
    public static void ShowOptions() {
        if (Global.IsShootDontShoot()) {
            ShowShootDontShootOptions();
        } else if (Global.IsQuickDraw()) {
            ShowQuickDrawOptions();
        } else if (Global.IsSteelPlate()) {
            ShowSteelPlateOptions();
        } else {
            ShowFreeFireOptions();
        }
    }

    /**
     * Fires once after timeout seconds; e.g. 5.37 becomes (int)5370 ms, and the 100 ms ticks do
     * nothing. The timer is local and is not kept.
     */
    public static void StartTimer(final double timeout)
    {
        CountDownTimer cdt = new CountDownTimer ((int)(timeout * 1000), 100) {
            @Override
            public void onFinish() {
                // don't support exercises at all if session is not active
                if (!Global.mSessionActive)
                    return;

                // The timeout is passed along unchanged to DoQuickDraw.
                if (Global.IsQuickDraw()) {
                    DoQuickDraw(timeout);
                } else if (Global.IsShootDontShoot()) {
                    // they didn't fire but they should have
                    if (mValidHit && mHitCount == Global.GetHits().size()) {
                        HitInfo hit = new HitInfo();
                        hit.SetIsInfo(true);
                        hit.SetInfoField(0, "MISS");
                        // Falls back to the "Dummy target" label when no current target is
                        // connected.
                        hit.SetTargetname(Global.GetCurrentBLE() != null ? Global.GetCurrentBLE().GetName(true) : "Dummy target");
                        Global.GetHits().add(hit);
                    }
                    // Starts the next round with the current minimum, maximum and allowed time,
                    // which keeps the loop going.
                    DoShootDontShoot(Global.GetCurrentExerciseInfo().mValueOption1, Global.GetCurrentExerciseInfo().mValueOption2, Global.GetCurrentExerciseInfo().mValueOption3);
                } else if (Global.IsSteelPlate()) {
                    DoSteelPlate();
                }
            }
            @Override
            public void onTick(long millisUntilFinished) { }
        };
        cdt.start();
    }

    /**
     * With at least one target, picks a random index in [0, size); with none, mCurrentBLE keeps
     * its previous value.
     */
    public static void DoQuickDraw(double timeout) {
        if (!Global.GetBLECAS().isEmpty())
            Global.mCurrentBLE = ThreadLocalRandom.current().nextInt(0, Global.GetBLECAS().size());

        // The buzzer plays only when the sound option is on.
        if (Global.GetCurrentExerciseInfo().mBoolOption1)
            Global.mTimerStartSnd.start();

        if (Global.GetCurrentExerciseInfo().mBoolOption2)
            Global.FlashLEDs ((byte)63, (byte)0x3, true, Global.GetCurrentBLE());

        // Reopens hit acceptance for the new draw.
        mAllowHit = true;
    }

    /**
     * Starts one Shoot/Don't Shoot round: records the hit count, picks a target and round type,
     * signals it by lights, a colored snackbar and an optional buzzer, opens the hit window, and
     * schedules the next round.
     */
    public static void DoShootDontShoot(double lowerTimeout, double upperTimeout, double timeAllowed)
    {
        // The snackbar has no text and stays until replaced; only its green or red background
        // tells the shooter the round type.
        Snackbar snackbar = Snackbar
                .make(Global.GetShootingActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_INDEFINITE);

        // record hit count so we know if they missed
        mHitCount = Global.GetHits().size();

        // stop the timer regardless of valid or invalid hit
        if (mAllowHitTimer != null)
            mAllowHitTimer.cancel();
        // Must follow the cancel above, so that a window left over from the last round cannot
        // close this one early.
        mAllowHit = true;

        // find a random target
        if (!(Global.GetBLECAS().isEmpty()))
            Global.mCurrentBLE = ThreadLocalRandom.current().nextInt(0, Global.GetBLECAS().size());

        // nextInt(0,10) gives 0 to 9, and values 0 to 5 pick "shoot", so about 6 rounds in 10 are
        // "shoot" rounds.
        if (ThreadLocalRandom.current().nextInt(0,10) < 6) { // shoot case
            mValidHit = true;
            // The second argument is timeAllowed*1.5 narrowed to a byte; e.g. 3 s gives 4.5, which
            // truncates to 4.
            Global.FlashLEDs ((byte)0x30, (byte)(timeAllowed * 1.5), true, Global.GetCurrentBLE());
            snackbar.getView().setBackgroundColor(Color.GREEN);
        } else { // don't shoot case
            mValidHit = false;
            Global.FlashLEDs ((byte)0x3, (byte)(timeAllowed * 1.5), true, Global.GetCurrentBLE());
            snackbar.getView().setBackgroundColor(Color.RED);
        }

        // The action has no listener, so tapping it does nothing beyond the snackbar's own
        // handling.
        snackbar.setAction("Action", null).show();

        if (Global.GetCurrentExerciseInfo().mBoolOption1)
            Global.mTimerStartSnd.start();

        // Closes the hit window after timeAllowed seconds, e.g. 3 gives 3000 ms, after which
        // IsHitAllowed returns false.
        mAllowHitTimer = new CountDownTimer ((int)(timeAllowed * 1000), 100) {
            @Override
            public void onFinish() {
                mAllowHit = false;
            }
            @Override
            public void onTick(long millisUntilFinished) { }
        };
        mAllowHitTimer.start();

        // nextDouble excludes its upper bound and needs origin < bound, so the +0.01 both lets the
        // maximum be reached and keeps equal min and max from throwing; e.g. 4 and 8 give a wait
        // from 4.0 up to just under 8.01 s.
        StartTimer(ThreadLocalRandom.current().nextDouble(lowerTimeout, upperTimeout + 0.01));
    }

    /**
     * Resets every target for a new Steel Plate run: clears each mTargetHit and turns its LEDs on,
     * then stops any flashing, with a 200 ms pause before each pass.
     */
    public static void DoSteelPlate() {
        // An interrupted sleep is swallowed and the steps carry on.
        try {Thread.sleep(200);} catch (InterruptedException e) {}
        for (BLEControlActivity bca : Global.GetBLECAS()) {
            bca.mTargetHit = false;
            Global.TurnOnLEDs ((byte)63, true, bca);
        }

        try {Thread.sleep(200);} catch (InterruptedException e) {}
        for (BLEControlActivity bca : Global.GetBLECAS()) {
            bca.mTargetHit = false;
            // mTargetHit is cleared again in case a hit was flagged during the pause.
            Global.FlashLEDs ((byte)0, (byte)0, true, bca); // Stop flashing currently being done
        }

        if (Global.GetCurrentExerciseInfo().mBoolOption1)
            Global.mTimerStartSnd.start();
    }

    private static void ShowFreeFireOptions() {
        // Free Fire has no dialog, only this toast.
        Global.DoToast("No exercise options for Free Fire.");
    }

    private static void ShowQuickDrawOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Global.GetMainActivity(), R.style.AlertDialogCustom));
        builder.setTitle("Quick Draw Options");

        final View dialoglayout = Global.GetMainActivity().getLayoutInflater().inflate(R.layout.options_quick_draw, null);
        // The seek bar stores seconds minus one: a 4 s delay shows as progress 3, and every read
        // adds the 1 back.
        builder.setView(dialoglayout);

        ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption1);
        ((CheckBox)dialoglayout.findViewById(R.id.checkFlashLights)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption2);
        ((CheckBox)dialoglayout.findViewById(R.id.checkReportTime)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption4);
        ((CheckBox)dialoglayout.findViewById(R.id.checkAutoRepeat)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption3);

        ((SeekBar)dialoglayout.findViewById(R.id.editTimeDelay)).setProgress((int)Global.GetCurrentExerciseInfo().mValueOption1 - 1);
        ((TextView)dialoglayout.findViewById(R.id.timeDelay)).setText("Time delayed: " + String.format("%02d",(int)Global.GetCurrentExerciseInfo().mValueOption1) + " seconds");

        ((SeekBar)dialoglayout.findViewById(R.id.editTimeDelay)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Updates the label while dragging; progress 0 shows "01 seconds".
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)dialoglayout.findViewById(R.id.timeDelay)).setText("Time delayed: " + String.format("%02d",progress + 1) + " seconds");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Set up the buttons
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values are written only here, so Cancel leaves the exercise options unchanged.
                Global.GetCurrentExerciseInfo().mBoolOption1 = ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).isChecked();
                Global.GetCurrentExerciseInfo().mBoolOption2 = ((CheckBox)dialoglayout.findViewById(R.id.checkFlashLights)).isChecked();
                Global.GetCurrentExerciseInfo().mBoolOption4 = ((CheckBox)dialoglayout.findViewById(R.id.checkReportTime)).isChecked();
                Global.GetCurrentExerciseInfo().mBoolOption3 = ((CheckBox)dialoglayout.findViewById(R.id.checkAutoRepeat)).isChecked();
                // Adding 1 undoes the offset, giving 1 s at progress 0.
                Global.GetCurrentExerciseInfo().mValueOption1 = ((SeekBar)dialoglayout.findViewById(R.id.editTimeDelay)).getProgress() + 1;

                // These keys must match the ones SetOptions reads, or the values will not come
                // back on the next load.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
                settings.edit().putBoolean("quickDrawBuzzer", Global.GetCurrentExerciseInfo().mBoolOption1).commit();
                settings.edit().putBoolean("quickDrawLights", Global.GetCurrentExerciseInfo().mBoolOption2).commit();
                settings.edit().putBoolean("quickDrawReport", Global.GetCurrentExerciseInfo().mBoolOption4).commit();
                settings.edit().putBoolean("quickDrawRepeat", Global.GetCurrentExerciseInfo().mBoolOption3).commit();
                settings.edit().putFloat("quickDrawDelay", (float)Global.GetCurrentExerciseInfo().mValueOption1).commit();
            }
        });
        // Cancel just closes the dialog.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private static void ShowShootDontShootOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Global.GetMainActivity(), R.style.AlertDialogCustom));
        builder.setTitle("Shoot/Don't Shoot Options");

        final View dialoglayout = Global.GetMainActivity().getLayoutInflater().inflate(R.layout.options_shoot_dont_shoot, null);
        // The three seek bars use the same minus-one offset as Quick Draw; e.g. min 4, max 8 and
        // allowed 3 show as progress 3, 7 and 2.
        builder.setView(dialoglayout);

        ((SeekBar)dialoglayout.findViewById(R.id.editMinimum)).setProgress((int)Global.GetCurrentExerciseInfo().mValueOption1 - 1);
        ((TextView)dialoglayout.findViewById(R.id.minText)).setText("Minimum: " + String.format("%02d",(int)Global.GetCurrentExerciseInfo().mValueOption1) + " seconds");
        ((SeekBar)dialoglayout.findViewById(R.id.editMaximum)).setProgress((int)Global.GetCurrentExerciseInfo().mValueOption2 - 1);
        ((TextView)dialoglayout.findViewById(R.id.maxText)).setText("Maximum: " + String.format("%02d",(int)Global.GetCurrentExerciseInfo().mValueOption2) + " seconds");
        ((SeekBar)dialoglayout.findViewById(R.id.editTimeAllowed)).setProgress((int)Global.GetCurrentExerciseInfo().mValueOption3 - 1);
        ((TextView)dialoglayout.findViewById(R.id.timeAllowed)).setText("Time allowed to make shot: " + String.format("%02d",(int)Global.GetCurrentExerciseInfo().mValueOption3) + " seconds");
        ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption1);

        ((SeekBar)dialoglayout.findViewById(R.id.editMinimum)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each listener relabels only its own bar, so min and max are not checked against each
            // other until Ok.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)dialoglayout.findViewById(R.id.minText)).setText("Minimum: " + String.format("%02d",progress + 1) + " seconds");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ((SeekBar)dialoglayout.findViewById(R.id.editMaximum)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)dialoglayout.findViewById(R.id.maxText)).setText("Maximum: " + String.format("%02d",progress + 1) + " seconds");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ((SeekBar)dialoglayout.findViewById(R.id.editTimeAllowed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView)dialoglayout.findViewById(R.id.timeAllowed)).setText("Time allowed to make shot: " + String.format("%02d",progress + 1) + " seconds");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Set up the buttons
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values get the +1 offset back before the comparison.
                double newMin = ((SeekBar)dialoglayout.findViewById(R.id.editMinimum)).getProgress() + 1;
                double newMax = ((SeekBar)dialoglayout.findViewById(R.id.editMaximum)).getProgress() + 1;

                // e.g. min 6 and max 5 shows the toast and returns before anything is saved, so
                // every edit in the dialog is lost.
                if (newMin > newMax) {
                    Toast.makeText(Global.GetMainActivity(), "Minimum must be equal to or less than maximum.",Toast.LENGTH_SHORT).show();
                    return;
                }

                Global.GetCurrentExerciseInfo().mValueOption1 = newMin;
                Global.GetCurrentExerciseInfo().mValueOption2 = newMax;
                // The allowed time has no bound against min or max.
                Global.GetCurrentExerciseInfo().mValueOption3 = ((SeekBar)dialoglayout.findViewById(R.id.editTimeAllowed)).getProgress() + 1;
                Global.GetCurrentExerciseInfo().mBoolOption1 = ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).isChecked();

                // persist values
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
                // Stored as floats because SetOptions reads them back with getFloat.
                settings.edit().putFloat("shootDontShootMin", (float)Global.GetCurrentExerciseInfo().mValueOption1).commit();
                settings.edit().putFloat("shootDontShootMax", (float)Global.GetCurrentExerciseInfo().mValueOption2).commit();
                settings.edit().putFloat("shootDontShootTimeAllowed", (float)Global.GetCurrentExerciseInfo().mValueOption3).commit();
                settings.edit().putBoolean("shootDontShootBuzzer", Global.GetCurrentExerciseInfo().mBoolOption1).commit();
            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Shows only the buzzer, report and auto-repeat checkboxes; mBoolOption2 and the value options
     * are not used for Steel Plate.
     */
    private static void ShowSteelPlateOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Global.GetMainActivity(), R.style.AlertDialogCustom));
        builder.setTitle("Steel Plate Options");

        final View dialoglayout = Global.GetMainActivity().getLayoutInflater().inflate(R.layout.options_steel_plate, null);
        builder.setView(dialoglayout);

        ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption1);
        ((CheckBox)dialoglayout.findViewById(R.id.checkReportTime)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption4);
        ((CheckBox)dialoglayout.findViewById(R.id.checkAutoRepeat)).setChecked(Global.GetCurrentExerciseInfo().mBoolOption3);

        // Set up the buttons
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            // The fields and stored keys are both updated only on Ok.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Global.GetCurrentExerciseInfo().mBoolOption1 = ((CheckBox)dialoglayout.findViewById(R.id.checkSoundBuzzer)).isChecked();
                Global.GetCurrentExerciseInfo().mBoolOption4 = ((CheckBox)dialoglayout.findViewById(R.id.checkReportTime)).isChecked();
                Global.GetCurrentExerciseInfo().mBoolOption3 = ((CheckBox)dialoglayout.findViewById(R.id.checkAutoRepeat)).isChecked();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Global.GetMainActivity());
                settings.edit().putBoolean("steelPlateBuzzer", Global.GetCurrentExerciseInfo().mBoolOption1).commit();
                settings.edit().putBoolean("steelPlateReport", Global.GetCurrentExerciseInfo().mBoolOption4).commit();
                settings.edit().putBoolean("steelPlateRepeat", Global.GetCurrentExerciseInfo().mBoolOption3).commit();
            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Loads the options for the global exercise type into this instance, using the defaults given
     * when a key is missing. Call it while the global type matches the exercise it is meant for,
     * since options of other types are left untouched.
     */
    public void SetOptions (SharedPreferences settings) {
        if (Global.IsFreeFire()) {
            // Free Fire keeps a lights flag in mBoolOption1, where the other exercises keep the
            // buzzer flag.
            mBoolOption1 = settings.getBoolean("freeFireLights", false);
        } else if (Global.IsQuickDraw()) {
            mBoolOption1 = settings.getBoolean("quickDrawBuzzer", true);
            mBoolOption2 = settings.getBoolean("quickDrawLights", true);
            mBoolOption4 = settings.getBoolean("quickDrawReport", true);
            mBoolOption3 = settings.getBoolean("quickDrawRepeat", true);
            // getFloat widens to double; the default 4.0 matches progress 3 on the delay seek bar.
            mValueOption1 = settings.getFloat("quickDrawDelay", 4.0f);
        } else if (Global.IsShootDontShoot()) {
            mValueOption1 = settings.getFloat("shootDontShootMin", 4.0f);
            // Defaults of 4 and 8 s pass the min <= max check in the dialog.
            mValueOption2 = settings.getFloat("shootDontShootMax", 8.0f);
            mValueOption3 = settings.getFloat("shootDontShootTimeAllowed", 3.0f);
            mBoolOption1 = settings.getBoolean("shootDontShootBuzzer", true);
        } else if (Global.IsSteelPlate()) {
            mBoolOption1 = settings.getBoolean("steelPlateBuzzer", true);
            mBoolOption4 = settings.getBoolean("steelPlateReport", true);
            mBoolOption3 = settings.getBoolean("steelPlateRepeat", true);
        }
    }
}
