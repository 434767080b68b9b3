/*
 * Holds one picked place in three mutable fields, each null until set. No check ties the name or
 * address to the coordinate, so callers set them together.
 */
package com.zendenix.jink.map.event;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place picked for an event: name, address and coordinate.
 */
public class CreateEventPlace {
    private String mLocationName;
    private String mAddress;
    /**
     * Null until setCoordinate is called.
     */
    private LatLng mCoordinate;

    public CreateEventPlace() {
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public LatLng getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        mCoordinate = coordinate;
    }
}
