/*
 * Static state shared by every screen for the life of the process: the main-activity context,
 * sounds and speech, flags, the fixed target and exercise tables, the current session's hits, and
 * the connected boxes with the current-box index. BLEControlActivity adds and removes boxes here,
 * and other code sends writes through WriteCharacteristic (the current box) or
 * WriteCharacteristicAll. Helpers that read preferences go through GetMainActivity, so
 * mMainContext must hold a MainActivity before they run.
 */
package com.torrafen.sharpshottrainer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrafen.sharpshottrainer.BLEControlActivity;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.activity.MainActivity;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.interactive.ScenarioController;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

/**
 * The app's shared state: contexts, sounds, the target and exercise tables, the current session
 * and the connected target boxes.
 */
public class Global {

    // CONTEXTS
    public static Context mMainContext;
    /**
     * Null when there is no shooting screen; BLEControlActivity then drops notifications.
     */
    public static ShootingActivity mSA;

    /**
     * A plain cast: mMainContext must be a MainActivity or null.
     */
    public static MainActivity GetMainActivity() { return (MainActivity) mMainContext; }
    public static ShootingActivity GetShootingActivity() { return mSA; }

    // SOUND AND SPEECH
    public static MediaPlayer mTimerStartSnd;
    public static MediaPlayer mTimerStopSnd;
    public static Ringtone mHitSound;
    public static TextToSpeech mTTS;

    // FLAGS
    public static boolean mUpdateVersion109 = false;
    public static boolean mUpdateVersion111 = false;
    public static boolean mExerciseEnded = false;
    /**
     * When set, BLEScanActivity closes right after a connection; that screen clears it if it
     * closes with no box connected.
     */
    public static boolean mAutoStartSession = false;
    public static boolean mSetStartClickable = false;
    /**
     * Set by BeginSession; gates box notifications and the detection-on session start.
     */
    public static boolean mSessionActive = false;

    // TARGETS
    private static final TargetInfo[] mTargets = {
        new TargetInfo(R.drawable.target_blank, "BLANK", false, false),
        new TargetInfo(R.drawable.target_bullseye, "BULLSEYE", false, false),
        new TargetInfo(R.drawable.target_silhouette, "SILHOUETTE", false, false),
        new TargetInfo(R.drawable.target_plate_3, "STEEL PLATE 3 IN", false, false),
        new TargetInfo(R.drawable.target_plate_5, "STEEL PLATE 5 IN", false, false),
        new TargetInfo(R.drawable.blue_sky, "BALLOON POP", true, true),
    };
    /**
     * Starts at row 1; each new box copies this value at construction.
     */
    public static int mCurrentTargetIndex = 1;

    /**
     * There is no bounds check, so an index out of range throws.
     */
    public static TargetInfo GetTargetInfo(int i) { return mTargets[i]; }
    public static int GetTargetInfoCount() { return mTargets.length; }

    /**
     * The current target box's target when a box is current, else mCurrentTargetIndex.
     */
    public static TargetInfo GetCurrentTargetInfo() {
        // For example, with a current box whose index is 3, this is row 3 whatever
        // mCurrentTargetIndex holds.
        return GetCurrentBLE() != null ? GetTargetInfo(GetCurrentBLE().GetTargetIndex()) : GetTargetInfo(mCurrentTargetIndex);
    }

    public static boolean InteractiveTarget() { return GetCurrentTargetInfo().mInteractive; }

    // GEOMETRY (inches)
    public static float mTargetWidthInInches = 10f;
    public static float mTargetHeightInInches = 10f;
    public static float[] mCameraOffset = {0f, 0f};
    public static double[] mHitZones = {1.0, 2.5};   // close and medium distances from the bullseye
    /**
     * These start at 1, so scaling by them changes nothing until a setter runs.
     */
    private static float mPPIX = 1f;
    private static float mPPIY = 1f;

    public static void SetPPIX(float ppi) { mPPIX = ppi; }
    public static void SetPPIY(float ppi) { mPPIY = ppi; }
    public static float GetPPIX() { return mPPIX; }
    public static float GetPPIY() { return mPPIY; }

    // EXERCISES
    private static final ExerciseInfo[] mExercises = {
        new ExerciseInfo(R.drawable.exercise_free_fire, R.drawable.exercise_free_fire_dark, "Free Fire",
                "Shoot at your own pace; every hit is marked on the target until you press Stop."),
        new ExerciseInfo(R.drawable.exercise_quick_draw, R.drawable.exercise_quick_draw_dark, "Quick Draw",
                "After the set delay the buzzer sounds and the target flashes; draw and fire one shot as fast as you can."),
        new ExerciseInfo(R.drawable.exercise_shoot_dont_shoot, R.drawable.exercise_shoot_dont_shoot_dark, "Shoot/Don't Shoot",
                "At random times a target lights green to shoot or red not to; fire only on green, within the time allowed."),
        new ExerciseInfo(R.drawable.exercise_steel_plate, R.drawable.exercise_steel_plate_dark, "Steel Plate",
                "Knock down every connected plate as fast as you can; splits and the total run time are recorded."),
    };
    /**
     * Index into mExercises, used by GetCurrentExerciseInfo and the Is checks.
     */
    public static int mCurrentExerciseID = 0;

