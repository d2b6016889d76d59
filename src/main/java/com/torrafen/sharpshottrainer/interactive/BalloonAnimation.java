/*
 * Animates one balloon image from the bottom of the shooting frame to 900 pixels above its top
 * over the default duration, scaling it from 0.01 to 1.01. It is added hidden in the constructor,
 * shown by StartAnimation, and reports to its BalloonPopScenario when it reaches the top. HitCheck
 * tests a shot against the opaque pixels of the scaled image, shifted by the hit-report delay, and
 * scores hits through the scenario.
 */
package com.torrafen.sharpshottrainer.interactive;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.Global;

import java.util.concurrent.ThreadLocalRandom;

public class BalloonAnimation extends BaseAnimation
{
    private float startScale = 0.01f;
    public boolean mGreenBalloon = false;
    /**
     * Overshoot past the top in pixels; HitDelayOffset assumes the same 900, so both must change
     * together.
     */
    float endValue = 900;
    ValueAnimator valueAnimator;
    protected ImageView mTargetObject;
    BalloonPopScenario mScenario;

    public BalloonAnimation(BalloonPopScenario scenario)
    {
        super();
        mScenario = scenario;
        mTargetObject  = new ImageView(Global.GetShootingActivity());
        // The upper bound is exclusive, so values run 1 to 10 and a balloon is green for 1 and 2,
        // two times in ten.
        int randomNum = ThreadLocalRandom.current().nextInt(1, 11);
        if (randomNum > 2)
        {
            mTargetObject.setImageResource(R.drawable.balloon_blue);
        }
        else
        {
            mTargetObject.setImageResource(R.drawable.balloon_green);
            mGreenBalloon = true;
        }
        mTargetObject.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ((ViewGroup)Global.GetShootingActivity().findViewById(R.id.shootingActFrame)).addView(mTargetObject);
        mTargetObject.setVisibility(View.GONE);
    }

    @Override
    public void StartAnimation()
    {
        valueAnimator = ValueAnimator.ofFloat(mScreenHeight, -endValue);
        // The left edge falls between -0.2 and just under 0.8 of the screen width, so a balloon
        // can start partly off the left side.
        double xLoc = ThreadLocalRandom.current().nextDouble(-0.2, 0.8);
        mTargetObject.setX((int)(mScreenWidth * xLoc));
        mTargetObject.setVisibility(View.VISIBLE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float animatedValue = (float)animation.getAnimatedValue();
                mTargetObject.setTranslationY(animatedValue);

                // the balloon shrinks as it rises
                float currentScale = 1.0f - (animatedValue + endValue) / (mScreenHeight + endValue) + startScale;
                // At the start the value is mScreenHeight, giving 1 - 1 + 0.01 = 0.01; at the end
                // it is -900, giving 1.01, so the scale grows linearly as the balloon rises.
                mTargetObject.setScaleX(currentScale);
                mTargetObject.setScaleY(currentScale);
                // Equality with the end value marks the final frame, when the scenario is told to
                // replace this balloon.
                if (animatedValue == -endValue)
                {
                    mScenario.AnimationEnded(BalloonAnimation.this);
                }
            }
        });
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(DEFAULT_ANIMATION_DURATION);
        valueAnimator.start();
    }

    @Override
    public void StopAnimation()
    {
        if (valueAnimator != null)
        {
            valueAnimator.cancel();
        }
        mTargetObject.setVisibility(View.GONE);
    }

    @Override
    public HitCheckReturns HitCheck(Point hitPt)
    {
        // A hidden balloon, not yet started or already popped, takes no part and costs no points.
        if (mTargetObject.getVisibility() == View.GONE)
            return HitCheckReturns.NoAction;

        float width = mTargetObject.getWidth();
        float height = mTargetObject.getHeight();
        float tx = mTargetObject.getTranslationX();
        float ty = mTargetObject.getTranslationY();
        RectF rect = new RectF(tx, ty, tx+width, ty+height);
        rect = GetScaledRect(mTargetObject,rect);
        if(!Global.IsDevelopmentMode())
        {
            // The box moves down by the distance the balloon rises during the report delay, back
            // to where it was when the shot landed.
            rect.offset(0.0f, HitDelayOffset());
        }

        if (rect.contains(hitPt.x, hitPt.y))
        {
            Bitmap object_bm = ((BitmapDrawable) mTargetObject.getDrawable()).getBitmap();
            Bitmap bm = Bitmap.createScaledBitmap(object_bm, (int)rect.width(), (int)rect.height(), true);

            int localX = (int)(hitPt.x - rect.left);
            int localY = (int)(hitPt.y - rect.top);
            // Truncating the box size can leave the scaled bitmap short of the box, so such edge
            // points count as misses.
            if (localX < 0 || localY < 0 || localX >= bm.getWidth() || localY >= bm.getHeight())
            {
                return HitCheckReturns.ObjectMissed;
            }
            int color = bm.getPixel(localX, localY);
            int alpha = Color.alpha(color);
            // Alpha above 50 of 255 counts as balloon, so shots on the transparent corners miss.
            if (alpha > 50)
            {
                StopAnimation();
                // A blue hit scores 11 - (int)(scale*10): 7 at scale 0.45, 11 at the start and 1
                // at full scale; green costs 5.
                if (!mGreenBalloon)
                    mScenario.AddToScore(11-(int)(mTargetObject.getScaleY()*10.0f));
                else
                    mScenario.AddToScore(-5);
                return HitCheckReturns.ObjectHit;
            }
        }
        return HitCheckReturns.ObjectMissed;
    }
}
