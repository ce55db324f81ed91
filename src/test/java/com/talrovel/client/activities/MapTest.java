/*
 * Holds Robolectric tests of the hotspot map screen, plus static helpers that HotspotListTest also
 * uses. Every test starts with a paused Choreographer, a stub server, FreshApp.reset and the
 * preferences from markRegistered. Most tests open the map from the launched status screen through
 * openMap, then drive it and wait with settle, which moves the main looper's clock and sleeps real
 * time so that frames, posted work and background work all progress. Markers and the camera are
 * read from the activity's private fields by reflection. Two shadows stand in for the platform's
 * geocoder and zoom buttons in the tests that configure them.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomButtonsController;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.br.vivo.travelwifi.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talrovel.accuroam.core.dao.DownloadedAreaDao;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.client.service.MapDownloadJobService;
import com.talrovel.stubserver.DetailsStub;
import com.talrovel.stubserver.DataStub;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.Thumbnail;
import com.talrovel.client.FreshApp;
import com.talrovel.client.utils.HotspotMapController;
import com.talrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the map's list section resizes itself on every layout pass: frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset();
        markRegistered(app);
    }

    /** The preferences a completed registration leaves. */
    static void markRegistered(Application app) {
        // HotspotListTest's setUp also calls this, after FreshApp.reset.
        AccuRoamPreferences.setBoolean(app, "registered", true);
        AccuRoamPreferences.setString(app, "working_username", "user1");
        AccuRoamPreferences.setString(app, "working_uuid", "uuid1");
        AccuRoamPreferences.setString(app, "group_id", "7");
        AccuRoamPreferences.setInt(app, "server_key_rev", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void settle() throws InterruptedException {
        // Thirty rounds, each moving the paused main looper's clock by 100 ms and sleeping 100 ms
        // of real time: about three seconds of both. Delayed main-thread work and frames run, and
        // other threads get time to finish; callers that need longer loop over it.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static NetworksMapActivity openMap(Context app) throws Exception {
        // Launches the app to its status screen and opens the map from there; the cast requires
        // the Context to be an Application.
        return openMap(FreshApp.launch((Application) app).get());
    }

    /** The status screen's map button opens the map. */
    static NetworksMapActivity openMap(StatusActivity status) throws Exception {
        status.findViewById(R.id.navigation_button).performClick();
        Intent next = shadowOf(status).getNextStartedActivity();
        // The intent the button fired must target NetworksMapActivity; it is then built, fully set
        // up and settled so its first frames and fetches run.
        assertEquals(NetworksMapActivity.class.getName(), next.getComponent().getClassName());
        NetworksMapActivity map = Robolectric.buildActivity(NetworksMapActivity.class, next).setup().get();
        settle();
        return map;
    }

    /** The user picks "download map" in the toolbar's menu: the download panel, hidden till then, opens. */
    static void chooseDownload(NetworksMapActivity map) {
        Menu menu = ((Toolbar) map.findViewById(R.id.toolbar)).getMenu();
        // The item must be visible and enabled and the overlay still hidden, so a panel that is
        // already open fails the test.
        assertTrue(menu.findItem(R.id.action_download_map).isVisible() && menu.findItem(R.id.action_download_map).isEnabled());
        assertFalse(map.findViewById(R.id.download_overlay).isShown());
        // Runs the item's action with flags 0, as a tap on it would.
        menu.performIdentifierAction(R.id.action_download_map, 0);
        assertTrue(map.findViewById(R.id.do_map_download).isShown());
    }

    /**
     * The open menu's entry with this label, shown and enabled: the user drags the menu up (from its last shown
     * entry) until the entry is in view.
     */
    static View menuEntry(NetworksMapActivity map, String label) throws Exception {
        ViewGroup menu = map.findViewById(R.id.cutout_menu);
        // Allows up to twice as many drags as the menu has children; each pass looks through the
        // shown TextViews for the label, remembering the last shown one as the next drag's
        // starting point.
        for (int drag = 0; drag <= 2 * menu.getChildCount(); drag++) {
            View last = null;
            for (int i = 0; i < menu.getChildCount(); i++) {
                View child = menu.getChildAt(i);
                if (child instanceof TextView && child.isShown()) {
                    if (label.equals(((TextView) child).getText().toString())) {
                        assertTrue(label, child.isEnabled());
                        return child;
                    }
                    last = child;
                }
            }
            // The drag goes to the menu's first child at the centre of the last shown entry; last
            // is non-null here only if at least one entry is shown.
            View background = menu.getChildAt(0);
            float x = last.getX() + last.getWidth() / 2f;
            float y = last.getY() + last.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            // Example: from the entry's centre y, the finger goes down, moves to y - 20, then to y
            // - 80, and lifts at y - 80, with the events 50 ms apart.
            float[] ys = {y, y - 20, y - 80, y - 80};
            for (int step = 0; step < actions.length; step++) {
                background.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * step, actions[step], x, ys[step], 0));
            }
            settle();
        }
        throw new AssertionError("no menu entry " + label);
    }

    @Test
    public void menuOpensCheckBalanceAndPurchase() throws Exception {
        NetworksMapActivity map = openMap(app);
        // Labels and screens are paired by index; each opened screen's header must show the same
        // label that opened it.
        String[] labels = {"Check balance", app.getString(R.string.menu_purchase_title)};
        Class<?>[] screens = {CheckBalanceActivity.class, PurchasePackageActivity.class};
        for (int i = 0; i < labels.length; i++) {
            // The same map is reused: each round opens the menu again from its button before
            // picking the next entry.
            Activity screen = openFromMenu(map, labels[i]);
            assertEquals(screens[i], screen.getClass());
            assertEquals(labels[i], ((TextView) screen.findViewById(R.id.navigation_header)).getText().toString());
        }
    }

    /** Opens the map's menu with its button and the screen of the entry with this label. */
    @SuppressWarnings("unchecked")
    static Activity openFromMenu(NetworksMapActivity map, String label) throws Exception {
        View button = map.findViewById(R.id.navigation_button);
        assertTrue(button.isShown());
        button.performClick();
        settle();
        menuEntry(map, label).performClick();
        settle();
        Intent next = shadowOf(map).getNextStartedActivity();
        // The started class is loaded by name from the intent so any screen can be built, which
        // needs the unchecked cast.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Map<Marker, Integer> markers(NetworksMapActivity activity) throws Exception {
        // Reads NetworksMapActivity's private mapHelper field, then that controller's private
        // googleMarkerIds, a map from marker to hotspot id; renaming either field breaks these
        // tests only when they run.
        Object controller = field(NetworksMapActivity.class, "mapHelper").get(activity);
        return (Map<Marker, Integer>) field(HotspotMapController.class, "googleMarkerIds").get(controller);
    }

    private static Collection<Integer> shownIds(NetworksMapActivity activity) throws Exception {
        return markers(activity).values();
    }

    /** Taps the marker of this hotspot. */
    static void tap(NetworksMapActivity map, int id) throws Exception {
        for (Map.Entry<Marker, Integer> marker : markers(map).entrySet()) {
            // Unboxing compares the ids by value; every marker with this id is clicked, and none
            // is clicked when the hotspot is not shown.
            if (marker.getValue() == id) {
                map.onMarkerClick(marker.getKey());
            }
        }
        settle();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void mapShowsTheSyncedHotspotsOfItsArea() throws Exception {
        FreshApp.syncData(app); // the call home's data sync; the map fetches the clusters of its area itself
        NetworksMapActivity map = openMap(app);
        // the cluster file of the map's area (stubs/data/cluster): Cafe Paulista in view, the airport out of it
        assertTrue(DataStub.requests.toString(), DataStub.requests.contains("cluster/6gy4"));
        // Hotspot 11 must have a marker and hotspot 10 must not.
        assertTrue(shownIds(map).contains(11));
        assertFalse(shownIds(map).contains(10));
    }

    @Test
    public void tappedHotspotShowsItsDetails() throws Exception {
        FreshApp.syncData(app);
        NetworksMapActivity map = openMap(app);
        // a hotspot of the synced seed list: its details are on the device
        tap(map, 11);
        assertTrue(texts(map.findViewById(R.id.hs_info_bottom_sheet)).contains("Av. Paulista 1000"));
        // Hotspot 11's details come from the device, so no request to the details server may
        // mention hs_id.
        assertFalse(DetailsStub.requests.toString(), DetailsStub.requests.toString().contains("hs_id"));
        // one known only from its cluster: asked of the details server, and kept
        tap(map, 20);
        // The request lists the ids followed by a comma, here the single id 20.
        assertTrue(DetailsStub.requests.contains("/hotspot-details/?hs_id=20,"));
        assertTrue(texts(map.findViewById(R.id.hs_info_bottom_sheet)).contains("Padaria Bela Vista"));
        assertEquals("R. Augusta 500", new HotspotDetailsDao(app).getById(20).getAddress());
    }

    static List<String> texts(View view) {
        // Collects the text of every TextView in the tree, depth first and parent before children;
        // visibility is not checked, so hidden texts are included.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The platform's geocoder answers from a list of known places. */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * Maps a query string, matched exactly, to the address the fake geocoder returns for it.
         */
        static final Map<String, Address> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Reverse lookups always give an empty list.
            return new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
            // Returns the place only when its coordinates fall inside the given bounds, edges
            // included; an unknown name or a place outside the box gives an empty list.
            Address a = PLACES.get(name);
            return a != null && a.getLatitude() >= south && a.getLatitude() <= north && a.getLongitude() >= west
                    && a.getLongitude() <= east ? Collections.singletonList(a) : new ArrayList<Address>();
        }
    }

    private static Address place(double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Test
    @Config(shadows = ShadowPlaces.class)
    public void searchMovesTheMapAndShowsTheHotspotsThere() throws Exception {
        FreshApp.syncData(app);
        ShadowPlaces.PLACES.put("Aeroporto de Guarulhos", place(-23.4240, -46.4847));
        ShadowPlaces.PLACES.put("Copacabana", place(-22.9700, -43.1850));
        NetworksMapActivity map = openMap(app);

        // the street search is limited to the area around the map: a far place is not found
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Copacabana"));
        settle();
        // Nothing was found, so the centre stays at latitude -23.5505, where the map opened, and
        // hotspot 11 stays shown.
        assertEquals(-23.5505, centre(map).latitude, 0.001);
        assertTrue(shownIds(map).contains(11));

        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Aeroporto de Guarulhos"));
        settle();
        // Guarulhos lies inside the search box, so the camera moves to its coordinates within
        // 0.001 degrees and the markers change to those around it.
        assertEquals(-23.4240, centre(map).latitude, 0.001);
        assertEquals(-46.4847, centre(map).longitude, 0.001);
        assertTrue(shownIds(map).contains(10));
        assertFalse(shownIds(map).contains(11));
    }

    private static LatLng centre(NetworksMapActivity map) throws Exception {
        return ((HotspotMapController) field(NetworksMapActivity.class, "mapHelper").get(map)).getGoogleMap()
                .getCameraPosition().target;
    }

    /** The zoom buttons of the platform, whose layout Robolectric does not build. */
    @Implements(ZoomButtonsController.class)
    public static class ShadowZoomButtons {
        /**
         * The empty bodies turn these calls into no-ops, so no button layout is needed.
         */
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    @Test
    @Config(shadows = ShadowZoomButtons.class)
    public void downloadedAreaIsListedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        NetworksMapActivity map = openMap(app);
        chooseDownload(map);
        map.findViewById(R.id.do_map_download).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.text_input_value)).setText("Centro");
        // Confirming the name is expected to schedule a job rather than download straight away.
        naming.findViewById(R.id.text_input_ok_button).performClick();
        settle();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Picks the pending job whose service is MapDownloadJobService; findFirst().get() throws
        // if none was scheduled.
        JobInfo job = scheduler.getAllPendingJobs().stream() // beside the jobs that the app's start scheduled
                .filter(pending -> MapDownloadJobService.class.getName().equals(pending.getService().getClassName())).findFirst().get();
        MapDownloadJobService service = Robolectric.buildService(MapDownloadJobService.class).create().get();
        // The job is run by hand: the service is created through Robolectric and given
        // JobParameters that FreshApp.jobParameters builds from the pending JobInfo.
        service.onStartJob(FreshApp.jobParameters(job));
        // Up to 100 settles, about five minutes at most, until the service reports the job
        // finished.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            settle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        // The first request the details stub received must be for map tiles.
        assertTrue(DetailsStub.requests.toString(), DetailsStub.requests.get(0).startsWith("/tiles/"));

        DownloadedAreasActivity areas = Robolectric.buildActivity(DownloadedAreasActivity.class).setup().get();
        ViewGroup list = areas.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Centro", ((TextView) list.getChildAt(0).findViewById(R.id.areaname)).getText().toString());
        list.getChildAt(0).findViewById(R.id.deleteicon).performClick();
        // Deleting asks for confirmation; yes is pressed, then settle lets the list and the stored
        // areas update.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_view_yes_button).performClick();
        settle();
        assertEquals(0, list.getChildCount());
        assertNull(new DownloadedAreaDao(app).getByName("Centro"));
    }

    @Test
    public void noDownloadStartsOnceTheMostAreasAreStored() throws Exception {
        DownloadedAreaDao dao = new DownloadedAreaDao(app);
        // The limit is read from resources, so the test follows any change to it.
        int most = app.getResources().getInteger(R.integer.max_downloaded_maps);
        for (int i = 0; i < most; i++) {
            Thumbnail area = new Thumbnail();
            area.setName("Area " + i);
            // Areas are stored straight through the DAO with only a name each, filling the store
            // exactly to the limit.
            dao.insert(area);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        NetworksMapActivity map = openMap(app);
        chooseDownload(map);
        map.findViewById(R.id.do_map_download).performClick();
        // At the limit no naming dialog appears, and the stored count is unchanged.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(most, dao.getAll().size());
    }
}