    public static ExerciseInfo GetExerciseInfo(int i) { return mExercises[i]; }
    public static int GetExerciseInfoCount() { return mExercises.length; }
    public static ExerciseInfo GetCurrentExerciseInfo() { return GetExerciseInfo(mCurrentExerciseID); }

    public static boolean IsFreeFire() { return mCurrentExerciseID == 0; }
    public static boolean IsQuickDraw() { return mCurrentExerciseID == 1; }
    public static boolean IsShootDontShoot() { return mCurrentExerciseID == 2; }
    public static boolean IsSteelPlate() { return mCurrentExerciseID == 3; }

    public static boolean IsFreeFire(SessionInfo si) {
        // A session is matched by exercise name, not index, so changing the name in row 0 stops
        // existing sessions matching.
        return si != null && GetExerciseInfo(0).mExerciseName.equals(si.mExerciseName);
    }

    public static boolean IsSessionShootDontShoot(SessionInfo si) {
        return si != null && GetExerciseInfo(2).mExerciseName.equals(si.mExerciseName);
    }

    // SESSION
    public static SessionInfo mSessionInfo;
    public static Vector<HitInfo> mTempHits = new Vector<HitInfo>();
    private static final Vector<HitInfo> mNoSessionHits = new Vector<HitInfo>();   // hits while no session exists
    public static String mTimeStampFormat = "MMM d, yyyy h:mm a";

    public static SessionInfo GetSessionInfo() { return mSessionInfo; }

    public static Vector<HitInfo> GetHits() {
        // This is the live vector, not a copy: changing it changes the session or the no-session
        // list.
        return mSessionInfo != null ? mSessionInfo.mHits : mNoSessionHits;
    }

    public static void SetHits(Vector<HitInfo> hits) {
        Vector<HitInfo> current = GetHits();
        // Without this check, passing the live vector would clear it and then add from an empty
        // vector, losing every hit.
        if (current == hits)
            return;
        current.clear();
        current.addAll(hits);
    }

    /**
     * All rows when includeInfo is set, else only the hits that are not info rows.
     */
    public static int GetHitCount(boolean includeInfo) {
        // For example, three hits and one info row give 4 with includeInfo set and 3 without.
        if (includeInfo)
            return GetHits().size();
        int count = 0;
        for (HitInfo hit : GetHits()) {
            if (!hit.GetIsInfo())
                ++count;
        }
        return count;
    }

    /**
     * Every hit for the "all" choices, else the hits from the box named boxName.
     */
    public static Vector<HitInfo> GetFilteredHits(Vector<HitInfo> hits, String boxName, Context context) {
        // Any of the three "all" strings returns a copy, so the caller can change it without
        // touching the hits.
        if (context.getString(R.string.all_targets).equals(boxName)
                || context.getString(R.string.target_id_all).equals(boxName)
                || context.getString(R.string.all_with_names).equals(boxName))
            return new Vector<HitInfo>(hits);

        Vector<HitInfo> filtered = new Vector<HitInfo>();
        // Otherwise the match on target name is exact and case-sensitive.
        for (HitInfo hit : hits) {
            if (hit.GetTargetName().equals(boxName))
                filtered.add(hit);
        }
        return filtered;
    }

    /**
     * Marks the session active and starts the current exercise's first round.
     */
    public static void BeginSession() {
        // The flag is set before the exercise starts; Free Fire (id 0) has no start step here.
        mSessionActive = true;
        ExerciseInfo ei = GetCurrentExerciseInfo();
        if (IsQuickDraw()) {
            ExerciseInfo.StartTimer(ei.mValueOption1);
        } else if (IsShootDontShoot()) {
            ExerciseInfo.DoShootDontShoot(ei.mValueOption1, ei.mValueOption2, ei.mValueOption3);
        } else if (IsSteelPlate()) {
            ExerciseInfo.DoSteelPlate();
        }
    }

    /**
     * The shown name of a "Shot mode" value: "2" is Airsoft, anything else Laser.
     */
    public static String GetShootingMode(String shotMode) {
        String[] modes = GetMainActivity().getResources().getStringArray(R.array.pref_shot_modes);
        // Written as "2".equals so a null value selects modes[0].
        return "2".equals(shotMode) ? modes[1] : modes[0];
    }

    // VIEWS
    private static SharedPreferences GetPrefs() {
        // Requires mMainContext to be set.
        return PreferenceManager.getDefaultSharedPreferences(GetMainActivity());
    }

