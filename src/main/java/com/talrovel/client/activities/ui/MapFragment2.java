/*
 * Hosts an osmdroid MapView. createMapView must be called before the fragment builds its view;
 * otherwise onCreateView returns null and the fragment shows nothing.
 */
package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.views.MapView;

public class MapFragment2 extends Fragment {

	private MapView mapView;

	public MapView createMapView(Activity parentActivity) {
		this.mapView = new MapView(parentActivity);
		return this.mapView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.mapView;
	}

}
