/*
 * Token response read from JSON: the hash token, the driver id, the step, and the new-driver and
 * verified flags. The Integer fields stay null when a key is absent, while the booleans default to
 * false.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Token {

    @SerializedName("hash")
    private String mToken;
    @SerializedName("driverId")
    private Integer mDriverId;
    @SerializedName("step")
    private Integer mStep;
    @SerializedName("isNewDriver")
    private boolean mNewDriver;
    @SerializedName("isVerified")
    private boolean mVerified;

    public String getToken() {
        return mToken;
    }

    public boolean isNewDriver() {
        return mNewDriver;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public Integer getDriverId() {
        return mDriverId;
    }

    public Integer getStep() {
        return mStep;
    }
}
