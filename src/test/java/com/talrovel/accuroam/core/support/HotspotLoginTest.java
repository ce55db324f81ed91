/*
 * Joins a Wi-Fi network after registration and checks the connection state the WISPr login leaves
 * the app in. setUp drains the start task and clears the app's static singletons. It then
 * initialises feature flags, starts the stub, and stores one open WISPr SSID with its handling,
 * routing and rule rows. joinHotspot sets up the connected Wi-Fi in Robolectric's shadows and
 * waits for the login receiver to be registered. It then sends the network change broadcast and
 * drains the receiver's tasks before reading the state. The tests vary the stub's issued
 * credentials and settings to cover a login, a refused login that bans the SSID, and a log-off
 * requested by the call home.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.dao.RoutingRuleDao;
import com.talrovel.accuroam.core.dao.SsidHandlingDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.SsidRoutingDao;
import com.talrovel.accuroam.core.dao.entity.RoutingConfig;
import com.talrovel.accuroam.core.dao.entity.RoutingRule;
import com.talrovel.accuroam.core.dao.entity.SsidHandling;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.client.FreshApp;
import com.talrovel.stubserver.CallHomeStub;
import com.talrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device joins a known hotspot SSID after registration: the Wi-Fi broadcast reaches
 * OnNetworkStateChangeReceiver (registered by the app's WifiBroadcastMonitor at start), which logs in
 * by WISPr at the captive portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotLoginTest.ShadowProcessNetwork.class)
public class HotspotLoginTest {

    /** Binds the process to a network as the platform does; Robolectric leaves the static one native. */
    @Implements(ConnectivityManager.class)
    public static class ShadowProcessNetwork extends ShadowConnectivityManager {
        @Implementation
        protected static boolean setProcessDefaultNetwork(Network network) {
            // The static call has no instance, so it fetches the application's manager and
            // forwards to bindProcessToNetwork, returning that call's boolean.
            return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).bindProcessToNetwork(network);
        }
    }

    /**
     * Must match the SSID row stored in setUp; joinHotspot() with no argument uses it.
     */
    private static final String SSID = "StubHotspot";

    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FreshApp.drainTasks(); // the app's start task runs first, as on a device
        // Process-wide singletons of the app: start on this test's database and context.
        reset(AbstractDao.DatabaseHelper.class, "instance", null);
        reset(AccuRoamPreferences.class, "cachedStore", null);
        reset(LocalBroadcastManager.class, "mInstance", null);
        com.talrovel.client.FeatureFlags.initialise(app); // the app's start does this on its own thread
        stub = StubServer.start();

        FreshApp.registered(app); // as RegistrationService leaves it

        // The SSID as the data sync stores it: an open WISPr hotspot.
        SsidHandling handling = new SsidHandling();
        // The ids chain together: SSID row 70 names handling 7 and rule 4, and rule 4 names
        // routing 3 with its STUB/ prefix, so each id below must match the row that refers to it.
        handling.setHandlingId(7);
        handling.setAuthType(SsidHandling.HandlingAuthType.WISPR);
        handling.setHotspotKey("");
        new SsidHandlingDao(app).insertAll(Collections.singletonList(handling));
        RoutingConfig routing = new RoutingConfig();
        routing.setRoutingId(3);
        routing.setRoutingPrefix("STUB/");
        routing.setRealm("");
        routing.setUserAgent("");
        new SsidRoutingDao(app).insertAll(Collections.singletonList(routing));
        RoutingRule rule = new RoutingRule();
        rule.setRoutingRuleId(4);
        rule.setSsidRouting(3);
        new RoutingRuleDao(app).insertAll(Collections.singletonList(rule));
        SsidSetting setting = new SsidSetting();
        setting.setSsidId(70);
        setting.setSsid(SSID);
        setting.setHandlingId(7);
        setting.setRoutingRule(4);
        new SsidInfoDao(app).insertAll(Collections.singletonList(setting));
    }

    @After
    public void tearDown() throws Exception {
        // Drained before the stub stops, so tasks still queued finish while it can answer them.
        FreshApp.drainTasks();
        stub.stop();
    }

    @Test
    public void joiningKnownSsidLogsInAtThePortal() throws Exception {
        stub.issued.add(SimCredentials.getBuildCode(app, true) + "u4711");

        assertEquals(ConnectionState.AUTHENTICATED, joinHotspot());
        // The logoff URL stored at login points at the stub's WISPr logoff path.
        assertEquals("http://localhost:" + StubServer.PORT + "/wispr/logoff",
                AccuRoamPreferences.getStringOrNull(app, AccuRoamPreferences.getLogoutUrlKey()));
        // After login the internet check answers 200, not the portal's 302.
        assertEquals(200, probe());
        // Exactly one call home report reached the stub during this test.
        assertEquals(1, CallHomeStub.reports.size());
    }

    @Test
    public void refusedCredentialsBanTheSsid() throws Exception {
        // the partner SSID as the call home's data sync stores it: category 0, neither open nor portal
        FreshApp.upgradeCallHome(app);
        // The partner SSID is joined by name, and its login ends in AUTHENTICATION_FAILED.
        assertEquals(ConnectionState.AUTHENTICATION_FAILED, joinHotspot("TravelWiFi"));
        assertTrue(WifiUtils.getSsidByName(app, "TravelWiFi").isBanned());
    }

    @Test
    public void callHomeLogOffEndsThePortalSession() throws Exception {
        stub.issued.add(SimCredentials.getBuildCode(app, true) + "u4711");
        stub.settings.put("callhome.log_off_now", "1");

        assertEquals(ConnectionState.AUTHENTICATED, joinHotspot());
        // The call home's log-off request is a local broadcast handled by a new receiver task.
        FreshApp.drainTasks();
        // The default is AUTHENTICATED, so this passes only if NOT_CONNECTED was actually stored,
        // not merely left unset.
        assertEquals(ConnectionState.NOT_CONNECTED, AccuRoamPreferences.getEnumPreference(app, ConnectionState.AUTHENTICATED));
        // With the session ended, the internet check is redirected to the portal again.
        assertEquals(302, probe());
    }

    /** Connects the Wi-Fi to the SSID as the platform does and returns the state the login ends in. */
    private ConnectionState joinHotspot() throws Exception {
        return joinHotspot(SSID);
    }

    private ConnectionState joinHotspot(String ssid) throws Exception {
        stub.settings.put("portal.joined", "1"); // on the hotspot's Wi-Fi, behind its portal
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration.SSID takes the name wrapped in double quotes; the WifiInfo below takes
        // the bare name.
        configuration.SSID = "\"" + ssid + "\"";
        // KeyMgmt NONE makes this an open network with no key.
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifi.addNetwork(configuration);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setNetworkId(networkId);
        // The connection info carries the SSID, a BSSID and the id addNetwork returned, tying the
        // connection to the configuration above.
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Drops networks left from earlier setup, so the Wi-Fi network 100 added below is the only
        // one known.
        connectivity.clearAllNetworks();
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        connectivity.addNetwork(ShadowNetwork.newInstance(100), connected);

        // WifiBroadcastMonitor registers its receivers on its own thread one second after the app starts,
        // the local one that logs in last.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Up to 1000 checks 20 ms apart, about 20 seconds, before the assertion fails.
        for (int i = 0; i < 1000 && !loginReceiverRegistered(); i++) {
            Thread.sleep(20);
        }
        assertTrue(loginReceiverRegistered());
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected);
        app.sendBroadcast(changed);
        ShadowLooper.idleMainLooper();
        // Idling delivered the broadcast to the receiver; drain then waits for the login tasks it
        // queued.
        drain();
        // NOT_CONNECTED is the default, so a login that stored nothing reads as not connected.
        return AccuRoamPreferences.getEnumPreference(app, ConnectionState.NOT_CONNECTED);
    }

    /**
     * Waits until the receiver's tasks queued so far (AsyncTask's serial executor) have run. The main
     * looper stays still, so local broadcasts those tasks send are not yet delivered.
     */
    private static void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this task runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails after 60 seconds rather than blocking the test for good if the queue never drains.
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    private boolean loginReceiverRegistered() throws Exception {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        receivers.setAccessible(true);
        actions.setAccessible(true);
        // LocalBroadcastManager guards its maps by locking mReceivers, so taking that lock gives a
        // consistent read while another thread may be registering.
        synchronized (receivers.get(local)) {
            // mActions is keyed by action name; the login receiver listens for the package's
            // ACTION_REBROADCAST_STATE_CHANGE.
            return ((Map<?, ?>) actions.get(local)).containsKey(app.getPackageName() + ".receivers.ACTION_REBROADCAST_STATE_CHANGE");
        }
    }

    /** The portal's answer to the internet check: 302 (login page) or 200 (online). */
    private static int probe() throws Exception {
        HttpURLConnection check = (HttpURLConnection) new URL("http://localhost:" + StubServer.PORT + "/internet-check").openConnection();
        // Redirects are not followed, so the portal's 302 is returned as is rather than the status
        // of the page it points to.
        check.setInstanceFollowRedirects(false);
        int code = check.getResponseCode();
        check.disconnect();
        return code;
    }

    /**
     * Only for static fields: set ignores its object argument when the field is static.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
