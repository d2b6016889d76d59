package com.torrafen.sharpshottrainer.interactive;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.torrafen.sharpshottrainer.DrawingView;
import com.torrafen.sharpshottrainer.R;

import java.util.Vector;

/*
this class defines the scenario, i.e. the objects being animated,
and keeps the score for the scenario being run.
 */
public abstract class Scenario
{
    /**
     * This holds the active animations: subclasses add them in Spawn and remove them on a hit or
     * an end.
     */
    protected Vector<BaseAnimation> mAnimations = new Vector<>();
    protected int mScore = 0;

    public Scenario()
    {
    }

    public void Initialize()
    {
        // the derived classes can do the initialization as needed
        mScore = 0;
    }

    public void DrawBackground(DrawingView view, Canvas canvas, Rect rect)
    {
        Drawable bkgnd = view.getResources().getDrawable(R.drawable.target_blank, null);
        bkgnd.setBounds(rect);
        bkgnd.draw(canvas);
    }

    public int GetScore()
    {
        return mScore;
    }

    /**
     * The score has no lower bound and can go negative.
     */
    protected void AddToScore(int score)
    {
        mScore+= score;
    }

    public abstract void Spawn();
    public abstract void Start();
    public abstract void Stop();
    public abstract void HitCheck(Point hitPt);
    abstract protected void OnHit();
}
