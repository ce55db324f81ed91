/*
 * Wraps one position fix and offers static conversions between kilometres and degrees plus
 * great-circle distances. haversineMeters scales haversineKm, which uses a fixed earth radius of
 * 6371 km. The Location constructor copies the four values from the platform fix, and toLatLng
 * drops the accuracy and time.
 */
package com.talrovel.accuroam.core.protocol;

import android.location.Address;
import android.location.Location;

/**
 * A location fix (latitude, longitude, accuracy and time) with helpers for distances on the
 * surface of the earth.
 */
public class LocationFix {
    private static final String LOG_TAG = "com.talrovel.accuroam.core.b.c";

    private double latitude = 0;
    private double longitude = 0;
    private float accuracy = 0.0F;
    private long timeMillis = 0;

    private static final double earthRadiusKm() {
        return 6371.0d;
    }

    public LocationFix(double latitude, double longitude, float accuracy, long timeMillis) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timeMillis = timeMillis;
    }

    /**
     * getTime is the fix time in milliseconds since the epoch.
     */
    public LocationFix(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        timeMillis = location.getTime();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng2 toLatLng() {
        return new LatLng2(latitude, longitude);
    }

    public static LatLng2 fromAddress(Address address) {
        return new LatLng2(address.getLatitude(), address.getLongitude());
    }

    /**
     * Only NaN and infinities are rejected; out-of-range degrees still count as valid.
     */
    public boolean isValid() {
        return !(Double.isNaN(latitude) || Double.isNaN(longitude) || Double.isInfinite(latitude) || Double.isInfinite(longitude));
    }

    /**
     * Converts a distance to degrees of longitude at the given latitude, capped at 360.
     *
     * @param centerLat latitude at which to convert
     * @param kmRadius distance to convert to degrees
     */
    public static double kmToLongitudeDegrees(double centerLat, double kmRadius) {
        // Dividing by the cosine of the latitude makes the degree count grow toward the poles.
        // Near 90 degrees the cosine is near zero and the 360 cap applies. abs keeps negative
        // latitudes and radii positive. At latitude 60 the cosine is 0.5, so 5.566 km gives 5.566
        // / (0.5 * 55.66) = 0.2 degrees.
        double s = Math.abs(kmRadius / (Math.cos(Math.toRadians(centerLat)) * 55.66));
        return s > 360?360:s;
    }

    public static double kmToLatitudeDegrees(double kmRadius) {
        // This is a linear scale with no latitude dependence; 55.287 km gives exactly 1 degree.
        return kmRadius / 55.287;
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        return haversineKm(lat1, lon1, lat2, lon2) * 1000.0d;
    }

    /**
     * Haversine distance between two points, in kilometres.
     */
    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLong = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle. From (0,0) to (0,1), dLong is 0.017453 rad and
        // a = sin²(0.0087266), about 7.615e-5.
        double a = Math.sin(dLat / 2.0d) * Math.sin(dLat / 2.0d) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLong / 2.0d) * Math.sin(dLong / 2.0d);
        // The atan2 form keeps c accurate for very close points. In the same example c = 0.017453
        // rad, so d is about 111.19 km.
        double c = 2.0d * Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a));
        double d = earthRadiusKm() * c;
        return d;
    }

    @Override
    public String toString() {
        return String.format(
            "", latitude, longitude, accuracy, timeMillis);
    }

}
