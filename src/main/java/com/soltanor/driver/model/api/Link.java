/*
 * Holds the string from the JSON key thumb, which getLink returns.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Link {

    @SerializedName("thumb")
    private String link;

    public String getLink() {
        return link;
    }
}
