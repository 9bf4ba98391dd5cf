/*
 * Car model read from the JSON keys ID and MODEL, whose toString gives the model name.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Model {

    @SerializedName("ID")
    private Long mId;
    @SerializedName("MODEL")
    private String mName;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    // region Constructors

    public Model() {
        // DO NOT TOUCH
    }

    public Model(Long id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Returns null when the id is null. The public two-argument constructor still allows a model
     * with a null id.
     */
    public static Model create(Long id, String name) {
        return id == null ? null : new Model(id, name);
    }

    // endregion Constructors
}
