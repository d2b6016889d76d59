/*
 * Custom image view that draws the current target with the session's hits, score and laser traces,
 * and lets the user pinch-zoom and pan it. onTouchEvent tracks drag state and feeds the
 * ScaleGestureDetector, whose listener updates mScaleFactor. onDraw applies that scale and the
 * clamped translation, stores pixels-per-inch values in Global from the canvas size, then draws
 * background, score, hits and traces in that order. The simulated hits in the touch handler read
 * those same pixels-per-inch values, so they depend on a draw having run first. mImageId and
 * mBoxName, when set, replace the current target image and the box used to filter hits.
 */
package com.torrafen.sharpshottrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.torrafen.sharpshottrainer.activity.ShootingActivity;
import com.torrafen.sharpshottrainer.data.Global;
import com.torrafen.sharpshottrainer.data.HitInfo;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;

public class DrawingView extends AppCompatImageView {
    private static float MIN_ZOOM = 1.0f;
    private static float MAX_ZOOM = 5.0f;

    /**
     * Current zoom, kept in [MIN_ZOOM, MAX_ZOOM] by ScaleListener; 1 means unzoomed, where onDraw
     * clamps any pan offset back to 0.
     */
    private float mScaleFactor = 1.0f;
    private ScaleGestureDetector mScaleDetector;
    Context mContext;

    static private int NONE = 0;
    static private int DRAG = 1;
    static private int ZOOM = 2;
    /**
     * One of NONE, DRAG or ZOOM; set by pointer events and read when deciding whether to
     * invalidate.
     */
    private int mode;

    private boolean dragged = false;
    private float startX = 0;
    private float startY = 0;
    /**
     * Pan offset in view pixels; onDraw clamps it to lie between (1 - mScaleFactor) times the
     * canvas size and 0.
     */
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Offset reached at the end of the last gesture, so a new drag continues from there instead of
     * snapping back.
     */
    private float previousTranslateX = 0;
    private float previousTranslateY = 0;

    private float mLastGestureX = 0f;
    private float mLastGestureY = 0f;

    /**
     * Receives simulated hits; when null they are dropped.
     */
    public ShootingActivity mSA;

    /**
     * -1 means use the current target's image and the connected device's box name; any other value
     * overrides both with mImageId and mBoxName.
     */
    public int mImageId = -1;
    public String mBoxName = "";

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw runs so the overlays are painted.
        setWillNotDraw(false);
        mContext = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mode = DRAG;
                // Storing the down point minus the last offset lets ACTION_MOVE compute the new
                // offset as current point minus start, which adds the drag to the previous offset.
                // Example: previous offset -100, touch down at 300 gives start 400; moving to 250
                // gives offset -150.
                startX = ev.getX() - previousTranslateX;
                startY = ev.getY() - previousTranslateY;

