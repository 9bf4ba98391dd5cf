/*
 * Models an order offer received over the socket, filled by Gson from upper-case JSON keys, with
 * the nested CLIENT object parsed into Client and AGGREGATOR into Aggregator. The getters return
 * the fields as they are, and toString writes the object back out as JSON for logging or display.
 */
package com.soltanor.driver.model.socket;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.soltanor.driver.model.Client;

import java.util.List;

public class OrderRequest {
    @SerializedName("ID")
    public Integer mId;
    @SerializedName("STATUS_ID")
    public Integer mStatusId;
    @SerializedName("FROM_ADDRESS")
    public String mFromAddress;
    /**
     * A plain list, so its length and element order are whatever the payload holds; nothing here
     * checks them.
     */
    @SerializedName("FROM_POINT")
    public List<Double> mFromPoint;
    @SerializedName("FROM_TIME")
    public Integer mFromTime;
    /**
     * Typed as Object, so Gson fills it with its generic maps, lists, strings or doubles rather
     * than a model class.
     */
    @SerializedName("DESTINATIONS")
    public List<Object> mDestinations;
    @SerializedName("TARIFF")
    public String mTariff;
    @SerializedName("CLIENT")
    public Client mClient;
    @SerializedName("COMMENT")
    public String mComment;
    @SerializedName("AGGREGATOR")
    public Aggregator mAggregator;

    public Integer getId() {
        return mId;
    }

    public Integer getStatusId() {
        return mStatusId;
    }

    public String getFromAddress() {
        return mFromAddress;
    }

    public List<Double> getFromPoint() {
        return mFromPoint;
    }

    public Integer getFromTime() {
        return mFromTime;
    }

    public List<Object> getDestinations() {
        return mDestinations;
    }

    public String getTariff() {
        return mTariff;
    }

    public Client getClient() {
        return mClient;
    }

    public String getComment() {
        return mComment;
    }

    public Aggregator getAggregator() {
        return mAggregator;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and writes fields under their SerializedName keys, so the
        // output has the socket JSON's shape; Gson leaves out null fields by default.
        return new Gson().toJson(this);
    }
}
