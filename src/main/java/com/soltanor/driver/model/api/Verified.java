/*
 * Verification state and step read from the keys isVerified and step; missing keys leave false and
 * 0.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Verified {

    @SerializedName("isVerified")
    private boolean verified;

    @SerializedName("step")
    private int step;

    public boolean isVerified() {
        return verified;
    }

    public int getStep() {
        return step;
    }
}
