package com.talrovel.client.ptesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.client.common.activities.TestConfigurationActivity;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void defaultsButtonDropsTheStoredOverridesTheCodeReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        CallHome.setCallHomeServerUrl(app, "http://localhost:8089/old-callhome");
        RegistrationService.setManualImsi(app, "214011234567890");
        Activity screen = Robolectric.buildActivity(TestConfigurationActivity.class).setup().get();

        screen.findViewById(R.id.default_button).performClick();
        // Robolectric's showDialog calls only onCreateDialog(int); build the dialog as Android does
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
        create.setAccessible(true);
        Dialog confirm = (Dialog) create.invoke(screen, 3, null);
        confirm.show();
        button(confirm.getWindow().getDecorView(), app.getString(R.string.yes)).performClick();
        assertEquals(AccuRoamPreferences.getStringOrNull(app, "config_call_home_server_url"), CallHome.getCallHomeServerUrl(app));
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        // this build offers no IMSI override, so saving drops the stored one
        assertNull(RegistrationService.getManualImsi(app));
    }

    @Test
    public void testSsidIsAddedByItsServiceAndForgotten() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // as a harness starts it: adb shell am start -n <package>/<activity>
        Intent start = new Intent().setClassName(app, PythonTestingActivity.class.getName());
        assertTrue(app.getPackageManager().resolveActivity(start, 0).activityInfo.exported);
        PythonTestingActivity screen = Robolectric.buildActivity(PythonTestingActivity.class, start).setup().get();
        button(screen.findViewById(R.id.linearLayout), "ConnectToAccClientTest").performClick();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(PythonTestingConnectToSsidIntentService.class.getName()));
        Robolectric.buildIntentService(PythonTestingConnectToSsidIntentService.class, started).create().get().onHandleIntent(started);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"AccClientTest\"", networks.get(0).SSID);

        button(screen.findViewById(R.id.linearLayout), "ForgetAllSsids").performClick();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