                // In development mode a tap simulates a hit at the touched position
                if (Global.IsDevelopmentMode()
                    && (!dragged)
                    && (mode != ZOOM))
                {
                    // Builds the values passed to NotifyNewHit: a leading 0, x and y in inches
                    // from the view centre corrected by the camera offset, a random value between
                    // 2.5% and 7.5% of the target width, and the current seconds-of-minute times
                    // 1000. Example: view width 1080, PPIX 40, tap at x 740 gives (740 - 540) / 40
                    // = 5 inches before the offset.
                    Vector<Float> trace = new Vector<Float>();
                    trace.add(0f);
                    trace.add((ev.getX() - getWidth() / 2)
                            / Global.GetPPIX() + Global.mCameraOffset[0]);
                    trace.add((ev.getY() - getHeight() / 2)
                            / Global.GetPPIY() - Global.mCameraOffset[1]);
                    trace.add((float)(Global.mTargetWidthInInches
                        * ThreadLocalRandom.current().nextDouble(0.025, 0.075)));
                    trace.add((float)(new Date().getSeconds() * 1000));

                    if (mSA != null)
                        mSA.NotifyNewHit(trace, "SharpShot_F234T");
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Interactive targets return here, so their moves never reach the scale detector
                // and they can be neither panned nor zoomed.
                if (Global.InteractiveTarget())
                    return true;

                translateX = ev.getX() - startX;
                translateY = ev.getY() - startY;

                // startX + previousTranslateX is the original down point, so this is the distance
                // moved since ACTION_DOWN; any nonzero movement marks the gesture as a drag.
                double distance = Math.sqrt(Math.pow(ev.getX() - (startX + previousTranslateX), 2)
                        + Math.pow(ev.getY() - (startY + previousTranslateY), 2));
                if (distance > 0) {
                    dragged = true;
                }
                if (mScaleDetector.isInProgress()) {
                    mLastGestureX = mScaleDetector.getFocusX();
                    mLastGestureY = mScaleDetector.getFocusY();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                mode = NONE;
                dragged = false;
                // Saving the offset here makes the next drag start from it.
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (Global.InteractiveTarget())
                    return true;

                mode = ZOOM;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (Global.InteractiveTarget())
                    return true;

                // Dropping back to one finger returns to dragging and records the offset reached
                // during the pinch.
                mode = DRAG;
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
            }
        }

        // The detector sees every event after the mode switch, so onScale can fire while in ZOOM.
        mScaleDetector.onTouchEvent(ev);

        // Redraws only while panning a zoomed-in view or while pinching; at scale 1 a drag would
        // change nothing visible because onDraw clamps the offset to 0.
        if ((mode == DRAG && mScaleFactor != 1f && dragged) || mode == ZOOM)
            invalidate();

        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale changes multiply and are then clamped: at 4, a pinch factor of 1.5 gives 6,
            // which is stored as 5.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM));

            invalidate();

