package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * A fixed price for a ride from one area into another (TARIFF_CALCULATION.transfers.<from>.<to>).
 */
public class Transfer {

    @SerializedName("value")
    private float value;
    @SerializedName("period")
    private int period;

    public float getValue() {
        return value;
    }

    /** Passed on as the transfer's maxTime in the order detail. */
    public int getPeriod() {
        return period;
    }
}
