/*
 * Holds an order status with an id, a name and a color. No field has @SerializedName, so when Gson
 * reads this class the upper-case field names themselves act as the JSON keys.
 */
package com.soltanor.driver.model;

public class OrderStatus {
    private String COLOR;

    private int ID;

    private String NAME;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getCOLOR() {
        return COLOR;
    }

    public void setCOLOR(String COLOR) {
        this.COLOR = COLOR;
    }
}
