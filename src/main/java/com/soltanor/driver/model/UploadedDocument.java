/*
 * Uploaded document entry read from the JSON keys url, documentType and verified.
 */
package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

public class UploadedDocument {

    @SerializedName("url")
    private String image;
    @SerializedName("documentType")
    private String name;
    @SerializedName("verified")
    private boolean verified;


    public String getName() {
        return name;
    }

    /**
     * Prefixes a fixed base address to the stored path, and a missing path stays null rather than
     * yielding the bare prefix.
     */
    public String getImage() {
        return image == null ? null : "http://panel.example" + image;
    }

    public boolean isVerified() {
        return verified;
    }
}
