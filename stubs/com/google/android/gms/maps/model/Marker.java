// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker kept in the marker list of its map; nothing is drawn. */
public final class Marker {

    private final Collection<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private String snippet;
    private boolean infoWindowShown = false;

    public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
