/*
 * Holds the single active Scenario and forwards start, stop, hit tests, score and background
 * drawing to it. Each call is guarded, so before InitScenario they do nothing, GetScore gives 0
 * and DrawBackground returns false. InitScenario builds a fresh balloon scenario, which resets the
 * score and spawns the first hidden balloon, then redraws the target.
 */
package com.torrafen.sharpshottrainer.interactive;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.torrafen.sharpshottrainer.DrawingView;
import com.torrafen.sharpshottrainer.data.Global;

public class ScenarioController
{
    private Scenario mScenario;

    public ScenarioController()
    {
    }

    public void InitScenario(int scenarioId)
    {
        // only one scenario is supported, so the id is ignored
        mScenario = new BalloonPopScenario();
        mScenario.Initialize();
        InvalidateTarget();
    }

    public void Start()
    {
        if (mScenario != null)
        {
            mScenario.Start();
        }
    }

    public void Stop()
    {
        if (mScenario != null)
        {
            mScenario.Stop();
        }
    }

    public void HitCheck(Point hitPt)
    {
        if (mScenario != null)
        {
            mScenario.HitCheck(hitPt);
        }
    }

    public int GetScore()
    {
        int score = 0;
        if (mScenario != null)
        {
            score = mScenario.GetScore();
        }
        return score;
    }

    public void SetScore(int score)
    {
        if (mScenario != null)
        {
            // Writes the field directly, which the shared package allows, bypassing AddToScore.
            mScenario.mScore = score;
        }
    }

    public boolean DrawBackground(DrawingView view, Canvas canvas, Rect rect)
    {
        boolean isBackgroundEnabled = false;
        if (mScenario != null)
        {
            mScenario.DrawBackground(view, canvas, rect);
            isBackgroundEnabled = true;
        }
        return isBackgroundEnabled;
    }

    protected void InvalidateTarget()
    {
        // The redraw goes through the shooting activity, which must exist whenever a scenario is
        // initialised or hit.
        Global.GetShootingActivity().RedrawTarget();
    }
}
