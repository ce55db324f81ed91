/*
 * Drives the device-registration screen. On resume it polls connectivity every five seconds
 * through ProbeTask, then either shows the register button or starts a registration that was
 * deferred until the device was online. Registration either hands an encoded credential to the
 * default SMS app or opens RegistrationProgressActivity directly. Results from the terms, welcome
 * guide, PIN, progress and sign-up screens arrive in onActivityResult, which mostly records a
 * PendingAction. onWindowFocusChanged carries that action out once the window is focused again.
 * handleRegistrationResult is the shared exit: it finishes with the result on success, or routes a
 * failure to a dialog or a follow-up screen.
 */
package com.talrovel.client.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.wispr.WisprAuthenticator;
import com.talrovel.accuroam.core.wispr.WisprCallback;
import com.talrovel.accuroam.core.protocol.EncodedCredential;
import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.activities.EtsRegisterAskActivity;
import com.talrovel.client.activities.EtsRegisterDeviceWebViewActivity;
import com.talrovel.client.activities.NoValidPlanActivity;
import com.talrovel.client.activities.PinRequestActivity;
import com.talrovel.client.activities.RegistrationProgressActivity;
import com.talrovel.client.activities.TermsAndConditionsActivity;
import com.talrovel.client.activities.TryAgainSendSMSActivity;
import com.talrovel.client.activities.WelcomeGuide;
import com.talrovel.client.activities.ui.WebViewMessageDialog;
import com.talrovel.client.common.activities.ui.CheckEmailDialog;
import com.talrovel.client.common.activities.ui.EmailClientChooser;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the layout and the prepareRegistration hook. The views looked up in onResume
 * (the requires-data text, the register button, the top view) must exist, because their lookups
 * are not guarded.
 */
public abstract class AbstractRegisterActivity extends AppCompatActivity {

    public static final String LOG_TAG = AccuRoamPreferences.getTag(AbstractRegisterActivity.class);

    /**
     * Work deferred from onActivityResult until the window regains focus. Only one action is held
     * at a time, so a later assignment replaces an earlier one.
     */
    private enum PendingAction {
        NONE,
        CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS,
        SHOW_REGISTRATION_DIALOG_FAILURE,
        SHOW_REGISTRATION_DIALOG_SUCCESS,
        SHOW_SOC_SIGNUP_REQUEST,
        SHOW_ETS_INSTALL_TOKEN_NEEDED,
        SHOW_ETS_MAX_DEVICES_REACHED,
        SHOW_MAINTENANCE_MESSAGE,
    }

    /**
     * Constants indicating reason for registration failure.
     */
    public enum FailureReason {

        /**
         * Each constant's ordinal is the integer carried in the "reason" extra, and
         * handleRegistrationResult indexes values() with it: UNKNOWN is 0,
         * TERMS_AND_CONDITIONS_DECLINED is 7, SOC_DECLINED is 8, and FAILED_SERVER_MAINTENANCE is
         * 14. Reordering the constants changes how stored reasons decode.
         */
        UNKNOWN(R.string.registration_failed_generic),
        NO_SIM_CARD_PRESENT(R.string.registration_failed_no_sim_card_present),
        MESSAGE_SMS_SEND_ERROR(R.string.registration_failed_message_sms_send),
        MESSAGE_REGISTRATION_FAILED_GENERIC(R.string.registration_failed_generic),
        MESSAGE_SERVER_RESPONSE_FIXED_FAILURE(R.string.registration_failed_generic),
        MESSAGE_KEY_GENERATION_FAILED(R.string.registration_failed_protocol_or_storage_error),
        MESSAGE_KEY_STORAGE_FAILED(R.string.registration_failed_protocol_or_storage_error),
        TERMS_AND_CONDITIONS_DECLINED(R.string.registration_failed_terms_and_conditions_declined),
        SOC_DECLINED(R.string.registration_failed_soc_declined),
        FAILED_SERVER_RESPONSE_RETRIEVEL(R.string.registration_failed_server_response_retrival),
        FAILED_PROTOCOL_OR_STORAGE(R.string.registration_failed_protocol_or_storage_error),
        FAILED_SERVICE_UNAVAILABLE(R.string.registration_failed_service_unavailable),
        /**
         * A resource id of 0 marks reasons with no fixed string. For these, the failure dialog
         * uses the server's "message" extra instead of calling getString.
         */
        FAILED_SERVER_ERROR_TEXT(0),
        FAILED_SERVER_ERROR_CODE(R.string.registration_failed_generic_with_result_code),
        FAILED_SERVER_MAINTENANCE(0);

        private int messageResId;

