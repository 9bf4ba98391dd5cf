/*
 * Gson mapping of a destination: its address text and its POINT coordinates, kept as a raw float
 * array.
 */
package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * One item of an order's DESTINATIONS.
 */
public class Destination {

    @SerializedName("ADDRESS")
    private String address;
    @SerializedName("POINT")
    private float[] point;

    public String getAddress() {
        return address;
    }

    public float[] getPoint() {
        return point;
    }
}
