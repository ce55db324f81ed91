/*
 * Holds two Robolectric tests of screens around help; each starts with FreshApp.reset and a fresh
 * stub server, which tearDown stops. The first enters a billing day, then sends a package-replaced
 * broadcast for the app's own uid so its receiver calls home to the stub, and checks that the
 * report carries the clamped day. It then waits for the sync to store a help directory in the
 * "help_url" preference and checks that the help screen's web view loads that directory's
 * index.html. The second grants whatever the permissions info screen requested, feeds the grant
 * back through onRequestPermissionsResult and expects the screen to finish with RESULT_OK.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.webkit.WebView;
import android.widget.EditText;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.common.activities.EnterBillingDayActivity;
import com.talrovel.stubserver.CallHomeStub;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        stub = StubServer.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void billingDayGoesOutInTheCallHomeWhoseSyncBringsTheHelpPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        EnterBillingDayActivity screen = Robolectric.buildActivity(EnterBillingDayActivity.class).setup().get();
        EditText day = (EditText) screen.findViewById(R.id.billingDayEditText);
        // 45 is out of range for a day of the month; the field is expected to turn it into 31 at
        // once, and that 31 is what the call home must report later.
        day.setText("45");
        assertEquals("31", day.getText().toString());
        screen.findViewById(R.id.billingDayOkButton).performClick();
        assertTrue(screen.isFinishing());

        // the app was upgraded: the platform tells the app's receiver, which calls home
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
        // The uid extra is this process's own, so the broadcast names this app as the one
        // replaced.
        replaced.putExtra(Intent.EXTRA_UID, Process.myUid());
        app.sendBroadcast(replaced);
        // Lets the receiver's main-thread work run before the stub's first report is read.
        ShadowLooper.idleMainLooper();
        assertTrue(CallHomeStub.reports.get(0), CallHomeStub.reports.get(0).contains("billing_day=31"));

        // Up to 100 sleeps of 100 ms while help_url is still empty; the main looper is not idled
        // here, so the sync has to progress off the main thread.
        for (int i = 0; i < 100 && AccuRoamPreferences.getString(app, "help_url", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String help = AccuRoamPreferences.getString(app, "help_url", "");
        assertTrue(new File(help, "index.html").exists());
        PassportHelpActivity helpScreen = Robolectric.buildActivity(PassportHelpActivity.class).setup().get();
        WebView web = (WebView) helpScreen.findViewById(R.id.web_view);
        assertEquals("file://" + help + "/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void permissionScreenFinishesOnceTheUserGrantsThem() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionsInfoActivity screen = Robolectric.buildActivity(PermissionsInfoActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.accept_button).performClick();
        // The permissions are read back from the screen's last request, so the test does not need
        // to list them.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Every requested permission is answered as granted, in an array of the same length and
        // order as the request.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
