/*
 * Drives the app end to end against StandInTargetBox objects. Each test writes preferences and
 * starts MainActivity through Go, connects boxes through the scan screen and runs a session on
 * ShootingActivity. It then checks the bytes written to each box characteristic, the hits Global
 * collects and what the review screen lists. Boxes are created after MainActivity starts and then
 * appear in the scan list; they record every write by characteristic UUID and can send hits and
 * traces. The main looper's clock moves only when a test calls Idle, so timed behavior such as
 * auto start, LED rounds and balloon animation happens only when the test lets time pass.
 */
package com.torrafen.sharpshottrainer;

import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.activity.CalibrateActivity;
import com.torrafen.sharpshottrainer.activity.MainActivity;
import com.torrafen.sharpshottrainer.activity.SessionReview;
import com.torrafen.sharpshottrainer.activity.SettingsActivity;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;
import com.torrafen.sharpshottrainer.interactive.BaseAnimation;
import com.torrafen.sharpshottrainer.stubs.StandInTargetBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothTest extends AppTestBase
{
    /**
     * The full box name. The tests expect the spinner and miss rows to show only the part after
     * the underscore, F234T.
     */
    static final String N = "SharpShot_F234T";
    static final UUID LED = Global.mLEDUUID;
    StandInTargetBox box;

    void Go(String version, int exercise)
    {
        Prefs().edit().putBoolean(App().getString(R.string.pref_first_time), false).putString("Version", version)
                .putInt(App().getString(R.string.exercise_mode), exercise).commit();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        Idle(0);
        // The box is created after the activity starts, so Go must run before a test touches box.
        box = new StandInTargetBox(N, "AA:BB:CC:DD:EE:01");
    }

    ActivityController<BLEScanActivity> Scan()
    {
        // Builds the scan screen from the intent MainActivity queued. NextStarted removes that
        // intent, so each queued scan can be opened only once.
        ActivityController<BLEScanActivity> sc = Robolectric.buildActivity(BLEScanActivity.class, NextStarted(BLEScanActivity.class)).setup();
        Idle(0);
        return sc;
    }

    static void Tap(BLEScanActivity scan)
    {
        ListView list = scan.findViewById(R.id.listBLETargets);
        // Clicks position 0, the first listed box. The tests expect a connected box to leave the
        // list.
        list.performItemClick(null, 0, 0);
        Idle(0);
    }

    /** Connects every box listed from the drawer's Connect item, then back home. */
    void ConnectAll()
    {
        Nav(R.id.nav_connect);
        ActivityController<BLEScanActivity> sc = Scan();
        // Ends when every listed box has been tapped and removed from the list.
        while (((ListView)sc.get().findViewById(R.id.listBLETargets)).getCount() > 0)
            Tap(sc.get());
        // The scan screen is torn down before Resume, matching a return to MainActivity after the
        // scan finishes.
        sc.pause().stop().destroy();
        Resume();
    }

    ShootingActivity StartSession()
    {
        main.findViewById(R.id.btnStart).performClick();
        ShootingActivity sa = Open(ShootingActivity.class);
        // One second of clock lets the session become active; the tests expect the box to be told
        // to start detection within that second.
        Idle(1000);
        assertTrue(Global.mSessionActive);
        return sa;
    }

    SessionReview Stop(ShootingActivity sa)
    {
        sa.findViewById(R.id.btnStopSession).performClick();
        // Lets the stop click post its start of the review screen before Open looks for it.
        Idle(0);
        return Open(SessionReview.class);
    }

    static void Bytes(StandInTargetBox b, UUID id, int... v)
    {
        // Each int is cast to a byte, so values above 127 wrap to negative bytes. Only the last
        // write to that UUID is compared.
        byte[] want = new byte[v.length];
        for (int i = 0; i < v.length; ++i)
            want[i] = (byte)v[i];
        assertArrayEquals(want, b.GetLastWrite(id));
    }

    String Shown()
    {
        // The spinner's items are plain strings.
        return (String)((Spinner)main.findViewById(R.id.spinnerTargetList)).getSelectedItem();
    }

    @Test
    public void ConnectFromDrawerJoinsListSpinnerAndGetsShotSettings()
    {
        // Shot mode and laser color are stored before the activity starts, so they are in place
        // when the box connects.
        Prefs().edit().putString("Shot mode", "2").putString("Laser shot color", "3").commit();
        Go("1.12", 0);
        Nav(R.id.nav_connect);
        ActivityController<BLEScanActivity> sc = Scan();
        ListView list = sc.get().findViewById(R.id.listBLETargets);
        assertEquals(1, list.getCount());
        // The list shows the full box name, while the spinner below shows only the short name.
        assertEquals(N, list.getAdapter().getItem(0));
        Tap(sc.get());
        assertEquals(1, Global.GetBLECAS().size());
        assertSame(Global.GetCurrentBLE(), Global.GetBLECAS().get(0));
        assertEquals("F234T", Shown());
        assertEquals(0, list.getCount());
        // Nothing goes to the shot mode characteristic while the scan screen is in front; the
        // write arrives only after MainActivity resumes.
        assertNull(box.GetLastWrite(Global.mShotModeUUID));
        sc.pause().stop().destroy();
        Resume();
        Bytes(box, Global.mShotModeUUID, 1, 2);
    }

    @Test
    public void StartWithNoBoxScansConnectsAndStartsWhenBoxConfirms()
    {
        Go("1.12", 0);
        main.findViewById(R.id.btnStart).performClick();
        // With no box connected, Start sets auto start and disables the button, then opens the
        // scan screen instead of shooting.
        assertTrue(Global.mAutoStartSession);
        assertFalse(main.findViewById(R.id.btnStart).isClickable());
        ActivityController<BLEScanActivity> sc = Scan();
        Tap(sc.get());
        // During auto start, connecting finishes the scan screen by itself.
        assertTrue(sc.get().isFinishing());
        sc.pause().stop().destroy();
        Resume();
        ShootingActivity sa = Open(ShootingActivity.class);
        assertSame(sa, Global.GetShootingActivity());
        // The shooting screen opens with the session still inactive and nothing written to
        // detection. Both change only after a second of clock.
        assertFalse(Global.mSessionActive);
        assertTrue(box.GetWrites(Global.mDetectionOnUUID).isEmpty());
        Idle(1000);
        Bytes(box, Global.mDetectionOnUUID, 1);
        assertTrue(Global.mSessionActive);
    }

    @Test
    public void BoxHitsAndTraceShowOnTargetAndInReview()
    {
        Go("1.12", 0);
        ConnectAll();
        ShootingActivity sa = StartSession();
        // The arguments are x, y, radius and timestamp, as the assertions read them back. The
        // trace is sent separately and is expected on the same hit.
        box.SendHit(1f, -2f, 0.25f, 1500f);
        box.SendTrace(0.1f, 0.2f, 0.3f, 0.4f);
        Idle(0);
        assertEquals(1, Global.GetHits().size());
        HitInfo h = Global.GetHits().get(0);
        assertEquals(1f, h.GetCenterX(), 1e-4);
        assertEquals(-2f, h.GetCenterY(), 1e-4);
        assertEquals(0.25f, h.GetRadius(), 1e-4);
        assertEquals(1500f, h.mTimestamp, 1e-3);
        assertEquals(N, h.GetTargetName());
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, h.mTracePts, 1e-5f);
        // The session's target map gains an entry under the hitting box's name.
        assertEquals(Integer.valueOf(1), Global.GetSessionInfo().mTargetIDs.get(N));
        SessionReview review = Stop(sa);
        // Stopping writes 0 to the detection characteristic before the review screen opens.
        Bytes(box, Global.mDetectionOnUUID, 0);
        RecyclerView hits = review.findViewById(R.id.HitList);
        assertEquals(1, hits.getAdapter().getItemCount());
    }

    @Test
    public void BalloonPopStartsWhenBoxWatchesAndBoxHitsScore()
    {
        ChooseBalloonPop();
        Go("1.12", 0);
        ConnectAll();
        // Balloons rise forever: frames must come only as the clock is stepped, or idling never ends.
        ShadowChoreographer.setPaused(true);
        main.findViewById(R.id.btnStart).performClick();
        ShootingActivity sa = Open(ShootingActivity.class);
        FrameLayout f = sa.findViewById(R.id.shootingActFrame);
        // No balloon shows yet when the shooting screen first opens.
        assertNull(Balloon(f));
        // Two hundred 15 ms steps give three seconds of clock, with paused frames running at each
        // step. By then the session is active and a balloon shows.
        for (int i = 0; i < 200; i++)
            Idle(15);
        assertTrue(Global.mSessionActive);
        ImageView b = Balloon(f);
        assertNotNull(b);
        // A box reports a hit late, so the balloon is hit where it was that long ago, lower down.
        View t = sa.findViewById(R.id.activeTargetView);
        // The pixel span (view height, minus its top, plus 900) is scaled by the report delay over
        // the animation duration, then converted to inches. For example, a span of 1800 px, a
        // ratio of 0.1 and 100 pixels per inch give 1.8 in added to Y.
        float late = (t.getHeight() - (int)t.getY() + 900) * BaseAnimation.HIT_REPORT_TIME_DELAY
                / (float)BaseAnimation.DEFAULT_ANIMATION_DURATION / Global.GetPPIY();
        float[] at = Aim(b, false);
        // A hit inside the balloon's box but off the balloon leaves the score at -2.
        box.SendHit(at[0], at[1] + late, 0.5f, 0f);
        Idle(20);
        assertEquals(-2, Global.GetSCController().GetScore());
        at = Aim(b, true);
        box.SendHit(at[0], at[1] + late, 0.5f, 0f);
        Idle(20);
        // A centred hit hides the balloon and changes the score, and a newer balloon takes the top
        // child slot.
        assertEquals(View.GONE, b.getVisibility());
        assertNotEquals(-2, Global.GetSCController().GetScore());
        assertNotNull(Balloon(f));
    }

    @Test
    public void QuickDrawFlashesOnDrawTakesOneHitAndLightsOnStop()
    {
        Go("1.12", 1);
        ConnectAll();
        ShootingActivity sa = StartSession();
        // Nothing reaches the LED right at start; the draw signal goes out only after four seconds
        // of clock.
        assertNull(box.GetLastWrite(LED));
        Idle(4000);
        Bytes(box, LED, 2, 63, 3, 1);
        box.SendHit(0.5f, 0.5f, 0.2f, 350f);
        Idle(0);
        // Only the first hit after the draw counts, so this second hit at 600 ms is dropped.
        box.SendHit(0.1f, 0.1f, 0.2f, 600f);
        Idle(0);
        assertEquals(1, Global.GetHits().size());
        assertEquals(350f, Global.GetHits().get(0).mTimestamp, 1e-3);
        Stop(sa);
        // Stopping writes another LED pattern to the box.
        Bytes(box, LED, 1, 12, 1);
    }

    @Test
    public void ShootDontShootLightsRoundsAddsMissAndTakesOneHit()
    {
        Go("1.12", 2);
        ConnectAll();
        ShootingActivity sa = StartSession();
        List<byte[]> leds = box.GetWrites(LED);
        assertEquals(1, leds.size());
        // The first LED pattern depends on ExerciseInfo.mValidHit as chosen for this round, so the
        // expected bytes are picked from that flag.
        Bytes(box, LED, 2, ExerciseInfo.mValidHit ? 48 : 3, 4, 1);
        // Reset before waiting; the test reads the flag again after the next round's LED write.
        ExerciseInfo.mValidHit = true;
        // Waits up to ten seconds of clock in 100 ms steps and stops as soon as the next round's
        // LED write arrives.
        for (int i = 0; i < 100 && leds.size() < 2; ++i)
            Idle(100);
        assertEquals(2, leds.size());
        // The round that passed with no hit added a MISS row carrying the box's short name.
        assertEquals(1, Global.GetHits().size());
        assertTrue(Global.GetHits().get(0).GetMiss());
        assertEquals("F234T", Global.GetHits().get(0).GetTargetName());
        Bytes(box, LED, 2, ExerciseInfo.mValidHit ? 48 : 3, 4, 1);
        // The round's validity is captured before the hits, because the hit is expected to carry
        // it.
        boolean valid = ExerciseInfo.mValidHit;
        box.SendHit(0.5f, 0.5f, 0.2f, 900f);
        Idle(0);
        box.SendHit(0.5f, 0.5f, 0.2f, 1200f);
        Idle(0);
        // Two hits in one round add only one entry, and its validity matches the round's.
        assertEquals(2, Global.GetHits().size());
        assertEquals(valid, Global.GetHits().get(1).GetValid());
        Stop(sa);
    }

    @Test
    public void SteelPlateSplitsAndRunTimeOverTwoPlates()
    {
        Go("1.12", 3);
        StandInTargetBox b2 = new StandInTargetBox("SharpShot_F235T", "AA:BB:CC:DD:EE:02");
        ConnectAll();
        // Both boxes exist before ConnectAll runs, so both are listed and connected.
        assertEquals(2, Global.GetBLECAS().size());
        ShootingActivity sa = StartSession();
        for (StandInTargetBox b : new StandInTargetBox[] {box, b2})
        {
            List<byte[]> w = b.GetWrites(LED);
            // Each box receives the same two LED writes at start, in this order.
            assertArrayEquals(new byte[] {1, 63, 1}, w.get(0));
            assertArrayEquals(new byte[] {2, 0, 0, 1}, w.get(1));
        }
        box.SendHit(0.5f, 0.5f, 0.2f, 1200f);
        Idle(0);
        // A hit changes that box's LED. The second hit on the same box, at 1500 ms, is not added.
        Bytes(box, LED, 1, 63, 0);
        box.SendHit(0.5f, 0.5f, 0.2f, 1500f);
        b2.SendHit(0.5f, 0.5f, 0.2f, 2000f);
        Idle(0);
        Bytes(b2, LED, 1, 63, 0);
        SessionReview review = Stop(sa);
        assertEquals(3, Global.GetHits().size());
        assertEquals(1200f, Global.GetHits().get(0).mTimestamp, 1e-3);
        // The later hit stores a split from the previous plate: 2000 - 1200 = 800 ms.
        assertEquals(800f, Global.GetHits().get(1).mTimestamp, 1e-3);
        HitInfo run = Global.GetHits().get(2);
        assertEquals("Time:", run.GetInfoField(0));
        // The run time row reads 0:02.00 for a last hit at 2000 ms.
        assertEquals("0:02.00", run.GetInfoField(1));
        // The review screen lists all three entries, including the info row.
        assertEquals(3, ((RecyclerView)review.findViewById(R.id.HitList)).getAdapter().getItemCount());
    }

    @Test
    public void CalibrationAndShutdownReachTheBox()
    {
        Go("1.12", 0);
        ConnectAll();
        Nav(R.id.nav_settings);
        PreferenceActivity settings = Open(SettingsActivity.class);
        ListView prefs = settings.getListView();
        ListAdapter a = prefs.getAdapter();
        // Finds the calibrate preference by identity among the adapter's items and clicks its row,
        // which opens CalibrateActivity.
        for (int i = 0; i < a.getCount(); ++i)
            if (a.getItem(i) == settings.findPreference("calibrate"))
                prefs.performItemClick(null, i, i);
        CalibrateActivity cal = Open(CalibrateActivity.class);
        ((EditText)cal.findViewById(R.id.calibrate_left)).setText("1.5");
        ((EditText)cal.findViewById(R.id.calibrate_down)).setText("0.25");
        cal.findViewById(R.id.calibrate_btn).performClick();
        // Left 1.5 and down 0.25 are sent as two eight-character text fields, 000001.5 and
        // -0000.25, with down carrying the minus sign.
        assertArrayEquals("000001.5-0000.25".getBytes(), box.GetLastWrite(Global.mSetCalibration));
        ((EditText)cal.findViewById(R.id.calibrate_left)).setText(".");
        cal.findViewById(R.id.calibrate_btn).performClick();
        Idle(0);
        // An entry of only a dot is sent as 0000.000, and down keeps its last value.
        assertArrayEquals("0000.000-0000.25".getBytes(), box.GetLastWrite(Global.mSetCalibration));
        cal.findViewById(R.id.calibrate_shutdown).performClick();
        Idle(0);
        Bytes(box, Global.mSystemShutdown, 0);
        // Shutdown writes 0, drops the box from the connected list, and makes the spinner show the
        // no-target text.
        assertTrue(Global.GetBLECAS().isEmpty());
        assertEquals("No target connected", Shown());
    }

    @Test
    public void UpgradeFrom109AdjustsConnectedBoxCalibrationOnce()
    {
        Go("1.09", 0);
        // Under version 1.09 the box has no stored calibration before it connects.
        assertFalse(Prefs().contains(N + "calibrate_left"));
        ConnectAll();
        // Connecting stores calibration preferences for the box: 0.55 left and 0.1 down.
        assertEquals(0.55f, Prefs().getFloat(N + "calibrate_left", 0), 1e-6);
        assertEquals(0.1f, Prefs().getFloat(N + "calibrate_down", 0), 1e-6);
        Prefs().edit().putFloat(N + "calibrate_left", 0.3f).commit();
        // Changing the value and requesting the update again on resume leaves the stored 0.3
        // alone, so the adjustment happens only once.
        main.mUpdateBox = true;
        Resume();
        assertEquals(0.3f, Prefs().getFloat(N + "calibrate_left", 0), 1e-6);
    }

    @Test
    public void FailedConnectIsRetriedThenGivenUpAndStartIsUsableAgain()
    {
        Go("1.12", 0);
        box.SetAnswerConnections(false);
        main.findViewById(R.id.btnStart).performClick();
        ActivityController<BLEScanActivity> sc = Scan();
        Tap(sc.get());
        // Every connect attempt fails, so the retry count reaches mMaxRetries. The device sees one
        // first attempt plus that many retries, hence mMaxRetries + 1 GATT objects.
        assertEquals(BLEScanActivity.mMaxRetries, Global.mBLERetryCount);
        assertEquals(BLEScanActivity.mMaxRetries + 1, shadowOf(box.GetDevice()).getBluetoothGatts().size());
        assertTrue(sc.get().isFinishing());
        // The scan screen finishes with the failure toast and leaves no connection.
        assertEquals(App().getString(R.string.ble_connect_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Global.IsConnected());
        sc.pause().stop().destroy();
        // Auto start is already cleared when the scan screen is torn down. After resume, Start is
        // clickable again and no shooting screen was opened.
        assertFalse(Global.mAutoStartSession);
        Resume();
        assertFalse(Global.mSetStartClickable);
        View start = main.findViewById(R.id.btnStart);
        assertTrue(start.isClickable());
        assertNull(NextStarted(ShootingActivity.class));
    }
}
