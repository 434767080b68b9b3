package com.zendenix.jink.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;

public class LocationUtils {

    /** Determines whether one location is better than current location
     * @param location the location to check
     * @param currentBestLocation the current location
     * @return true if the new location is better than current location
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Location times are UTC milliseconds; a fix with the same time counts as not newer.
        boolean isNewer = timeDelta > 0;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in meters, so a larger value is worse. The int cast truncates
        // toward zero, so 10.4 against 10.0 gives 0 and counts as equally accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A loss of more than 100 meters is significant.
        boolean isSignificantlyLessAccurate = accuracyDelta > 100;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine whether the new location is better than the current location
        return isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && accuracyDelta<100
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; null never matches a named provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Gives "lat,lng,accuracy", which convertStringToLocation reads back with accuracy.
     */
    public static String convertLocationToString(Location location) {
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy();
    }

    public static String convertLatLngToString(LatLng location){
        return location.latitude+","+location.longitude;
    }

    public static Location convertLatLngToLocation(LatLng data){
        Location location = new Location("");
        location.setLatitude(data.latitude);
        location.setLongitude(data.longitude);
        return location;
    }

    public static LatLng convertLocationToLatLng(Location location){
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static String convertToString(ParseGeoPoint geoPoint){
        return geoPoint.getLatitude() + "," + geoPoint.getLongitude();
    }

    /**
     * Expects "lat,lng" or "lat,lng,accuracy". Fewer than two fields throws
     * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException. With
     * only two fields, accuracy stays unset.
     */
    public static Location convertStringToLocation(String data){
        String[] splitResult = data.split(",");
        double lat = Double.parseDouble(splitResult[0]);
        double lng = Double.parseDouble(splitResult[1]);

        Location location = new Location("");

        if(splitResult.length > 2) {
            float accuracy = Float.parseFloat(splitResult[2]);
            location.setAccuracy(accuracy);
        }

        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * A third accuracy field, if present, is ignored.
     */
    public static LatLng convertStringToLatLng(String data){
        String[] splitResult = data.split(",");
        double lat = Double.parseDouble(splitResult[0]);
        double lng = Double.parseDouble(splitResult[1]);
        return new LatLng(lat, lng);
    }

    public static String convertDoubleToString(double lat, double lng){
        return lat + "," + lng;
    }

    public static String convertDoubleToString(double lat, double lng, double accuracy){
        return lat + "," + lng + "," + accuracy;
    }
}
