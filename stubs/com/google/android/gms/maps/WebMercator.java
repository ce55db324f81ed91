// Stand-in for Google Play services (not on the class path): helper of the stand-in map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator world coordinates in dp: the world is 256 * 2^zoom dp wide at a zoom level. */
final class WebMercator {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private WebMercator() {
    }

    static double worldSize(float zoom) {
        return 256.0d * Math.pow(2.0d, zoom);
    }

    static double x(double longitude, float zoom) {
        return (longitude + 180.0d) / 360.0d * worldSize(zoom);
    }

    static double y(double latitude, float zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI)) * worldSize(zoom);
    }

    static LatLng toLatLng(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double longitude = x / size * 360.0d - 180.0d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0d - 2.0d * y / size))));
        return new LatLng(latitude, longitude);
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
