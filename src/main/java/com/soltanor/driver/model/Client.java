/*
 * Holds client data read from JSON, with Gson binding each field to the upper-case key named in
 * its @SerializedName annotation. Name, phone, rating and photo have getters and setters, while
 * the photo preview and balance are public fields with getters only.
 */
package com.soltanor.driver.model;

import com.google.gson.annotations.SerializedName;

public class Client {

    @SerializedName("NAME")
    private String mName;
    @SerializedName("PHONE")
    private String mPhone;
    @SerializedName("RATING")
    private String mRating;
    @SerializedName("PHOTO")
    private String mPhoto;
    @SerializedName("PHOTO_PREVIEW")
    public String mPhotoPreview;
    @SerializedName("BALANCE")
    public int mBalance;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getRating() {
        return mRating;
    }

    public void setRating(String mRating) {
        this.mRating = mRating;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public void setPhoto(String mPhoto) {
        this.mPhoto = mPhoto;
    }

    public String getPhotoPreview() {
        return mPhotoPreview;
    }

    public int getBalance() {
        return mBalance;
    }

    /**
     * Returns the integer balance widened to float, so a balance of 150 gives 150.0.
     */
    public float getBonus() {
        return mBalance;
    }
}