        FailureReason(int messageResId) {
            this.messageResId = messageResId;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so each must
     * stay distinct.
     */
    private static final int REQUEST_CODE_TERMS_AND_CONDITIONS = 768;
    private static final int REQUEST_CODE_REGISTRATION_PROGRESS = 1024;
    private static final int REQUEST_CODE_SOC_SIGNUP_REQUIRED = 1792;
    private static final int REQUEST_CODE_ACCEPT_TERMS_AND_CONDITIONS = 3072;
    private static final int REQUEST_CODE_TRY_AGAIN_SEND_SMS = 3328;
    private static final int REQUEST_CODE_SOC_SIGNUP = 3584;
    private static final int REQUEST_CODE_PIN_REQUEST = 3840;
    private static final int REQUEST_CODE_ETS_INSTALL_TOKEN = 4098;
    private static final int REQUEST_CODE_WELCOME_GUIDE = 4099;
    private static final int REQUEST_CODE_ETS_MAX_DEVICES = 4100;
    private static final int REQUEST_CODE_SEND_REGISTRATION = 4608;

    /**
     * Custom result codes from child screens. They sit far above RESULT_OK (-1) and
     * RESULT_CANCELED (0), so they cannot collide with the standard results.
     */
    private static final int RESULT_TERMS_POSTPONED = 10001;
    private static final int RESULT_CLOSE_APP = 10002;
    private static final int RESULT_SHOW_WELCOME_GUIDE = 10003;

    /**
     * Server reason codes compared against the "reason" extra in terms-first mode. That mode
     * branches on the raw code rather than mapping it to FailureReason.
     */
    private static final int REASON_SERVER_MAINTENANCE = 251;
    private static final int REASON_ETS_MAX_DEVICES_REACHED = 252;
    private static final int REASON_ETS_INSTALL_TOKEN_NEEDED = 253;
    private static final int REASON_USER_NOT_SUBSCRIBED = 254;

    /**
     * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
     */
    private static final int DIALOG_REGISTRATION_FAILED = 12345;
    private static final int DIALOG_REGISTRATION_SUCCESSFUL = 123456;
    private static final int DIALOG_UNINSTALL = 123458;
    private static final int DIALOG_IMSI_NOT_ALLOWED = 123469;


    /**
     * Loaded in onCreate from the stored internet-check result. ProbeTask reads the same
     * preference itself rather than using this field.
     */
    private SsidMatcher prefs;

    /**
     * Set by handleRegistrationResult outside terms-first mode, and read by the failure dialog to
     * pick its message. While null, the dialog shows the generic text.
     */
    private FailureReason failureReason;
    private int resultCode = Activity.RESULT_CANCELED;

    /**
     * Carries the "reason" and "message" extras for the outcome. It is replaced by the child's
     * data Intent after a failed progress screen, so it can become null.
     */
    private Intent resultIntent = new Intent();
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * True until the terms screen has been shown or answered. This stops onResume from opening the
     * terms screen again on every resume.
     */
    private boolean termsPending = true;

    private Button registerButton = null;
    private TextView requiresDataView = null;

    /**
     * Created in onResume only while the device is unregistered, and cancelled and nulled in
     * onPause, so probing runs only while the screen is in front.
     */
    private Timer onlineTimer = null;
    private TimerTask onlineCheckTask = null;
    /**
     * Written by ProbeTask from a background thread and read on the main thread to decide whether
     * a pending registration may go ahead.
     */
    private boolean online = false;
    /**
     * Set in onCreate when auto-registration is due but the device is offline. ProbeTask clears it
     * and registers on the first successful probe.
     */
    private boolean registerWhenOnline = false;

    /**
     * Set when registration was not started automatically. Subclasses read it through
     * isRegistrationDeferred.
     */
    private boolean deferred = false;
    /**
     * Set after the SMS app is launched, so the next onResume starts the progress screen instead
     * of polling connectivity.
     */
    private boolean returnFromSmsSend = false;

    /**
     * Keeps the notice in showEmailShutdownNotice to once per activity instance. onResume calls
     * that method on every resume.
     */
    private boolean emailNoticeShown = false;

    private String userAgent = "";
    private String deviceIdentifier = "";

    private HttpClient httpProbe = null;
    /**
     * Defaults to 20000 ms until onCreate replaces it with the configured HTTP timeout.
     */
    int httpTimeout = 20000;

    /**
     * May be called from the probe's worker thread, so the view changes are posted to the UI
     * thread.
     */
    private void showRegisterButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requiresDataView.setVisibility(View.GONE);
                registerButton.setEnabled(true);
                registerButton.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Like showRegisterButton, this posts to the UI thread. It is the opposite state: it disables
     * and hides the button and shows the requires-data text.
     */
    private void showRequiresDataView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requiresDataView.setVisibility(View.VISIBLE);
                registerButton.setEnabled(false);
                registerButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Checks whether there is a network connection and, if so, whether the probe URL can be reached.
     */
    private void testForOnline() {
        // Runs on the Timer thread every five seconds. A network connection alone is not enough,
        // so the reachability probe decides whether online becomes true.
        if (WifiUtils.isConnectionOnline(this)) {

            new ProbeTask().execute();

        } else {

            // Got no network connection
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "testForOnline: no network connection");
            }

            // With no connection at all, the device is marked offline without probing. A pending
            // registration stays pending until a later tick succeeds.
            online = false;
            showRequiresDataView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Most branches only record a PendingAction, because dialogs and new screens are started
        // from onWindowFocusChanged once this activity is focused again.
        switch (requestCode) {

            case REQUEST_CODE_TERMS_AND_CONDITIONS:

                // In the local-terms flavor, RESULT_SHOW_WELCOME_GUIDE opens the welcome guide
                // with back closing the app. The code then continues into the accepted path below,
                // because that result is not treated as a refusal.
                if (resultCode == RESULT_SHOW_WELCOME_GUIDE && FeatureFlags.isLocalTermsFlavor(this)) {
                    Intent welcomeGuideIntent = new Intent(this, WelcomeGuide.class);
                    welcomeGuideIntent.putExtra("CLOSE_APP_ON_BACK", true);
                    startActivityForResult(welcomeGuideIntent, REQUEST_CODE_WELCOME_GUIDE);
                }
                // Any result other than OK or show-welcome-guide counts as not accepted. Postponed
                // only clears the pending action, close-app ends the activity, and anything else
                // is recorded as a decline (reason 7) and reported.
                if (resultCode != Activity.RESULT_OK && resultCode != RESULT_SHOW_WELCOME_GUIDE) {
                    if (resultCode == RESULT_TERMS_POSTPONED) {
                        pendingAction = PendingAction.NONE;
                    } else if (resultCode == RESULT_CLOSE_APP) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        this.resultCode = Activity.RESULT_CANCELED;
                        if (resultIntent != null)
                            resultIntent.putExtra("reason", FailureReason.TERMS_AND_CONDITIONS_DECLINED.ordinal());
                        handleRegistrationResult();
                    }
                    break;
                }
                // Terms are accepted here. Whether registration then runs on the next focus
                // depends on the flavor: the email flavor always runs it, local-terms runs it only
                // when the send-SMS step is hidden, and other builds run it unless terms were
                // shown before registration.
                termsPending = false;
                if (FeatureFlags.isEmailFlavor(this)) {
                    pendingAction = PendingAction.CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS;
                } else if (FeatureFlags.isLocalTermsFlavor(this)) {
                    if (AccuRoamPreferences.isSendRegistrationSmsHidden(this)) {
                        pendingAction = PendingAction.CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS;
                    } else {
                        pendingAction = PendingAction.NONE;
                    }
                } else {
                    if (com.talrovel.client.FeatureFlags.showsTermsAndConditionsFirst(this)) {
                        // User has just accepted T&Cs
                        pendingAction = PendingAction.NONE;
                    } else
                        pendingAction = PendingAction.CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS;
                }
                break;

            case REQUEST_CODE_ACCEPT_TERMS_AND_CONDITIONS:
                // A refusal reopens the full terms screen under REQUEST_CODE_TERMS_AND_CONDITIONS,
                // so the user is asked again rather than failed at once.
                this.resultCode = resultCode;
                if (resultCode == Activity.RESULT_OK) {
                    // User has just accepted T&Cs

                    pendingAction = PendingAction.NONE;
                    termsPending = false;

                } else {
                    Intent termsIntent = new Intent(this, TermsAndConditionsActivity.class);
                    startActivityForResult(termsIntent, REQUEST_CODE_TERMS_AND_CONDITIONS);
                }
                break;

            case REQUEST_CODE_PIN_REQUEST:
                // After a successful PIN entry, registration resumes on the next window focus. A
                // failed or cancelled PIN leaves nothing pending.
                this.resultCode = resultCode;
                if (resultCode == Activity.RESULT_OK) {
                    // Registration continues once the window has focus again
                    pendingAction = PendingAction.CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS;
                }
                break;

            case REQUEST_CODE_REGISTRATION_PROGRESS:
                this.resultCode = resultCode;
                // On failure, the data extras choose the follow-up. Sign-up, install-token and
                // max-devices become pending screens. A failure with none of these keys is
                // reported directly with the child's data, and a null data becomes
                // FailureReason.UNKNOWN.
                if (resultCode == Activity.RESULT_OK) {
                    // Success dialog is shown once the window has focus again.
                    pendingAction = PendingAction.SHOW_REGISTRATION_DIALOG_SUCCESS;
                } else {
                    if (data != null && data.hasExtra("signUpToSocRequired")) {
                        pendingAction = PendingAction.SHOW_SOC_SIGNUP_REQUEST;
                    } else if (data != null && data.hasExtra("serverMaintenance")) {
                        pendingAction = PendingAction.SHOW_MAINTENANCE_MESSAGE;
                        // handleRegistrationResult runs right after and sets pendingAction itself,
                        // so the value chosen on the line above is replaced.
                        resultIntent = data;
                        handleRegistrationResult();
                    } else if (data != null && data.hasExtra("etsInstallTokenNeeded")) {
                        pendingAction = PendingAction.SHOW_ETS_INSTALL_TOKEN_NEEDED;
                    } else if (data != null && data.hasExtra("etsMaxDevicesReached")) {
                        pendingAction = PendingAction.SHOW_ETS_MAX_DEVICES_REACHED;
                    } else {
                        resultIntent = data;
                        handleRegistrationResult();
                    }
                }
                break;

            case REQUEST_CODE_SOC_SIGNUP_REQUIRED:
                this.resultCode = resultCode;
                // Declining the sign-up request is reported as SOC_DECLINED (ordinal 8). Accepting
                // it only records the result code.
                if (resultCode != Activity.RESULT_OK) {
                    this.resultCode = Activity.RESULT_CANCELED;
                    if (resultIntent != null)
                        resultIntent.putExtra("reason", FailureReason.SOC_DECLINED.ordinal());
                    handleRegistrationResult();
                }
                break;

            case REQUEST_CODE_SOC_SIGNUP:
                // The sign-up, install-token and max-devices screens end this activity whatever
                // they return.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case REQUEST_CODE_SEND_REGISTRATION:
                // An OK result sends the registration SMS. Any other result cancels and closes the
                // activity.
                if (resultCode == Activity.RESULT_OK) {
                    sendRegistrationSms();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

            case REQUEST_CODE_ETS_INSTALL_TOKEN:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case REQUEST_CODE_WELCOME_GUIDE:
                // Close-app ends the activity. Otherwise the local-terms flavor moves on to the
                // bundled terms, whose result arrives in the terms case above.
                if (resultCode == RESULT_CLOSE_APP) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                }
                if (FeatureFlags.isLocalTermsFlavor(this)) {
                    Intent eulaIntent = new Intent(this, TermsAndConditionsActivity.class);
                    eulaIntent.putExtra("LOAD_LOCAL_FILES", true);
                    eulaIntent.putExtra("LOAD_LOCAL_FILES", true);
                    startActivityForResult(eulaIntent, REQUEST_CODE_TERMS_AND_CONDITIONS);
                }
                break;

            case REQUEST_CODE_ETS_MAX_DEVICES:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case REQUEST_CODE_TRY_AGAIN_SEND_SMS:
                this.resultCode = resultCode;
                // A retry sends again only when the send-SMS step is hidden. In every case the
                // pending action is cleared so nothing fires on the next focus.
                if (resultCode == Activity.RESULT_OK && AccuRoamPreferences.isSendRegistrationSmsHidden(this)) {
                    sendRegistrationSms();
                }
                pendingAction = PendingAction.NONE;
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);

    } // onAttachedToWindow()

