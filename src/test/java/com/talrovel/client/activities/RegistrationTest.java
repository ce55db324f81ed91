/*
 * Walks the first-run flow under Robolectric: launcher start, permissions screen, welcome guide,
 * terms, register screen, progress screen and RegistrationService. A StubServer stands in for the
 * backend and the SMS network. Activities are built one at a time by hand, and results are passed
 * back with returnResult. Each step follows the framework's order: the called screen finishes,
 * then its caller receives the result. Fields hold the screens from registerUntilSmsSent that
 * later steps resume or feed results to. Other tests cover denied permissions, a server refusal
 * that ends on the no-valid-plan screen, and a subscriber ID the register screen rejects.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.support.KeyPairStorage;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.client.FreshApp;
import com.talrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Number without the plus sign: setUp gives the SIM this number with a leading plus,
     * deliverSms sends it bare as the SMS source, and the main test expects it back as the working
     * username.
     */
    private static final String MSISDN = "5511987654321";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub settings and its
     * own record of issued names.
     */
    private StubServer stub;
    /**
     * Set by registerUntilSmsSent and kept so later steps deliver results to the same instances;
     * they stay null in tests that never call it.
     */
    private StatusActivity status;
    private Intent registerIntent;
    /**
     * Kept as a controller rather than an activity because the tests pause, resume and give window
     * focus to the register screen between steps.
     */
    private ActivityController<RegisterActivity> register;
    private Intent progressIntent;
    private RegistrationProgressActivity progress;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        // The SIM values are set before FreshApp.reset() because, as the comment below says, the
        // start-up configuration runs on this SIM.
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSubscriberId("724051234567890");
        telephony.setLine1Number("+" + MSISDN);
        telephony.setDeviceId("356938035643809");
        telephony.setSimSerialNumber("8955051234567890123");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // Once the app's start task is through: process-wide singletons on this test's database, then the app's
        // start-up configuration (AccuROAMApp runs it in the background) on this SIM.
        FreshApp.reset();
        // Clears any SMS recorded earlier so getLastSentTextMessageParams can only return one sent
        // in this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the stub never outlives its test.
        stub.stop();
    }

    @Test
    public void smsRegistrationFromStartScreenReachesMainScreen() throws Exception {
        TextSmsParams sms = registerUntilSmsSent();
        // The registration SMS must go to the shortcode 4141; deliverSms then hands it to the stub
        // as the network would.
        assertEquals("4141", sms.getDestinationAddress());
        deliverSms(sms);

        // The service step after the SMS; idling the main looper lets its posted results land
        // before the preferences are read.
        runNextService();
        ShadowLooper.idleMainLooper();
        assertTrue(AccuRoamPreferences.getBoolean(app, "registered"));
        // the server knows the device by the SMS it got; the portal will accept the name it issued
        String user = AccuRoamPreferences.getStringOrNull(app, "working_username");
        assertEquals(MSISDN, user);
        // The stub records each name it issues prefixed with the build code, so this ties the
        // stored username to one the server handed out.
        assertTrue(stub.issued.contains(SimCredentials.getBuildCode(app, true) + user));
        assertNotNull(KeyPairStorage.loadKeyPair(app));

        // Results flow back from the inner screen to the outer one: progress to register here,
        // then register to status. The focus change comes before the dialog is read, because the
        // register screen acts when it regains focus.
        returnResult(register.get(), progressIntent, progress);
        register.windowFocusChanged(true);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.registration_successful_message),
                ((TextView) success.findViewById(R.id.message_view_message)).getText().toString());
        // Closing the dialog must finish the register screen, which returnResult asserts before
        // passing its result to status.
        success.findViewById(R.id.message_view_close_button).performClick();
        returnResult(status, registerIntent, register.get());
        assertNotNull(status.findViewById(R.id.coordinator));

        // no reboot: the start screen's own start scheduled the call home, whose sync brings the plans to Purchase
        ShadowLooper.idleMainLooper();
        // Runs the call-home job the start screen scheduled; its sync is what stores the plans the
        // purchase list shows.
        FreshApp.runCallHomeJob(app);
        ShadowChoreographer.setPaused(true); // as in MapTest: the map's frames run only as the clock moves
        // The purchase screen is reached through the map's menu as a user would reach it. Its one
        // "Day pass" row comes from the stub's data sync, not from a local insert.
        Activity purchase = MapTest.openFromMenu(MapTest.openMap(status), app.getString(R.string.menu_purchase_title));
        ViewGroup list = purchase.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Day pass", ((TextView) list.getChildAt(0).findViewById(R.id.package_name)).getText().toString());
        // The loading text must be hidden once the synced list is shown.
        assertFalse(purchase.findViewById(R.id.loading_text).isShown());
    }

    @Test
    public void declinedPermissionsEndOnTheBlockedScreenAndCloseTheApp() {
        // A local status is used here; the field stays null because registerUntilSmsSent is not
        // called.
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, launchIntent()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(status).getNextStartedActivityForResult();
        PermissionsInfoActivity info = Robolectric.buildActivity(PermissionsInfoActivity.class, asked.intent).setup().get();
        // Denied answers grant nothing on the shadow application, so the app still sees the
        // permissions as missing.
        answerPermissionPrompt(info, PackageManager.PERMISSION_DENIED);

        Intent blockedIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(PermissionsBlockedActivity.class.getName(), blockedIntent.getComponent().getClassName());
        PermissionsBlockedActivity blocked = Robolectric.buildActivity(PermissionsBlockedActivity.class, blockedIntent).setup().get();
        blocked.findViewById(R.id.cancel_button).performClick();
        // Results go back in reverse order of launch: blocked to info, then info to status, which
        // must then finish and so close the app.
        returnResult(info, blockedIntent, blocked);
        returnResult(status, asked.intent, info);
        assertTrue(status.isFinishing());
        assertFalse(AccuRoamPreferences.getBoolean(app, "registered"));
    }

    @Test
    public void notSubscribedAfterSmsAndPostIdShowsNoValidPlan() throws Exception {
        // Tells the stub to refuse registration with this reason; the setting lives only as long
        // as this test's stub.
        stub.settings.put("registration.refuse", "not_subscribed");
        deliverSms(registerUntilSmsSent());
        runNextService();

        // the refusal sends the app to POSTID over the cellular network it asks for
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Takes the first network callback the app registered and reports the network available;
        // iterator().next() throws if the app asked for none.
        ConnectivityManager.NetworkCallback cellular = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        cellular.onAvailable(connectivity.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        // A second service start follows the refusal and is run here in turn.
        runNextService();
        ShadowLooper.idleMainLooper();
        assertFalse(AccuRoamPreferences.getBoolean(app, "registered"));

        returnResult(register.get(), progressIntent, progress);
        register.windowFocusChanged(true);
        // With registration refused, the register screen starts NoValidPlanActivity when it
        // regains focus instead of showing a success dialog.
        Intent next = shadowOf(register.get()).getNextStartedActivity();
        assertEquals(NoValidPlanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void imsiOutsideAllowedPrefixClosesRegisterScreen() {
        // Only READ_PHONE_STATE is granted, so the screen can read the replacement subscriber ID
        // set on the next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("214011234567890");
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.imsi_not_allowed_dialog_msg),
                ((TextView) dialog.findViewById(R.id.message_view_message)).getText().toString());
        // Nothing is started while the dialog is up; the rejection stops the flow before the
        // welcome guide.
        assertNull(shadowOf(screen).getNextStartedActivity());

        dialog.findViewById(R.id.message_view_close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Launcher with no permission granted: the permissions screen, its prompt granted, then the register screen's
     * welcome guide and the bundled terms (loaded, with their link) accepted: the SMS the app sent.
     */
    private TextSmsParams registerUntilSmsSent() throws Exception {
        // Each screen is built by hand from the intent its caller recorded, since Robolectric
        // records started activities but does not launch them.
        status = Robolectric.buildActivity(StatusActivity.class, launchIntent()).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(status).getNextStartedActivityForResult();
        assertEquals(PermissionsInfoActivity.class.getName(), asked.intent.getComponent().getClassName());
        PermissionsInfoActivity info = Robolectric.buildActivity(PermissionsInfoActivity.class, asked.intent).setup().get();
        answerPermissionPrompt(info, PackageManager.PERMISSION_GRANTED);
        returnResult(status, asked.intent, info);

        registerIntent = shadowOf(status).getNextStartedActivity();
        // Left paused after setup, as it would be while the guide and terms cover it; it is
        // resumed once both results are back.
        register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().pause();
        Intent guideIntent = shadowOf(register.get()).getNextStartedActivity();
        WelcomeGuide guide = Robolectric.buildActivity(WelcomeGuide.class, guideIntent).setup().get();
        guide.findViewById(R.id.close_button).performClick();
        returnResult(register.get(), guideIntent, guide);

        Intent termsIntent = shadowOf(register.get()).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), termsIntent.getComponent().getClassName());
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, termsIntent).setup().get();
        WebView page = terms.findViewById(R.id.web_view);
        String termsUrl = "file:///android_asset/" + app.getString(R.string.terms_and_conditions_file);
        assertEquals(termsUrl, shadowOf(page).getLastLoadedUrl());
        // Opens the bundled asset directly to check that it exists and is not empty.
        try (InputStream text = app.getAssets().open(app.getString(R.string.terms_and_conditions_file))) {
            assertTrue(text.available() > 0);
        }
        // The shadow WebView records the URL without running its client, so onPageFinished is
        // called by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, termsUrl); // the page is shown
        TextView links = terms.findViewById(R.id.links);
        assertTrue(links.isShown());
        assertEquals(app.getString(R.string.terms_and_conds_text), links.getText().toString());
        // Exactly one link must be found in the text, and it must point at the configured EULA
        // URL.
        URLSpan[] link = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        assertEquals(1, link.length);
        assertEquals(app.getString(R.string.config_registration_eula_url), link[0].getURL());
        View accept = terms.findViewById(R.id.accept_button);
        assertTrue(accept.isShown() && accept.isEnabled());
        accept.performClick();
        returnResult(register.get(), termsIntent, terms);
        register.resume();

        // the screen's own probe of the internet check, on its timer, finds the app online (the button shows), and
        // the accepted terms go on to registration as the screen regains the focus
        View button = register.get().findViewById(R.id.register_view_register_button);
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, because the internet check
        // runs on a real timer. Each pass idles the main looper so the check's posted result can
        // update the button. The loop ends early once the button is shown and enabled; the assert
        // after it only requires it to be shown.
        for (int i = 0; i < 500 && !(button.isShown() && button.isEnabled()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(button.isShown());
        // Regaining focus with the terms accepted starts the progress screen; the register screen
        // is then paused while that screen covers it.
        register.windowFocusChanged(true);
        progressIntent = shadowOf(register.get()).getNextStartedActivity();
        register.pause();
        progress = Robolectric.buildActivity(RegistrationProgressActivity.class, progressIntent).setup().get();
        // The service run here is what sends the SMS recorded by the shadow SmsManager.
        runNextService();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private Intent launchIntent() {
        // The same intent the launcher would use, so StatusActivity starts as on a first launch.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The user presses the permissions screen's OK and answers the system prompt for all that it asks. */
    private void answerPermissionPrompt(PermissionsInfoActivity info, int answer) {
        View ok = info.findViewById(R.id.accept_button);
        assertTrue(ok.isShown() && ok.isEnabled());
        ok.performClick();
        // Holds the request the OK button made; its code and permission list are echoed back in
        // the answer below.
        ShadowActivity.PermissionsRequest prompt = shadowOf(info).getLastRequestedPermission();
        assertTrue(Arrays.asList(prompt.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)));
        // One answer per requested permission, all the same, because onRequestPermissionsResult
        // pairs the two arrays by index.
        int[] answers = new int[prompt.requestedPermissions.length];
        Arrays.fill(answers, answer);
        // Granting on the shadow application matters as well as the callback, since later
        // permission checks read the shadow's grants, not these answers.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
        }
        info.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, answers);
    }

    /** The network takes the SMS to the shortcode's server, then reports it sent. */
    private void deliverSms(TextSmsParams sms) throws Exception {
        // Posts a form body with source, destination and URL-encoded text to the stub's /sms
        // endpoint; the bare MSISDN as source is how the stub knows the device.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + StubServer.PORT + "/sms").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("source=" + MSISDN + "&destination=" + sms.getDestinationAddress()
                    + "&text=" + URLEncoder.encode(sms.getText(), "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
        // Fires the SMS's sent intent with RESULT_OK as the system would; idling the looper lets
        // its receiver run before the test goes on.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private void runNextService() {
        // getNextStartedService removes the intent it returns, so each call handles the next start
        // in order, and it fails if that start is not RegistrationService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), intent.getComponent().getClassName());
        // Creates the IntentService and runs its work for this intent at once on the test thread.
        Robolectric.buildIntentService(RegistrationService.class, intent).create().handleIntent();
    }

    private static void returnResult(Activity caller, Intent request, Activity called) {
        // The called screen must have finished itself; its result code and data are then delivered
        // to the caller against the original request.
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }
}
