/*
 * Gson mapping of a region. The ID is boxed, so getId returns null when the reply has no ID.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Region {

    @SerializedName("ID")
    private Long mId;
    @SerializedName("NAME")
    private String mName;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
