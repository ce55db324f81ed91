package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.br.vivo.travelwifi.R;
import com.talrovel.client.FreshApp;
import com.talrovel.client.activities.ui.ManageNetworkDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManualNetworksTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void scannedNetworkIsAddedWithAValidPasswordAndOffersToBeForgotten() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult scanned = new ScanResult();
        scanned.SSID = "HomeNet";
        scanned.BSSID = "02:00:00:00:02:00";
        scanned.capabilities = "[WPA2-PSK-CCMP][ESS]";
        scanned.level = -55;

        // what AddNetworkDialog.onYes starts
        Intent add = new Intent(app, AddNetworkActivity.class).putExtra("networkToAdd", scanned).putExtra("networkType", (java.io.Serializable) null);
        AddNetworkActivity screen = Robolectric.buildActivity(AddNetworkActivity.class, add).setup().get();
        ((EditText) screen.findViewById(R.id.network_password)).setText("short");
        screen.findViewById(R.id.addNetworkButton).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordLabel).getVisibility());

        ((EditText) screen.findViewById(R.id.network_password)).setText("long enough pass");
        screen.findViewById(R.id.addNetworkButton).performClick();
        assertTrue(screen.isFinishing());
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"HomeNet\"", networks.get(0).SSID);
        assertEquals("\"long enough pass\"", networks.get(0).preSharedKey);

        // the networks list's manage dialog on the network now joined offers only to forget it
        Bundle args = new Bundle();
        args.putParcelable("scanResult", scanned);
        ManageNetworkDialog manage = new ManageNetworkDialog(screen, args);
        ListView options = (ListView) manage.findViewById(R.id.network_manage_option);
        assertEquals(1, options.getAdapter().getCount());
        assertEquals(app.getString(R.string.manage_option_delete), options.getAdapter().getItem(0).toString());
        // (forgetting is not checked: it removes then updates the network, which Robolectric's WifiManager re-adds)
    }
}
