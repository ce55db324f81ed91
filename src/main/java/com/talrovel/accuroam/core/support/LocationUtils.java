package com.talrovel.accuroam.core.support;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * True when GPS or the network location provider is switched on.
     */
    public static boolean isLocationProviderEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
