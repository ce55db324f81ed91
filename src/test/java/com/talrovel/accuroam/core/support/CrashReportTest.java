/*
 * Checks that ACRA, set up by the app's start task, delivers a report to the stub's crash report
 * endpoint. The test confirms that the start recorded its ACRA setup and makes Wi-Fi the active
 * connected network. It then reports an exception silently and polls the stub for the result.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.FreshApp;
import com.talrovel.stubserver.AnalyticsStub;
import com.talrovel.stubserver.StubServer;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** ACRA keeps the first application it is set up with: one test a class. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        FreshApp.reset(); // the app's start task, which sets up ACRA, has run
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void reportAfterStartReachesTheCrashReportUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AccuRoamPreferences.getBoolean(app, "acra_was_initialised"));
        // reports go out over Wi-Fi only
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

        // handleSilentException sends a report without ending the process, so the test keeps
        // running.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("report from the test"));
        // Up to 100 waits of 100 ms, about ten seconds, for the report sent in the background.
        for (int i = 0; i < 100 && AnalyticsStub.crashReports.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, AnalyticsStub.crashReports.size());
        // The report arrives form-encoded, where spaces become plus signs.
        assertTrue(AnalyticsStub.crashReports.get(0), AnalyticsStub.crashReports.get(0).contains("report+from+the+test"));
    }
}
