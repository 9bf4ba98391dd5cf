/*
 * Transaction entry of an order with an id, a description, a value and a date. The value is kept
 * as text, not a number, and without @SerializedName the field names serve as the JSON keys when
 * Gson reads the class.
 */
package com.soltanor.driver.model.api;

public class OrderTransaction {

    private int ID;

    private String DESCRIPTION;

    private String VALUE;

    private long DATE;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public String getVALUE() {
        return VALUE;
    }

    public void setVALUE(String VALUE) {
        this.VALUE = VALUE;
    }

    public long getDATE() {
        return DATE;
    }

    public void setDATE(long DATE) {
        this.DATE = DATE;
    }
}
