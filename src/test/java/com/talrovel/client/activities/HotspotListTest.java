/*
 * Tests the hotspot list screen and nearby map features, reusing MapTest's static helpers to open
 * the map, tap markers, wait and read texts. setUp pauses the Choreographer, starts a stub server,
 * resets the app, marks it registered, fakes a connected Wi-Fi network and syncs data, so every
 * test begins from a synced, online, registered app; tearDown stops the server. Each test opens
 * the map first and goes on from there. It reaches the list through the action_list menu item, a
 * rating through a tapped marker and a simulated Wi-Fi scan, or a search that is read back from
 * the suggestion provider.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.dao.HotspotRatingDao;
import com.talrovel.client.FreshApp;
import com.talrovel.client.utils.GeocoderSuggestionProvider;
import com.talrovel.stubserver.AnalyticsStub;
import com.talrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The hotspot list, recent searches and ratings, reached from the map as in MapTest. */
@RunWith(RobolectricTestRunner.class)
public class HotspotListTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // With the Choreographer paused, frames run only when the main looper's clock is moved
        // forward, which MapTest.settle does.
        ShadowChoreographer.setPaused(true);
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        FreshApp.reset();
        // The registration preferences are set after FreshApp.reset, and the network and sync come
        // last, so syncData runs on a registered, connected app.
        MapTest.markRegistered(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        FreshApp.syncData(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listOpenedFromTheMapShowsTheHotspotsOfItsArea() throws Exception {
        NetworksMapActivity map = MapTest.openMap(app);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_list));
        // The intent the map fired is read back and used to build the list, so whatever extras the
        // map put in it reach the list.
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(NetworksListActivity.class.getName(), next.getComponent().getClassName());
        NetworksListActivity list = Robolectric.buildActivity(NetworksListActivity.class, next).setup().get();
        MapTest.settle();
        List<String> area = Arrays.asList("Cafe Paulista", "Padaria Bela Vista");
        // containsAll requires both names to appear among the rows but allows other rows as well.
        assertTrue(rows(list).containsAll(area));

        // an address typed in the list's search box runs the saved search, that of the map's area
        EditText address = list.findViewById(R.id.hotspot_locator_address);
        assertTrue(address.isShown() && address.isEnabled());
        address.setText("Avenida Paulista");
        // Only an ACTION_DOWN for Enter is sent, with no ACTION_UP, so the search has to react to
        // the key press itself.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        MapTest.settle();
        assertTrue(rows(list).containsAll(area));
    }

    /** The texts of the list's rows, scrolled through one by one. */
    private static List<String> rows(NetworksListActivity list) throws Exception {
        // A RecyclerView has views only for rows on screen, so each position is scrolled into view
        // and settled before its texts are collected; rows seen in more than one round appear more
        // than once in the result.
        RecyclerView rows = list.findViewById(R.id.networks_list_section_search_result).findViewById(R.id.section_content);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            MapTest.settle();
            texts.addAll(MapTest.texts(rows));
        }
        return texts;
    }

    @Test
    public void listOpenedWithoutConnectionWarnsOfOfflineMode() throws Exception {
        NetworksMapActivity map = MapTest.openMap(app);
        // The connection is dropped after the map has opened and before the list is opened, so
        // only the list meets the offline state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_list));
        NetworksListActivity list = Robolectric.buildActivity(NetworksListActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        assertEquals(1605, (int) shadowOf(list).getLastShownDialogId()); // its offline mode warning
    }

    @Test
    public void ratingGivenOnTheMapIsUploaded() throws Exception {
        NetworksMapActivity map = MapTest.openMap(app);
        MapTest.tap(map, 11);
        RatingBar bar = map.findViewById(R.id.hs_info_bottom_sheet).findViewById(R.id.rating_bar);
        // The listener is called directly with fromUser true, standing in for a touch, since the
        // bar itself is never touched.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true); // the user sets two stars
        // The rating is stored on the device at once under hotspot 11, before any upload happens.
        assertEquals(2, new HotspotRatingDao(app).getByHotspotId(11).getRating());

        // the next Wi-Fi scan manages the profiles and uploads what is pending
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        ScanResult seen = new ScanResult();
        seen.SSID = "Cafe";
        seen.BSSID = "02:00:00:00:01:00";
        seen.capabilities = "[ESS]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(seen));
        app.sendBroadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        // At most ten settle calls of about three seconds each, so up to roughly thirty seconds,
        // until an upload under "ratings" appears.
        for (int i = 0; i < 10 && AnalyticsStub.uploads.get("ratings") == null; i++) {
            MapTest.settle();
        }
        String uploaded = AnalyticsStub.uploads.get("ratings").get(0);
        // The upload is checked as text: its body must contain hsId 11 and rating 2.
        assertTrue(uploaded, uploaded.contains("\"hsId\":11") && uploaded.contains("\"rating\":2"));
    }

    @Test
    public void searchOnTheMapComesBackAsRecentSuggestion() throws Exception {
        NetworksMapActivity map = MapTest.openMap(app);
        // The search arrives as an ACTION_SEARCH intent with the query in SearchManager.QUERY, the
        // form in which the platform's search UI delivers it.
        map.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Avenida Paulista"));
        MapTest.settle();
        // as the search box asks the suggestion authority for the text typed so far
        Uri typed = Uri.parse("content://" + GeocoderSuggestionProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/Aven?limit=50");
        Cursor cursor = app.getContentResolver().query(typed, null, null, null, null);
        List<String> suggested = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row's suggestion text is read from SUGGEST_COLUMN_TEXT_1.
            suggested.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        assertTrue(suggested.toString(), suggested.contains("Avenida Paulista"));
    }
}
