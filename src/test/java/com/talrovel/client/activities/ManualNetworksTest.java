/*
 * Walks one partner network through its whole life on the status screen under Robolectric. The
 * call home runs once against a stub server, and a single WPA2 scan result is faked. The test then
 * taps the network, confirms and enters a password on the add screen, fakes Android joining and
 * dropping it, changes the password and finally forgets it. A shadow of Activity.showDialog(int,
 * Bundle) calls through to the platform's real method via a @Direct reflector, so the status
 * screen's managed dialogs are built and prepared each time. Helpers click only shown, enabled
 * views, find a row or option by its text, skip started intents until the wanted screen, and
 * assert a single configured network.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.FreshApp;
import com.talrovel.client.common.activities.ChangeNetworkPasswordActivity;
import com.talrovel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.List;

/** A partner network seen nearby, from the status screen: added with a password, its password changed, forgotten. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManualNetworksTest.ShadowManagedDialogs.class)
public class ManualNetworksTest {

    /** Android's own showDialog: Robolectric's calls onCreateDialog(int) only, and prepares a dialog only once. */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        /**
         * The real Activity that this shadow wraps, injected by Robolectric.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Hands the call to the platform's own showDialog through ManagedDialogs, passing the
            // id and arguments unchanged.
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void partnerNetworkNearbyIsAddedChangedAndForgotten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        AccuRoamPreferences.setBoolean(app, "registered", true);
        // The stub server lives only for the call home and is stopped in finally even if that call
        // throws; the rest of the test runs without it.
        StubServer stub = StubServer.start();
        try {
            FreshApp.callHomeAfterUpgrade();
        } finally {
            stub.stop();
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult seen = new ScanResult();
        seen.SSID = "TravelWiFi";
        seen.BSSID = "02:00:00:00:01:00";
        // These capabilities mark a WPA2 pre-shared-key network, which is why the add screen asks
        // for a password and the saved configuration holds preSharedKey.
        seen.capabilities = "[WPA2-PSK-CCMP][ESS]";
        seen.level = -55;
        seen.frequency = 2412;
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));

        // The controller is kept so that the status screen can be paused and resumed later to pick
        // up the new connection state.
        ActivityController<StatusActivity> controller = FreshApp.launch(app);
        StatusActivity status = controller.get();
        tapNetwork(status, "TravelWiFi");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_view_yes_button));
        AddNetworkActivity add = Robolectric.buildActivity(AddNetworkActivity.class, started(status, AddNetworkActivity.class))
                .setup().get();
        ((EditText) add.findViewById(R.id.network_password)).setText("short");
        // A five-character password must leave the add screen open.
        click(add.findViewById(R.id.addNetworkButton));
        assertFalse(add.isFinishing()); // a WPA passphrase has 8 characters at least
        ((EditText) add.findViewById(R.id.network_password)).setText("long enough pass");
        click(add.findViewById(R.id.addNetworkButton));
        assertTrue(add.isFinishing());
        WifiConfiguration added = onlyNetwork(wifi);
        // WifiConfiguration keeps the SSID and key wrapped in double quotes, as Android expects
        // for text values, hence the escaped quotes in the expected strings.
        assertEquals("\"TravelWiFi\"", added.SSID);
        assertEquals("\"long enough pass\"", added.preSharedKey);

        // Android joins it and the screen shows it as the current network; the link drops before the user taps it
        // (while connected, the manage dialog offers only to forget it)
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The faked connection info names this network and carries the id that the add step
        // received, so the screen can match it to the configured network.
        shadowOf(joined).setSSID("TravelWiFi");
        shadowOf(joined).setNetworkId(added.networkId);
        shadowOf(wifi).setConnectionInfo(joined);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Pausing and resuming makes the screen read the connection state again, so it now lists
        // the network as current.
        controller.pause().resume();
        // No resume follows this change, so the list still shows the network as current while the
        // link is already down when it is tapped.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        tapNetwork(status, "TravelWiFi");
        chooseOption(app.getString(R.string.manage_option_edit));
        ChangeNetworkPasswordActivity change = Robolectric.buildActivity(ChangeNetworkPasswordActivity.class,
                started(status, ChangeNetworkPasswordActivity.class)).setup().get();
        ((EditText) change.findViewById(R.id.network_password)).setText("another long pass");
        click(change.findViewById(R.id.saveNetworkButton));
        // The change must edit the single stored configuration in place rather than add a second
        // one, since onlyNetwork requires exactly one.
        assertEquals("\"another long pass\"", onlyNetwork(wifi).preSharedKey);

        tapNetwork(status, "TravelWiFi");
        chooseOption(app.getString(R.string.manage_option_delete));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    /**
     * Scans the direct children of networks_container for the first row whose network_item_ssid
     * text equals ssid and clicks it; fails the test when no row matches.
     */
    private static void tapNetwork(StatusActivity status, String ssid) {
        ViewGroup rows = status.findViewById(R.id.networks_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (ssid.equals(((TextView) row.findViewById(R.id.network_item_ssid)).getText().toString())) {
                click(row);
                return;
            }
        }
        fail(ssid + " is not listed");
    }

    /** Picks the option with this label in the shown manage dialog. */
    private static void chooseOption(String label) {
        Dialog manage = ShadowDialog.getLatestDialog();
        assertTrue(manage.isShowing());
        ListView options = manage.findViewById(R.id.network_manage_option);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (label.equals(options.getAdapter().getItem(i).toString())) {
                // Clicks the option by position with a null view, passing the position as the id
                // too.
                options.performItemClick(null, i, i);
                return;
            }
        }
        fail(label + " is not offered");
    }

    private static void click(View view) {
        // The assertion keeps the test from pressing views a user could not see or use.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The next screen of this kind that was started (another screen, such as a login prompt, may come first). */
    private static Intent started(Activity from, Class<?> screen) {
        // Each getNextStartedActivity call consumes one intent, so intents skipped here are gone
        // for later calls; when the queue runs empty, an AssertionError names the screen.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private static WifiConfiguration onlyNetwork(WifiManager wifi) {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        // Exactly one configured network is required; zero or two fail the assertion before get(0)
        // is reached.
        assertEquals(1, networks.size());
        return networks.get(0);
    }
}
