/*
 * Holds one entry of a session's hit list. It is either a shot, with its position, radius, time,
 * validity and the name of the box that reported it, or, when the info flag is set, a report row
 * whose four text fields are shown in place of shot data. Being Serializable lets it be saved
 * inside SessionInfo's hit vector.
 */
package com.torrafen.sharpshottrainer.data;

import java.io.Serializable;

/**
 * One hit on a target, in inches from the bullseye, or an info row of the report (IsInfo) that
 * carries its own text for the report's four columns.
 */
public class HitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public float mTimestamp = 0f;      // ms
    /**
     * Has no initializer, so it stays null until a trace is assigned. BluetoothTest expects it to
     * hold the values a box sends, in the order sent.
     */
    public float[] mTracePts;          // laser trace as x,y pairs

    private float mCenterX = 0f;
    private float mCenterY = 0f;
    private float mRadius = 0f;
    private boolean mValid = true;
    private String mTargetName = "";
    private int mHitPos = 0;
    private boolean mIsInfo = false;
    /**
     * Always exactly four entries. GetInfoField and SetInfoField accept only indices 0 to 3 and
     * throw an ArrayIndexOutOfBoundsException outside that range.
     */
    private String[] mInfoFields = {"", "", "", ""};

    public float GetCenterX() { return mCenterX; }
    public void SetCenterX(float x) { mCenterX = x; }
    public float GetCenterY() { return mCenterY; }
    public void SetCenterY(float y) { mCenterY = y; }
    public float GetRadius() { return mRadius; }
    public void SetRadius(float radius) { mRadius = radius; }
    public boolean GetValid() { return mValid; }
    public void SetValid(boolean valid) { mValid = valid; }
    public String GetTargetName() { return mTargetName; }
    public void SetTargetname(String name) { mTargetName = name == null ? "" : name; }
    public int GetHitPos() { return mHitPos; }
    public void SetHitPos(int pos) { mHitPos = pos; }
    public boolean GetIsInfo() { return mIsInfo; }
    public void SetIsInfo(boolean isInfo) { mIsInfo = isInfo; }
    public String GetInfoField(int i) { return mInfoFields[i]; }
    /**
     * A null text is stored as the empty string, so readers and GetMiss never see null in a field.
     */
    public void SetInfoField(int i, String text) { mInfoFields[i] = text == null ? "" : text; }

    /**
     * True for the "MISS" info row added when a shoot round passes without a hit.
     */
    public boolean GetMiss() {
        // A shot whose first field happens to read MISS still returns false, because the info flag
        // is tested first.
        return mIsInfo && "MISS".equals(mInfoFields[0]);
    }
}
