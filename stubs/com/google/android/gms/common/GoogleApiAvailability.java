// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.common;

import android.content.Context;

/** The stand-in services are always present, so availability is always SUCCESS. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
