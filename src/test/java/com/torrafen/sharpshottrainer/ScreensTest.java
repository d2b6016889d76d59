/*
 * Robolectric tests cover the secondary screens reached from the main activity: first-time setup,
 * shooter list, shot mode picker, settings, calibration and the Past Sessions list. Each test
 * starts the main activity, opens one screen through its button or drawer item, edits it through
 * views and checks the preferences or files it writes. Resume brings the main activity back, so
 * the home texts show the saved choices. Spinner positions are stored as strings one higher than
 * the position.
 */
package com.torrafen.sharpshottrainer;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.activity.CalibrateActivity;
import com.torrafen.sharpshottrainer.activity.FirstTimeActivity;
import com.torrafen.sharpshottrainer.activity.SelectShooterDialog;
import com.torrafen.sharpshottrainer.activity.SelectShotModeActivity;
import com.torrafen.sharpshottrainer.activity.SessionReview;
import com.torrafen.sharpshottrainer.activity.SettingsActivity;
import com.torrafen.sharpshottrainer.adapters.HistorySessionAdapter;
import com.torrafen.sharpshottrainer.data.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

public class ScreensTest extends AppTestBase
{
    private String Text(int id)
    {
        // Reads a TextView of the main activity as a String for the home screen checks.
        return ((TextView)main.findViewById(id)).getText().toString();
    }

    private static void Set(android.app.Activity a, int id, String text)
    {
        ((EditText)a.findViewById(id)).setText(text);
    }

    private static void Pick(android.app.Activity a, int id, int pos)
    {
        ((Spinner)a.findViewById(id)).setSelection(pos);
    }

