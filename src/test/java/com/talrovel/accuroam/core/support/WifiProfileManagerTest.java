/*
 * Tests the background Wi-Fi profile work, which WifiProfilesForegroundService.onHandleIntent runs
 * directly on the test thread. The first test boots the app with a SIM serial that differs from
 * the stored one. It then runs the intent carried by the alarm that boot scheduled, and checks
 * that sign-up state is wiped and a notice is posted. The other two tests share syncAndScan, which
 * syncs hotspot data from a stub server and then fakes three scan results. They check which
 * scanned SSIDs become saved networks, and that repeated runs add nothing new.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.service.WifiProfilesForegroundService;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WifiProfileManagerTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void profilesWorkScheduledAtBootResetsTheAppWhenTheSimWasSwapped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only this test also grants READ_PHONE_STATE, which Android requires before an app may
        // read the SIM serial set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        AccuRoamPreferences.setBoolean(app, "registered", true);
        AccuRoamPreferences.setBoolean(app, "automaticStartup", true);
        AccuRoamPreferences.setInt(app, "backgroundProfilesFrequencyLevel", 0);
        AccuRoamPreferences.setString(app, "working_username", "u123");
        // The stored serial differs from the one the telephony shadow reports below only in its
        // last digit, and that difference is what the boot work must treat as a swapped SIM.
        AccuRoamPreferences.setString(app, "lastUccid", "8955000000000000001");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimSerialNumber("8955000000000000002");
        phone.setIsNetworkRoaming(true);

        // The broadcast is only queued here, and idling the main looper delivers it so the boot
        // receiver runs and schedules its alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent is read out of the next alarm's PendingIntent, so the test runs exactly the
        // work that boot scheduled rather than one it builds itself.
        Intent work = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WifiProfilesForegroundService.class.getName(), work.getComponent().getClassName());
        // The alarm never fires under Robolectric, so the scheduled work is run at once and
        // synchronously.
        Robolectric.buildIntentService(WifiProfilesForegroundService.class, work).create().get().onHandleIntent(work);

        assertFalse(AccuRoamPreferences.getBoolean(app, "registered"));
        assertNull(AccuRoamPreferences.getStringOrNull(app, "working_username"));
        // The notice is looked up under id 1; if nothing was posted there, the title check on the
        // next line fails.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.notification_imsi_changed_title), shadowOf(notice).getContentTitle().toString());
    }

    @Test
    public void syncedHotspotSsidsSeenInAScanAreAddedAsProfiles() throws Exception {
        WifiManager wifi = syncAndScan();
        runProfilesWork();
        Map<String, String> keys = new HashMap<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            keys.put(network.SSID, network.preSharedKey);
        }
        // WifiConfiguration keeps SSIDs wrapped in double quotes, and the open third hotspot must
        // not appear in this set.
        assertEquals(new HashSet<>(Arrays.asList("\"TravelWiFi\"", "\"TravelWiFi-Lounge\"")), keys.keySet());
        // The pre-shared key is quoted the same way as the SSID.
        assertEquals("\"lounge-2024-pass\"", keys.get("\"TravelWiFi-Lounge\""));
    }

    @Test
    public void aSavedNetworkWithoutSsidLeavesTheProfilesUnduplicated() throws Exception {
        WifiManager wifi = syncAndScan();
        // a network that the device keeps without an SSID (a Passpoint one)
        wifi.addNetwork(new WifiConfiguration());
        runProfilesWork();
        runProfilesWork();
        // Two synced profiles plus the SSID-less entry give 3. If the null SSID hid the existing
        // profiles from the work, the second run would add them again and the count would reach 5.
        assertEquals(3, wifi.getConfiguredNetworks().size());
    }

    /** Syncs the hotspot database at a call home, then lets a scan see three hotspots. */
    private static WifiManager syncAndScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer stub = StubServer.start();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
            AccuRoamPreferences.setBoolean(app, "registered", true);
            // the call home after an upgrade syncs the hotspot database (ssid_info, ssid_handling)
            FreshApp.callHomeAfterUpgrade();
        } finally {
            // Stopping in finally frees the stub even if the call home throws, and nothing after
            // this point talks to the server.
            stub.stop();
        }
        // a partner hotspot, one with a key, and an open one (left out unless the user turns open hotspots on)
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A capabilities string of "[ESS]" alone marks an open network, while a WPA2-PSK tag marks
        // one that needs a key.
        shadowOf(wifi).setScanResults(Arrays.asList(seen("TravelWiFi", "[ESS]"),
                seen("TravelWiFi-Lounge", "[WPA2-PSK-CCMP][ESS]"), seen("Cafe Paulista", "[ESS]")));
        return wifi;
    }

    private static void runProfilesWork() {
        // An explicit intent naming the service class, like the one the boot alarm carries.
        Intent work = new Intent(RuntimeEnvironment.getApplication(), WifiProfilesForegroundService.class);
        Robolectric.buildIntentService(WifiProfilesForegroundService.class, work).create().get().onHandleIntent(work);
    }

    private static ScanResult seen(String ssid, String capabilities) {
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        // All three results share one BSSID and a strong -50 dBm signal on 2412 MHz (2.4 GHz
        // channel 1), so only SSID and capabilities tell them apart.
        seen.BSSID = "02:00:00:00:01:00";
        seen.capabilities = capabilities;
        seen.level = -50;
        seen.frequency = 2412;
        return seen;
    }
}