            return true;
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns its raw data, which for a
     * colour attribute is the ARGB value.
     */
    static public int getThemeColor(Context context, int id) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(id, value, true);
        return value.data;
    }

    /**
     * Reused by the text helpers for each measurement instead of allocating a Rect per call.
     */
    private final Rect textBounds = new Rect();
    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
        // Subtracting the exact centre of the bounds places the text's visual centre, not its
        // baseline, at (cx, cy).
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    public void drawTextTop(
        Canvas canvas,
        Paint paint,
        String text,
        float cx,
        float cy,
        Paint outlinePaint)
    {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Raises the baseline by half the text height; horizontal placement follows the paint's
        // alignment. The outline is drawn second so its stroke sits on top of the fill.
        canvas.drawText(text, cx, cy - textBounds.height() / 2f, paint);
        if (outlinePaint != null)
            canvas.drawText(text, cx, cy - textBounds.height() / 2f, outlinePaint);
    }

    public void drawTextBottom(
        Canvas canvas,
        Paint paint,
        String text,
        float cx,
        float cy,
        Paint outlinePaint)
    {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Places the baseline one full text height above cy.
        canvas.drawText(text, cx, cy - textBounds.height(), paint);
        if (outlinePaint != null)
            canvas.drawText(text, cx, cy - textBounds.height(), outlinePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Draw target
        {
            // Scaling comes before the translation, so the translate values are divided by
            // mScaleFactor to keep them in view pixels.
            canvas.scale(mScaleFactor, mScaleFactor);

            int targetWidth = canvas.getWidth();
            int targetHeight = canvas.getHeight();

            // Pixels per inch come from the canvas size on every draw and are stored in Global,
            // where the hit drawing and the simulated-hit touch code read them. Example: a
            // 1000-pixel canvas for a 20-inch target gives 50.
            Global.SetPPIX(targetWidth / Global.mTargetWidthInInches);
            Global.SetPPIY(targetHeight / Global.mTargetHeightInInches);

            // Keep the translation within the boundaries of the target
            if (translateX * -1 < 0) {
                translateX = 0;
            } else if ((translateX * -1) > (mScaleFactor - 1) * targetWidth) {
                translateX = (1 - mScaleFactor) * targetWidth;
            }
            if (translateY * -1 < 0) {
                translateY = 0;
            } else if ((translateY * -1) > (mScaleFactor - 1) * targetHeight) {
                translateY = (1 - mScaleFactor) * targetHeight;
            }
            canvas.translate(translateX / mScaleFactor, translateY / mScaleFactor);

            int defaultTargetImageId = Global.GetCurrentTargetInfo().mTargetImageId;
            String boxName = mContext.getString(R.string.all_targets);
            int targetImageId = defaultTargetImageId;

            // An explicit image also brings its own box name; otherwise the connected device's
            // name is used, and the all-targets string remains when no device is present.
            if (mImageId != -1) {
                targetImageId = mImageId;
                boxName = mBoxName;
            } else if (Global.GetCurrentBLE() != null)
                boxName = Global.GetCurrentBLE().GetName(false);

            Rect canvasRect = new Rect(0, 0, targetWidth, targetHeight);

            // Interactive targets may paint their own background through the controller; the
            // drawable is used for non-interactive targets or when DrawBackground returns false.
            if (!Global.GetCurrentTargetInfo().mInteractive
                    || !Global.GetSCController().DrawBackground(this, canvas, canvasRect)) {
                Drawable target = getResources().getDrawable(targetImageId, null);
                target.setBounds(canvasRect);
                target.draw(canvas);
            }

            // Drawn in this order so hits cover the score and laser traces cover the hits.
            DrawScore(canvas, targetWidth, Global.GetSCController().GetScore());
            DrawHits(canvas, boxName);
            DrawLaserTraces(canvas);
        }

        canvas.restore();
    }

    private void DrawGrid(Canvas canvas, int targetWidth, int targetHeight) {
        Paint txtPaint = new Paint();
        txtPaint.setColor(Color.GRAY);
        txtPaint.setStrokeWidth(3);

        for (int i = -(int)(Global.mTargetHeightInInches / 2f); i <= (Global.mTargetHeightInInches / 2f); ++i) {
            float v = i + (Global.mTargetHeightInInches / 2f);
            int y = (int)(v * Global.GetPPIY());
            canvas.drawLine(0, y, targetWidth, y, txtPaint);
        }
        for (int i = -(int)(Global.mTargetWidthInInches / 2f); i <= (Global.mTargetWidthInInches / 2f); ++i) {
            float v = i + (Global.mTargetWidthInInches / 2f);
            int x = (int)(v * Global.GetPPIX());
            canvas.drawLine(x, 0, x, targetHeight, txtPaint);
        }
    }

    private void DrawHits(Canvas canvas, String boxName) {
        // Nothing is drawn for interactive targets or before a session exists.
        if (Global.GetCurrentTargetInfo().mInteractive
                || Global.GetSessionInfo() == null)
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean showHitID = sharedPref.getBoolean("ShowHitID", true);
        Boolean displayBulletHole = sharedPref.getBoolean("DisplayBulletHole", true);

        final int targetWidth = canvas.getWidth();

        Paint txtPaint = new Paint();
        txtPaint.setColor(Color.WHITE);

        Paint lastHitPaint = new Paint();
        lastHitPaint.setColor(Color.BLUE);

        Paint hitPaint = new Paint();
        hitPaint.setColor(Color.BLACK);
        hitPaint.setTextSize(targetWidth * .035f);
        hitPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        hitPaint.setTextAlign(Paint.Align.CENTER);

        Paint outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setTextSize(targetWidth * .035f);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        outlinePaint.setTextAlign(Paint.Align.CENTER);

        Drawable bulletHoleTemplate = getResources().getDrawable(R.drawable.bullet_hole2, null);
        // Half size of the bullet-hole icon, 3% of the canvas width, used for the icon bounds, the
        // last-hit ring and the label position.
        int r = (int)(targetWidth * 0.03);

        Paint bulletHolePaint = new Paint();
        bulletHolePaint.setColor(Color.GREEN);
        bulletHolePaint.setAlpha(128);

        // Only hits for the chosen box are kept; info entries are skipped below.
        Vector<HitInfo> filteredHits = Global.GetFilteredHits(Global.GetHits(), boxName, mContext);
        for (HitInfo hit : filteredHits) {
            if (hit.GetIsInfo())
                continue;

            // Hit centres are in inches relative to the target centre; adding half the target size
            // moves the origin to the top-left corner before converting to pixels, and y also
            // subtracts the target's vertical offset. Example: 20-inch width, PPIX 50, centre x -2
            // gives (-2 + 10) * 50 = 400.
            float x = (hit.GetCenterX() + Global.mTargetWidthInInches / 2f) * Global.GetPPIX();
            float y = (hit.GetCenterY() - Global.GetCurrentTargetInfo().mLocationOffsetY
                    + Global.mTargetHeightInInches / 2f) * Global.GetPPIY();

            // The radius uses PPIX for both axes, so the circle stays round even when PPIX and
            // PPIY differ.
            float radius = hit.GetRadius() * Global.GetPPIX();

            // The highlight paint starts blue and turns red for the newest hit while a session is
            // running; it is created on each call, so the red never carries over to a later draw.
            if (hit == Global.GetHits().lastElement()
                    && Global.mSessionActive)
                lastHitPaint.setColor(Color.RED);

            if (displayBulletHole)
                canvas.drawCircle(x, y, radius - 1, bulletHolePaint);

            // Compared by reference to the last of all hits, not of the filtered ones, and skipped
            // when an explicit image is shown; the ring has radius r + 1, just outside the icon.
            if (hit == Global.GetHits().lastElement()
                && mImageId == -1)
            {
                canvas.drawCircle(x, y, (r * 2 + 2) / 2f, lastHitPaint);
            }

            bulletHoleTemplate.setBounds(
                (int) x - r,
                (int) y - r,
                (int) x + r,
                (int) y + r);
            bulletHoleTemplate.draw(canvas);

            // Labels are 1-based and anchored at the top edge of the icon.
            if (showHitID) {
                drawTextTop(
                    canvas,
                    hitPaint,
                    Integer.toString(hit.GetHitPos() + 1),
                    x,
                    y - r,
                    outlinePaint);
            }
        }
    }

    /**
     * Traces appear only when bullet holes are hidden, traces are enabled and the stored shot mode
     * is not "2". Each hit's mTracePts goes to drawLines, which reads it as x0, y0, x1, y1 segment
     * groups; all hits are drawn, without the box filter used by DrawHits.
     */
    void DrawLaserTraces(Canvas canvas) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean displayBulletHole = sharedPref.getBoolean("DisplayBulletHole", true);

        if (!displayBulletHole
            && sharedPref.getBoolean("ShowLaserTrace", true)
            && !sharedPref.getString("Shot mode", "-1").equals("2")) {
            Paint tracePaint = new Paint();
            tracePaint.setColor(Color.WHITE);

            Vector<HitInfo> hits = Global.GetHits();
            for (HitInfo hit : hits) {
                if (hit.mTracePts == null
                    || hit.mTracePts.length <= 0)
                    continue;

                canvas.drawLines(hit.mTracePts, tracePaint);
            }
        }
    }

    /**
     * Only scored targets show a score. It is right-aligned at 95% of the width, its baseline at
     * 30% of the width less half its height, and zero-padded to two digits: 7 becomes "07", while
     * 123 stays "123".
     */
    private void DrawScore(Canvas canvas, int targetWidth, int score) {
        if (!Global.GetCurrentTargetInfo().mScored)
            return;

        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(0.2f * targetWidth);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);

        drawTextTop(
            canvas,
            paint,
            String.format(Locale.US, "%1$02d", score),
            targetWidth - 0.05f * targetWidth,
            0.3f * targetWidth,
            null);
    }
}
