/*
 * Abstract base with no members of its own that declares the Google Play location, Google Maps and
 * osmdroid map-event callbacks, so each concrete map screen must implement them all.
 */
package com.talrovel.client.activities;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.osmdroid.events.MapEventsReceiver;

public abstract class MappingAppCompatActivity extends BaseActivityWithTransition
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, 
		LocationListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, 
		OnMapReadyCallback, MapEventsReceiver {

}
