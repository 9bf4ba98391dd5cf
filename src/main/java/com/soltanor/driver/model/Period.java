package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * A tariff period (TARIFF_CALCULATION.defaultPrice items and an area's periods): the weekdays it
 * applies to as bits (Monday 1 ... Sunday 64), its time ranges, minimums and prices.
 */
public class Period {

    @SerializedName("weekday")
    private int weekday;
    @SerializedName("timeRange")
    private TimeRange[] timeRange;
    @SerializedName("minCost")
    private int minCost;
    @SerializedName("minDistance")
    private float minDistance;
    @SerializedName("minTime")
    private float minTime;
    @SerializedName("price")
    private Price[] price;

    public int getWeekday() {
        return weekday;
    }

    public TimeRange[] getTimeRange() {
        return timeRange;
    }

    public int getMinCost() {
        return minCost;
    }

    /** Meters. */
    public float getMinDistance() {
        return minDistance;
    }

    /** Minutes. */
    public float getMinTime() {
        return minTime;
    }

    public Price[] getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Period{weekday=" + weekday + ", minCost=" + minCost + ", minDistance=" + minDistance
                + ", minTime=" + minTime + ", prices=" + (price == null ? 0 : price.length)
                + ", timeRange=" + Arrays.toString(timeRange) + "}";
    }
}
