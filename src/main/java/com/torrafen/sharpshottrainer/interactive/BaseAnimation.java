/*
 * Shared base for animated targets: the constructor records the size of the shooting activity's
 * target view, and subclasses move images within it and use the helpers to turn an image into the
 * box a shot is tested against.
 */
package com.torrafen.sharpshottrainer.interactive;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.Global;

public abstract class BaseAnimation
{
    public static final long DEFAULT_ANIMATION_DURATION = 3000;
    public static final long HIT_REPORT_TIME_DELAY = 500;
    protected View mFrameLayout;
    protected int mScreenWidth;
    protected int mScreenHeight;


    BaseAnimation()
    {
        // The view must already be laid out, since its width and height read as 0 before layout.
        View frame = Global.GetShootingActivity().findViewById(R.id.activeTargetView);
        mScreenWidth = frame.getWidth();
        mScreenHeight = frame.getHeight() - (int)frame.getY();
    }

    public abstract void StartAnimation();
    public abstract void StopAnimation();
    public abstract HitCheckReturns HitCheck(Point hitPt);

    // distance the object travels during the hit report delay
    protected float HitDelayOffset()
    {
        // With a 1500-pixel height the balloon travels 2400 pixels in 3000 ms, so the offset is
        // 2400 * 500 / 3000 = 400 pixels.
        return (float)(mScreenHeight + 900) * HIT_REPORT_TIME_DELAY / DEFAULT_ANIMATION_DURATION;
    }

    protected RectF GetScaledRect(ImageView targetObject, RectF rect)
    {
        RectF scaledRect = new RectF();
        PointF centerPt = new PointF(rect.centerX(), rect.centerY());
        float hw = rect.width() * targetObject.getScaleX() / 2;
        float hh = rect.height() * targetObject.getScaleY() / 2;
        scaledRect.set(centerPt.x - hw, centerPt.y - hh, centerPt.x + hw, centerPt.y + hh);

        return scaledRect;
    }
}
