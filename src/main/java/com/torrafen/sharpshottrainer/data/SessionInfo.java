/*
 * Holds everything saved for one shooting session: the target, exercise, shooter and shot settings
 * as strings, the comment, the start time, the map from box name to target, and the ordered hit
 * list. It is serialized as one object together with the HitInfo entries it contains.
 */
package com.torrafen.sharpshottrainer.data;

import com.torrafen.sharpshottrainer.R;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * One shooting session as saved and read whole by SessionIO.
 */
public class SessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int mTargetID = 1;
    public String mExerciseName = "";
    public int mExerciseImageID = 0;
    public String mShooterName = "";
    public String mShotMode = "1";
    public String mLaserColor = "1";
    public String mUnits = "1";
    public String mComment = "";
    /**
     * Set when the object is constructed, not when it is saved.
     */
    public Date mTimestamp = new Date();
    /**
     * Box name to target index. The session's own target is under the text of
     * R.string.target_id_all.
     */
    public HashMap<String, Integer> mTargetIDs = new HashMap<String, Integer>();
    public Vector<HitInfo> mHits = new Vector<HitInfo>();

    /**
     * This form leaves the target map empty, unlike the full constructor, which always adds the
     * session's own target.
     */
    public SessionInfo() { }

    public SessionInfo(int targetID, String exerciseName, int exerciseImageID, String shooterName,
                       String shotMode, String laserColor, String units, String comment) {
        mTargetID = targetID;
        mExerciseName = exerciseName;
        mExerciseImageID = exerciseImageID;
        mShooterName = shooterName;
        mShotMode = shotMode;
        mLaserColor = laserColor;
        mUnits = units;
        mComment = comment;
        // Reads the key text from the main activity's resources, so Global must already hold the
        // main activity when a session is built this way.
        mTargetIDs.put(Global.GetMainActivity().getString(R.string.target_id_all), targetID);
    }
}
