/*
 * Drives a hotspot map that runs either on a Google map or, when offline maps are allowed and the
 * device is offline, on an osmdroid MapView, with one set of methods covering both. loadMap picks
 * the mode and prepares the view; in online mode attachGoogleMap must then supply the GoogleMap
 * before any camera or marker call. A search starts in startClusterSearch, and its callback clears
 * the markers, draws pins and cluster blobs through addMarkersToMap, then refreshes the id list
 * that the HotspotsSection listener reloads after a short delay. The marker-to-id maps, click
 * listeners and owned bitmaps are shared state that clearMarkers resets together, and taps are
 * reported back through MapCallbacks.
 */
package com.talrovel.client.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.search.HotSpotSearchTask;
import com.talrovel.accuroam.core.search.SearchCallback;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotSpot;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.client.AccuROAMApp;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.HotSpotInfoActivity;
import com.talrovel.client.activities.MappingAppCompatActivity;
import com.talrovel.client.activities.ui.HotspotsSection;
import com.talrovel.client.activities.ui.MapFragment2;
import com.br.vivo.travelwifi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.views.overlay.simplefastpoint.LabelledGeoPoint;

public class HotspotMapController {

    private static final String LOG_TAG = FeatureFlags.logTag(HotspotMapController.class);
    /**
     * Zoom bounds for the offline map: loadMap applies them as its minimum, maximum and starting
     * zoom, and setTileSource passes the minimum and maximum to the tile source. They are public
     * mutable statics, so a change applies to every instance at its next loadMap.
     */
    public static int minZoom = 16;
    public static int maxZoom = 18;
    public static int defaultZoom = 17;
    private MapFragment onlineMapFragment; // Google
    private MapFragment2 offlineMapFragment;
    /**
     * Distance in meters that startSearchFromBounds compares with the haversine distance between
     * the view's corners; a wider view sets the seed flag. Example: with the default 100000, a
     * view whose diagonal is 120 km counts as a seed search.
     */
    private int searchRadius = 100000; // Seed search radius
    /**
     * Read once from the tooltip feature flag in the constructor. It decides whether offline pins
     * get a HotspotInfoWindow and whether an offline tap opens a bubble instead of reporting the
     * selection.
     */
    private boolean useInfoWindows = false;
    /**
     * True selects the Google map branch in every drawing and camera method. It is set from
     * shouldUseOfflineMaps, whose true result means online maps should be used.
     */
    private boolean useOnlineMaps = true;
    private View onlineView;
    private View offlineView;
    private int mapFragmentId;
    private MapCallbacks callbacks;
    private Marker selectedMarker = null;
    private GoogleMap googleMap = null;
    /**
     * Recreated by each offline loadMap and null until then. Offline branches use it without a
     * null check, so loadMap must run first.
     */
    MapView offlineMapView = null;
    /**
     * Replaced on each offline loadMap after the old overlay stops its location updates; the
     * follow methods tolerate null.
     */
    MyLocationNewOverlay myLocationOverlay = null;
    /**
     * Together with searchTask, this blocks a second cluster search. It is set when a task starts
     * and cleared only by the result and cancel handlers of that task's callback.
     */
    private boolean isSearching = false;
    private HotSpotSearchTask searchTask = null;
    /**
     * Last precision computed in a search result, kept so that a change of geohash layer can be
     * logged.
     */
    private int geohashPrecision = 0;

    /**
     * Maps each Google marker to a hotspot id. Pins map to their hotspot id and cluster bubbles
     * map to null, so a null lookup means the marker is not a hotspot pin. clearMarkers empties it
     * and removeStaleMarkers prunes it.
     */
    private Map<Marker, Integer> googleMarkerIds = new HashMap<>();
    /**
     * Maps each offline marker to an id; unlike the online map, offline cluster bubbles are stored
     * here under their cluster id.
     */
    private Map<org.osmdroid.views.overlay.Marker, Integer> osmMarkerIds = new HashMap<>();
    // SparseArray avoids boxing the int keys
    private SparseArray<View.OnClickListener> clickListeners = new SparseArray<View.OnClickListener>();

    /**
     * Ids gathered from the tracked markers by the last updateDisplayedHotSpots; previousIds keeps
     * the prior list, so an unchanged list skips the list-view refresh.
     */
    private ArrayList<Integer> displayedIds = null;

    private MappingAppCompatActivity activity;
    /**
     * Bitmaps drawn for cluster bubbles and blobs. This controller owns them, and recycleBitmaps
     * recycles them together when the markers are cleared.
     */
    private ArrayList<Bitmap> clusterBitmaps = new ArrayList<Bitmap>();
    /**
     * Lazily drawn '10+' bubble used as the fallback when memory is short. It is recycled with the
     * others and redrawn by the next addClusterPin.
     */
    private Bitmap moreBitmap = null;
    private int offlineContainerId;
    /**
     * Set by addMarkersToMap when the last pass drew at least one cluster marker; it also decides
     * whether the max-pins callback fires.
     */
    private boolean clustersAdded = false;
    /**
     * Display size in pixels, read once in the constructor; getDefaultZoom picks a zoom from its
     * width.
     */
    private Point screenSize = new Point();
    /**
     * Cluster styling read from resources in the constructor; createClusterBlob receives
     * clusterBgColor as the blob color.
     */
    int clusterBgColor, clusterTextColor, clusterTextHeight, clusterXPadding, clusterYPadding;

    /**
     * Details of the last hotspot whose details were loaded, either by a tap on an offline pin or
     * by HotspotDetailsTask; openHotSpotInfo sends them as an extra.
     */
    HotspotDetails selectedHotSpot = null;
    private ArrayList<Integer> previousIds = null;
    /**
     * When false, updateDisplayedHotSpots does not schedule the delayed list reload.
     */
    private boolean listViewVisible = false;
    /**
     * Single-thread executor that holds the pending delayed list update. scheduleListUpdate shuts
     * it down and replaces it on every call, so only the latest update runs.
     */
    private ScheduledThreadPoolExecutor scheduler = null;
    /**
     * Receives the hotspot id list, clear requests and the per-id click listeners; every use is
     * null-checked.
     */
    HotspotsSection listener = null;
    /**
     * Pin BitmapDescriptors keyed by drawable resource id, so each pin image is rendered once.
     * clearMarkers does not empty it, so entries outlive map clears.
     */
    private Map iconCache = new HashMap<Integer, BitmapDescriptor>();

    // minimum free memory needed to draw cluster blobs
    private long minFreeMemory = 50 * 1000 * 1000;


    /**
     * Both map containers are looked up immediately, so the activity's content view must already
     * contain them. The map mode is fixed here until refreshMapMode or loadMap re-reads it; the
     * cluster styling and screen size are read only once.
     */
    public HotspotMapController(MappingAppCompatActivity a, int mapFragmentId, int offlineContainerId, MapCallbacks callbacks) {

        this.activity = a;
        this.mapFragmentId = mapFragmentId;
        this.offlineContainerId = offlineContainerId;
        onlineView = a.findViewById(mapFragmentId);
        offlineView = a.findViewById(offlineContainerId);
        this.callbacks = callbacks;

        // Passing false skips the one-second retry, so construction never sleeps; a true result
        // selects online maps.
        useOnlineMaps = shouldUseOfflineMaps(a, false);
        useInfoWindows = FeatureFlags.showsHotspotInfoAsTooltip(a);

        clusterBgColor = ContextCompat.getColor(a, R.color.map_cluster_bg);
        clusterTextColor = ContextCompat.getColor(a, R.color.map_cluster_text);
        clusterTextHeight = a.getResources().getDimensionPixelSize(R.dimen.map_cluster_text_height);
        clusterXPadding = a.getResources().getDimensionPixelSize(R.dimen.map_cluster_x_padding);
        clusterYPadding = a.getResources().getDimensionPixelSize(R.dimen.map_cluster_y_padding);
        a.getWindowManager().getDefaultDisplay().getSize(screenSize);

    }

    // Re-reads whether online maps should be used
    public void refreshMapMode() {
        useOnlineMaps = shouldUseOfflineMaps(activity, false);
    }

    public void setListener(HotspotsSection listener) {
        this.listener = listener;
    }

    public void setListViewVisible(boolean visible) {
        listViewVisible = visible;
    }

    public void setSearchRadius(int radius) {
        this.searchRadius = radius;
    }

    /**
     * Forgets the last displayed list, so the next updateDisplayedHotSpots refreshes the list view
     * even when the ids are unchanged.
     */
    public void clearPreviousIds() {
        previousIds = null;
    }
    public ArrayList<Integer> getPreviousIds() { return previousIds; }
    public boolean hasClustersAdded() { return clustersAdded; }

