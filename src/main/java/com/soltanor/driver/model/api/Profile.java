/*
 * Profile parsed from JSON: name parts, status, photo, email, phone, rating, completed-order and
 * preorder-point counts, a verification value, and both the ids and the nested objects of the car
 * and region. Boxed Integer fields stay null when a key is absent. Region here is the API Region
 * of this package, not the SugarORM record. The name helpers join name parts, toString dumps the
 * whole profile as JSON, and setPhoto is the one mutator.
 */
package com.soltanor.driver.model.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import xyz.truenight.utils.Utils;

public class Profile {

    @SerializedName("ID")
    private Integer mId;
    @SerializedName("FIRST_NAME")
    private String mFirstname;
    @SerializedName("LAST_NAME")
    private String mLastName;
    @SerializedName("SECOND_NAME")
    private String mSecondName;
    @SerializedName("STATUS_ID")
    private Integer mStatusId;
    @SerializedName("PHOTO")
    private String mPhoto;
    @SerializedName("EMAIL")
    private String mEmail;
    @SerializedName("CAR_ID")
    private Integer mCarId;
    @SerializedName("CAR")
    private CarInfo mCar;
    @SerializedName("RATING")
    private String mRating;
    @SerializedName("ORDERS_COMPLETE")
    private Integer mOrdersComplete;
    @SerializedName("PREORDER_POINTS")
    private Integer mPreorderPoints;
    @SerializedName("VERIFIED")
    private Integer mVerified;
    @SerializedName("REGION_ID")
    private Integer mRegionId;
    @SerializedName("REGION")
    private Region mRegion;
    @SerializedName("PHONE")
    private String mPhone;


    public Integer getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstname;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Joins the last name and then the first name with a space through Utils.joinNotEmpty;
     * getFullName adds the second name as a third part.
     */
    public String getName() {
        return Utils.joinNotEmpty(" ", mLastName, mFirstname);
    }

    public String getFullName() {
        return Utils.joinNotEmpty(" ", mLastName, mFirstname, mSecondName);
    }

    public String getSecondName() {
        return mSecondName;
    }

    public Integer getStatusId() {
        return mStatusId;
    }

    public String getPhoto() {
        return mPhoto;
    }

    public String getEmail() {
        return mEmail;
    }

    public Integer getCarId() {
        return mCarId;
    }

    public String getRating() {
        return mRating;
    }

    public Integer getOrdersComplete() {
        return mOrdersComplete;
    }

    public Integer getPreorderPoints() {
        return mPreorderPoints;
    }

    public String getPhone() {
        return mPhone;
    }

    public Integer getVerified() {
        return mVerified;
    }

    public Integer getRegionId() {
        return mRegionId;
    }

    public Region getRegion() {
        return mRegion;
    }

    public CarInfo getCar() {
        return mCar;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call, so the output uses the @SerializedName keys and nests
        // the car and region objects.
        return new Gson().toJson(this);
    }

    // region Getters and Setters

    public Profile setPhoto(String photo) {
        // Returns this so the call can chain.
        mPhoto = photo;
        return this;
    }

    // endregion Getters and Setters
}
