/*
 * Checks that a rating given on the feedback screen is uploaded to the address the analytics
 * configuration supplies. Launching the app as a registered user on connected Wi-Fi makes it fetch
 * that configuration from the stub. The test waits for this by polling the stored upload URL. The
 * feedback activity then opens the rating dialog, and confirming it sends the upload, which the
 * test waits for at the stub.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.FreshApp;
import com.talrovel.client.activities.GiveFeedbackActivity;
import com.talrovel.stubserver.AnalyticsStub;
import com.talrovel.stubserver.StubServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        FreshApp.reset();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void ratingGivenOnWifiIsUploadedToTheConfiguredUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        // The active network is a connected Wi-Fi network, so the app sees itself online on Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

        // the status screen of a registered user fetches the analytics configuration
        FreshApp.launch(app);
        // Polls up to 100 times at 100 ms, about ten seconds, until the URL preference is
        // non-empty; the empty default makes a missing value read as not yet fetched.
        for (int i = 0; i < 100 && AccuRoamPreferences.getString(app, "analytics_feedback_upload_url", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(AnalyticsStub.configRequests.get(0).contains("getConfiguration"));

        GiveFeedbackActivity feedback = Robolectric.buildActivity(GiveFeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_choice_rate).performClick();
        // Runs the main looper's pending work so the dialog the click opens exists before the
        // latest dialog is read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && AnalyticsStub.uploads.get("feedback") == null; i++) {
            Thread.sleep(100);
            // The main looper is idled every round so callbacks posted back from background work
            // can run and send the upload.
            ShadowLooper.idleMainLooper();
        }
        List<String> uploaded = AnalyticsStub.uploads.get("feedback");
        // Exactly one upload is expected; a second or a missing one fails here.
        assertEquals(1, uploaded.size());
        // The body is passed as the message so a failure prints what was uploaded.
        assertTrue(uploaded.get(0), uploaded.get(0).contains("\"feedbackRatings\":[{"));
    }
}
