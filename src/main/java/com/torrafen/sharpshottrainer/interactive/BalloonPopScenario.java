/*
 * Runs the balloon game with one balloon in flight: Initialize loads the pop sound and creates a
 * hidden balloon, Start launches the newest one, and every pop or escape removes it and spawns and
 * starts a replacement. Hits are scored by the balloon itself, while each shot that misses a
 * visible balloon costs 2 points.
 */
package com.torrafen.sharpshottrainer.interactive;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

import com.torrafen.sharpshottrainer.DrawingView;
import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.data.Global;

public class BalloonPopScenario extends Scenario
{
    MediaPlayer mPopSound;

    public BalloonPopScenario()
    {
    }

    @Override
    public void Initialize()
    {
        super.Initialize();
        mPopSound = MediaPlayer.create(Global.GetMainActivity(), R.raw.balloon_pop);
        Spawn();
    }

    @Override
    public void Spawn()
    {
        mAnimations.add(new BalloonAnimation(this));
    }

    @Override
    public void Start()
    {
        // Only the most recently spawned balloon is started; the one from Initialize stays hidden
        // until this first call.
        mAnimations.lastElement().StartAnimation();
    }

    @Override
    public void Stop()
    {
        for(BaseAnimation b : mAnimations)
        {
            b.StopAnimation();
        }
        mAnimations.clear();
        if (mPopSound != null)
            mPopSound.release();
    }

    @Override
    public void DrawBackground(DrawingView view, Canvas canvas, Rect rect)
    {
        Drawable bkgnd = view.getResources().getDrawable(R.drawable.blue_sky, null);
        bkgnd.setBounds(rect);
        bkgnd.draw(canvas);
    }

    @Override
    public void HitCheck(Point hitPt)
    {
        for(BaseAnimation b : mAnimations)
        {
            if(b.HitCheck(hitPt) == HitCheckReturns.ObjectHit)
            {
                try
                {
                    // A player still playing is stopped, released and recreated so each pop sounds
                    // from the beginning; sound errors are only printed, so scoring goes on.
                    if (mPopSound.isPlaying())
                    {
                        mPopSound.stop();
                        mPopSound.release();
                        mPopSound = MediaPlayer.create(Global.GetMainActivity(),R.raw.balloon_pop);
                    }
                    mPopSound.start();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                mAnimations.remove(b);
                OnHit();
            }
            else if (b.HitCheck(hitPt) == HitCheckReturns.ObjectMissed)
            {
                // Only ObjectMissed costs points; a hidden balloon returns NoAction and changes
                // nothing.
                AddToScore(-2);
                Global.GetSCController().InvalidateTarget();
            }
        }
    }

    @Override
    protected void OnHit()
    {
        Spawn();
        Start();
        Global.GetSCController().InvalidateTarget();
    }

    public void AnimationEnded(BalloonAnimation animation)
    {
        // A balloon that escapes off the top is replaced with no change to the score.
        mAnimations.remove(animation);
        OnHit();
    }
}
