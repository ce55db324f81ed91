/*
 * Starts registration through ConnectionManager, shows its progress on a bar, and then finishes
 * with the outcome for the register screen. The handler records each message's code and object
 * before passing the message on, so onFailed can read the code of the message that failed. A
 * failure builds an intent that carries the reason, an optional message and at most one flag
 * naming the follow-up screen.
 */
package com.talrovel.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.AbstractRegisterActivity.FailureReason;
import com.br.vivo.travelwifi.R;

/**
 * Runs the registration service and returns its outcome to the register screen: RESULT_OK when
 * registered, else RESULT_CANCELED with "reason", "message" and the extra that names the follow-up
 * screen.
 */
public class RegistrationProgressActivity extends AppCompatActivity {

    private static final String LOG_TAG = AccuRoamPreferences.getTag(RegistrationProgressActivity.class);

    private ProgressBar progressBar;
    /**
     * Result code and text of the last message from the service.
     */
    private int resultWhat;
    /**
     * Kept as Object; only its toString() goes into the result.
     */
    private Object resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_progress_view);
        progressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);

        new ConnectionManager(this).startRegistration(new ConnectionManager.RegistrationHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                resultWhat = msg.what;
                resultText = msg.obj;
                // onFailed reads these two fields, so they are set before the message is handed to
                // the base class.
                super.handleMessage(msg);
            }

            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onFailed(String reason) {
                // The check means the string is only built when debug logging is on.
                if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, reason + " (" + resultWhat + ")");
                // A fresh intent is built for each failure; codes other than 251 to 254 add only
                // the reason and the message.
                Intent data = new Intent();
                // The raw codes 251 to 254 of the service each lead to their own screen.
                if (resultWhat == 254) {
                    data.putExtra("signUpToSocRequired", true);
                } else if (resultWhat == 251) {
                    data.putExtra("serverMaintenance", true);
                } else if (resultWhat == 253) {
                    data.putExtra("etsInstallTokenNeeded", true);
                } else if (resultWhat == 252) {
                    data.putExtra("etsMaxDevicesReached", true);
                }
                // The register screen compares the raw code only in terms-first mode; otherwise it
                // indexes FailureReason with it.
                int failureReason = resultWhat;
                // Example: with code 251 outside terms-first mode, the reason is
                // FAILED_SERVER_MAINTENANCE.ordinal(). In terms-first mode, or with any other code
                // such as 254, the reason is the raw code.
                if (resultWhat == 251 && !FeatureFlags.showsTermsAndConditionsFirst(RegistrationProgressActivity.this)) {
                    failureReason = FailureReason.FAILED_SERVER_MAINTENANCE.ordinal();
                }
                data.putExtra("reason", failureReason);
                // No "message" extra is added when the service sent no object.
                if (resultText != null) {
                    data.putExtra("message", resultText.toString());
                }
                setResult(RESULT_CANCELED, data);
                finish();
            }

            @Override
            public void onRegistered() {
                // Success returns no data.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
