/*
 * Runs the feedback flow end to end under Robolectric, against a stub server that setUp starts
 * after FreshApp.reset and tearDown stops. The test marks the app registered, fakes a connected
 * Wi-Fi network and launches the app. It then polls until the preference holding the feedback
 * upload URL is filled, because the report has nowhere to go before then. Next it picks the
 * problem choice, fills the dialog's spinner and text field found through find, and confirms.
 * Finally it polls the stub's "feedback" uploads until one arrives and checks that it carries the
 * chosen cause code and the typed text.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.stubserver.AnalyticsStub;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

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

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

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
    public void reportedProblemIsUploadedWithItsCause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        FreshApp.launch(app);
        // Polls at most 100 times at 100 ms each, about ten seconds; if the URL never arrives, the
        // loop simply ends and the later steps fail instead.
        for (int i = 0; i < 100 && AccuRoamPreferences.getString(app, "analytics_feedback_upload_url", "").isEmpty(); i++) {
            Thread.sleep(100);
        }

        GiveFeedbackActivity feedback = Robolectric.buildActivity(GiveFeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_choice_problem).performClick();
        // Runs the pending main-thread work so that the dialog opened by the click is showing
        // before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        // Position 1 is chosen so that the expected cause can be read back from index 1 of
        // feedback_problem_ints below; the two indexes must stay in step.
        find(window, Spinner.class).setSelection(1);
        find(window, EditText.class).setText("page never loads");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each round also idles the main looper, so work that the upload path posts back to the
        // main thread can run; the loop ends as soon as a "feedback" entry exists.
        for (int i = 0; i < 100 && AnalyticsStub.uploads.get("feedback") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        int cause = app.getResources().getIntArray(R.array.feedback_problem_ints)[1];
        String uploaded = AnalyticsStub.uploads.get("feedback").get(0);
        assertTrue(uploaded, uploaded.contains("\"cause\":" + cause) && uploaded.contains("page never loads"));
    }

    /**
     * Depth-first search of a view tree that returns the first view of the given type, checking
     * the root itself first; returns null when no view matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
