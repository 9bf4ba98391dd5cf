package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;
import com.soltanor.driver.geo.Polygon;

import java.util.Map;

/**
 * A tariff area (TARIFF_CALCULATION.areas values). Its borders are read apart into the polygon,
 * and its transfers (by target area id) come from TARIFF_CALCULATION.transfers.
 */
public class Area {

    @SerializedName("id")
    private int id;
    @SerializedName("parentId")
    private int parentId;
    @SerializedName("name")
    private String name;
    @SerializedName("periods")
    private Period[] periods;

    private transient Polygon polygon;
    private transient Map<String, Transfer> transfers;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public Period[] getPeriods() {
        return periods;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public Map<String, Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(Map<String, Transfer> transfers) {
        this.transfers = transfers;
    }
}
