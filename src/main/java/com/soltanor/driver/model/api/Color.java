/*
 * Car color read from the JSON keys ID and NAME, whose toString gives the color name.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

public class Color {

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

    @Override
    public String toString() {
        return mName;
    }

    // region Constructors

    public Color() {
        // DO NOT TOUCH
    }

    public Color(Long id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Returns null when the id is null. Unlike Brand, the two-argument constructor is also public,
     * so a color with a null id can still be built directly.
     */
    public static Color create(Long id, String name) {
        return id == null ? null : new Color(id, name);
    }

    // endregion Constructors
}
