package com.soltanor.driver.util;

/**
 * Holds two values, such as the results of a zip.
 */
public class ZipResult<A, B> {
    private final A first;
    private final B second;

    public ZipResult(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
