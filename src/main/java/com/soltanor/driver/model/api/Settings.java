/*
 * Settings read from JSON: a radius value and a robot flag.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Settings {

    @SerializedName("TAXIMETER_RADIUS")
    private int mTaximeterRadius;
    @SerializedName("ROBOT")
    private boolean mRobot;

    /**
     * Integer division by 1000 drops the remainder, so a stored 2500 gives 2 and anything below
     * 1000 gives 0.
     */
    public int getTaximeterRadius() {
        return mTaximeterRadius / 1000;
    }

    public boolean isRobot() {
        return mRobot;
    }
}
