/*
 * Wraps the currentOrder JSON value as an org.json JSONObject rather than as a typed model.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CurrentOrder {
    @SerializedName("currentOrder")
    JSONObject order;

    public JSONObject getOrder() {
        return this.order;
    }

}
