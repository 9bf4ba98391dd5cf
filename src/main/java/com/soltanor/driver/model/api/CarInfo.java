/*
 * Car details read from JSON: the ids of the car, its company, color, brand and model, plus its
 * number, its status and the brand, model and color names. Wrapper types leave absent keys as
 * null. getTitle combines brand, model and number into one line.
 */
package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

import xyz.truenight.utils.Utils;

public class CarInfo {

    @SerializedName("ID")
    private Integer mId;
    @SerializedName("NUMBER")
    private String mNumber;
    @SerializedName("STATUS")
    private Integer mStatus;
    @SerializedName("COMPANY_ID")
    private Long mCompanyId;
    @SerializedName("CAR_COLOR_ID")
    private Long mCarcolorId;
    @SerializedName("BRAND_ID")
    private Long mBrandId;
    @SerializedName("MODEL_ID")
    private Long mModelId;
    @SerializedName("BRAND")
    private String mBrand;
    @SerializedName("MODEL")
    private String mModel;
    @SerializedName("CAR_COLOR")
    private String mCarColor;

    public Integer getId() {
        return mId;
    }

    public String getNumber() {
        return mNumber;
    }

    public Integer getStatus() {
        return mStatus;
    }

    public Long getCompanyId() {
        return mCompanyId;
    }

    public Long getCarcolorId() {
        return mCarcolorId;
    }

    public Long getBrandId() {
        return mBrandId;
    }

    public Long getModelId() {
        return mModelId;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getModel() {
        return mModel;
    }

    public String getCarColor() {
        return mCarColor;
    }

    /**
     * Passes brand, model and the bracketed number to Utils.joinNotEmpty with a single-space
     * separator. The bracketed part is never empty, and a null number becomes the text "[null]"
     * through string concatenation.
     */
    public String getTitle() {
        return Utils.joinNotEmpty(" ", mBrand, mModel, "[" + mNumber + "]");
    }
}