    public static void SetShooterName(TextView tv) {
        if (tv == null)
            return;
        // Falls back to "Trainee" when no shooter has been chosen.
        tv.setText(GetPrefs().getString("shooter_name", "Trainee"));
    }

    public static void SetShootingMode(TextView tv) {
        if (tv == null)
            return;
        // An unset mode is "1", which GetShootingMode shows as modes[0].
        tv.setText(GetShootingMode(GetPrefs().getString("Shot mode", "1")));
    }

    public static void SetTrainingCtrls(View view) {
        if (view == null)
            return;
        ImageView icon = view.findViewById(R.id.exerciseModeIcon);
        if (icon != null)
            icon.setImageResource(GetCurrentExerciseInfo().mExerciseImageIdDark);
        TextView name = view.findViewById(R.id.textTrainingMode);
        if (name != null)
            name.setText(GetCurrentExerciseInfo().mExerciseName);
    }

    public static void DoSpeech(String text, boolean flush) {
        if (mTTS == null)
            return;
        // Flush drops any speech still queued; add waits behind it. With no engine, this stays
        // silent.
        mTTS.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, null);
    }

    public static void DoToast(String text) {
        Toast.makeText(GetMainActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public static boolean IsDevelopmentMode() {
        // Checked first so that GetPrefs is never called without a context.
        if (mMainContext == null)
            return false;
        return GetPrefs().getBoolean("development_mode", false);
    }

    /**
     * One controller for the whole process.
     */
    private static final ScenarioController mSCController = new ScenarioController();

    public static ScenarioController GetSCController() { return mSCController; }

    // BLUETOOTH
    static ArrayList<BLEControlActivity> mBLECAS = new ArrayList<BLEControlActivity>();   // connected boxes
    /**
     * Index into mBLECAS; it may point past the end, and GetCurrentBLE then returns null.
     */
    public static int mCurrentBLE = 0;
    /**
     * BLEScanActivity raises it on each retry; nothing in this class resets it.
     */
    public static int mBLERetryCount = 0;

    /**
     * These must match the box's GATT table; BLEControlActivity needs the service, the hit
     * characteristic and the trace characteristic to finish setup.
     */
    public static final UUID mServiceUUID     = UUID.fromString("5a5e0001-7e57-4c1b-9d7a-2f6b3c4d5e6f");
    public static final UUID mHitUUID         = UUID.fromString("5a5e0002-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // notify
    public static final UUID mTraceUUID       = UUID.fromString("5a5e0003-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // notify
    public static final UUID mLEDUUID         = UUID.fromString("5a5e0004-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // write
    public static final UUID mShotModeUUID    = UUID.fromString("5a5e0005-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // write
    public static final UUID mDetectionOnUUID = UUID.fromString("5a5e0006-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // write
    public static final UUID mSetCalibration  = UUID.fromString("5a5e0007-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // write
    public static final UUID mSystemShutdown  = UUID.fromString("5a5e0008-7e57-4c1b-9d7a-2f6b3c4d5e6f"); // write

    public static ArrayList<BLEControlActivity> GetBLECAS() { return mBLECAS; }

    public static BLEControlActivity GetCurrentBLE() {
        if (mCurrentBLE < 0 || mCurrentBLE >= mBLECAS.size())
            return null;
        return mBLECAS.get(mCurrentBLE);
    }

    public static boolean IsConnected() { return !mBLECAS.isEmpty(); }

    public static void DisconnectAll() {
        // Disconnect doesn't take boxes out of the list; ClearBLEs does that.
        for (BLEControlActivity box : new ArrayList<BLEControlActivity>(mBLECAS))
            box.Disconnect();
    }

    public static void ClearBLEs() {
        // The index is reset together with the list, so GetCurrentBLE stays consistent.
        mBLECAS.clear();
        mCurrentBLE = 0;
    }

    public static void WriteCharacteristic(UUID id, byte[] value) {
        BLEControlActivity box = GetCurrentBLE();
        if (box != null)
            box.WriteCharacteristic(id, value);
    }

    public static void WriteCharacteristicAll(final UUID id, final byte[] value, int delayMs) {
        // After the delay, this runs on the main thread and copies the list at that moment, so
        // boxes connected during the delay get the write too. Each box clones the value into its
        // own queue.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (BLEControlActivity box : new ArrayList<BLEControlActivity>(mBLECAS))
                    box.WriteCharacteristic(id, value);
            }
        }, delayMs);
    }

    public static void TurnOnLEDs(byte colour, boolean on, BLEControlActivity box) {
        // A null box is ignored.
        if (box != null)
            box.TurnOnLEDs(colour, on);
    }

    public static void FlashLEDs(byte colour, byte count, boolean flag, BLEControlActivity box) {
        if (box != null)
            box.FlashLEDs(colour, count, flag);
    }
}
