/*
 * Mutable latitude and longitude pair, compared by exact double equality.
 */
package com.talrovel.accuroam.core.protocol;

public class LatLng2 {

    public double latitude = 0.0d;
    public double longitude = 0.0d;

    public LatLng2(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast has no type check: a non-LatLng2 argument throws ClassCastException, and null
        // throws NullPointerException.
        LatLng2 value = (LatLng2) obj;
        return (value.latitude == latitude &&
            value.longitude == longitude);
    }

    @Override
    public String toString() {
        return "Latitude: " + String.valueOf(latitude) + ", Longitude: " + String.valueOf(longitude);
    }

}
