/*
 * Pairs the results of two API responses, read once in the constructor so later access skips the
 * Response wrappers; both responses must be non-null.
 */
package com.soltanor.driver.util;

import com.soltanor.driver.model.api.Response;

public class ZipedResponse<T1, T2> {
    private T1 first;
    private T2 second;

    public ZipedResponse(Response<T1> firstResponse, Response<T2> secondResponse) {
        first = firstResponse.getResult();
        second = secondResponse.getResult();
    }

    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }
}
