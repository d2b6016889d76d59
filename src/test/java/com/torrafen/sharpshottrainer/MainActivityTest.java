/*
 * Robolectric tests drive the main activity through its drawer, home screen, exercise options
 * dialog and runtime permission chain, then check the globals, preferences, toasts and started
 * activities it leaves behind. Each test starts the activity through the shared base class, either
 * as a first run or a later run, and then acts on it only through views, menu items and callbacks.
 * The private helpers read the shown fragment, tap list rows, open the options dialog and answer
 * permission requests. The helpers assert nothing of their own about results, except Options and
 * Answer.
 */
package com.torrafen.sharpshottrainer;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrafen.sharpshottrainer.activity.FirstTimeActivity;
import com.torrafen.sharpshottrainer.activity.SettingsActivity;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HelpInfo;
import com.torrafen.sharpshottrainer.fragment.HelpFragment;
import com.torrafen.sharpshottrainer.fragment.HistoryFragment;
import com.torrafen.sharpshottrainer.fragment.HomeFragment;
import com.torrafen.sharpshottrainer.fragment.TargetsFragment;
import com.torrafen.sharpshottrainer.fragment.TrainingFragment;
import com.torrafen.sharpshottrainer.interactive.BalloonPopActivityDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase
{
    /**
     * Returns whatever fragment sits in the frame container, so a test can check which drawer
     * section is on screen.
     */
    private Fragment Shown()
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private String Text(int id)
    {
        // Reads a TextView of the main activity as a plain String so it can be compared with
        // assertEquals.
        return ((TextView)main.findViewById(id)).getText().toString();
    }

    /** Taps row pos of the list in a drawer section. */
    private void Tap(int navId, int listId, int pos)
    {
        // Opens the section first so the list with listId exists before the click.
        Nav(navId);
        ((AdapterView<?>)main.findViewById(listId)).performItemClick(null, pos, 0);
        // Waits before the caller reads the resulting screen, because a tap is expected to switch
        // the shown fragment back to Home.
        Idle(500);
    }

    private AlertDialog Options()
    {
        // Fails early if the toolbar menu has no options item, rather than letting the click below
        // pass silently.
        assertNotNull(((Toolbar)main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_options));
        shadowOf(main).clickMenuItem(R.id.menu_options);
        Idle(0);
        // Returns the newest dialog ever shown, which may be an older one if this click opened
        // none; tests use assertSame on that to prove that no new dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void Ok(AlertDialog d)
    {
        // Presses the positive button and drains the looper so the dialog's save handler runs
        // before any assertion.
        d.getButton(BUTTON_POSITIVE).performClick();
        Idle(0);
    }

    private void Answer(int code, int result, int nextCode, String nextPerm)
    {
        // Only the request code and the grant result vary here; the assertions then check the next
        // request the activity issued in response.
        main.onRequestPermissionsResult(code, new String[]{""}, new int[]{result});
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertEquals(nextCode, r.requestCode);
        assertEquals(nextPerm, r.requestedPermissions[0]);
    }

    @Test
    public void FirstRunWritesExamplesOpensSetupAndAsksPermissionsInChain()
    {
        // With all four permissions denied up front, the first run must ask for them, starting
        // with coarse location.
        shadowOf(App()).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        StartMain(true);
        // A first run is expected to have written exactly two example session files.
        assertEquals(2, SessionIO.GetSortedFiles(true).length);
        assertNotNull(NextStarted(FirstTimeActivity.class));
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertEquals(ACCESS_COARSE_LOCATION, r.requestedPermissions[0]);
        // A refusal makes the activity ask for coarse location again under the same request code.
        Answer(r.requestCode, PERMISSION_DENIED, r.requestCode, ACCESS_COARSE_LOCATION);
        // Granting moves the chain on: coarse location leads to request 43 for Bluetooth connect,
        // and 43 leads to request 44 for Bluetooth scan.
        Answer(r.requestCode, PERMISSION_GRANTED, 43, BLUETOOTH_CONNECT);
        Answer(43, PERMISSION_GRANTED, 44, BLUETOOTH_SCAN);
    }

    @Test
    public void LaterRunRestoresTargetAndExerciseWithItsOptions()
    {
        // Seeds the stored target index 3, exercise 1 and a delay of 7 before start, so the test
        // can prove that a later run restores all three.
        Prefs().edit().putInt(App().getString(R.string.pref_target_image_id), 3)
                .putInt(App().getString(R.string.exercise_mode), 1).putFloat("quickDrawDelay", 7f).commit();
        StartMain(false);
        assertEquals(3, Global.mCurrentTargetIndex);
        assertEquals(1, Global.mCurrentExerciseID);
        assertEquals(7.0, Global.GetCurrentExerciseInfo().mValueOption1, 0);
        assertEquals(Global.GetTargetInfo(3).mTargetName, Text(R.id.textTargetName));
        // A later run must not repeat first-run work: no setup screen, no example files and no
        // permission request.
        assertNull(NextStarted(FirstTimeActivity.class));
        assertEquals(0, SessionIO.GetSortedFiles(true).length);
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void DrawerSwapsSectionsOpensScreensAndBackGoesHomeThenLeaves()
    {
        StartMain(false);
        int[] ids = {R.id.nav_targets, R.id.nav_training, R.id.nav_past_sessions, R.id.nav_help};
        Class<?>[] sections = {TargetsFragment.class, TrainingFragment.class, HistoryFragment.class, HelpFragment.class};
        String[] titles = {"Targets", "Training", "Past Sessions", "Help"};
        // Each drawer item must swap in its own fragment class and set the matching action bar
        // title, in the same order as the three arrays.
        for (int i = 0; i < ids.length; i++)
        {
            Nav(ids[i]);
            assertEquals(sections[i], Shown().getClass());
            assertEquals(titles[i], main.getSupportActionBar().getTitle().toString());
        }
        Nav(R.id.nav_settings);
        assertNotNull(NextStarted(SettingsActivity.class));
        // Opening settings sets mUpdateBox, and the starts for settings and connect leave the Help
        // section in place.
        assertTrue(main.mUpdateBox);
        Nav(R.id.nav_connect);
        assertNotNull(NextStarted(BLEScanActivity.class));
        assertTrue(Shown() instanceof HelpFragment);
        // The first Back from a non-Home section returns to Home without finishing, and only a
        // second Back from Home finishes the activity.
        main.onBackPressed();
        Idle(500);
        assertTrue(Shown() instanceof HomeFragment);
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ChosenTargetIsSavedCurrentAndShownOnHome()
    {
        StartMain(false);
        // Grid position 2 must become target index 2, be written to the target preference and
        // return the user to Home.
        Tap(R.id.nav_targets, R.id.gridTargets, 2);
        assertEquals(2, Global.mCurrentTargetIndex);
        assertEquals(2, Prefs().getInt(App().getString(R.string.pref_target_image_id), -1));
        assertTrue(Shown() instanceof HomeFragment);
        assertEquals(Global.GetTargetInfo(2).mTargetName, Text(R.id.textTargetName));
    }

    @Test
    public void ChosenExerciseIsSavedCurrentWithItsOptions()
    {
        StartMain(false);
        // The delay is stored after start but before the tap, so the 6.0 below shows that the
        // option is loaded when the exercise is chosen, not only at startup.
        Prefs().edit().putFloat("quickDrawDelay", 6f).commit();
        Tap(R.id.nav_training, R.id.listExercises, 1);
        assertEquals(1, Global.mCurrentExerciseID);
        assertEquals(1, Prefs().getInt(App().getString(R.string.exercise_mode), -1));
        assertEquals(6.0, Global.GetCurrentExerciseInfo().mValueOption1, 0);
        assertTrue(Shown() instanceof HomeFragment);
        // List row 1 is exercise ID 1, shown on Home as "Quick Draw".
        assertEquals("Quick Draw", Text(R.id.textTrainingMode));
    }

    @Test
    public void OptionsDialogOkSavesTheExercisesValues()
    {
        StartMain(false);
        Tap(R.id.nav_training, R.id.listExercises, 1);
        // The seek bar reads one below the saved value: progress 8 becomes 9.0, which also lands
        // in the float preference, while the unchecked buzzer saves as false.
        AlertDialog d = Options();
        ((SeekBar)d.findViewById(R.id.editTimeDelay)).setProgress(8);
        ((CheckBox)d.findViewById(R.id.checkSoundBuzzer)).setChecked(false);
        Ok(d);
        ExerciseInfo ex = Global.GetCurrentExerciseInfo();
        assertEquals(9.0, ex.mValueOption1, 0);
        assertFalse(ex.mBoolOption1);
        assertEquals(9f, Prefs().getFloat("quickDrawDelay", 0), 0);
        assertFalse(Prefs().getBoolean("quickDrawBuzzer", true));
    }

    @Test
    public void OptionsRefuseMinAboveMaxFreeFireHasNoneBalloonPopOpensItsScreen()
    {
        StartMain(false);
        // Row 2 has minimum and maximum options; progress 9 for the minimum and 2 for the maximum
        // is refused, so the values stay 4.0 and 8.0, nothing is stored and a toast explains why.
        Tap(R.id.nav_training, R.id.listExercises, 2);
        AlertDialog d = Options();
        ((SeekBar)d.findViewById(R.id.editMinimum)).setProgress(9);
        ((SeekBar)d.findViewById(R.id.editMaximum)).setProgress(2);
        Ok(d);
        ExerciseInfo ex = Global.GetCurrentExerciseInfo();
        assertEquals(4.0, ex.mValueOption1, 0);
        assertEquals(8.0, ex.mValueOption2, 0);
        assertFalse(Prefs().contains("shootDontShootMin"));
        assertEquals("Minimum must be equal to or less than maximum.", ShadowToast.getTextOfLatestToast());

        Tap(R.id.nav_training, R.id.listExercises, 0);
        // For Free Fire (row 0) the options item opens no dialog, so the latest dialog is still d
        // and only a toast appears.
        assertSame(d, Options());
        assertEquals("No exercise options for Free Fire.", ShadowToast.getTextOfLatestToast());

        // With grid target 5 chosen, the options item starts a separate activity instead of a
        // dialog, so again no new dialog is shown.
        Tap(R.id.nav_targets, R.id.gridTargets, 5);
        assertSame(d, Options());
        assertNotNull(NextStarted(BalloonPopActivityDialog.class));
    }

    @Test
    public void HelpListsEveryTopic()
    {
        StartMain(false);
        Nav(R.id.nav_help);
        ListView list = main.findViewById(R.id.listHelpTopics);
        // Guards against an empty topic list, where the count and loop checks below would pass
        // trivially.
        assertTrue(HelpInfo.GetHelpInfoCount() > 0);
        assertEquals(HelpInfo.GetHelpInfoCount(), list.getAdapter().getCount());
        for (int i = 0; i < HelpInfo.GetHelpInfoCount(); i++)
        {
            // Builds each row through the adapter directly, so every topic is checked even if the
            // ListView has not laid out all its rows.
            TextView topic = list.getAdapter().getView(i, null, list).findViewById(R.id.textHelpTopic);
            assertEquals(HelpInfo.GetHelpInfo(i).GetTopicName(), topic.getText().toString());
        }
    }

    @Test
    public void SendFeedbackStartsMailChooser()
    {
        StartMain(false);
        Nav(R.id.nav_send_feedback);
        // Feedback is expected as a chooser wrapping a SENDTO intent with a mailto URI, so the
        // user picks the mail app.
        Intent chooser = shadowOf(App()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void UpdateCheckAfterTenSecondsStartsNothing()
    {
        StartMain(false);
        // After ten seconds of idle time, no activity may have been started and the main activity
        // must still be running.
        Idle(10000);
        assertNull(shadowOf(App()).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
