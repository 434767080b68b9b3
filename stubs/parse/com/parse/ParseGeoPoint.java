// Stand-in for the Parse SDK's ParseGeoPoint: a latitude/longitude pair.
package com.parse;

public class ParseGeoPoint {

    private final double mLatitude;
    private final double mLongitude;

    public ParseGeoPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