    private static void Confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        // Confirms the newest dialog and drains the looper, so deletions that wait for
        // confirmation complete before the assertions.
        Idle(0);
    }

    private FirstTimeActivity FirstTime(String name)
    {
        // A first-run start is needed so that the first-time screen is there to open.
        StartMain(true);
        FirstTimeActivity ft = Open(FirstTimeActivity.class);
        Set(ft, R.id.editShooterFirst, name);
        return ft;
    }

    private static void Done(FirstTimeActivity ft)
    {
        ViewGroup form = (ViewGroup)ft.findViewById(R.id.editShooterFirst).getParent();
        // Clicks the last child of the form that holds the name field, which these tests treat as
        // the finish button, so this depends on the layout's order.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    @Test
    public void FirstTimeSetupSavesAnswersAndAddsTheShooter()
    {
        FirstTimeActivity ft = FirstTime("Ann");
        // Position 1 in each spinner is stored as "2", which the home screen shows as "Airsoft"
        // for the shot mode.
        Pick(ft, R.id.dropShotMode, 1);
        Pick(ft, R.id.dropLaserColor, 1);
        Done(ft);
        assertEquals("Ann", Prefs().getString("shooter_name", null));
        assertEquals("2", Prefs().getString("Shot mode", null));
        assertEquals("2", Prefs().getString("Laser shot color", null));
        assertEquals(Collections.singletonList("Ann"), SelectShooterDialog.GetShooters());
        assertTrue(ft.isFinishing());
        Resume();
        assertEquals("Ann", Text(R.id.textShooterName));
        assertEquals("Airsoft", Text(R.id.textStartShootingMode));
    }

    @Test
    public void FirstTimeNameKnownInOtherCaseIsNotListedTwice()
    {
        FirstTimeActivity ft = FirstTime("BOB");
        // The list already holds "bob", so "BOB" is not added, though the preference keeps the
        // casing as typed.
        SelectShooterDialog.SaveShooters(new ArrayList<>(Arrays.asList("Amy", "bob")));
        Done(ft);
        assertEquals(Arrays.asList("Amy", "bob"), SelectShooterDialog.GetShooters());
        assertEquals("BOB", Prefs().getString("shooter_name", null));
    }

    @Test
    public void ShootersAreAddedDeletedAfterConfirmingAndChosen()
    {
        StartMain(false);
        main.findViewById(R.id.btnName).performClick();
        SelectShooterDialog d = Open(SelectShooterDialog.class);
        // "Zed" and "amy" are kept and sorted without regard to case, while the blank name is
        // ignored.
        for (String name : new String[]{"Zed", "amy", "  "})
        {
            Set(d, R.id.editShooterName, name);
            d.findViewById(R.id.btnAddShooter).performClick();
        }
        assertEquals(Arrays.asList("amy", "Zed"), SelectShooterDialog.GetShooters());
        ListView list = d.findViewById(R.id.listShooters);
        // Delete asks first: the list still holds two names until the dialog is confirmed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        assertEquals(2, SelectShooterDialog.GetShooters().size());
        Confirm();
        assertEquals(Collections.singletonList("Zed"), SelectShooterDialog.GetShooters());
        assertEquals(1, list.getAdapter().getCount());
        // Picking a shooter stores it as the current name and closes the dialog.
        list.performItemClick(null, 0, 0);
        assertEquals("Zed", Prefs().getString("shooter_name", null));
        assertTrue(d.isFinishing());
        Resume();
        assertEquals("Zed", Text(R.id.textShooterName));
    }

    @Test
    public void ShotModeIsStoredAndSentOnReturn()
    {
        StartMain(false);
        assertFalse(main.mUpdateBox);
        main.findViewById(R.id.btnShootingMode).performClick();
        // mUpdateBox is set while the shot mode screen is open and cleared again when the main
        // activity resumes.
        assertTrue(main.mUpdateBox);
        SelectShotModeActivity s = Open(SelectShotModeActivity.class);
        Pick(s, R.id.spinnerShotMode, 1);
        // Laser position 2 is stored as "3", and reopening the screen restores both spinners from
        // the stored strings.
        Pick(s, R.id.spinnerLaserColor, 2);
        s.findViewById(R.id.btnShotModeDone).performClick();
        assertEquals("2", Prefs().getString("Shot mode", null));
        assertEquals("3", Prefs().getString("Laser shot color", null));
        assertTrue(s.isFinishing());
        Resume();
        assertFalse(main.mUpdateBox);
        assertEquals("Airsoft", Text(R.id.textStartShootingMode));
        main.findViewById(R.id.btnShootingMode).performClick();
        s = Open(SelectShotModeActivity.class);
        assertEquals(1, ((Spinner)s.findViewById(R.id.spinnerShotMode)).getSelectedItemPosition());
        assertEquals(2, ((Spinner)s.findViewById(R.id.spinnerLaserColor)).getSelectedItemPosition());
    }

    /** Opens Settings from the drawer. */
    private SettingsActivity Settings()
    {
        StartMain(false);
        Nav(R.id.nav_settings);
        return Open(SettingsActivity.class);
    }

    /** Taps the settings' calibrate entry. */
    private static CalibrateActivity Calibrate(SettingsActivity s)
    {
        ListView list = s.getListView();
        // Clicks every entry whose key is "calibrate", scanning the adapter because the list rows
        // are preferences.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("calibrate".equals(((Preference)list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(null, i, 0);
        return Open(CalibrateActivity.class);
    }

    @Test
    public void SettingsHoldTheCodesKeysAndDefaultsAndOpenCalibrate()
    {
        SettingsActivity s = Settings();
        // Each pair is a key and the default it is expected to hold in the stored preferences once
        // settings has opened, so both the key and its value type are checked.
        Object[][] keys = {{"Shot mode", "1"}, {"Laser shot color", "1"}, {"list_preference_units", "1"},
                {"notifications_new_message", true}, {"notifications_new_message_ringtone", "default"},
                {App().getString(R.string.ReportLocation), true}, {"ShowHitID", true},
                {"DisplayBulletHole", true}, {"ShowLaserTrace", true}, {"development_mode", false}};
        for (Object[] k : keys)
        {
            assertNotNull((String)k[0], s.findPreference((String)k[0]));
            assertEquals((String)k[0], k[1], Prefs().getAll().get(k[0]));
        }
        ((CheckBoxPreference)s.findPreference("development_mode")).setChecked(true);
        // Ticking the checkbox takes effect in Global at once, with no save step.
        assertTrue(Global.IsDevelopmentMode());
        CalibrateActivity c = Calibrate(s);
        // Calibration text is saved as a float on each edit.
        Set(c, R.id.calibrate_left, "1.5");
        assertEquals(1.5f, Prefs().getFloat("calibrate_left", 0), 0);
    }

    @Test
    public void CalibrateSavesEmptyAsZeroAndSpecialCodeShowsCalibrateMode()
    {
        Prefs().edit().putFloat("calibrate_right", 2f).putFloat("calibrate_up", 1f).commit();
        CalibrateActivity c = Calibrate(Settings());
        // Stored values are shown with two decimals, and an empty field or a lone "." saves as 0.
        assertEquals("2.00", ((TextView)c.findViewById(R.id.calibrate_right)).getText().toString());
        Set(c, R.id.calibrate_right, "");
        assertEquals(0f, Prefs().getFloat("calibrate_right", -1), 0);
        Set(c, R.id.calibrate_down, ".");
        assertEquals(0f, Prefs().getFloat("calibrate_down", -1), 0);
        View special = c.findViewById(R.id.calibrate_special_layout);
        assertNotEquals(View.VISIBLE, special.getVisibility());
        // Typing "0.000000" for left shows the special layout, and after that typing into up does
        // not change its stored value of 1.
        Set(c, R.id.calibrate_left, "0.000000");
        assertEquals(View.VISIBLE, special.getVisibility());
        Set(c, R.id.calibrate_up, "3");
        assertEquals(1f, Prefs().getFloat("calibrate_up", -1), 0);
    }

    @Test
    public void PastSessionsNewestFirstOpenReviewAndDeleteAfterConfirming()
    {
        StartMain(true);
        Nav(R.id.nav_past_sessions);
        RecyclerView recycler = main.findViewById(R.id.recyclerHistory);
        File[] files = SessionIO.GetSortedFiles(true);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Row 0 is the newest file, the example for exercise 2, and its name is passed to the
        // review as "Filename".
        HistorySessionAdapter.MyViewHolder row = (HistorySessionAdapter.MyViewHolder)recycler.findViewHolderForAdapterPosition(0);
        assertEquals(Global.GetExerciseInfo(2).mExerciseName, row.exercise.getText().toString());
        row.exercise.performClick();
        assertEquals(files[0].getName(), NextStarted(SessionReview.class).getStringExtra("Filename"));
        assertEquals(Global.GetExerciseInfo(2).mExerciseName, Global.mSessionInfo.mExerciseName);
        // The file survives the delete tap until the dialog is confirmed, after which both the
        // list and the directory drop to one.
        row.itemView.findViewById(R.id.btnDelete).performClick();
        assertTrue(files[0].exists());
        Confirm();
        assertFalse(files[0].exists());
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(1, SessionIO.GetSortedFiles(true).length);
    }
}
