package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.ConnectionAnalytics;
import com.talrovel.accuroam.core.support.WisprResult;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void failedAttemptIsListedWithTheFailIcon() {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setInt(app, "analytics_connection_attempts_cache_size", 100);
        AccuRoamPreferences.setCurrentlyAssociatingSsid(app, "VIVO-WIFI");
        AccuRoamPreferences.setCurrentlyAssociatingBssid(app, "00:11:22:33:44:55");
        AccuRoamPreferences.setCurrentlyAssociatingStarttime(app, System.currentTimeMillis() - 5000);
        AccuRoamPreferences.setCurrentlyAssociatingCapabilities(app, "[WPA2-PSK-CCMP][ESS]");
        ConnectionAnalytics.finaliseConnection(app, "VIVO-WIFI", WisprResult.WISPR_FAILED);

        ConnectionHistoryActivity history = Robolectric.buildActivity(ConnectionHistoryActivity.class).setup().get();
        assertEquals(View.GONE, history.findViewById(R.id.no_history).getVisibility());
        ViewGroup days = (ViewGroup) history.findViewById(R.id.day_list_view);
        View item = ((ViewGroup) days.getChildAt(0).findViewById(R.id.item_list_view)).getChildAt(0);
        assertEquals("VIVO-WIFI", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.fail_icon).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.success_icon).getVisibility());
    }
}