    /***
     * Overrides IMSI and MSISDN if they are configured.
     */
    private void overrideImsiAndMsisdn() {
        // An empty configured value means no override, so only non-empty IMSI and MSISDN values
        // replace what the registration service uses.
        String override = SimCredentials.getConfiguredImsi(this);
        if (!override.isEmpty()) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Override IMSI to " + override);
            }
            RegistrationService.setManualImsi(this, override);
        }
        override = SimCredentials.getConfiguredMsisdn(this);
        if (!override.isEmpty()) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Override MSISDN to " + override);
            }
            RegistrationService.setManualMsisdn(this, override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches HTTP settings and the version name from preferences. ProbeTask reads these same
        // preferences again for each probe.
        httpTimeout = AccuRoamPreferences.getConfigInt(this, ConfigKey.CONFIG_HTTP_TIMEOUT);
        userAgent = AccuRoamPreferences.getStringOrNull(this, "config_http_client_user_agent");
        prefs = AccuRoamPreferences.getInternetCheckResult(this);
        deviceIdentifier = AccuRoamPreferences.getAppVersionName(this);

        // A disallowed IMSI prefix stops setup here. The overrides, the welcome guide and
        // auto-registration are skipped, and the dialog's close button finishes the activity.
        if (FeatureFlags.restrictsImsiPrefix(this) && !SimCredentials.checkImsiPrefix(this, getString(R.string.allowed_imsi_prefix))) {
            // IMSI not allowed
            if (!isFinishing()) {
                showDialog(DIALOG_IMSI_NOT_ALLOWED);
            }
            return;
        }

        // Applied before any registration path runs, so a configured IMSI or MSISDN is in place
        // when the credential is built.
        overrideImsiAndMsisdn();

        // The "registering" flag is set by startRegistrationProgress. Once a registration has
        // started, the welcome guide and the configuration screen are no longer forced on launch.
        if (!AccuRoamPreferences.getBoolean(this, "registering") && FeatureFlags.isAlwaysShowWelcomeGuide(this)) {
            Intent welcomeGuideIntent = new Intent(this, WelcomeGuide.class);
            if (FeatureFlags.isLocalTermsFlavor(this))
                welcomeGuideIntent.putExtra("CLOSE_APP_ON_BACK", true);
            startActivityForResult(welcomeGuideIntent, REQUEST_CODE_WELCOME_GUIDE);
        }

        if (!AccuRoamPreferences.getBoolean(this, "registering") && FeatureFlags.isAlwaysShowConfigScreen(this)) {
            Intent intent = new Intent(this, TestConfigurationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // If auto-registration is off, registration waits for the user, and the email flavor is
        // never marked deferred. Otherwise registration starts now if online. online starts false
        // and only ProbeTask sets it, so a fresh instance sets registerWhenOnline and registers on
        // the first successful probe.
        if (pendingAction != PendingAction.NONE || !com.talrovel.client.FeatureFlags.isAutoRegistrationEnabled(this)) {
            if (!FeatureFlags.isEmailFlavor(this)) {
                deferred = true;
            }
        } else {
            if (online) {
                sendRegistrationSms();
            } else {
                // We need online access to send an SMS, so defer until online
                registerWhenOnline = true;
            }
        }
    }

    /**
     * Lets subclasses know that registration was not started automatically in onCreate.
     */
    protected boolean isRegistrationDeferred() {
        return deferred;
    }

    private void openConfiguration() {
        Intent intent = new Intent(this, TestConfigurationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "onPause");
        }

        // Stop the connectivity checks
        if (onlineTimer != null) {
            // Cancels both the timer and its task, then drops the references so onResume can
            // create fresh ones. A cancelled Timer cannot be scheduled again.
            onlineTimer.cancel();
        }
        if (onlineCheckTask != null) {
            onlineCheckTask.cancel();
        }
        onlineTimer = null;
        onlineCheckTask = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, but emailNoticeShown limits it to one notice per instance.
        showEmailShutdownNotice();


        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "onResume");
        }


        // The same IMSI check as onCreate. Returning early leaves the views unbound and the probe
        // timer unstarted.
        if (FeatureFlags.restrictsImsiPrefix(this) && !SimCredentials.checkImsiPrefix(this, getString(R.string.allowed_imsi_prefix))) {
            // IMSI not allowed
            if (!isFinishing()) {
                showDialog(DIALOG_IMSI_NOT_ALLOWED);
            }
            return;
        }

        // Opens the terms before anything else in terms-first builds, unless they were already
        // accepted. termsPending is cleared right away so a later resume does not open them a
        // second time.
        if (com.talrovel.client.FeatureFlags.showsTermsAndConditionsFirst(this) && termsPending && !AccuRoamPreferences.getBoolean(this, "termsAndConditionsAccepted")) {
            Intent termsIntent = new Intent(this, TermsAndConditionsActivity.class);
            startActivityForResult(termsIntent, REQUEST_CODE_TERMS_AND_CONDITIONS);
            termsPending = false;
        }

        // The animated logo is loaded only when the layout has a webview. Otherwise the cast or
        // the load throws, and the exception is ignored.
        try {
            WebView logoWebview = (WebView) findViewById(R.id.webview);
            logoWebview.loadUrl("file:///android_asset/webpages/animated_logo.html");
        } catch (Exception e) {
            // animated logo may not be present
        }

        // Binds the views used by showRegisterButton and showRequiresDataView. They are looked up
        // again on each resume.
        requiresDataView = (TextView) findViewById(R.id.register_view_requires_data);
        requiresDataView.setVisibility(View.GONE);

        registerButton = (Button) findViewById(R.id.register_view_register_button);
        registerButton.setEnabled(true);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabling the button blocks double taps. showRegisterButton turns it back on
                // after the next successful probe.
                view.setEnabled(false);
                // The subclass hook runs before any registration route is chosen.
                prepareRegistration();

                // PIN registration goes through PinRequestActivity, and registration then
                // continues from onActivityResult. Local-terms builds send straight away, because
                // their terms are handled elsewhere.
                if (AccuRoamPreferences.usesPinRegistration(AbstractRegisterActivity.this)) {
                    Intent pinIntent = new Intent(AbstractRegisterActivity.this, PinRequestActivity.class);
                    startActivityForResult(pinIntent, REQUEST_CODE_PIN_REQUEST);
                } else {
                    if (FeatureFlags.isLocalTermsFlavor(AbstractRegisterActivity.this)) {
                        sendRegistrationSms();
                    } else {
                        boolean showEula = FeatureFlags.showEulaTerms(AbstractRegisterActivity.this);
                        boolean termsFirst = com.talrovel.client.FeatureFlags.showsTermsAndConditionsFirst(AbstractRegisterActivity.this);
                        // The EULA is shown here only when it is enabled and was not already shown
                        // before registration. Its result then decides whether registration runs.
                        if (showEula && !termsFirst) {
                            Intent eulaIntent = new Intent(AbstractRegisterActivity.this, TermsAndConditionsActivity.class);
                            if (FeatureFlags.isLocalTermsFlavor(AbstractRegisterActivity.this))
                                eulaIntent.putExtra("LOAD_LOCAL_FILES", true);
                            startActivityForResult(eulaIntent, REQUEST_CODE_TERMS_AND_CONDITIONS);
                        } else if (!AccuRoamPreferences.isEmailRegistration(AbstractRegisterActivity.this) && RegistrationService.canSendSmsOverHttp(AbstractRegisterActivity.this)) {
                            // SMS-over-HTTP registration without email needs an MSISDN. This
                            // message sends the user to the configuration screen instead of
                            // registering.
                            new MessageDialog(AbstractRegisterActivity.this, R.string.register_view_require_msisdn_title, R.string.register_view_require_msisdn, R.string.button_okay) {
                                @Override
                                protected void onClosed() {
                                    openConfiguration();
                                }
                            }.show();
                        } else {
                            // No EULA step and no MSISDN requirement, so registration starts now.
                            sendRegistrationSms();
                        }
                    }
                }
            }
        });

        try {
            ImageButton configureUrlsButton = (ImageButton) findViewById(R.id.configure_urls_button);
            configureUrlsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConfiguration();
                }
            });
        } catch (Exception e) {
            // configure urls button may not be defined for some apps
        }

        FontLoader.applyFont(findViewById(R.id.register_view_top), getAssets());

        try {
            getSupportActionBar().hide();
        }
        catch  (Exception e) {
            // not available in every layout
        }



        // Coming back from the SMS app starts the progress screen, which then learns the server's
        // verdict. Returning here also skips the probe timer.
        if (returnFromSmsSend) {
            // Returning from the SMS app - continue with the registration progress
            returnFromSmsSend = false;

            startRegistrationProgress();
            return;
        }

        // Probing only runs for an unregistered device.
        if (!AccuRoamPreferences.getBoolean(this, "registered")) {

            onlineTimer = new Timer();
            onlineCheckTask = new TimerTask() {
                @Override
                public void run() {
                    AbstractRegisterActivity.this.testForOnline();
                }
            };

            // The first probe runs at once, then every 5000 ms until onPause cancels the timer.
            onlineTimer.scheduleAtFixedRate(onlineCheckTask, 0L, 5000L);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Actions run only when focus is gained, because showing dialogs or starting screens while
        // another activity has focus would be premature.
        if (hasFocus && pendingAction != PendingAction.NONE) {
            PendingAction serviceCall = pendingAction;
            // The action is cleared before it runs, so a new action set during it (for example by
            // handleRegistrationResult) is kept rather than wiped.
            pendingAction = PendingAction.NONE;
            switch (serviceCall) {
                case CALL_REGISTRATION_WITH_ACCEPTED_TERMS_AND_CONDITIONS:
                    // If the device is offline, the registration request is dropped, since
                    // pendingAction is already NONE.
                    if (online)
                        sendRegistrationSms();
                    break;

                case SHOW_REGISTRATION_DIALOG_SUCCESS:
                    // The popup is skipped in terms-first builds or when the success popup is off.
                    // In that case the result is passed back at once.
                    boolean skipSuccessPopup = com.talrovel.client.FeatureFlags.showsTermsAndConditionsFirst(this) || !com.talrovel.client.FeatureFlags.showsRegistrationSuccessPopup(this);
                    if (skipSuccessPopup) {
                        handleRegistrationResult();
                    } else {
                        if (!isFinishing()) {
                            showDialog(DIALOG_REGISTRATION_SUCCESSFUL);
                        }
                    }
                    break;

                case SHOW_REGISTRATION_DIALOG_FAILURE:
                    if (!isFinishing()) {
                        showDialog(DIALOG_REGISTRATION_FAILED);
                    }
                    break;

                case SHOW_SOC_SIGNUP_REQUEST:

                    showSocSignupRequest();
                    break;

                case SHOW_ETS_INSTALL_TOKEN_NEEDED:

                    showEtsInstallTokenExpired();
                    break;

                case SHOW_ETS_MAX_DEVICES_REACHED:

                    showEtsMaxDevicesReached();
                    break;

                case SHOW_MAINTENANCE_MESSAGE:

                    showMaintenanceMessage();
                    break;
            }
        }
    }

    /**
     * Called from the register button's click handler before the PIN, EULA or SMS route is chosen.
     */
    protected abstract void prepareRegistration();

    private void startRegistrationProgress() {
        // The "registering" flag persists in preferences. onCreate checks it to skip the forced
        // welcome and configuration screens.
        AccuRoamPreferences.setBoolean(this, "registering", true);
        Intent progressIntent = new Intent();
        progressIntent.setClass(this, RegistrationProgressActivity.class);
        startActivityForResult(progressIntent, REQUEST_CODE_REGISTRATION_PROGRESS);
    }

    private void sendRegistrationSms() {
        // The SMS step runs only when it is not hidden and the registration service needs it.
        // Otherwise the progress screen starts directly.
        boolean isSmsRegistration = !AccuRoamPreferences.isSendRegistrationSmsHidden(this) &&
                RegistrationService.isSmsRegistrationRequired(this);
        if (isSmsRegistration) {
            // resultIntent may have been replaced by a null child result, so it is recreated
            // before reasons are stored in it.
            if (resultIntent == null) {
                resultIntent = new Intent();
            }

            try {
                EncodedCredential encodedCredential = RegistrationService.prepareRegistrationState(this);

                Intent smsIntent = new Intent(Intent.ACTION_SEND);
                // The combined credential becomes the SMS text. It is put under both EXTRA_TEXT
                // and "sms_body" so apps reading either key get it.
                String registrationMessage = encodedCredential.getCombined();
                // The service number is given both as an smsto: URI and as the "address" extra.
                smsIntent.setData(Uri.parse("smsto:" + RegistrationService.getSmsNumber(this)));
                smsIntent.putExtra("address", RegistrationService.getSmsNumber(this));
                smsIntent.setType("text/plain");
                smsIntent.putExtra(Intent.EXTRA_TEXT, registrationMessage);
                smsIntent.putExtra("sms_body", registrationMessage);
                smsIntent.putExtra("exit_on_sent", true);
                // When a default SMS app exists, the intent targets it. This avoids a chooser and
                // keeps the send in that app.
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
                if (defaultSmsPackageName != null) {
                    // That limits to the default SMS app
                    smsIntent.setPackage(defaultSmsPackageName);
                }

                // The SMS app is launched only if some activity can handle the intent. Otherwise
                // the failure is recorded as MESSAGE_SMS_SEND_ERROR.
                if (smsIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(smsIntent);
                    // Set after launch so the next onResume continues with
                    // startRegistrationProgress.
                    returnFromSmsSend = true;
                } else {
                    // The ordinal comes from RegistrationService.RegistrationResultCode but is
                    // decoded with FailureReason.values(), so both enums must keep the same order.
                    resultIntent.putExtra("reason", RegistrationService.RegistrationResultCode.MESSAGE_SMS_SEND_ERROR.ordinal());
                    resultCode = Activity.RESULT_CANCELED;
                    handleRegistrationResult();
                }
            } catch (Exception e) {
                // prepareRegistrationState throws ServiceException without declaring it; anything
                // else goes on up.
                if (!(e instanceof ServiceException)) {
                    // Only ServiceException is handled as a missing SIM. Any other exception
                    // propagates unchanged.
                    throw e;
                }
                // No SIM card
                resultIntent.putExtra("reason", RegistrationService.RegistrationResultCode.NO_SIM_CARD_PRESENT.ordinal());
                resultCode = Activity.RESULT_CANCELED;
                handleRegistrationResult();
            }

        } else {
            // Non-SMS registration goes straight to RegistrationProgressActivity. Its result
            // arrives under REQUEST_CODE_REGISTRATION_PROGRESS.
            startRegistrationProgress();
        }
    }

    private void showMaintenanceMessage() {
        // Reads the server text from resultIntent. This assumes that intent still holds the
        // failing result.
        String message = resultIntent.getStringExtra("message");
        ToastUtils.showToast(this, message, Toast.LENGTH_LONG);
    }

    private void showEmailShutdownNotice() {

        // Shows a fixed notice with a single OK button, once per activity instance. The flag is
        // set before the dialog is built.
        if (!emailNoticeShown) {
            emailNoticeShown = true;
            AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(this);
            String message = "O servico Telora Roam Wi-fi sera extinto em 30/06. Para continuar conectado e aproveitar mais sua viagem acesse telora.example/roam e conheca Diaria Telora Roam.";
            String title = "Telora Roam WI-FI";
            noticeBuilder.setMessage(message);
            noticeBuilder.setTitle(title);
            noticeBuilder.setPositiveButton("OK", null);
            noticeBuilder.setCancelable(true);
            AlertDialog notice = noticeBuilder.create();
            notice.show();
        }
    }

    /**
     * The common end point for every outcome. Success finishes the activity with the result. A
     * failure leaves the activity open and queues or starts whatever should follow.
     */
    private void handleRegistrationResult() {
        // resultCode is whatever the last child screen or local failure stored. RESULT_OK hands
        // resultIntent back to the caller.
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, resultIntent);
            finish();
        } else {

            // By default the failure dialog appears on the next focus. The branches below either
            // replace this or only fill in failureReason for that dialog.
            pendingAction = PendingAction.SHOW_REGISTRATION_DIALOG_FAILURE;

            // With no result data, the failure dialog shows the generic message for UNKNOWN.
            if (resultIntent == null) {
                failureReason = FailureReason.UNKNOWN;
            } else {
                // Terms-first builds branch on the raw server reason code, with 0 when missing.
                // Other builds map the reason through FailureReason.values(): a missing reason
                // gives UNKNOWN, and 7 gives TERMS_AND_CONDITIONS_DECLINED.
                if (com.talrovel.client.FeatureFlags.showsTermsAndConditionsFirst(this)) {
                    pendingAction = PendingAction.NONE;
                    // Reason 254 opens NoValidPlanActivity, whose return finishes this activity.
                    // Reasons 251, 253 and 252 show maintenance text or the matching device
                    // screen.
                    if (resultIntent.getIntExtra("reason", 0) == REASON_USER_NOT_SUBSCRIBED) {
                        Intent intent = new Intent(this, NoValidPlanActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (AppLog.debugEnabled ) {
                            AppLog.logDebug(LOG_TAG, "Server says user needs to sign up for service - showing NoValidPlanActivity");
                        }
                        startActivityForResult(intent, REQUEST_CODE_SOC_SIGNUP);
                    } else if (resultIntent.getIntExtra("reason", 0) == REASON_SERVER_MAINTENANCE) {
                        if (AppLog.debugEnabled ) {
                            AppLog.logDebug( LOG_TAG, "Server says to show maintenance message");
                        }
                        showMaintenanceMessage();
                    } else if (resultIntent.getIntExtra("reason", 0) == REASON_ETS_INSTALL_TOKEN_NEEDED) {
                        showEtsInstallTokenExpired();
                    } else if (resultIntent.getIntExtra("reason", 0) == REASON_ETS_MAX_DEVICES_REACHED) {
                        showEtsMaxDevicesReached();
                    } else {
                        if (AppLog.debugEnabled ) {
                            AppLog.logDebug( LOG_TAG, "Defaulting to TryAgain activity");
                        }
                        // Any other terms-first failure offers a retry. Its result is handled
                        // under REQUEST_CODE_TRY_AGAIN_SEND_SMS.
                        Intent intent = new Intent(this, TryAgainSendSMSActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_TRY_AGAIN_SEND_SMS);
                    }
                } else
                failureReason = FailureReason.values()[resultIntent.getIntExtra("reason", 0)];
            }
        }
    }

    /**
     * The sign-up screen is started for a result because its return closes this activity.
     */
    private void showSocSignupRequest() {
        Intent intent = new Intent(this, NoValidPlanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_SOC_SIGNUP);
    }

    /**
     * Opens the device-registration prompt with the install-token-expired type passed as an
     * ordinal. Its return finishes this activity.
     */
    private void showEtsInstallTokenExpired() {
        Intent intent = new Intent(this, EtsRegisterAskActivity.class);
        intent.putExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE", EtsRegisterDeviceWebViewActivity.WebViewType.ETS_INSTALL_TOKEN_EXPIRED.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_ETS_INSTALL_TOKEN);
    }

    /**
     * Same screen as showEtsInstallTokenExpired, but with the max-devices type. Its return also
     * ends this activity.
     */
    private void showEtsMaxDevicesReached() {
        Intent intent = new Intent(this, EtsRegisterAskActivity.class);
        intent.putExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE", EtsRegisterDeviceWebViewActivity.WebViewType.ETS_MAX_DEVICES_REACHED.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_ETS_MAX_DEVICES);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs requested with showDialog. Unknown ids fall through to the
        // platform default.
        switch (id) {

            case DIALOG_IMSI_NOT_ALLOWED:
                return new MessageDialog(this,
                        R.string.imsi_not_allowed_dialog_title,
                        R.string.imsi_not_allowed_dialog_msg,
                        R.string.imsi_not_allowed_dialog_button) {
                    @Override
                    protected void onClosed() {
                        // Dismisses before finishing, because a disallowed IMSI ends the activity.
                        dismiss();
                        AbstractRegisterActivity.this.finish();

                    }

                };

            case DIALOG_UNINSTALL:
                return new MessageDialog(this,
                        R.string.uninstall_dialog_title,
                        R.string.uninstall_dialog_msg,
                        R.string.uninstall_dialog_button) {
                    @Override
                    protected void onClosed() {
                        dismiss();
                        // The package to remove comes from a string resource, and ACTION_DELETE
                        // asks the system to uninstall it.
                        Uri packageUri = Uri.parse("package:" + AbstractRegisterActivity.this.getString(R.string.uninstall_package));
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        AbstractRegisterActivity.this.startActivity(uninstallIntent);
                    }

                };

            case DIALOG_REGISTRATION_FAILED:
                // The message starts as the generic text. It changes only when both resultIntent
                // and failureReason are set, so in terms-first mode the generic text stays.
                String message = getString(R.string.registration_failed_generic);
                if (resultIntent != null) {
                    String serverMessage = resultIntent.getStringExtra("message");
                    if (failureReason != null) {
                        // Reasons with no fixed resource use the server's message as given, and
                        // keep the generic text if the server sent none.
                        if (failureReason == FailureReason.FAILED_SERVER_ERROR_TEXT || failureReason == FailureReason.FAILED_SERVER_MAINTENANCE) {
                            if (serverMessage != null) {
                                message = serverMessage;
                            }
                        } else if (failureReason == FailureReason.FAILED_SERVER_ERROR_CODE) {
                            if (serverMessage != null) {
                                // FAILED_SERVER_ERROR_CODE formats the server message into its
                                // resource string. With no server message it keeps the generic
                                // text.
                                message = getString(failureReason.getMessageResId(), serverMessage);
                            }
                        } else {
                            // Every other reason shows its own fixed string. For example,
                            // SOC_DECLINED uses registration_failed_soc_declined.
                            message = getString(failureReason.getMessageResId());
                        }
                    }
                }
                WebViewMessageDialog messageDialog = new WebViewMessageDialog(
                        this, getString(R.string.registration_failed_title),
                        message, HtmlUtils.defaultCss);
                messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the managed dialog makes the next showDialog build it again
                        // with the current failure text, instead of reusing this instance.
                        removeDialog(DIALOG_REGISTRATION_FAILED);
                        // After the failure, local-terms builds go back to the bundled terms, and
                        // the email flavor closes. Other flavors stay on this screen.
                        if (FeatureFlags.isLocalTermsFlavor(AbstractRegisterActivity.this)) {
                            Intent eulaIntent = new Intent(AbstractRegisterActivity.this, TermsAndConditionsActivity.class);
                            eulaIntent.putExtra("LOAD_LOCAL_FILES", true);
                            startActivityForResult(eulaIntent, REQUEST_CODE_TERMS_AND_CONDITIONS);
                        } else if (FeatureFlags.isEmailFlavor(AbstractRegisterActivity.this))
                            finish();
                    }
                });
                return messageDialog;


            case DIALOG_REGISTRATION_SUCCESSFUL:
                Dialog successDialog;
                // Email registration gets a dialog that may offer to open a mail app. Other
                // registrations close with handleRegistrationResult.
                if (AccuRoamPreferences.isEmailRegistration(this)) {
                    successDialog = createEmailSuccessDialog();
                } else {
                    successDialog = new MessageDialog(this, R.string.registration_successful_title, R.string.registration_successful_message, R.string.button_close) {
                        @Override
                        protected void onClosed() {
                            handleRegistrationResult();
                        }
                    };
                }

                // cannot click outside to dismiss this dialog
                successDialog.setCanceledOnTouchOutside(false);

                return successDialog;

            default:
                return super.onCreateDialog(id);

        }
    }

    /**
     * Every path out of the dialog returns through handleRegistrationResult, except "now" when the
     * chooser opens. When no mail client is found, or the lookup throws, a plain success message
     * is used instead.
     */
    private Dialog createEmailSuccessDialog() {
        Dialog successDialog = null;
        // Offers to open an email client if one is installed, otherwise shows a plain message.
        try {

            // The list of mail apps is kept final so the dialog's callbacks can hand it to the
            // chooser.
            final List emailClients = EmailClientChooser.queryEmailClients(this);

            if (!emailClients.isEmpty()) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug( LOG_TAG, "resolveActivity indicated email client available");
                }

                // "Later" and back both just report the successful result.
                successDialog = new CheckEmailDialog(this) {
                    @Override
                    public void onLaterSelected() {
                        handleRegistrationResult();
                    }

                    @Override
                    public void onBackSelected() {
                        handleRegistrationResult();
                    }

                    @Override
                    public void onNowSelected() {
                        // Opening the chooser leaves the activity running. Only a missing target
                        // activity ends the flow here.
                        try {
                            EmailClientChooser.showChooser(AbstractRegisterActivity.this, emailClients, true);
                        } catch (ActivityNotFoundException e) {
                            handleRegistrationResult();
                        }
                    }
                };
            } else {
                // email client not available
                if (AppLog.debugEnabled) {
                    AppLog.logDebug( LOG_TAG, "queryIntentActivities indicated that no email client available - don't give a button to launch it");
                }
            }
        } catch (ActivityNotFoundException e) {
            // got ActivityNotFoundException
            if (AppLog.debugEnabled) {
                AppLog.logDebug( LOG_TAG, "ActivityNotFoundException");
            }
        }

        // successDialog is still null when no mail client was found or the query threw, so a plain
        // closing message is used.
        if (successDialog == null) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug( LOG_TAG, "Didn't manage to set up dialogue which offers email client");
            }
            // we've not managed to set up the dialogue that offers an email client, so set up a plain no-client dialogue.
            successDialog = new MessageDialog(this, R.string.registration_successful_title, R.string.registration_by_email_successful_message, R.string.button_close) {
                @Override
                protected void onClosed() {
                    handleRegistrationResult();
                }
            };
        }
        return successDialog;
    }

    /**
     * AsyncTask used for HTTP connectivity check.
     */
    private final class ProbeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Runs on an AsyncTask worker thread, and writes online and registerWhenOnline from
            // there.
            Activity mainActivity = AbstractRegisterActivity.this;
            // The probe's errors are ignored. A failed probe just reports that the device is
            // offline.
            WisprAuthenticator probe = new WisprAuthenticator() {
                @Override
                protected void onError(Exception exception) {
                    // Nothing to do here
                }
            };
            // A fresh HttpClient with the configured timeout, user agent and version name serves
            // as the probe's listener. It is marked successful before the check runs.
            WisprCallback listener = new HttpClient(AccuRoamPreferences.getConfigInt(mainActivity, ConfigKey.CONFIG_HTTP_TIMEOUT),
                    AccuRoamPreferences.getStringOrNull(mainActivity, "config_http_client_user_agent"),
                    AccuRoamPreferences.getAppVersionName(mainActivity),
                    false);
            listener.setSuccessful(true);
            probe.setListener(listener);

            // Probes with the stored internet-check result. A true result means the test URL was
            // reached directly.
            if (probe.isTestUrlDirect(AccuRoamPreferences.getInternetCheckResult(mainActivity),
                    false, null, null, false)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "testForOnline: reached probe");
                }
                // Reaching the probe marks the device online. This is the only place in the shown
                // code that sets online to true.
                online = true;

                // A registration held back in onCreate runs once here and the flag is cleared.
                // Otherwise the register button is shown.
                if (registerWhenOnline) {
                    registerWhenOnline = false;
                    sendRegistrationSms();
                } else {
                    showRegisterButton();
                }
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "testForOnline: could not reach probe");
                }
                // An unreachable probe marks the device offline, and the requires-data text
                // replaces the register button until a later tick succeeds.
                online = false;
                showRequiresDataView();
            }
            return null;
        }
    }
}
