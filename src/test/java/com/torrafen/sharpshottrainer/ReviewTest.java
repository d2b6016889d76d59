/*
 * Robolectric tests cover the session review screen and the session file round trip: opening a
 * review from a live shooting session or from a built SessionInfo, filtering hits by target box,
 * statistics in centimetres, sharing, commenting, changing target, saving and failing to save.
 * Session builds a SessionInfo after a normal start, Add appends hits in order and Review installs
 * the session in Global before launching SessionReview, so the order of calls is Session, then
 * Add, then Review. Menu and Ok open a menu dialog, type into one of its EditText children and
 * confirm it. Other tests reach SessionReview through the Past Sessions list, including the two
 * example sessions written on a first run.
 */
package com.torrafen.sharpshottrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.activity.SessionReview;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.activity.TargetsActivity;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;
import com.torrafen.sharpshottrainer.data.SessionInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReviewTest extends AppTestBase
{
    /**
     * The review activity under test; set by Review or by Open, and read by List and Menu.
     */
    private SessionReview rv;

    private SessionInfo Session(int exercise, String units)
    {
        // Starts the main activity first so Global's exercise data and the main context exist
        // before the SessionInfo is built.
        StartMain(false);
        return new SessionInfo(1, Global.GetExerciseInfo(exercise).mExerciseName,
                Global.GetExerciseInfo(exercise).mExerciseImageIdDark, "Kim", "1", "1", units, "");
    }

    private static HitInfo Add(SessionInfo si, float x, float y, String box, boolean valid)
    {
        // The hit position is the list size before adding, so positions run 0, 1, 2 in insertion
        // order.
        HitInfo h = new HitInfo();
        h.SetCenterX(x);
        h.SetCenterY(y);
        h.SetTargetname(box);
        h.SetValid(valid);
        h.SetHitPos(si.mHits.size());
        si.mHits.add(h);
        return h;
    }

    /** Opens the review of a finished session, as ShootingActivity.OnStopSession does. */
    private void Review(SessionInfo si)
    {
        // Review reads the session from Global, so it must be set before the activity is built.
        Global.mSessionInfo = si;
        Intent i = new Intent(main, SessionReview.class).putExtra("AlreadySaved", false);
        rv = Robolectric.buildActivity(SessionReview.class, i).setup().get();
        Idle(100);
    }

    private RecyclerView List()
    {
        return rv.findViewById(R.id.HitList);
    }

    private AlertDialog Menu(int id)
    {
        // Waits after the click so the dialog or toast exists; a menu item that opens no dialog
        // leaves the previous latest dialog in place.
        shadowOf(rv).clickMenuItem(id);
        Idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void Ok(AlertDialog d, int child, String text)
    {
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(child)).setText(text);
        // child picks the EditText by its index in the dialog's view, because the save dialog's
        // comment field is child 1 and the comment dialog's field is child 0.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle(100);
    }

    private String Text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private RecyclerView PastSessions()
    {
        Nav(R.id.nav_past_sessions);
        return main.findViewById(R.id.recyclerHistory);
    }

    private int Colour(View row)
    {
        // Rows are painted with a plain ColorDrawable, so the cast exposes the colour the validity
        // tests compare.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void ReviewAfterASessionSavesItIntoPastSessions()
    {
        Prefs().edit().putBoolean("development_mode", true).commit();
        StartMain(false);
        main.findViewById(R.id.btnStart).performClick();
        // Three down/up touch pairs at (40,30), (80,60) and (120,90) must each record one hit, so
        // the review lists three.
        ShootingActivity sa = Open(ShootingActivity.class);
        View t = sa.findViewById(R.id.activeTargetView);
        for (int i = 1; i <= 3; i++)
        {
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40 * i, 30 * i, 0));
            t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40 * i, 30 * i, 0));
        }
        sa.findViewById(R.id.btnStopSession).performClick();
        rv = Open(SessionReview.class);
        Idle(100);
        DrawingView dv = rv.findViewById(R.id.activeTargetView);
        // The review draws the image of target 1 for this session.
        assertEquals(Global.GetTargetInfo(1).mTargetImageId, dv.mImageId);
        assertEquals(3, List().getAdapter().getItemCount());

        // Saving with "Windy" must write exactly one file whose comment and hit count read back
        // unchanged, and the entry then appears in Past Sessions as Free Fire.
        Ok(Menu(R.id.action_save_session), 1, "Windy");
        File[] f = SessionIO.GetSortedFiles(true);
        assertEquals(1, f.length);
        SessionInfo back = SessionIO.ReadSession(f[0]);
        assertEquals("Windy", back.mComment);
        assertEquals(3, back.mHits.size());
        RecyclerView h = PastSessions();
        assertEquals(1, h.getAdapter().getItemCount());
        assertEquals("Free Fire", Text(h.getChildAt(0), R.id.textTrainingMode));
    }

    @Test
    public void ReportFiltersByBoxAndStatisticsInCentimetres()
    {
        // Units "2" makes the review report centimetres; box "B" is mapped to target 2, while the
        // other hits use box "A".
        SessionInfo si = Session(0, "2");
        si.mTargetIDs.put("B", 2);
        Add(si, 3, 0, "A", true);
        Add(si, 0, 4, "B", true);
        Add(si, 0, 0, "A", true);
        Add(si, 5, 12, "A", true);
        Review(si);
        assertEquals(4, List().getAdapter().getItemCount());
        Spinner sp = rv.findViewById(R.id.spinnerTargetList);
        // Spinner position 3 narrows the list to the single "B" hit and shows target 2's image,
        // and position 1 restores all four rows with the box name visible.
        sp.setSelection(3);
        Idle(100);
        assertEquals(1, List().getAdapter().getItemCount());
        assertEquals(Global.GetTargetInfo(2).mTargetImageId, ((DrawingView) rv.findViewById(R.id.activeTargetView)).mImageId);
        sp.setSelection(1);
        Idle(100);
        assertEquals(4, List().getAdapter().getItemCount());
        View row = List().getChildAt(0);
        // The x value 3 appears as 3 × 2.54 = 7.62 to the right.
        assertEquals("Right 7.62", Text(row, R.id.textXPos));
        assertEquals(View.VISIBLE, row.findViewById(R.id.textTargetName).getVisibility());

        // Hits lie 3, 4, 0 and 13 from the centre, so the mean of 5 gives 12.70 cm and the median
        // of 3.5 gives 8.89 cm; the widest pair, (0,0) to (5,12), is 13, so 33.02 cm with half at
        // 16.51, and Group 1 matches the first three hits, whose widest pair is 5, giving
        // 12.70/6.35 with no Group 2.
        String s = Text(Menu(R.id.action_statistics).getWindow().getDecorView(), R.id.statsText);
        assertTrue(s, s.contains("Mean to bullseye: 12.70 cm\nMedian to bullseye: 8.89 cm"));
        assertTrue(s, s.contains("Total Group: 33.02/16.51 cm"));
        assertTrue(s, s.contains("Group 1: 12.70/6.35 cm") && !s.contains("Group 2"));
    }

    @Test
    public void StatisticsOfASessionWithoutHitsSayThereAreNone()
    {
        Review(Session(0, "1"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With no hits, the statistics item shows no dialog, only a toast.
        assertSame(before, Menu(R.id.action_statistics));
        assertEquals("No hits in this session", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ShareCommentAndChangeTarget() throws Exception
    {
        SessionInfo si = Session(0, "1");
        Add(si, 1, 1, "A", true);
        Review(si);
        // The screenshot is shared as a PNG through a content URI, and the read proves that the
        // stream holds at least one byte.
        shadowOf(rv).clickMenuItem(R.id.action_share_screenshot);
        Intent c = shadowOf(rv).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", png.getScheme());
        assertTrue(App().getContentResolver().openInputStream(png).read() >= 0);

        // The comment dialog's text is shown at once in the review's comment view, which becomes
        // visible.
        Ok(Menu(R.id.action_add_edit_comment), 0, "Gusty");
        TextView comment = rv.findViewById(R.id.textComment);
        assertEquals("Gusty", comment.getText().toString());
        assertEquals(View.VISIBLE, comment.getVisibility());

        rv.findViewById(R.id.btnTarget).performClick();
        // The target button starts the picker for a result and passes the current target ID, here
        // 1.
        Intent pick = shadowOf(rv).getNextStartedActivityForResult().intent;
        assertEquals(1, pick.getIntExtra("targetID", -1));
        TargetsActivity ta = Robolectric.buildActivity(TargetsActivity.class, pick).setup().get();
        GridView g = ta.findViewById(R.id.gridTargetPicker);
        g.performItemClick(null, 4, 4);
        // The picker's result is delivered back by hand, so the review must update its name and
        // image to target 4.
        shadowOf(rv).receiveResult(pick, shadowOf(ta).getResultCode(), shadowOf(ta).getResultIntent());
        assertEquals(Global.GetTargetInfo(4).mTargetName, Text(rv.getWindow().getDecorView(), R.id.textTargetName));
        assertEquals(Global.GetTargetInfo(4).mTargetImageId, ((DrawingView) rv.findViewById(R.id.activeTargetView)).mImageId);
    }

    @Test
    public void AFailedWriteKeepsTheSessionUnsaved()
    {
        SessionInfo si = Session(0, "1");
        Add(si, 1, 1, "A", true);
        Review(si);
        // With external storage reported as removed, the save must fail, show a toast and leave no
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AlertDialog d = Menu(R.id.action_save_session);
        Ok(d, 1, "");
        assertEquals("Failed to save session", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SessionIO.GetSortedFiles(true).length);
        // Back on an unsaved session opens a new dialog instead of finishing.
        rv.onBackPressed();
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(rv.isFinishing());
    }

    @Test
    public void ExampleSessionsOpenFromPastSessions()
    {
        StartMain(true);
        RecyclerView h = PastSessions();
        // Row 1 holds the Free Fire example; it has enough hits to form a second group in the
        // statistics.
        h.getChildAt(1).findViewById(R.id.textTrainingMode).performClick();
        rv = Open(SessionReview.class);
        int n = Global.GetHits().size();
        assertEquals("Free Fire", Global.GetSessionInfo().mExerciseName);
        assertTrue(n >= 6);
        assertEquals(n, List().getAdapter().getItemCount());
        String s = Text(Menu(R.id.action_statistics).getWindow().getDecorView(), R.id.statsText);
        assertTrue(s, s.startsWith("Number of hits: " + n) && s.contains("Group 2: "));

        // Row 0 is the other example; every visible row is coloured by the validity of the hit at
        // its adapter position.
        h.getChildAt(0).findViewById(R.id.textTrainingMode).performClick();
        rv = Open(SessionReview.class);
        Idle(100);
        RecyclerView l = List();
        assertTrue(l.getChildCount() > 0);
        for (int i = 0; i < l.getChildCount(); i++)
        {
            View row = l.getChildAt(i);
            boolean valid = Global.GetHits().get(l.getChildAdapterPosition(row)).GetValid();
            assertEquals(valid ? Color.GREEN : Color.RED, Colour(row));
        }
    }

    @Test
    public void AnUnreadableSessionFileShowsAnError() throws Exception
    {
        StartMain(false);
        // A file that cannot be parsed still shows as a row, with an error text in place of the
        // exercise name.
        Files.write(new File(main.getExternalFilesDir(null), "SessionData_9_x").toPath(), "junk".getBytes());
        View row = PastSessions().getChildAt(0);
        assertEquals("Error reading session.", Text(row, R.id.textTrainingMode));
        row.findViewById(R.id.textTrainingMode).performClick();
        // Tapping that row must not open a review.
        assertNull(NextStarted(SessionReview.class));
    }

    @Test
    public void ShootDontShootRowsAreGreenWhenValidElseRed()
    {
        SessionInfo si = Session(2, "1");
        Add(si, 1, 1, "A", true);
        Add(si, 1, 1, "A", false);
        // An info hit carrying "MISS" is shown red with that text in the hit-order column, even
        // though it was added as valid.
        Add(si, 0, 0, "A", true).SetIsInfo(true);
        si.mHits.lastElement().SetInfoField(0, "MISS");
        Review(si);
        RecyclerView l = List();
        assertEquals(Color.GREEN, Colour(l.getChildAt(0)));
        assertEquals(Color.RED, Colour(l.getChildAt(1)));
        assertEquals(Color.RED, Colour(l.getChildAt(2)));
        assertEquals("MISS", Text(l.getChildAt(2), R.id.textHitOrder));
    }

    @Test
    public void FilteredHitsKeepAllForTheAllChoicesElseTheBoxOnes()
    {
        SessionInfo si = Session(0, "1");
        Add(si, 0, 0, "A", true);
        Add(si, 0, 0, "B", true);
        Add(si, 0, 0, "A", true);
        Vector<HitInfo> v = si.mHits;
        // All three "all" labels return every hit, a box name returns only its hits, and an
        // unknown box returns none.
        for (int id : new int[] {R.string.all_targets, R.string.target_id_all, R.string.all_with_names})
            assertEquals(3, Global.GetFilteredHits(v, App().getString(id), App()).size());
        assertEquals(2, Global.GetFilteredHits(v, "A", App()).size());
        assertEquals(0, Global.GetFilteredHits(v, "C", App()).size());
    }

    @Test
    public void ASessionReadsBackWithItsHitsAndTargetIds()
    {
        SessionInfo si = Session(2, "2");
        si.mTargetIDs.put("B", 4);
        HitInfo h = Add(si, 1.5f, -2f, "B", false);
        h.mTimestamp = 1234f;
        h.SetRadius(0.3f);
        Add(si, 0, 0, "", true).SetIsInfo(true);
        si.mHits.lastElement().SetInfoField(0, "MISS");
        // WriteSession with a null second argument must succeed, and the file it writes is the
        // only one, so index 0 reads it back.
        assertTrue(SessionIO.WriteSession(si, null));
        SessionInfo r = SessionIO.ReadSession(SessionIO.GetSortedFiles(true)[0]);
        assertEquals(si.mTargetIDs, r.mTargetIDs);
        assertEquals(si.mExerciseName, r.mExerciseName);
        assertEquals("2", r.mUnits);
        assertEquals(si.mTimestamp, r.mTimestamp);
        HitInfo b = r.mHits.get(0);
        assertEquals(1.5f, b.GetCenterX(), 0);
        assertEquals(-2f, b.GetCenterY(), 0);
        assertEquals(0.3f, b.GetRadius(), 0);
        assertEquals(1234f, b.mTimestamp, 0);
        assertEquals("B", b.GetTargetName());
        // An invalid hit is not a miss; only the info hit with "MISS" reads back as a miss.
        assertFalse(b.GetValid() || b.GetMiss());
        assertTrue(r.mHits.get(1).GetMiss());
    }
}
