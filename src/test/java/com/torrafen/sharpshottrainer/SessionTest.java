/*
 * Robolectric tests that run a shooting session from the main screen. Main turns on development
 * mode and opens the main screen, and Start presses its Start button and opens ShootingActivity
 * into sa. Start must follow Main, and Tap, Snack and Shot need the sa it sets. Input comes either
 * as touches on the active target view (Tap) or as hits handed straight to NotifyNewHit (Shot).
 * The checks read the static state in Global and ExerciseInfo, the snackbar and the last spoken
 * text, with Idle waits in between.
 */
package com.torrafen.sharpshottrainer;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrafen.sharpshottrainer.activity.SessionReview;
import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.data.ExerciseInfo;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestBase
{
    private ShootingActivity sa;

    private void Main()
    {
        Prefs().edit().putBoolean("development_mode", true).commit();
        StartMain(false);
    }

    private void Start()
    {
        main.findViewById(R.id.btnStart).performClick();
        sa = Open(ShootingActivity.class);
        // Gives the new activity time to settle before the tests read its views; the first test
        // needs the target view to have a nonzero size.
        Idle(100);
    }

    private void Tap(float x, float y)
    {
        View v = sa.findViewById(R.id.activeTargetView);
        // A down and then an up at the same point, both with zero times, form one tap in the
        // view's own pixel coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Idle(1000);
    }

    private TextView Snack()
    {
        return sa.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    private String Spoken()
    {
        return shadowOf(Global.mTTS).getLastSpokenText();
    }

    @Test
    public void FreeFireTapsBecomeHitsAndStopOpensTheReview()
    {
        Main();
        Start();
        assertTrue(Global.mSessionActive);
        assertFalse(Global.mTimerStartSnd.isPlaying());
        View v = sa.findViewById(R.id.activeTargetView);
        int w = v.getWidth(), h = v.getHeight();
        assertTrue(w > 0 && h > 0);
        // The point a quarter of the way in from the top left must read as Left in the snackbar
        // and as Up in the spoken location.
        Tap(w / 4f, h / 4f);
        assertEquals(1, Global.GetHits().size());
        HitInfo hit = Global.GetHits().get(0);
        String loc = ShootingActivity.GetRLText(hit, "1") + ", " + ShootingActivity.GetUDText(hit, "1");
        String s = Snack().getText().toString();
        assertTrue(s, s.startsWith("Hit 1: Left ") && s.contains(loc) && s.contains("Time: "));
        assertTrue(loc, loc.contains(", Up "));
        // With location reporting on, the spoken text is exactly the right/left and up/down pair.
        assertEquals(loc, Spoken());

        // Once ReportLocation is off, the second hit is not spoken, so the last spoken text is
        // still the first hit's location.
        Prefs().edit().putBoolean(main.getString(R.string.ReportLocation), false).commit();
        Tap(3 * w / 4f, 3 * h / 4f);
        assertEquals(1, Global.GetHits().get(1).GetHitPos());
        assertTrue(Snack().getText().toString().startsWith("Hit 2: Right "));
        assertEquals(loc, Spoken());

        sa.findViewById(R.id.btnStopSession).performClick();
        assertTrue(sa.isFinishing());
        assertNotNull(NextStarted(SessionReview.class));
        assertEquals(2, Global.GetHits().size());
    }

    @Test
    public void BackDiscardsAndStopWithoutHitsClosesWithoutReview()
    {
        Main();
        Start();
        Tap(10, 10);
        // Back after one hit ends the session, empties mTempHits and starts no review.
        sa.onBackPressed();
        assertTrue(sa.isFinishing());
        assertFalse(Global.mSessionActive);
        assertTrue(Global.mTempHits.isEmpty());
        assertNull(NextStarted(SessionReview.class));

        // A fresh session with no taps: Stop closes the activity without a review, whereas the two
        // hits in the first test led to one.
        Start();
        sa.findViewById(R.id.btnStopSession).performClick();
        assertTrue(sa.isFinishing());
        assertNull(NextStarted(SessionReview.class));
    }

    @Test
    public void EachExerciseBeginsItsFirstRound()
    {
        // With exercise_mode set to 3, the start sound plays as soon as the session starts.
        Prefs().edit().putInt(App().getString(R.string.exercise_mode), 3).commit();
        Main();
        Start();
        assertTrue(Global.mTimerStartSnd.isPlaying());
        Idle(1500);

        Global.mCurrentExerciseID = 1;
        Global.GetCurrentExerciseInfo().SetOptions(Prefs());
        // Clearing mAllowHit first keeps a value left by the last exercise from passing the checks
        // below.
        ExerciseInfo.mAllowHit = false;
        Start();
        // The round begins between 3800 and 4000 ms after Start: before that there is no sound and
        // no hits, and by then there are both.
        Idle(3800);
        assertFalse(Global.mTimerStartSnd.isPlaying() || ExerciseInfo.mAllowHit);
        Idle(200);
        assertTrue(Global.mTimerStartSnd.isPlaying() && ExerciseInfo.mAllowHit);

        Global.mCurrentExerciseID = 2;
        Global.GetCurrentExerciseInfo().SetOptions(Prefs());
        Start();
        // In exercise 2 hits are allowed at once, and mValidHit picks the bar colour: green when
        // true, red when false. After 3 s hits are closed again.
        boolean shoot = ExerciseInfo.mValidHit;
        assertTrue(ExerciseInfo.mAllowHit);
        // The colour is on the snackbar's bar, two parents above its text view.
        View bar = (View) Snack().getParent().getParent();
        assertEquals(shoot ? Color.GREEN : Color.RED, ((ColorDrawable) bar.getBackground()).getColor());
        Idle(3000);
        assertFalse(ExerciseInfo.mAllowHit);
    }

    private void Shot(float[] at)
    {
        // Builds the hit vector 0, x, y, 0.5, 0 from the aimed point and passes it with a fixed
        // name string.
        sa.NotifyNewHit(new Vector<>(Arrays.asList(0f, at[0], at[1], 0.5f, 0f)), "SharpShot_F234T");
    }

    @Test
    public void BalloonPopScoresHitsAndCostsMisses()
    {
        ChooseBalloonPop();
        Main();
        // Balloons rise forever: frames must come only as the clock is stepped, or idling never ends.
        ShadowChoreographer.setPaused(true);
        Start();
        FrameLayout f = sa.findViewById(R.id.shootingActFrame);
        ImageView b = Balloon(f);
        assertNotNull(b);
        // 100 steps of 15 ms, 1.5 s in all, let the balloons rise before any aiming.
        for (int i = 0; i < 100; i++)
            Idle(15);
        int n = f.getChildCount();
        // A point that misses the balloon drops the score to -2 and leaves the balloon visible.
        Shot(Aim(b, false));
        assertEquals(-2, Global.GetSCController().GetScore());
        assertEquals(View.VISIBLE, b.getVisibility());
        // The last pixel column of a balloon whose scaled width ends in a part of a pixel is a miss.
        float s = 65 / 128f, half = b.getWidth() / 2f;
        b.setScaleX(s);
        // Scaling is about the centre, so this shift puts the drawn left edge 100 pixels past the
        // view's own left.
        b.setTranslationX(100 - half + half * s);
        float[] edge = Aim(b, true);
        // The x in inches from the target centre is pixel 100 + floor(width * s) + 0.25, divided
        // by pixels per inch, minus half the target width. For example, a width of 100 scales to
        // 50.78, so the shot lands at pixel 150.25.
        edge[0] = (100 + (int)(b.getWidth() * s) + 0.25f) / Global.GetPPIX() - Global.mTargetWidthInInches / 2;
        Shot(edge);
        assertEquals(-4, Global.GetSCController().GetScore());

        // Pixel (32, 40) tells the kind of balloon: if it is greener than blue, a hit costs 5;
        // otherwise a hit gains 1 to 11.
        int px = ((BitmapDrawable) b.getDrawable()).getBitmap().getPixel(32, 40);
        boolean green = Color.green(px) > Color.blue(px);
        Shot(Aim(b, true));
        int d = Global.GetSCController().GetScore() + 4;
        assertTrue("" + d, green ? d == -5 : d >= 1 && d <= 11);
        assertEquals(View.GONE, b.getVisibility());
        // The popped balloon stays as a GONE child, one more view is added and a balloon is still
        // found. Balloon hits never enter the hit list.
        assertEquals(n + 1, f.getChildCount());
        assertNotNull(Balloon(f));
        assertTrue(Global.GetHits().isEmpty());
    }
}
