/*
 * Describes a document type parsed from the JSON keys ID, NAME and HIDE, to which an uploaded file
 * can be attached later.
 */
package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

public class Document {

    @SerializedName("ID")
    private long id;
    @SerializedName("NAME")
    private String name;
    @SerializedName("HIDE")
    private boolean hide;

    /**
     * Set through document(), which returns this so the call can chain onto construction.
     */
    private UploadedDocument mDocument;

    public Document(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isHide() {
        return hide;
    }

    public UploadedDocument getDocument() {
        return mDocument;
    }

    public Document document(UploadedDocument document) {
        mDocument = document;
        return this;
    }

    /**
     * A document built by the constructor keeps hide false and so counts as visible.
     */
    public boolean isVisible() {
        return !isHide();
    }
}
