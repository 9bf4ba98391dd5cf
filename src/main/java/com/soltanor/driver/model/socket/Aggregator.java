/*
 * Holds one aggregator entry that Gson fills from a socket message, mapping the upper-case JSON
 * keys onto public fields that the getters return unchanged.
 */
package com.soltanor.driver.model.socket;

import com.google.gson.annotations.SerializedName;

public class Aggregator {
    @SerializedName("ID")
    public Integer mId;
    @SerializedName("NAME")
    public String mName;
    @SerializedName("LOGO")
    public String mLogo;
    @SerializedName("LOGO_PREVIEW")
    public String mLogoPreview;
    /**
     * Boxed Integer, so a payload without EXPIRED_REQUEST (or EXPIRED_RUN below) leaves it null,
     * and callers must check before unboxing.
     */
    @SerializedName("EXPIRED_REQUEST")
    public Integer mExpiredRequest;
    @SerializedName("EXPIRED_RUN")
    public Integer mExpiredRun;

    public Integer getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getLogoPreview() {
        return mLogoPreview;
    }

    public Integer getExpiredRequest() {
        return mExpiredRequest;
    }

    public Integer getExpiredRun() {
        return mExpiredRun;
    }
}
