/*
 * Status id from the STATUS_ID key, which stays 0 when the key is absent.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class DriverStatus {

    @SerializedName("STATUS_ID")
    private int mStatus;

    public int getStatus() {
        return mStatus;
    }
}
