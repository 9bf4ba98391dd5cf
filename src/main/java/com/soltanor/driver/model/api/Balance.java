/*
 * Balance and preorder points read from JSON; the boxed Double fields stay null when a key is
 * absent, so callers can tell a missing value from zero.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Balance {

    @SerializedName("BALANCE")
    private Double mBalance;
    @SerializedName("PREORDER_POINTS")
    private Double mPreorderPoints;

    public Double getBalance() {
        return mBalance;
    }

    public Double getPreorderPoints() {
        return mPreorderPoints;
    }
}
