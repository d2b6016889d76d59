/*
 * Describes one selectable target: its image and name, whether a scenario draws it and shows a
 * score, and inch offsets applied to hit positions when they are received and drawn.
 */
package com.torrafen.sharpshottrainer.data;

/**
 * One entry of Global's target table: the name and image of a target. Offsets are in inches.
 */
public class TargetInfo {

    public String mTargetName;
    public int mTargetImageId;
    public boolean mInteractive = false;    // drawn by a scenario (balloon pop)
    public boolean mScored = false;         // the scenario's score is drawn on the target
    public float mLocationOffsetY = 0f;     // subtracted from a hit's Y when it is drawn
    public float mBullseyeOffsetX = 0f;     // added to a hit from the target box
    public float mBullseyeOffsetY = 0f;

    /**
     * The offsets are not constructor arguments. They stay 0 unless they are assigned after
     * construction.
     */
    public TargetInfo(int imageId, String name, boolean interactive, boolean scored) {
        mTargetImageId = imageId;
        mTargetName = name;
        mInteractive = interactive;
        mScored = scored;
    }
}
