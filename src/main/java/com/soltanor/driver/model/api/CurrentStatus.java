/*
 * Status id and time read from the JSON keys STATUS_ID and TIME; both primitives stay 0 when a key
 * is absent.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class CurrentStatus {

    @SerializedName("STATUS_ID")
    private int mId;
    @SerializedName("TIME")
    private long mTime;

    public int getId() {
        return mId;
    }

    public long getTime() {
        return mTime;
    }
}
