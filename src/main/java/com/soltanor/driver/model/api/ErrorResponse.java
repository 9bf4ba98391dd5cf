/*
 * Error body holding a message and a numeric code.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

import xyz.truenight.utils.Utils;

public class ErrorResponse {
    @SerializedName("error")
    private String error;
    @SerializedName("errorCode")
    private int errorCode;


    public String getError() {
        return error;
    }

    /**
     * Each check passes the message and one fixed text to Utils.equal, so detection rests on the
     * exact wording of the message.
     */
    public boolean isNoActiveOrders() {
        return Utils.equal(this.error, "driver has no current order");
    }

    public boolean isInvalidCode() {
        return Utils.equal(this.error, "invalid sms code");
    }

}
