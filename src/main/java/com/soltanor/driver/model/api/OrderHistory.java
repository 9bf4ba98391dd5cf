/*
 * Past order record holding a cost, a from-address, a from-time, a from-point array, a destination
 * array, a status object and a tariff name. No field has @SerializedName, so when Gson reads this
 * class the upper-case field names are the JSON keys, and renaming a field would stop it from
 * being filled. Each field has a plain getter and setter.
 */
package com.soltanor.driver.model.api;

import com.soltanor.driver.model.Destination;
import com.soltanor.driver.model.OrderStatus;

public class OrderHistory {

    private double COST;
    /**
     * The array getters and setters pass the same array without copying, so changes made through a
     * returned array show in this object.
     */
    private float[] FROM_POINT;
    private String FROM_ADDRESS;

    private long FROM_TIME;

    private int ID;

    private Destination[] DESTINATIONS;

    private OrderStatus STATUS;

    private String TARIFF;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getFROM_ADDRESS() {
        return FROM_ADDRESS;
    }

    public void setFROM_ADDRESS(String FROM_ADDRESS) {
        this.FROM_ADDRESS = FROM_ADDRESS;
    }

    public long getFROM_TIME() {
        return FROM_TIME;
    }

    public void setFROM_TIME(long FROM_TIME) {
        this.FROM_TIME = FROM_TIME;
    }


    public double getCOST() {
        return COST;
    }

    public void setCOST(double COST) {
        this.COST = COST;
    }

    public float[] getFROM_POINT() {
        return FROM_POINT;
    }

    public void setFROM_POINT(float[] FROM_POINT) {
        this.FROM_POINT = FROM_POINT;
    }

    public String getTARIFF() {
        return TARIFF;
    }

    public void setTARIFF(String TARIFF) {
        this.TARIFF = TARIFF;
    }

    public Destination[] getDESTINATIONS() {
        return DESTINATIONS;
    }

    public void setDESTINATIONS(Destination[] DESTINATIONS) {
        this.DESTINATIONS = DESTINATIONS;
    }

    public OrderStatus getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(OrderStatus STATUS) {
        this.STATUS = STATUS;
    }
}