    /**
     * Re-reads the mode and shows the matching container. In online mode, the existing map
     * fragment is found by id and its map is delivered asynchronously to the given listener, which
     * must pass it to attachGoogleMap. In offline mode, a MapFragment2 is added once, a fresh
     * MapView is created and configured on every call, and the listener is never called.
     */
    public void loadMap(OnMapReadyCallback listener) {
        refreshMapMode();
        if (useOnlineMaps) {
            if (onlineMapFragment == null) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Getting online map fragment");
                }
                // The cast requires the fragment at mapFragmentId to be a Google MapFragment; the
                // reference is kept until release drops it.
                onlineMapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(mapFragmentId);
            }
            else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Already had online map fragment");
                }
            }
            onlineMapFragment.getMapAsync(listener);
            offlineView.setVisibility(View.GONE);
            onlineView.setVisibility(View.VISIBLE);
        } else {
            if (offlineMapFragment == null) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Getting offline map fragment");
                }
                // The fragment is added only on the first offline load; later loads reuse it but
                // still ask it for a new MapView.
                offlineMapFragment = new MapFragment2();
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.add(offlineContainerId, offlineMapFragment);
                transaction.commit();
            }

            offlineView.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.GONE); // this is offline

            // Zoom buttons are turned off and multi-touch on, the map starts at defaultZoom within
            // the minZoom to maxZoom range, and tiles are scaled to the screen density to match
            // the size from getTileSizePx.
            offlineMapView = offlineMapFragment.createMapView(activity);
            offlineMapView.setBuiltInZoomControls(false);
            offlineMapView.setMultiTouchControls(true);
            offlineMapView.getController().setZoom(defaultZoom);
            offlineMapView.setMaxZoomLevel(maxZoom);
            offlineMapView.setMinZoomLevel(minZoom);
            offlineMapView.setTilesScaledToDpi(true);
            setTileSource(offlineMapView);

            // Icon to show your location
            if (myLocationOverlay != null) {
                // The previous overlay stops its location updates before it is replaced, so two
                // location providers do not run at once.
                myLocationOverlay.disableMyLocation();
            }
            this.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(activity), getOfflineMapView());
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.setDrawAccuracyEnabled(true);
            // Both resources must be bitmap drawables or the casts fail; the first bitmap marks
            // the position and the second shows the direction of travel.
            myLocationOverlay.setDirectionArrow(((BitmapDrawable) activity.getResources().getDrawable(R.drawable.osm_my_location)).getBitmap(),
                    ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.osm_direction_arrow)).getBitmap());

            // The location overlay is appended and the events overlay is inserted at index 0, the
            // same order that clearMapOverlays restores after clearing.
            addLocationOverlay();
            addEventsOverlay();

            offlineMapView.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the offline map centred on the user's position; it has no effect until an offline
     * loadMap has created the overlay.
     */
    public void startFollowingLocation() {

        if (myLocationOverlay != null) {
            myLocationOverlay.enableFollowLocation();
        }
    }

    public void stopFollowingLocation() {
        if (myLocationOverlay != null) {
            myLocationOverlay.disableFollowLocation();
        }
    }

    public MapView getOfflineMapView() {
        return offlineMapView;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public MapFragment getMapFragment() {
        return onlineMapFragment;
    }

    /**
     * Stores the map that every online method uses and registers the loaded callback. In online
     * mode it must be called with the map from loadMap's listener before any search or camera
     * move.
     */
    public void attachGoogleMap(GoogleMap map, GoogleMap.OnMapLoadedCallback mapLoadedCallback) {
        googleMap = map;
        googleMap.setOnMapLoadedCallback(mapLoadedCallback);
    }

    private void addEventsOverlay() {

        // Inserted at index 0, so it is first in the overlay list and sits beneath markers added
        // later.
        MapEventsOverlay OverlayEvents = new MapEventsOverlay(activity);
        getOfflineMapView().getOverlays().add(0, OverlayEvents);

    }

    private void addLocationOverlay() {
        getOfflineMapView().getOverlays().add(myLocationOverlay);
    }

    /**
     * Tiles come from a single base URL taken from resources, as PNGs for zoom levels minZoom to
     * maxZoom, at the density-scaled tile size.
     */
    private void setTileSource(MapView mapView) {
        XYTileSource tileSource = new XYTileSource("Accuris",
                minZoom, maxZoom, getTileSizePx(), ".png",
                new String[]{activity.getString(R.string.config_mapview_osm_tiles_url)});
        mapView.setTileSource(tileSource);
    }

    /**
     * Scales the 256-pixel tile edge by display density and truncates the result; density 1.5
     * gives 384 and density 2.75 gives 704.
     */
    public int getTileSizePx() {
        int tilesize = (int) (256 * activity.getBaseContext().getResources().getDisplayMetrics().density);
        return tilesize;
    }

    /**
     * A true result means online maps should be used. It is true when offline maps are not allowed
     * or a connection exists. When the device is offline and offline maps are allowed, it returns
     * false, unless retry is set and the connection is back after a one-second sleep on the
     * calling thread. An interrupt during the sleep is ignored and the check still runs.
     */
    public static boolean shouldUseOfflineMaps(Context context, boolean retry) {
        if (FeatureFlags.allowsOfflineMaps(context) && !WifiUtils.isConnectionOnline(context)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "We are offline & offline maps enabled");
            }
            if (retry) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Wait 1 sec and try again");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                if (WifiUtils.isConnectionOnline(context)) {
                    return true;
                } else if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Still offline");
                }
            }
            return false;
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "We are either online or else offlinemaps are disabled");
            }
            return true;
        }
    }

    /** Check the device to make sure it has the Google Play Services APK. */
    public static boolean checkPlayServices(Activity activity, int onlineMapElement) {
        // For any status other than SUCCESS, the online map view is hidden (errors finding or
        // hiding it are ignored), an error dialog is requested, and false is returned.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Availability is checked with the application context, not the passed activity.
        int resultCode = api.isGooglePlayServicesAvailable(AccuROAMApp.getAppContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            try {
                View view = activity.findViewById(onlineMapElement);
                view.setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
            showPlayServicesError(activity, resultCode);
            return false;
        }
        return true;
    }

    private static void showPlayServicesError(Activity activity, int resultCode) {
        // The status code travels in the dialog arguments under the key statusCode; the activity's
        // dialog handling has to build the dialog from it.
        Bundle bundle = new Bundle();
        bundle.putInt("statusCode", resultCode);
        activity.showDialog(37270, bundle);
    }

    public boolean searchFromLastMap() {

        HotSpotSearchParams lastParams = HotSpotSearchParams.loadParams(activity);
        if (lastParams == null) {
            return false;
        }
        try {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "MAPPING: lastParams " + lastParams.toString());
            }

            setMapCenter(lastParams.getMapCentre());
            LatLngBounds bounds;
            // A saved latitude span means a whole viewport was saved; otherwise the saved accuracy
            // alone sets the area.
            if (lastParams.getLatitudeSpan() > 0) {
                bounds = HotspotMapController.getBoundsAroundHotSpot(lastParams.getMapCentre(),
                        lastParams.getLatitudeSpan(),
                        lastParams.getLongitudeSpan());
            } else {
                // base map on accuracy only
                bounds = HotspotMapController.getBoundsForRadius(lastParams.getMapCentre(), lastParams.getAccuracy());
            }
            // Uses the map pixel size that startSearchFromBounds saved, because the camera fit
            // needs explicit dimensions.
            moveCameraToBounds(bounds, AccuRoamPreferences.getMapPixelWidth(activity), AccuRoamPreferences.getMapPixelHeight(activity));
            // Passing false reruns only the cluster search from the stored params; no new params
            // are built from the view.
            updateSearch(false);
            return true;
        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, "Exception on SEARCH_BASED_ON_LAST_MAP: " + e.getMessage());
            return false;
        }
    }

    /**
     * Does a new cluster search whenever the viewport information changes.
     * @param updateDb
     */
    public void updateSearch(boolean updateDb) {

        // With updateDb set, params are first built from the viewport; the cluster search then
        // runs either way and loads its params from storage.
        if (updateDb) {
            startSearchFromBounds();
        }
        startClusterSearch(); // display updated cluster pins
    }

    /**
     * Each call wrapper null-checks callbacks and swallows anything the callback throws, so a
     * failing host handler cannot abort a search or a tap.
     */
    private void callSearchStart() {
        if (callbacks != null) {
            try {
                callbacks.onSearchStart();
            } catch (Exception ignore) {
            }
        }
    }

    private void callSearchEnd() {
        if (callbacks != null) {
            try {
                callbacks.onSearchEnd();
            } catch (Exception ignore) {
            }
        }
    }

    private void callPinSelected(int hotspotId) {
        if (callbacks != null) {
            try {
                callbacks.onHotSpotSelected(hotspotId);
            } catch (Exception ignore) {
            }
        }
    }

    private void callNoHotSpot() {
        if (callbacks != null) {
            try {
                callbacks.onNoHotSpot();
            } catch (Exception ignore) {
            }
        }
    }

    private void callMaxPinsReached() {
        if (callbacks != null) {
            try {
                callbacks.onMaxPinsReached();
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * If no search is in progress, starts a cluster search and sets the in-progress flag.
     * The flag is reset in the search callback.
     */
    public void startClusterSearch() {
        boolean startSearch;
        // An existing search blocks a new one only while it is flagged, its task exists, and the
        // task is not cancelled. A cancelled task stops blocking even before its cancel handler
        // has run.
        if (isSearching && searchTask != null && !searchTask.isCancelled()) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Have an active search that has not been cancelled.");
            }
            startSearch = false;
        } else {
            startSearch = true;
        }

        if (startSearch) {
            // Params come from storage, not from the current view. When none are saved, nothing
            // starts and isSearching stays false.
            HotSpotSearchParams searchParams = HotSpotSearchParams.loadParams(activity);
            if (searchParams == null) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Null search params.");
                }
                return;
            }
            isSearching = true;
            searchTask = new HotSpotSearchTask(activity, new SearchCallback() {

                // Set when the geocoding step finds nothing; it stops onSearchResult from clearing
                // and redrawing the markers for that run.
                private boolean addressNotFound = false;

                @Override
                public void onSearchStarted() {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "About to start cluster search");
                    }
                    addressNotFound = false;
                    // Search start is reported only while the activity is not finishing.
                    if (!activity.isFinishing()) {
                        callSearchStart();
                    } else if (AppLog.infoEnabled) {
                        AppLog.logInfo(LOG_TAG, "Woof");
                    }
                }

                @Override
                public void onProgress(Address[] results) {

                    super.onProgress(results);
                    // The first geocoded address becomes the new map centre. It is saved, the
                    // camera jumps there at zoom 15, and on the Google map a single marker
                    // replaces any earlier address marker.
                    if (results != null && results.length > 0) {
                        Address firstAddress = results[0];
                        LatLng2 geopoint = LocationFix.fromAddress(firstAddress);
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "Will move map to " + geopoint);
                        }
                        LatLng geoLatLng = new LatLng(geopoint.latitude, geopoint.longitude);
                        saveMapCenter(geoLatLng);
                        try {
                            // On the offline map, moveCamera adds two levels, so zoom 15 becomes
                            // 17 there.
                            moveCamera(geoLatLng, 15);
                        } catch (Exception e) {
                            if (AppLog.errorEnabled) {
                                AppLog.logError(LOG_TAG, "Problem moving Camera");
                            }
                        }
                        if (selectedMarker != null) {
                            selectedMarker.remove();
                        }
                        if (getGoogleMap() != null) {
                            selectedMarker =
                                    getGoogleMap().addMarker(new MarkerOptions().position(geoLatLng)
                                            .title(firstAddress.getFeatureName())
                                            .snippet(firstAddress.getFeatureName())
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
                        }
                    } else {
                        // When there is no address, the host is told and the run is flagged, so
                        // the cluster results are not drawn.
                        if (callbacks != null) {
                            try {
                                callbacks.onAddressNotFound();
                            } catch (Exception ignore) {
                            }
                        }
                        addressNotFound = true;
                    }
                }

                @Override
                public final void onSearchResult(List<ClusterEntry> result) {
                    int count = 0;

                    if (!addressNotFound) {
                        // Precision comes from the centre and spans of the params captured when
                        // this search started, not from the current view.
                        int precision = GeoClusters.getTargetPrecision(activity,
                                searchParams.getMapCentre(), searchParams.getLatitudeSpan(), searchParams.getLongitudeSpan());

                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "precision: " + precision);
                        }
                        if (geohashPrecision != precision) {
                            if (AppLog.debugEnabled) {
                                AppLog.logDebug(LOG_TAG, "Zoom level changed enough to move use to new geohash layer");
                            }
                            geohashPrecision = precision;
                        }
                        // Markers are cleared before redrawing, so this pass starts from an empty
                        // map and empty id maps.
                        clearMarkers();
                        count = addMarkersToMap(result, precision);
                    }
                    // updateDisplayedHotSpots always runs. Only on the Google map, and only when
                    // nothing counts as displayed although pins were added, the camera is
                    // recentred on its own target to force a redraw.
                    if (!updateDisplayedHotSpots() && count > 0 && useOnlineMaps) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "Somehow we added markers, but none are showing. Give the map a little jiggle");
                        }
                        LatLng geoLatLng = getGoogleMap().getCameraPosition().target;
                        centerMap(geoLatLng);
                    }
                    // Search end is reported before the flag clears, so a new search started from
                    // that callback is still blocked by this run's flag.
                    callSearchEnd();
                    isSearching = false;
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "Search done");
                    }
                }

                @Override
                public final void onSearchCancelled() {
                    // Cancelling ends the run without touching the markers.
                    callSearchEnd();
                    isSearching = false;
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "Search cancelled");
                    }
                }
            });

            // Runs on the shared thread pool, so the search does not wait behind other AsyncTasks
            // on the default serial executor.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HotSpotSearchParams[]{searchParams});
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Search in progress...");
            }
        }

    }

    /**
     * Only requests cancellation with interruption. isSearching stays set until the callback's
     * cancel handler runs, although startClusterSearch already ignores a cancelled task.
     */
    public void cancelSearch() {
        if (isSearching && searchTask != null) {
            searchTask.cancel(true);
        }
    }

    /**
     * Clears all markers and owned bitmaps. In online mode it also drops the map and fragment, so
     * the next loadMap looks the fragment up again and attachGoogleMap has to run again; offline
     * references are kept.
     */
    public void release() {
        clearMarkers();
        if (useOnlineMaps) {
            googleMap = null;
            onlineMapFragment = null;
        }
    }

    private void clearMarkers() {
        // Order matters: the id maps and listeners are emptied first, then the owned bitmaps are
        // recycled, then the overlays are cleared.
        googleMarkerIds.clear();
        osmMarkerIds.clear();
        clickListeners.clear();
        recycleBitmaps();
        clearMapOverlays();
    }

    private void trackBitmap(Bitmap b) {
        clusterBitmaps.add(b);
    }

    private void recycleBitmaps() {
        for (Bitmap b : clusterBitmaps) {
            b.recycle();
        }
        clusterBitmaps.clear();
        // The fallback bubble is also recycled and set to null, so the next addClusterPin redraws
        // it.
        if (moreBitmap != null) {
            moreBitmap.recycle();
            moreBitmap = null;
        }
    }

    private void clearMapOverlays() {
        // The online clear removes every marker on the Google map, including blob markers that
        // googleMarkerIds never tracked. The offline clear removes every overlay and then restores
        // the location and events overlays, so it needs a loaded offline view.
        if (useOnlineMaps) {
            if (getGoogleMap() != null) {
                getGoogleMap().clear();
            }
        } else {
            getOfflineMapView().getOverlays().clear();
            addLocationOverlay();
            addEventsOverlay();
        }
    }

    /**
     * Orders each pair of corner coordinates before an inclusive test, so bounds with swapped
     * corners still work. Longitudes are compared as a plain range, so with south-west 170 and
     * north-east -170 the test accepts -170 to 170. Any exception yields false.
     */
    private boolean isWithinBounds(LatLng point, LatLngBounds bounds) {
        double longitude = point.longitude;
        double latitude = point.latitude;
        try {
            double south, north, west, east;
            if (bounds.northeast.latitude < bounds.southwest.latitude) {
                south = bounds.northeast.latitude;
                north = bounds.southwest.latitude;
            } else {
                south = bounds.southwest.latitude;
                north = bounds.northeast.latitude;
            }
            if (bounds.northeast.longitude < bounds.southwest.longitude) {
                west = bounds.northeast.longitude;
                east = bounds.southwest.longitude;
            } else {
                west = bounds.southwest.longitude;
                east = bounds.northeast.longitude;
            }

            if (longitude >= west && longitude <= east && latitude >= south && latitude <= north)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isInView(LatLng p) {
        try {
            // Tests against the Google map's visible region or the offline bounding box; any
            // failure, for example no map attached, prints the stack trace and returns false.
            return isWithinBounds(p, useOnlineMaps ? getGoogleMap().getProjection().getVisibleRegion().latLngBounds : toLatLngBounds(getOfflineMapView().getBoundingBox()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private ArrayList<Integer> collectDisplayedIds() {
        // Every tracked marker contributes its mapped value regardless of the visible region, so
        // online cluster bubbles add null entries. Positions are collected only to log how many
        // markers share a location. An exception stops the scan, and the ids gathered so far are
        // returned.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Set<LatLng> positions = new HashSet<LatLng>();
        int duplicateCount = 0;
        try {
            if (useOnlineMaps) {
                LatLngBounds visibleBounds = getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
                // A visible region with equal south and north latitudes is only logged, not
                // treated as an error.
                if (visibleBounds.southwest.latitude == visibleBounds.northeast.latitude && AppLog.warnEnabled) {
                    AppLog.logWarn(LOG_TAG, "MAPPING: getDisplayedMarkerIds: Suspicious visible region.");
                }

                for (Marker marker : googleMarkerIds.keySet()) {
                    ids.add(googleMarkerIds.get(marker));
                    if (positions.contains(marker.getPosition())) {
                        duplicateCount++;
                    } else {
                        positions.add(marker.getPosition());
                    }
                }
            } else {
                LatLngBounds visibleBounds = toLatLngBounds(getOfflineMapView().getBoundingBox());
                for (org.osmdroid.views.overlay.Marker marker : osmMarkerIds.keySet()) {
                    LatLng markerPos = toLatLng(marker.getPosition());
                    ids.add(osmMarkerIds.get(marker));
                    if (positions.contains(marker.getPosition())) {
                        duplicateCount++;
                    } else {
                        positions.add(markerPos);
                    }
                }
            }
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(LOG_TAG, "MAPPING: getDisplayedMarkerIds: Exception", e);
            }
        }
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "MAPPING: getDisplayedMarkerIds: " + ids.size() + ", there are " + duplicateCount + " duplicates");
        }
        return ids;
    }

    private LatLng toLatLng(GeoPoint g) {
        return new LatLng(g.getLatitude(), g.getLongitude());
    }

    private LatLngBounds toLatLngBounds(BoundingBox b) {
        // Builds the south-west and north-east corners from the box edges.
        return new LatLngBounds(new LatLng(b.getLatSouth(), b.getLonWest()), new LatLng(b.getLatNorth(), b.getLonEast()));
    }

    private boolean isIdDisplayed(int hsId) {
        // Scans the map values for the id, so a pin, or an offline cluster, already on the map
        // under that id is not drawn twice.
        return useOnlineMaps ? googleMarkerIds.containsValue(hsId) : osmMarkerIds.containsValue(hsId);
    }

    private boolean addHotSpotMarker(HotSpot hotSpot) {
        Object marker = null;
        LatLng coords = new LatLng(hotSpot.getLocation().getLatitude(), hotSpot.getLocation().getLongitude());

        if (isIdDisplayed(hotSpot.getHsId()) == false) {

            String ssidText = WifiUtils.getSsidForAuthType(activity, hotSpot);
            // The preference defaults to true, so open hotspots show unless the user has turned
            // them off.
            boolean showOpenPinMarkers = AccuRoamPreferences.getBooleanDefaultTrue(activity, "showOpenHotspots");

            // The hotspot category picks the pin. With the portal-partner flag, category 0 and
            // unknown categories get the partner pin, 1 gets the open pin if the preference
            // allows, and 2 gets the portal pin only in the two prompt-showing modes; otherwise
            // nothing is drawn. With only the open-partner flag, category 2 falls through to the
            // partner pin.
            if (FeatureFlags.isOpenPortalPartnerOn(activity)) {
                if (hotSpot.getHotspotCategory() == 0) { // always on
                    marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.partner_pin_marker);
                } else if (hotSpot.getHotspotCategory() == 1) {
                    // only if settings are on
                    if (showOpenPinMarkers) {
                        marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.open_pin_marker);
                    } // else, open hotspot but setting says no show
                } else if (hotSpot.getHotspotCategory() == 2) {
                    ConnectPromptMode promptMode = AccuRoamPreferences.getEnumPreference(activity, ConnectPromptMode.DEFAULT_MODE);
                    if (promptMode == ConnectPromptMode.SHOW_AND_AUTO ||
                            promptMode == ConnectPromptMode.SHOW_DONT_AUTO) {
                        marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.portal_pin_marker);
                    }
                } else {
                    marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.partner_pin_marker);
                }

            } else if (FeatureFlags.isOpenPartnerOn(activity)) {
                if (hotSpot.getHotspotCategory() == 0) {
                    marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.partner_pin_marker);
                } else if (hotSpot.getHotspotCategory() == 1) {
                    // only if settings are on
                    if (showOpenPinMarkers) {
                        marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.open_pin_marker);
                    } // else, open hotspot but setting says no show
                } else {
                    marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.partner_pin_marker);
                }

            } else {
                marker = addPinMarker(hotSpot.getHsId(), coords, ssidText, R.drawable.partner_pin_marker);
            }

            // The result is false as well when addPinMarker had no Google map to draw on.
            if (marker != null) {
                return true;
            }
        }

        return false;

    }

    // Pixel width on screen of a zone spanning the given number of degrees, capped to the map width
    private int getSuggestedPixelWidth(double zoneDiameterDegrees) {
        int mapWidthPx = 1;
        // The input is doubled before use, so a value of 0.003 degrees gives a zone 0.006 degrees
        // wide.
        double zoneDiameter = zoneDiameterDegrees*2;
        double mapDiameterDegrees = 0;
        try {
            if (useOnlineMaps) {
                // If reading the size fails, the width stays 1 and the span 0, so the division
                // below yields infinity, which is then capped to 1 pixel.
                mapWidthPx = getMapFragment().getView().getMeasuredWidth();
                LatLngBounds visibleBounds = getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
                mapDiameterDegrees = visibleBounds.northeast.longitude - visibleBounds.southwest.longitude;
            } else {
                mapWidthPx = getOfflineMapView().getMeasuredWidth();
                BoundingBox mapBounds = getOfflineMapView().getProjection().getBoundingBox();
                mapDiameterDegrees = mapBounds.getLonEast() - mapBounds.getLonWest();
            }
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(LOG_TAG, "Exception getting map size", e);
            }
        }

        // map width logical pixels : measured zone size logical pixels :: map width degrees : measured zone size degrees
        // logicalDegrees = logicalWidth * measuredZoneSizeDegrees / mapWidth;
        Double logicalZoneWidthPx = mapWidthPx * zoneDiameter / mapDiameterDegrees;
        // Example: a 1080-pixel map spanning 0.02 degrees and a 0.006-degree zone give
        // 1080*0.006/0.02 = 324 pixels; larger results are capped at the map width.
        if (logicalZoneWidthPx > mapWidthPx) {
            logicalZoneWidthPx = new Double(mapWidthPx);
        }
        // Any result under one pixel returns 1, including a negative span when east is numerically
        // below west.
        if (logicalZoneWidthPx < 1) {
            return 1;
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG,
                        "MAPPING: getSuggestedPixelWidth: map_width_degrees:" + mapDiameterDegrees +
                        ", span:" + zoneDiameter +
                        ",map_width_px:" + mapWidthPx +
                        ", res:" + logicalZoneWidthPx);
            }
            return logicalZoneWidthPx.intValue() ;
        }
    }

    /**
     * Decodes the cluster size to degrees and converts it to a pixel diameter; a size of zero or
     * less leaves the blob 1 pixel wide. Returns true only when a new cluster marker was added.
     */
    private boolean addClusterMarker(ClusterEntry cluster) {

        Object marker = null;

        LatLng coords = new LatLng(cluster.getLocation().getLatitude(), cluster.getLocation().getLongitude());
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "MAPPING: addClusterToMap: " + cluster);
        }

        if (isIdDisplayed(cluster.getClusterId()) == false) {
            int clusterId = cluster.getClusterId();
            int cluster_span = 1;
            long encodedClusterDiameter = cluster.getClusterRadius();
            double clusterDiameter = ClusterEntry.decodeCoord(encodedClusterDiameter);
            if (clusterDiameter > 0.0) {
                cluster_span = getSuggestedPixelWidth(clusterDiameter);
            }
            marker = addClusterPin(clusterId, coords, cluster.getCount(), cluster_span);
            if (marker != null) {
                return true;
            }
        }

        return false;

    }

    private int getMaxPins() {
        // Pin cap from preferences, 50 unless set; updateDisplayedHotSpots also uses it to shorten
        // the list.
        return AccuRoamPreferences.getInt(activity, "maxPinsOnMap", 50);
    }

    private int getMaxPinsWhenCluster() {
        // Lower cap, 30 unless set, applied when relevant clouds are present.
        return AccuRoamPreferences.getInt(activity, "maxPinsOnMapWhenCluster", 30);
    }

    /**
     * Re-locate the map (if location is null, the configured default zoom is used)
     * @param loc where we are
     * @param zoom level
     * @return success of location update
     */
    public boolean updateMyLocation(LatLng loc, Integer zoom, boolean updateDb) {

        // With a location, the centre is saved and the camera moves to the given zoom or the
        // screen-based default. Without one, the camera stays at the current centre and zooms to a
        // configured level, or 12 if the resource is missing. Camera failures return false.
        boolean success = false;
        if (loc != null) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "updateMyGeoPointOnMap: " + loc);
            }
            this.saveMapCenter(loc);
            if (zoom == null) {
                zoom = getDefaultZoom();
            }
            try {
                moveCamera(loc, zoom);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(LOG_TAG, "Problem moving Camera", e);
                }
                return success;
            }
        } else {
            int defaultZoom = 12; // show out wide
            try {
                defaultZoom = activity.getResources().getInteger(
                        R.integer.config_mapview_default_zoom);
            } catch (Exception e) {
                if (AppLog.warnEnabled) {
                    AppLog.logWarn(LOG_TAG, "Error during location parsing from configuration file. Using default location.");
                }
            }
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Set Zoom to "+defaultZoom );
            }
            try {
                // The current centre is read from whichever map is active, so only the zoom
                // changes.
                LatLng current = useOnlineMaps ? getGoogleMap().getCameraPosition().target
                        : new LatLng(getOfflineMapView().getMapCenter().getLatitude(), getOfflineMapView().getMapCenter().getLongitude());
                moveCamera(current, defaultZoom);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(LOG_TAG, "Problem moving Camera");
                }
                return success;
            }
        }
        success = true;
        return success;
    }

    public int getDefaultZoom() {
        // Narrower screens start further out: widths up to 240 px get 14, up to 320 px get 15, and
        // anything wider gets 16.
        if (screenSize.x <= 240) {
            return 14;
        } else if (screenSize.x <= 320) {
            return 15;

        }
        return 16;
    }

    private void animateCamera2(LatLng latlng, float zoom) {
        // The online zoom stays fractional; the offline controller needs an integer level.
        if (useOnlineMaps) {
            getGoogleMap().animateCamera(
                    CameraUpdateFactory.newLatLngZoom(latlng, zoom));
        } else {
            getOfflineMapView().getController().animateTo(new LabelledGeoPoint(latlng.latitude, latlng.longitude));
            // The same two-level offset as moveCamera applies here. The float zoom is rounded
            // first, so 14.6 becomes 15 and then 17.
            getOfflineMapView().getController().setZoom(Math.round(zoom) + 2);
        }
    }

    public void zoomTo(int level) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "Zooming to " + level);
        }
        // Online, the zoom comes from the street-search resource and is animated over 2000 ms; the
        // offline map takes level directly, with no two-level offset.
        if (useOnlineMaps) {
            getGoogleMap().animateCamera(
                    CameraUpdateFactory.zoomTo(activity.getResources().getInteger(R.integer.config_street_search_zoom)),
                    2000, null);
        } else {
            getOfflineMapView().getController().setZoom(level);
        }
    }

    public float getZoomLevel2() {
        // Returns the Google camera zoom or the offline view's level, without removing the offset
        // that moveCamera adds.
        if (useOnlineMaps) {
            return getGoogleMap().getCameraPosition().zoom;
        }
        return (float) getOfflineMapView().getZoomLevel();
    }

    private void invalidateOfflineMap() {
        // osmdroid redraws its overlays on invalidate, so the offline view shows the markers added
        // in a pass; Google markers appear as soon as they are added.
        if (!useOnlineMaps) { // don't do if online mode
            getOfflineMapView().invalidate();
        }
    }

    public void onGoogleMarkerClick(Marker marker) {
        if (callbacks != null) {
            try {
                callbacks.onMarkerTapped();
            } catch (Exception ignore) {
            }
        }
        // Every tap is reported first; when no markers are tracked, handling stops there.
        if (googleMarkerIds.isEmpty()) {
            // hotspots not loaded yet
            return;
        }
        Integer hotspotId = googleMarkerIds.get(marker);
        // A null id covers untracked markers and cluster bubbles, which are stored with a null id.
        if (hotspotId == null) {
            callNoHotSpot();
        } else {
            // The tooltip flag is read fresh here, while offline taps use the value cached in the
            // constructor. The details task loads the hotspot in the background, then fills in and
            // shows the marker's info window.
            if (FeatureFlags.showsHotspotInfoAsTooltip(activity)) {
                List<Integer> ids = new ArrayList<Integer>();
                ids.add(hotspotId);
                marker.getPosition();
                new HotspotDetailsTask(marker, false).execute(ids);
            } else {
                callPinSelected(googleMarkerIds.get(marker));
            }
        }

    }

    public void onOsmMarkerClick(final org.osmdroid.views.overlay.Marker marker, MapView mapView) {
        if (callbacks != null) {
            try {
                callbacks.onMarkerTapped();
            } catch (Exception ignore) {
            }
        }
        Integer hotspotId = osmMarkerIds.get(marker);
        // With info windows, details come synchronously from the local DAO and the snippet is set
        // only when they are found; the bubble then opens and the map pans to the pin. Otherwise
        // the id goes to onHotSpotSelected.
        if (useInfoWindows) {
            HotspotDetailsDao dao = new HotspotDetailsDao(activity);
            selectedHotSpot = dao.getById(hotspotId);
            if (selectedHotSpot != null) {
                marker.setSnippet(selectedHotSpot.getDisplayName());
            }
            marker.showInfoWindow();
            mapView.getController().animateTo(marker.getPosition());
        } else {
            callPinSelected(hotspotId);
        }
    }

    private void openHotSpotInfo(Integer hotspotId) {
        // A null id, which includes cluster bubbles, opens nothing. The intent carries
        // selectedHotSpot, the last loaded details, alongside the id.
        if (hotspotId != null) {
            Intent intent = new Intent(activity, HotSpotInfoActivity.class);
            intent.putExtra(HotSpotInfoActivity.EXTRA_HOT_SPOT_ID,
                    hotspotId);
            intent.putExtra("hotSpotInfo",
                    selectedHotSpot);
            activity.startActivity(intent);
        }
    }

    private BitmapDescriptor getPinIcon(int resource_id, Drawable drawable) {

        // Draws the drawable at its intrinsic size into a new bitmap once per resource id and
        // caches the descriptor; later calls with the same id return the cached descriptor and
        // ignore the drawable passed in.
        if (iconCache.containsKey(resource_id)) {
            return (BitmapDescriptor) iconCache.get(resource_id);
        }

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        // The cached descriptor keeps using the bitmap, so it is not recycled.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        iconCache.put(resource_id, icon);
        return icon;
    }

    public void onMarkerSelected(Marker marker) {
        // Opens details for the marker's hotspot id; cluster bubbles and untracked markers map to
        // null and open nothing.
        if (googleMarkerIds.isEmpty() == false) {
            openHotSpotInfo(googleMarkerIds.get(marker));
        }
    }

    private Object addPinMarker(int hsId, LatLng coords, String snippet, int drawableResource) {

        // Returns the created marker, or null online when no Google map is attached. Online
        // markers are tracked with a click listener keyed by hotspot id, which the list view later
        // receives so that a row tap runs the same handling as a pin tap. Offline markers are
        // added to the overlays and handle their own taps.
        Object result = null;
        Drawable drawable;

        // The themed drawable lookup exists from Lollipop on; older releases use the unthemed
        // call.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = activity.getResources().getDrawable(drawableResource, activity.getTheme());
        } else {
            drawable = activity.getResources().getDrawable(drawableResource);
        }
        if (useOnlineMaps) {

            GoogleMap googleMap = getGoogleMap();
            Marker clickedMarker = null;
            if (googleMap != null) {
                clickedMarker = googleMap.addMarker(
                        new MarkerOptions().position(coords)
                                .title(snippet).icon(getPinIcon(drawableResource, drawable)));
                result = clickedMarker;
            }
            if (result != null) {
                googleMarkerIds.put(clickedMarker, hsId);
                final Marker finalMarker = clickedMarker;
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "Pin clicked");
                        }
                        onGoogleMarkerClick(finalMarker);
                    }
                };
                clickListeners.put(hsId, clickListener);
            }
        } else { // osm

            // Offline markers are created without any map check, so the offline view must already
            // exist.
            org.osmdroid.views.overlay.Marker clickedMarker = new org.osmdroid.views.overlay.Marker(getOfflineMapView());
            result = clickedMarker;
            clickedMarker.setPosition(new GeoPoint(coords.latitude, coords.longitude));
            if (useInfoWindows) {
                clickedMarker.setInfoWindow(new HotspotInfoWindow(R.layout.offline_bubble, getOfflineMapView(), hsId));
            }
            clickedMarker.setIcon(drawable);
            clickedMarker.setTitle(snippet);
            osmMarkerIds.put(clickedMarker, hsId);
            // Returning true marks the tap as handled after it has been routed to
            // onOsmMarkerClick.
            clickedMarker.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "Pin clicked");
                    }
                    onOsmMarkerClick(marker, mapView);
                    return true;
                }
            });
            List<Object> infoWindows = new ArrayList<>();
            getOfflineMapView().getOverlays().add(clickedMarker);

        }

        return result;
    }

    private String formatCount(int count) {
        // Thresholds are strict and use integer division: 1000 prints as 1000, 1500 as 1K+, and
        // 2500000 as 2M+.
        return count > 1000000 ? ((count / 1000000) + "M+") :
                count > 1000 ? ((count / 1000) + "K+") :
                        ("" + count);
    }

    private Bitmap createClusterBlob(int diameterPx, int color, Bitmap centerBmp) {

        // Draws a circle filled with a radial gradient that runs from the opaque color at the
        // centre to the same RGB at zero alpha at the rim. The bitmap is at least 2 px so the
        // gradient has a nonzero radius, then it is scaled to the requested diameter, so a 1 px
        // request is drawn at 2 px and shrunk to 1.
        int size = Math.max(diameterPx, 2);
        float radius_brush = size / 2;
        // The mask keeps the RGB and zeroes the alpha, so 0xCC336699 becomes 0x00336699.
        int[] colors = {color, color & 0x00FFFFFF};
        float[] positions = {0.0f, 1.0f};

        // Create a radial gradient shader
        Shader.TileMode mode = Shader.TileMode.CLAMP;
        RadialGradient mShader =
                new RadialGradient(radius_brush, radius_brush, radius_brush, colors, positions, mode);

        // Create paint object and apply shader
        Paint mPaint = new Paint();
        mPaint.setShader(mShader);

        // Create bitmap onto which shader must be drawn
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // Create a canvas and draw a circle onto bitmap
        Canvas canvas = new Canvas(bm);
        canvas.drawCircle(radius_brush, radius_brush, radius_brush, mPaint);

        // Scale to the requested diameter
        bm = Bitmap.createScaledBitmap(bm, diameterPx, diameterPx, /* filter */ true);

        // An optional centre image is drawn from the top-left corner, not centred.
        if (centerBmp != null) {
            Canvas bmCanvas = new Canvas(bm);
            bmCanvas.drawBitmap(centerBmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bm;
    }

    private Bitmap createClusterBitmap(Context context, String name) {

        // Renders the cluster_marker_pin layout with the given text into a bitmap of its measured
        // size. The context must be an Activity, because its window manager supplies the display
        // size used for measuring and layout.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customMarkerView = inflater.inflate(R.layout.cluster_marker_pin, null);
        ((TextView) customMarkerView.findViewById(R.id.cluster_text_view)).setText(name);

        //width, height
        customMarkerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        customMarkerView.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        customMarkerView.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        customMarkerView.buildDrawingCache();

        final Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(returnedBitmap);
        customMarkerView.draw(canvas);

        return returnedBitmap;
    }

    private String describeMemory(ActivityManager.MemoryInfo info) {
        // Builds a string for logging only. The usage figure is available memory as a percent of
        // total, so 1.5 GB free of 3 GB prints 50%.
        Runtime runtime = Runtime.getRuntime();
        ActivityManager am = (ActivityManager) activity.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        return "maxMemory: " + runtime.maxMemory() +
                ", memoryClass: " + am.getMemoryClass() +
                ", avail: " + info.availMem +
                ", total: " + info.totalMem +
                ", threshold: " + info.threshold +
                ", usage: " + (int) (info.availMem * 100  / info.totalMem) + "%" +
                ", low: " + info.lowMemory;
    }

    private boolean hasEnoughMemory() {
        // The system low-memory state fails the check at once. Otherwise the headroom is the heap
        // limit minus what the heap currently uses: a 256 MB limit with a 120 MB heap that has 20
        // MB free gives 156 MB, above the 50 MB floor.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
        if (memInfo.lowMemory) {
            if (AppLog.errorEnabled) {
                AppLog.logError(LOG_TAG, "canAffordMemory MemoryInfo.lowMemory");
            }
            return false;
        }

        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        // compare what the heap is using to what it may grow to
        long availMem = maxMem - (rt.totalMemory() - rt.freeMemory());
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "canAffordMemory says we have " + availMem + " out of " + maxMem);
        }
        return availMem > minFreeMemory;
    }

    private Object addClusterPin(int hsId, LatLng coords, int count, int diameterPx) {

        // Draws a count bubble over a gradient blob at the cluster point. The fallback bubble is
        // prepared before the memory check so it exists if needed. With enough memory, both
        // bitmaps are new and tracked for recycling; otherwise the shared '10+' bubble is used and
        // no blob is drawn on the Google map.
        if (moreBitmap == null) {
            moreBitmap = createClusterBitmap(activity, "10+");
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // This memory snapshot only feeds the debug log.
        am.getMemoryInfo(memInfo);
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "addCluster memory profile before adding hs_id " + hsId + ": " + describeMemory(memInfo));
        }
        Bitmap bubbleBitmap;
        Bitmap blobBitmap;
        if (hasEnoughMemory()) {
            // create bubble bitmap
            bubbleBitmap = createClusterBitmap(activity, formatCount(count));
            trackBitmap(bubbleBitmap);

            // create cluster blob
            blobBitmap = createClusterBlob(diameterPx, clusterBgColor, null /*textBm*/);
            trackBitmap(blobBitmap);
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG,"addCluster created blobBitmap of size " + blobBitmap.getAllocationByteCount());
                AppLog.logDebug(LOG_TAG,"addCluster created  pinBitmap of size " + bubbleBitmap.getAllocationByteCount());
            }
        } else {
            if (AppLog.errorEnabled) {
                AppLog.logError(LOG_TAG, "addCluster detected low memory - will not draw blob for hs_id:" + hsId);
            }
            bubbleBitmap = moreBitmap;
            blobBitmap = null;
        }

        Object result;
        if (useOnlineMaps) {

            if (blobBitmap != null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(blobBitmap);
                // The blob sits at z-index 0 beneath the bubble, and the bubble's z-index equals
                // its count, so larger clusters draw above smaller ones where they overlap. The
                // blob marker is not tracked, so only a full map clear removes it.
                MarkerOptions options = new MarkerOptions().icon(icon).position(coords).anchor(.5f, .5f).zIndex(0);
                Marker blobMarker = getGoogleMap().addMarker(options);
            }

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bubbleBitmap);
            MarkerOptions options = new MarkerOptions().icon(icon).position(coords).anchor(.5f, .5f).zIndex(count);
            result = getGoogleMap().addMarker(options);

            if (result != null) {
                // Stored with a null id, so a tap on a cluster bubble reaches onNoHotSpot and
                // stale-marker pruning skips it.
                googleMarkerIds.put((Marker) result, null); // clusters have no hotspot id
                // This listener only logs; it is stored under the cluster id in the same array as
                // the pin listeners.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "Marker clicked");
                        }
                    }
                };
                clickListeners.put(hsId, clickListener);
            }
        } else {

            // Offline, the blob and the bubble are two markers at the same point; the blob is
            // added first, so the bubble draws on top.
            org.osmdroid.views.overlay.Marker blobMarker = new org.osmdroid.views.overlay.Marker(getOfflineMapView());
            blobMarker.setPosition(new GeoPoint(coords.latitude, coords.longitude));
            BitmapDrawable icon = new BitmapDrawable(activity.getResources(), blobBitmap);
            blobMarker.setIcon(icon);
            blobMarker.setTitle("");
            // The tap is consumed with no action.
            blobMarker.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
                    return true;
                }
            });
            getOfflineMapView().getOverlays().add(blobMarker);

            org.osmdroid.views.overlay.Marker clickedMarker = new org.osmdroid.views.overlay.Marker(getOfflineMapView());
            clickedMarker.setPosition(new GeoPoint(coords.latitude, coords.longitude));
            BitmapDrawable bubbleIcon = new BitmapDrawable(activity.getResources(), bubbleBitmap);
            clickedMarker.setIcon(bubbleIcon);
            clickedMarker.setTitle("");
            // Offline, the bubble is tracked under its cluster id, so isIdDisplayed sees it and
            // the same cluster is not drawn twice.
            osmMarkerIds.put(clickedMarker, hsId);
            clickedMarker.setOnMarkerClickListener(new org.osmdroid.views.overlay.Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
                    return true;
                }
            });
            getOfflineMapView().getOverlays().add(clickedMarker);


            result = clickedMarker;
        }

        return result;
    }

    /**
     * Refreshes the displayed ids and the list view.
     * @return whether any hotspots are displayed
     */
    private boolean updateDisplayedHotSpots() {

        // Collects ids from every tracked marker; an empty result shows the no-hotspots message
        // and clears the listener's results.
        displayedIds = collectDisplayedIds();

        View messageView = activity.findViewById(R.id.no_hotspots_message);
        if (displayedIds.isEmpty()) {
            if (messageView != null) {
                messageView.setVisibility(View.VISIBLE);
            }
            if (listener != null) {
                listener.clearResults();
            }
        } else {
            // An unchanged id list returns early and leaves the message, list and listeners as
            // they were.
            if (displayedIds.equals(previousIds)) { // no updates
                return true;
            }
            // use a copy of the ids
            List<Integer> ids = new ArrayList<>(displayedIds);

            try {
                // Keeps the first getMaxPins() minus one ids, so with the default 50 and 80 ids,
                // 49 remain. When there are fewer ids than that, subList throws and the whole copy
                // is kept.
                ids = ids.subList(0, getMaxPins() - 1);
            } catch (IndexOutOfBoundsException e) {
                // ignore, there is nothing outside the range
            }
            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }

            if (listViewVisible) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "MAPPING: updateSplitListView with list of size " + ids.size());
                }
                // Delayed by two seconds; a newer update within that window replaces this one.
                scheduleListUpdate(ids, 2);
            }

            if (listener != null) {
                // Listeners are keyed by id, so list rows can trigger the same handling as their
                // pins.
                listener.setClickListeners(clickListeners);
            }
        }

        // Stored even when empty; the empty branch does not compare with it, so each empty result
        // clears the listener again.
        previousIds = displayedIds;
        return !displayedIds.isEmpty();

    }

    private void scheduleListUpdate(List<Integer> ids, int waitSeconds) {

        // Shuts down the previous executor, dropping any update still waiting, then schedules the
        // new one on a fresh single-thread executor; on the first call there is no executor and
        // the resulting exception is ignored. After waitSeconds the update is posted to the UI
        // thread, where the listener, read at that moment, loads the ids.
        if (listener == null) {
            return;
        }

        // cancel old updates
        try {
            scheduler.shutdownNow();
            scheduler.awaitTermination(1, TimeUnit.NANOSECONDS);
        } catch (Exception e) {
        }
        scheduler = new ScheduledThreadPoolExecutor(1);
        scheduler.schedule(new Runnable() {

            private Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    listener.loadHotspots(ids);
                }
            };

            @Override
            public void run() {
                activity.runOnUiThread(updateTask);
            }
        }, waitSeconds, TimeUnit.SECONDS);
    }

    private boolean isClusterRelevant(ClusterEntry cluster, int precision, int clusterLevelCount) {
        // cluster is on the current precision level
        if(precision == cluster.getGeohashBitlen()) {
            return true;
        }
        else if (Math.abs(precision - cluster.getGeohashBitlen()) == 2) {
            // neighbouring level is only shown when the previous level showed nothing
            if (clusterLevelCount <= 0) {
                return true;
            }
        }
        return false;
    }

    private int addMarkersToMap(final List<ClusterEntry> result, int precision) {

        int count = 0;
        int clusterCount = 0;
        int singleCount = 0;
        Set<Integer> addedIds = new HashSet<Integer>();
        // Cap on markers drawn in this pass; it may be lowered below.
        int MAX_PINS = getMaxPins();

        boolean showClustersAsPins = FeatureFlags.showsClustersAsPins(activity);

        // If displaying gray clouds, limit cloud display.
        int MAX_PINS_WHEN_CLUSTER = getMaxPinsWhenCluster();

        // Look for a relevant cloud before too many single pins have been seen
        boolean isCloudLimit = false;
        int clusterLevel = 0;
        // First pass: stop at the first multi-spot cloud that is relevant with a zero count, which
        // also accepts levels two bits off, or once MAX_PINS_WHEN_CLUSTER single spots have been
        // seen before any such cloud.
        for (ClusterEntry cluster : result) {
            if (clusterLevel != cluster.getGeohashBitlen()) {
                clusterLevel = cluster.getGeohashBitlen();
            }
            if (cluster.getCount() > 1) {
                if (isClusterRelevant(cluster, precision, 0)) {
                    isCloudLimit = true;
                    break;
                }
            } else {
                singleCount++;
                if (singleCount >= MAX_PINS_WHEN_CLUSTER) {
                    break;
                }
            }
        }

        // Set max pins to limit cloud display when we do in fact have clouds
        if (isCloudLimit && !showClustersAsPins && result.size() > MAX_PINS_WHEN_CLUSTER) {
            // Example with the defaults: 40 results that include a relevant cloud, with clouds
            // drawn as blobs, lower the cap from 50 to 30.
            MAX_PINS = MAX_PINS_WHEN_CLUSTER;
        }

        clustersAdded = false;
        int currentLevel = 0;
        int levelShownCount = 0;
        int previousLevelShownCount = 0;
        // Second pass: draws in result order, skipping invalid locations and repeated ids, until
        // the cap is reached.
        for (ClusterEntry hotSpot : result) {
            if (hotSpot.getLocation() == null || hotSpot.getLocation().isValid() == false) {
                continue;
            }
            int id = hotSpot.getClusterId();
            if (!addedIds.contains(id)) {
                // Ids are recorded before the relevance test, so a skipped cloud still counts as
                // present when stale markers are pruned.
                addedIds.add(id);

                boolean isCloudMarker = true;

                // An entry is a cloud when it groups several spots or has no SSID id; otherwise it
                // is a single hotspot.
                if (hotSpot.getCount() > 1 || hotSpot.getSsidId() == 0) {
                    isCloudMarker = true;
                } else {
                    isCloudMarker = false;
                }

                // Level counts reset whenever the bit length changes, and the count of the level
                // just left decides whether a neighbouring level may show; this relies on entries
                // of one level arriving together.
                if (currentLevel != hotSpot.getGeohashBitlen()) {
                    currentLevel = hotSpot.getGeohashBitlen();
                    previousLevelShownCount = levelShownCount;
                    levelShownCount = 0;
                }

                if (isCloudMarker) {
                    if (isClusterRelevant(hotSpot, precision, previousLevelShownCount)) {
                        levelShownCount++;
                    } else {
                        continue;
                    }
                }
                // Single hotspots, and clouds when clusters are shown as pins, become pins through
                // a HotSpot built from the entry's fields; the other clouds become blob markers.
                if (!isCloudMarker || showClustersAsPins) {
                    HotSpot partner = new HotSpot();
                    partner.setHsId(hotSpot.getClusterId());
                    partner.setLatitudeRaw(hotSpot.getLatitudeRaw());
                    partner.setLongitudeRaw(hotSpot.getLongitudeRaw());
                    partner.setSsidId(hotSpot.getSsidId());
                    partner.setPriority(hotSpot.getPriority());
                    partner.setVenueTypeId(hotSpot.getVenueTypeId());
                    partner.setPriority(hotSpot.getPriority());
                    partner.setHotspotCategory(hotSpot.getHotspotCategory());
                    if (addHotSpotMarker(partner)) {
                        count++;
                    }
                } else {
                    if (addClusterMarker(hotSpot)) {
                        count++;
                        clusterCount++;
                        clustersAdded = true;
                    }
                }

                if (count >= MAX_PINS) {
                    break;
                }
            }
        }

        invalidateOfflineMap();

        // Pruning compares the tracked Google markers with the ids seen in this pass.
        int removed = removeStaleMarkers(addedIds);


        if (count >= MAX_PINS && !clustersAdded) {
            // only reported when no clouds were added
            callMaxPinsReached();
        }
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "MAPPING: Added " + count + " pins (incl " + clusterCount + " clusters) to map and removed "+ removed);
        }
        return count;
    }

    private int removeStaleMarkers(Set<Integer> clustersAdded) {
        // remove pins that were not re-added
        int removed = 0;
        // Runs only when the config flag is on. Ids on tracked Google markers that are missing
        // from the passed set, ignoring null cluster ids, are removed from the map, the id map and
        // the listener array. Offline markers are left alone. Returns the number of markers
        // removed.
        if(ConfigFlags.removePinsFromMap()) {
            Set<Integer> removedPins = new HashSet<>(googleMarkerIds.values());
            removedPins.removeAll(clustersAdded);
            removedPins.remove(null);

            for(int removedPin : removedPins) {
                // Each stale id rescans the whole id map and removes every marker that carries it.
                Iterator<Map.Entry<Marker, Integer>> iter = googleMarkerIds.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Marker, Integer> entry = iter.next();
                    Marker m = entry.getKey();
                    Integer i = googleMarkerIds.get(m);
                    if (i != null && i == removedPin) {
                        m.remove();
                        iter.remove();
                        clickListeners.remove(removedPin);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Reads the current viewport bounds and builds search params from them.
     */
    public void startSearchFromBounds() {

        // Reads the centre and corner points from the active map; in online mode it also stores
        // the map view's pixel size, which searchFromLastMap later uses to fit the camera.
        LatLng center = null, southwest = null, northeast = null;

        try {
            if (useOnlineMaps) {
                LatLngBounds bounds = getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
                northeast = bounds.northeast;
                southwest = bounds.southwest;
                center = getGoogleMap().getCameraPosition().target;
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "MAPPING: HotSpotSearchTaskParams setLastParams says map centre is " + center + ", bounds are ne: " + northeast + ", sw: " + southwest);
                }
                AccuRoamPreferences.setMapPixelWidth(activity, getMapFragment().getView().getMeasuredWidth());
                AccuRoamPreferences.setMapPixelHeight(activity, getMapFragment().getView().getMeasuredHeight());
            } else {
                IGeoPoint mapCenter = getOfflineMapView().getMapCenter();
                center = new LatLng(mapCenter.getLatitude(), mapCenter.getLongitude());
                BoundingBox mapBounds = getOfflineMapView().getProjection().getBoundingBox();
                northeast = new LatLng(mapBounds.getLatNorth(), mapBounds.getLonEast());
                southwest = new LatLng(mapBounds.getLatSouth(), mapBounds.getLonWest());
            }
        } catch (Exception e) {
            // the viewport may not have settled yet
            return;
        }

        // Spans are north minus south and east minus west, in degrees; a zero span in either
        // direction sets a fixed search radius of 1000 instead of 0.
        double latitudeSpan = northeast.latitude - southwest.latitude;
        double longitudeSpan = northeast.longitude - southwest.longitude;

        int mapRadius = 0;

        if (latitudeSpan == 0 || longitudeSpan == 0) {
            mapRadius = 1000;
        }

        // seed search when the visible area is wider than the search radius
        boolean isSeedSiteSearch = LocationFix.haversineMeters(northeast.latitude, northeast.longitude, southwest.latitude, southwest.longitude) > searchRadius;

        HotSpotSearchParams searchParams = new HotSpotSearchParams(activity, center.latitude, center.longitude,
                latitudeSpan, longitudeSpan, mapRadius,
                HotSpotSearchParams.SearchAreaType.NORMAL,
                isSeedSiteSearch);
    }

    public void setMapCenter(LatLng2 geopoint) {
        // Converts the protocol point to a Google LatLng and saves it.
        saveMapCenter(new LatLng(geopoint.latitude, geopoint.longitude));
    }

    public void saveMapCenter(LatLng geopoint) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "Saving map centre" + geopoint);
        }
        // Saves the centre in two places: as encoded coordinates under current_map_latitude and
        // current_map_longitude, and as the default centre for search params.
        AccuRoamPreferences.setLong(activity, "current_map_latitude", HotSpot.encodeCoord(geopoint.latitude));
        AccuRoamPreferences.setLong(activity, "current_map_longitude", HotSpot.encodeCoord(geopoint.longitude));
        HotSpotSearchParams.storeDefaultMapCentre(activity, geopoint.latitude, geopoint.longitude);
    }

    public static LatLngBounds getBoundsAroundHotSpot(LatLng2 center, double latitudeSpan, double longitudeSpan) {
        LatLng googleCenter = new LatLng(center.latitude, center.longitude);
        return getBoundsAround(googleCenter, latitudeSpan, longitudeSpan);
    }

    public static LatLngBounds getBoundsAround(LatLng googleCenter, double latitudeSpan, double longitudeSpan) {
        // Spans are full widths split evenly around the centre: centre 10,20 with spans 0.02 and
        // 0.04 gives south-west 9.99,19.98 and north-east 10.01,20.02. The builder orders the
        // corners.
        double dHalfLatitude = latitudeSpan * 0.5;
        double dHalfLongitude = longitudeSpan * 0.5;

        LatLng southwest = new LatLng(googleCenter.latitude - dHalfLatitude, googleCenter.longitude
                - dHalfLongitude);

        LatLng northeast = new LatLng(googleCenter.latitude + dHalfLatitude, googleCenter.longitude
                + dHalfLongitude);
        LatLngBounds bounds = new LatLngBounds.Builder().include(southwest).include(northeast).build();

        return bounds;
    }

    /**
     * Given a map marker lat/lon and a search accuracy number, find a geo region suitable to search over
     */
    public static LatLngBounds getBoundsForRadius(LatLng2 center, double accuracyMeters) {
        LatLng googleCenter = new LatLng(center.latitude, center.longitude);
        // Dividing the accuracy in meters by 2000 gives half the accuracy in km. That distance is
        // converted to degrees and passed as spans, which getBoundsAround halves again, so 1000 m
        // gives a box 500 m tall centred on the point.
        double dHalfAccuracyKm = accuracyMeters / 2000.0d;
        double dHalfLatitude = LocationFix.kmToLatitudeDegrees(dHalfAccuracyKm);
        double dHalfLongitude = LocationFix.kmToLongitudeDegrees(center.longitude, dHalfAccuracyKm);
        return getBoundsAround(googleCenter, dHalfLatitude, dHalfLongitude);
    }

    /**
     * Move camera to cover some area without animation.
     */
    public void moveCameraToBounds(LatLngBounds bbox, int pixel_width, int pixel_height) {
        if (useOnlineMaps) {
            // The width and height are given explicitly, with zero padding.
            getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bbox, pixel_width, pixel_height, 0));
        } else {
            moveOfflineMapTo((bbox));
        }
    }

    public void moveOfflineMapTo(LatLngBounds bbox) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "Moving offline map to " + bbox);
        }
        // The box fit sets the centre, then the zoom is forced to maxZoom, so the map always ends
        // at maxZoom whatever the box size.
        getOfflineMapView().zoomToBoundingBox(toBoundingBox(bbox), false);
        getOfflineMapView().getController().setZoom(maxZoom);
    }

    public void moveCamera(LatLng loc, int zoom) {
        // Online uses googleMap directly, so attachGoogleMap must have run; offline adds two
        // levels to the requested zoom, so 15 becomes 17.
        if (useOnlineMaps) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
        } else {
            getOfflineMapView().getController().setZoom(zoom + 2);
            getOfflineMapView().getController().setCenter(new LabelledGeoPoint(loc.latitude, loc.longitude));
        }
    }

    public void centerMap(LatLng loc) {
        // Keeps the current zoom and moves only the centre.
        if (useOnlineMaps) {
            getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
                          loc, getGoogleMap().getCameraPosition().zoom ) );
        } else {
            getOfflineMapView().getController().setCenter(new LabelledGeoPoint(loc.latitude, loc.longitude));
        }
    }

    public BoundingBox toBoundingBox(LatLngBounds bounds) {
        // osmdroid's BoundingBox takes north, east, south and west, in that order.
        return new BoundingBox(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
    }

    public void onResume() {
    }

    /**
     * Events the controller reports to its host; every call goes through code that catches
     * exceptions, so a handler that throws is ignored.
     */
    public static abstract class MapCallbacks {
        public abstract void onAddressNotFound();
        public abstract void onSearchStart();
        public abstract void onHotSpotSelected(int hotspotId);
        public abstract void onSearchEnd();
        public abstract void onNoHotSpot();
        public abstract void onMaxPinsReached();
        public abstract void onMarkerTapped();
    }

    /**
     * Offline info bubble for one hotspot: any touch on it closes it and is consumed, and a
     * touch-up also opens the full details screen for the stored id.
     */
    private class HotspotInfoWindow extends MarkerInfoWindow {

        int hotspotId;

        public HotspotInfoWindow(int layoutResId, MapView mapView, int hotspotId) {
            super(layoutResId, mapView);
            this.hotspotId = hotspotId;
            mView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // tapping on info box opens further details
                        openHotSpotInfo(HotspotInfoWindow.this.hotspotId);
                    }
                    close();
                    return true;
                }
            });
        }

        @Override
        public void onClose() {
            // After the base close, drops the reference to the marker the window was opened for.
            super.onClose();
            mMarkerRef = null;
        }
    }

    /**
     * Brackets the load with onSearchStart and onSearchEnd while one hotspot's details load off
     * the UI thread, then fills the Google marker's info window; execute runs it on the default
     * serial executor.
     */
    private final class HotspotDetailsTask extends AsyncTask<List<Integer>, Integer, HotspotDetails> {

        private Marker marker;
        private boolean moveMap = false;

        @Override
        protected HotspotDetails doInBackground(List<Integer>[] lists ) {
            return fetchHotSpotDetails(lists);
        }

        /**
         * The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground()
         *
         * @param details
         */
        @Override
        protected void onPostExecute(HotspotDetails details) {
            showDetails(details);
        }

        public HotspotDetailsTask(Marker marker, boolean moveMap) {
            this.marker = marker;
            this.moveMap = moveMap;
        }

        @Override
        protected final void onPreExecute() {
            callSearchStart();
        }

        protected final HotspotDetails fetchHotSpotDetails(List<Integer>[] requests) {

            // Returns null when offline or when the load fails; only the first id list and the
            // first result are used.
            if (!WifiUtils.isConnectionOnline(activity)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Cannot fetch hs details if offline");
                }
                return null;
            } else {

                try {
                    return (HotspotDetails) DataSync.loadHotspotInfo(activity, requests[0]).get(0);
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(LOG_TAG, "Failed to get hotspot info: " + e.getMessage());
                    }
                }
            }
            return null;
        }

        protected final void showDetails(final HotspotDetails details) {

            // Search end is reported first. Without details, the info window opens showing only
            // the marker's title. With details, they become selectedHotSpot for openHotSpotInfo,
            // the snippet shows the display name, and when moveMap is set the camera animates to
            // the marker at the current zoom.
            callSearchEnd();
            if (details == null) {
                marker.showInfoWindow();
            } else {
                if (marker != null) {
                    selectedHotSpot = details;
                    if (moveMap) {
                        animateCamera2(marker.getPosition(), getZoomLevel2());
                    }
                    marker.setSnippet(details.getDisplayName());
                    marker.showInfoWindow();
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "Showing marker with title: " + marker.getTitle() + " snippet: " + marker.getSnippet() + ", moveMap: " + moveMap);
                    }
                }
            }
        }
    }

}
