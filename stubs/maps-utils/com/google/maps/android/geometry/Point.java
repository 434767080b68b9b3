// Stand-in for android-maps-utils' geometry Point (the library as this app was written for it is
// not served): a point in projected coordinates.
package com.google.maps.android.geometry;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + "}";
    }
}
