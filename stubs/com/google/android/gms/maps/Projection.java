// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** The area the map view of the given size shows around the camera target. */
    public VisibleRegion getVisibleRegion() {
        double cx = WebMercator.x(camera.target.longitude, camera.zoom);
        double cy = WebMercator.y(camera.target.latitude, camera.zoom);
        // Only the bounding box is filled in; the Play services region also carries the four
        // corner points.
        return new VisibleRegion(new LatLngBounds(
                WebMercator.toLatLng(cx - widthDp / 2, cy + heightDp / 2, camera.zoom),
                WebMercator.toLatLng(cx + widthDp / 2, cy - heightDp / 2, camera.zoom)));
    }
}
