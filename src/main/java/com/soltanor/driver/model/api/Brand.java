/*
 * Car brand read from the JSON keys ID and BRAND, whose toString gives the brand name.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Brand {

    @SerializedName("ID")
    private Long mId;
    @SerializedName("BRAND")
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

    public Brand() {
        // DO NOT TOUCH
    }

    private Brand(Long id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Returns null instead of an object when the id is null, though a null name is still accepted;
     * the two-argument constructor is private, so this is the only way to build a brand from
     * values.
     */
    public static Brand create(Long id, String name) {
        return id == null ? null : new Brand(id, name);
    }

    // endregion Constructors
}
