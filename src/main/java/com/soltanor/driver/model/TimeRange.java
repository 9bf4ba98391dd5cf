package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * A span of the day in minutes from midnight, both ends included.
 */
public class TimeRange {

    @SerializedName("from")
    private int from;
    @SerializedName("to")
    private int to;

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    @Override
    public String toString() {
        return from + "-" + to;
    }
}
