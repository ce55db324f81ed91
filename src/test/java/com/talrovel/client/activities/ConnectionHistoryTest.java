/*
 * Runs two hotspot logins through the app's broadcast receivers, with StubServer acting as captive
 * portal and analytics endpoint. It then checks the attempts the app uploaded and the history
 * screen reached from the map's menu. setUp pauses the choreographer, starts the stub, resets the
 * shared singletons and seeds a registered device. tearDown drains the app's tasks before stopping
 * the stub, so no late task requests a stopped server. join fakes each platform step of a Wi-Fi
 * join and reads the resulting state back from preferences.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.support.HotspotLoginTest;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.support.WisprResult;
import com.talrovel.client.FreshApp;
import com.talrovel.stubserver.AnalyticsStub;
import com.talrovel.stubserver.StubServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Logins made while no screen is open (the app's WifiBroadcastMonitor receivers) land in the
 * connection history, on its screen and at the analytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotLoginTest.ShadowProcessNetwork.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu is dragged: its items need their real sizes
public class ConnectionHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true); // the map, as in MapTest
        // The stub starts before reset, and registered runs after reset so its preferences land in
        // the fresh store.
        stub = StubServer.start();
        FreshApp.reset();
        FreshApp.registered(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // asked for by the map, needed for scan results
    }

    @After
    public void tearDown() throws Exception {
        FreshApp.drainTasks();
        stub.stop();
    }

    @Test
    public void refusedAndAcceptedLoginsAreListedAndUploaded() throws Exception {
        FreshApp.syncData(app); // the hotspot data sync
        // The user opens the app once (it fetches the analytics configuration), then leaves it.
        FreshApp.launch(app).pause().stop().destroy();
        // Waits for everything the launch queued before any login begins.
        FreshApp.drainTasks();

        // before and after bracket both logins: every uploaded startTimestamp must fall between
        // them.
        long before = System.currentTimeMillis();
        // One portal stands in for both hotspots: it refuses a name that the registration server has not issued.
        assertEquals(ConnectionState.AUTHENTICATION_FAILED, join("Cafe Paulista", "02:00:00:00:00:03"));
        // Issuing the user name u4711 with the build code in front makes the portal accept the
        // next login.
        stub.issued.add(SimCredentials.getBuildCode(app, true) + "u4711");
        assertEquals(ConnectionState.AUTHENTICATED, join("TravelWiFi", "02:00:00:00:00:01"));
        long after = System.currentTimeMillis();

        Map<String, Long> results = new HashMap<>();
        // Uploads are grouped by endpoint name. With no connection-attempts group the loop sees
        // nothing and the map comparison fails.
        for (String upload : AnalyticsStub.uploads.getOrDefault("connection-attempts", Collections.<String>emptyList())) {
            JSONObject sent = (JSONObject) ((JSONObject) JSONValue.parse(upload)).get("connectionAttemptUpload");
            for (Object attempt : (JSONArray) sent.get("connectionAttempts")) {
                long start = (Long) ((JSONObject) attempt).get("startTimestamp");
                assertTrue(start >= before && start <= after);
                // Results are keyed by SSID, so if an SSID were uploaded twice only its last
                // result would be compared.
                results.put((String) ((JSONObject) attempt).get("ssid"), (Long) ((JSONObject) attempt).get("result"));
            }
        }
        Map<String, Long> expected = new HashMap<>();
        // The uploaded result is a WisprResult ordinal, so expectations are built the same way and
        // follow the enum's order.
        expected.put("Cafe Paulista", (long) WisprResult.WISPR_FAILED.ordinal());
        expected.put("TravelWiFi", (long) WisprResult.SUCCESS_WITH_WISPR.ordinal());
        // Exactly one entry per SSID: an extra or missing SSID fails the comparison.
        assertEquals(expected, results);

        // The history screen, opened from the map's menu: one day (today), newest first.
        NetworksMapActivity map = MapTest.openMap(app);
        map.findViewById(R.id.navigation_button).performClick();
        // settle runs after each click so the click's effects finish before the next lookup.
        MapTest.settle();
        MapTest.menuEntry(map, "Connection history").performClick();
        MapTest.settle();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ConnectionHistoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ConnectionHistoryActivity> screen = Robolectric.buildActivity(ConnectionHistoryActivity.class, next).setup();
        ViewGroup days = (ViewGroup) screen.get().findViewById(R.id.day_list_view);
        screen.pause().resume(); // the user looks away and back: the list is built again, not added to
        // A single day group, titled with the date of the logins in EEE, MMM d in the default
        // locale; both logins must fall on that day.
        assertEquals(1, days.getChildCount());
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date(before)),
                ((TextView) days.getChildAt(0).findViewById(R.id.date)).getText().toString());
        ViewGroup items = (ViewGroup) days.getChildAt(0).findViewById(R.id.item_list_view);
        // Newest first: TravelWiFi, joined second, is at the top with the success icon.
        assertEquals(2, items.getChildCount());
        assertItem(items.getChildAt(0), "TravelWiFi", R.id.success_icon);
        assertItem(items.getChildAt(1), "Cafe Paulista", R.id.fail_icon);
    }

    /**
     * Checks the row's title and that only the expected icon shows; the other must be GONE, not
     * just invisible.
     */
    private static void assertItem(View item, String ssid, int shownIcon) {
        assertEquals(ssid, ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(shownIcon).getVisibility());
        assertEquals(View.GONE, item.findViewById(shownIcon == R.id.fail_icon ? R.id.success_icon : R.id.fail_icon).getVisibility());
    }

    /**
     * The platform joins the SSID: a scan result, the supplicant ASSOCIATING, ASSOCIATED, COMPLETED,
     * then Wi-Fi CONNECTED. Returns the state the login ends in.
     */
    private ConnectionState join(String ssid, String bssid) throws Exception {
        stub.settings.put("portal.joined", "1"); // on the hotspot's Wi-Fi, behind its portal
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The SSID appears in a scan as an open network: [ESS] with no key flags.
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        scan.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // An open configuration is added, and its network id goes into the connection info, so the
        // configured network and the current connection agree.
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(wifi.addNetwork(configuration));
        shadowOf(wifi).setConnectionInfo(info);
        // WifiBroadcastMonitor registers its receivers on its own thread one second after the app starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Waits up to 20 seconds, 20 ms at a time, for a receiver of supplicant changes; a
        // broadcast sent before one exists reaches no one.
        for (int i = 0; i < 1000 && !shadowOf(app).hasReceiverForIntent(supplicant); i++) {
            Thread.sleep(20);
        }
        // Each supplicant state is broadcast and handled before the next, in the order an
        // association goes.
        for (SupplicantState state : new SupplicantState[] {SupplicantState.ASSOCIATING, SupplicantState.ASSOCIATED, SupplicantState.COMPLETED}) {
            supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
            app.sendBroadcast(supplicant);
            ShadowLooper.idleMainLooper();
        }
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Connectivity is reset to one connected Wi-Fi network with handle 100, which is also the
        // active one, so only the hotspot is seen.
        connectivity.clearAllNetworks();
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        connectivity.addNetwork(ShadowNetwork.newInstance(100), connected);
        connectivity.setActiveNetworkInfo(connected);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected);
        // The network-changed broadcast starts the login, and drainTasks waits for it to finish.
        app.sendBroadcast(changed);
        FreshApp.drainTasks();
        // Returns the stored connection state, with NOT_CONNECTED passed as the default.
        return AccuRoamPreferences.getEnumPreference(app, ConnectionState.NOT_CONNECTED);
    }
}
