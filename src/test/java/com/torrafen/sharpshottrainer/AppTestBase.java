/*
 * Gives every app test the same starting point. Before each test it marks storage as mounted,
 * supplies media info and grants the location, Bluetooth and storage permissions. It also resets
 * the static fields of Global and ExerciseInfo, which would otherwise carry over between tests run
 * in one JVM. Subclasses start MainActivity with StartMain or their own setup, move between
 * screens with Nav, Resume, NextStarted and Open, and advance the main looper's clock with Idle.
 * ChooseBalloonPop, Balloon and Aim serve the balloon-pop target: they select it, find the newest
 * balloon, and turn a point on it into the inch coordinates a box reports.
 */
package com.torrafen.sharpshottrainer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.torrafen.sharpshottrainer.activity.MainActivity;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the host's part (storage, media, permissions), Global's static state
 * put back to a fresh start, and MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected MainActivity main;
    /**
     * Kept so Resume can drive the same activity instance through pause and resume.
     */
    protected org.robolectric.android.controller.ActivityController<MainActivity> mainCtl;

    @Before
    public void SetUpHost()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(App()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Global's fields are static and outlive any activity, so each test must put them back
        // here. Note that the target index returns to 1, not 0.
        Global.mSessionInfo = null;
        Global.mSA = null;
        Global.mCurrentExerciseID = 0;
        Global.mCurrentTargetIndex = 1;
        Global.mSessionActive = false;
        Global.mExerciseEnded = false;
        Global.mAutoStartSession = false;
        Global.mSetStartClickable = false;
        Global.mUpdateVersion109 = false;
        Global.mUpdateVersion111 = false;
        Global.mBLERetryCount = 0;
        // These lists are cleared in place rather than replaced.
        Global.mTempHits.clear();
        Global.GetHits().clear();
        Global.ClearBLEs();
        // Both flags go back to true, because tests such as the shoot/don't shoot test read and
        // reset them.
        ExerciseInfo.mAllowHit = true;
        ExerciseInfo.mValidHit = true;
    }

    protected static Application App()
    {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences Prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(App());
    }

    /** Starts MainActivity; unless firstRun, as a later run of this version. */
    protected MainActivity StartMain(boolean firstRun)
    {
        // Setting the first-time flag to false and Version to 1.12 makes startup take the path for
        // a later run of that version. BluetoothTest's Go writes other versions to reach the
        // upgrade path.
        if (!firstRun)
            Prefs().edit().putBoolean(App().getString(R.string.pref_first_time), false).putString("Version", "1.12").commit();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        // Idle(0) runs only the tasks already due, without moving the clock forward.
        Idle(0);
        return main;
    }

    /** MainActivity back in front, as on return from a screen it opened. */
    protected void Resume()
    {
        // Only pause and resume are driven; stop and start are skipped.
        mainCtl.pause().resume();
        Idle(0);
    }

    protected static void Idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a drawer item. */
    protected void Nav(int itemId)
    {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Half a second of clock is run after the tap so that delayed tasks posted by the tap get
        // to run.
        Idle(500);
    }

    /** The next started activity of that class (others started before it are passed over), or null. */
    protected static Intent NextStarted(Class<? extends Activity> cls)
    {
        Intent intent;
        // Each call removes one intent from Robolectric's queue of started activities. Intents for
        // other classes are therefore used up and lost, and a later call for the same class finds
        // the next matching intent.
        while ((intent = shadowOf(App()).getNextStartedActivity()) != null)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        }
        return null;
    }

    /** Starts the next started activity of that class, as the system would. */
    protected static <T extends Activity> T Open(Class<T> cls)
    {
        T activity = Robolectric.buildActivity(cls, NextStarted(cls)).setup().get();
        Idle(0);
        return activity;
    }

    /** Makes the first interactive target (balloon pop) the chosen one. */
    protected static void ChooseBalloonPop()
    {
        int t = 0;
        // Stops at the lowest index whose target is interactive. The tests call this before
        // MainActivity is started.
        while (!Global.GetTargetInfo(t).mInteractive)
            t++;
        Prefs().edit().putInt(App().getString(R.string.pref_target_image_id), t).commit();
    }

    /** The newest balloon if it shows, else null. */
    protected static ImageView Balloon(FrameLayout f)
    {
        // Only the frame's last child is examined, so a balloon is found only while it is the top
        // child. The exact class comparison excludes ImageView subclasses.
        View c = f.getChildAt(f.getChildCount() - 1);
        return c.getClass() == ImageView.class && c.getVisibility() == View.VISIBLE ? (ImageView) c : null;
    }

    /** Where a shot lands, in inches from the target's centre as a box reports it: the balloon's centre, or just inside its box's top left corner, off the balloon. */
    protected static float[] Aim(ImageView b, boolean centre)
    {
        // w and h are half the scaled size, while cx and cy are the unscaled centre shifted by the
        // translation. For example, with width 100, height 120, scale 0.5 and translation 200,300,
        // w=25, h=30, cx=250 and cy=360. The centre aim is then 250.5,360.5, and the corner aim is
        // 250-25+1.5=226.5 by 360-30+1.5=331.5.
        float s = b.getScaleY(), w = b.getWidth() * s / 2, h = b.getHeight() * s / 2;
        float cx = b.getTranslationX() + b.getWidth() / 2f, cy = b.getTranslationY() + b.getHeight() / 2f;
        float px = centre ? cx + 0.5f : cx - w + 1.5f, py = centre ? cy + 0.5f : cy - h + 1.5f;
        // Converts pixels to inches and moves the origin to the target's centre. For example,
        // 226.5 px at 100 pixels per inch on a 10 in wide target gives 2.265 - 5 = -2.735.
        return new float[] {px / Global.GetPPIX() - Global.mTargetWidthInInches / 2,
                py / Global.GetPPIY() - Global.mTargetHeightInInches / 2};
    }
}
