// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return CameraPosition.fromLatLngZoom(latLng, WebMercator.clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return CameraPosition.fromLatLngZoom(current.target, WebMercator.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit into width x height pixels
     * less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360.0d; // crosses the antimeridian
                }
                double north = WebMercator.y(bounds.northeast.latitude, 0);
                double south = WebMercator.y(bounds.southwest.latitude, 0);
                double centerX = WebMercator.x(bounds.southwest.longitude + lngSpan / 2, 0);
                LatLng center = WebMercator.toLatLng(centerX, (north + south) / 2, 0);

                double fitWidth = (width - 2 * padding) / density;
                double fitHeight = (height - 2 * padding) / density;
                if (fitWidth <= 0 || fitHeight <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double zoomX = log2(fitWidth / (lngSpan / 360.0d * WebMercator.worldSize(0)));
                double zoomY = log2(fitHeight / (south - north));
                return CameraPosition.fromLatLngZoom(center, WebMercator.clampZoom(Math.min(zoomX, zoomY)));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0d);
    }
}
