package com.soltanor.driver.model.api;

import com.google.gson.annotations.SerializedName;

/**
 * A server reply: the payload under "result", or an "error" text (see ErrorResponse).
 */
public class Response<T> extends ErrorResponse {

    @SerializedName("result")
    private T result;

    public T getResult() {
        return result;
    }

    /**
     * True when the reply carries no error.
     */
    public boolean isSuccess() {
        return getError() == null;
    }
}
