/*
 * An immutable 2D point with float coordinates, used by the polygon test. It prints as (x, y).
 */
package com.soltanor.driver.geo;

public class Point {

    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
