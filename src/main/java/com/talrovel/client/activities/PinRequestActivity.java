/*
 * A screen that asks for a phone number to request a registration PIN, then collects that PIN.
 * Tapping the number button starts a PinRequestTask, which shows a progress dialog, runs
 * requestPinWithRetry on a background thread, then on the UI thread dismisses the dialog, shows a
 * toast on failure and re-runs updateSectionVisibility. Which of the two sections is shown depends
 * only on whether the stored registration PIN has expired, and a successful request stores a new
 * PIN expiry before the sections are re-evaluated. Entering the PIN saves it under
 * "registration_pin" and finishes with RESULT_OK.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.protocol.DeviceInfo;
import com.talrovel.accuroam.core.b.protocol.MsisdnRegistration;
import com.talrovel.accuroam.core.b.protocol.RegistrationResponse;
import com.talrovel.accuroam.core.service.http.UrlStreamFetcher;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

public class PinRequestActivity extends Activity
{
    private static final String TAG = FeatureFlags.logTag(PinRequestActivity.class);

    private LinearLayout enterPhoneSection, enterPinSection;
    private EditText enterPhoneEditText, enterPinEditText;
    private Button okNumberButton, okPinButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the layout has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.pin_request_view);
        enterPhoneSection = (LinearLayout) findViewById(R.id.enter_phone_number_section);
        enterPinSection = (LinearLayout) findViewById(R.id.enter_pin_section);
        enterPhoneEditText = (EditText) findViewById(R.id.msisdn);
        // Moves the cursor to the end of any text already in the number field, so typing appends
        // to it.
        enterPhoneEditText.setSelection(enterPhoneEditText.getText().length());
        enterPinEditText = (EditText) findViewById(R.id.pin);
        okNumberButton = (Button) findViewById(R.id.ok_number_button);
        okPinButton = (Button) findViewById(R.id.ok_pin_button);

        okNumberButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppLog.debugEnabled)
                {
                    AppLog.logDebug(TAG, "Number Entered");
                }
                String msisdn = enterPhoneEditText.getText().toString();

                // A new task is created on each tap because an AsyncTask instance can only be
                // executed once.
                PinRequestTask requestTask = new PinRequestTask(PinRequestActivity.this);
                // The number becomes inputs[0] in doInBackground, which runs the blocking retry
                // loop off the UI thread.
                requestTask.execute(msisdn);
            }
        });

        okPinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppLog.debugEnabled)
                {
                    AppLog.logDebug(TAG, "PIN Entered");
                }
                String pin = enterPinEditText.getText().toString();
                // The PIN is saved as typed, with no format check; an empty field saves an empty
                // string. The caller gets only RESULT_OK and reads the PIN from preferences.
                AccuRoamPreferences.setString(PinRequestActivity.this, "registration_pin", pin);
                finishWithResult();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The sections are recomputed on every resume, so coming back after the PIN has expired
        // shows the phone section again.
        updateSectionVisibility();
    }

    private void updateSectionVisibility()
    {
        // Expired shows only the number entry and otherwise only the PIN entry; INVISIBLE keeps
        // the hidden section's layout space.
        boolean hasExpired = AccuRoamPreferences.isRegistrationPinExpired(this);
        if (hasExpired)
        {
            enterPhoneSection.setVisibility(View.VISIBLE);
            enterPinSection.setVisibility(View.INVISIBLE);
        }
        else
        {
            enterPhoneSection.setVisibility(View.INVISIBLE);
            enterPinSection.setVisibility(View.VISIBLE);
        }
    }

    private void finishWithResult()
    {
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Sends one PIN request and blocks until it finishes, so it must only be called off the UI
     * thread, as it is from requestPinWithRetry inside the task. The result may be null, which the
     * caller treats as a reason to retry.
     */
    protected RegistrationResponse requestPin(String msisdn)
            throws SsidMismatchException, IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        int httpTimeout = AccuRoamPreferences.getConfigInt(PinRequestActivity.this, ConfigKey.CONFIG_HTTP_TIMEOUT);
        URL registerUrl = new URL(getResources().getString(R.string.config_pin_request_url));
        String userAgent = AccuRoamPreferences.getStringOrNull(PinRequestActivity.this, "config_http_client_user_agent");
        String appVersion = AccuRoamPreferences.getAppVersionName(PinRequestActivity.this);
        // A random UUID string has 36 characters; removing the four hyphens leaves 32 hex digits.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        boolean forceTls = AccuRoamPreferences.isForceTls(PinRequestActivity.this);

        // The UUID is saved before sending, so it is stored even if the request fails; each retry
        // overwrites it with a new one.
        AccuRoamPreferences.setString(PinRequestActivity.this, "pin_reg_uuid", uuid);

        String locale = getResources().getConfiguration().locale.toString();

        UrlStreamFetcher fetcher = new UrlStreamFetcher(httpTimeout, registerUrl, userAgent, appVersion, forceTls);
        MsisdnRegistration pinRequest = new MsisdnRegistration(msisdn, uuid, DeviceInfo.getUserAgent(this), locale);
        return fetcher.fetchData(pinRequest);
    }

    /*
     * returns true if succeed in request pin
     */
    public boolean requestPinWithRetry(String msisdn)
    {
        // Runs at most five attempts and returns true only when the server reports result code 0
        // and a non-null PIN time to live.
        RegistrationResponse response = null;
        boolean result = false;
        boolean shouldRetry = true;

        int registrationHttpRetries = 0;

        // This delay is slept after every failed attempt, including the fifth. For example, a
        // delay of 2000 ms with five failures adds about 10 seconds of sleep to the request times.
        int registrationHttpRetryDelay = AccuRoamPreferences.getConfigInt(PinRequestActivity.this, ConfigKey.CONFIG_REGISTRATION_HTTP_RETRY_DELAY);
        while (shouldRetry && registrationHttpRetries < 5)
        {
            // Cleared at the start of each attempt, so only a null response, a response without
            // "result" or an exception sets it again. A response that has "result" ends the loop
            // even when its code is non-zero, so a server rejection is not retried.
            shouldRetry = false;
            registrationHttpRetries++;
            try
            {
                if (AppLog.infoEnabled)
                {
                    AppLog.logInfo(TAG, "Requesting PIN for " + msisdn);
                }
                response = requestPin(msisdn);
                if (response == null)
                {
                    shouldRetry = true;
                    if (AppLog.infoEnabled)
                    {
                        AppLog.logInfo(TAG, "null server response, need a retry");
                    }
                }
                else if (!response.hasParam("result"))
                {
                    shouldRetry = true;
                    if (AppLog.infoEnabled)
                    {
                        AppLog.logInfo(TAG, "No result received, need a retry");
                    }
                }
            } catch (Exception e)
            {
                shouldRetry = true;
                // Drops any earlier response so a thrown attempt counts as no response in the
                // final checks.
                response = null;
                if (AppLog.errorEnabled)
                {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
                if (AppLog.infoEnabled)
                {
                    AppLog.logInfo(TAG, "Exception caught, need a retry");
                }
            } finally
            {
                if (shouldRetry)
                {
                    try
                    {
                        // An interrupted sleep is only logged, and the loop goes on to the next
                        // attempt.
                        Thread.sleep(registrationHttpRetryDelay);
                    } catch (InterruptedException e)
                    {
                        if (AppLog.warnEnabled)
                        {
                            AppLog.logWarn(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // The outcome is judged only from the last attempt's response.
        if (response == null)
        {
            if (AppLog.infoEnabled)
            {
                AppLog.logInfo(TAG, "There is no response from server");
            }
        }
        else if (!response.hasParam("result"))
        {
            if (AppLog.infoEnabled)
            {
                AppLog.logInfo(TAG, "No result contained in server response");
            }
        }
        else
        {
            int resultCode = response.getResultCode();
            if (resultCode != 0)
            {
                if (AppLog.infoEnabled)
                {
                    AppLog.logInfo(TAG, "Server returns failed, " + resultCode);
                }
            }
            else
            {
                Integer timeToLive = response.getPinCodeTimeToLive();
                if (timeToLive != null)
                {
                    if (AppLog.infoEnabled)
                    {
                        AppLog.logInfo(TAG, "Storing time remaining " + timeToLive);
                    }
                    // The time to live is handed to preferences as the new PIN expiry, which the
                    // visibility check later reads.
                    AccuRoamPreferences.setRegistrationPinExpiry(this, timeToLive);
                    result = true;
                }
                else
                {
                    if (AppLog.infoEnabled)
                    {
                        AppLog.logInfo(TAG, "Time remaining is null");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the PIN request in the background and updates this activity's views when it finishes,
     * through the outer instance.
     */
    private final class PinRequestTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog pd;

        public PinRequestTask(Context context)
        {
            super();
            pd = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() 
        {
            // Runs on the UI thread before doInBackground starts, so the dialog is visible while
            // the retries run.
            pd.show();
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected final Boolean doInBackground(String... inputs)
        {
            return submitNumber(inputs);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        protected final Boolean submitNumber(String... inputs)
        {
            // Only the first input is used; execute is always called with one number.
            String msisdn = inputs[0];

            return requestPinWithRetry(msisdn);
        }

        protected final void handleResult(Boolean result)
        {
            super.onPostExecute(result);

            try
            {
                // The try keeps an exception from dismiss, such as when the dialog's window is no
                // longer attached, from stopping the toast and the view update below.
                if (pd.isShowing())
                    pd.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // requestPinWithRetry returns a primitive boolean, so result is never null here when
            // unboxed.
            if (!result)
            {
                int length = Toast.LENGTH_LONG;
                ToastUtils.showToast(PinRequestActivity.this, "Something went wrong. Please try again.", length);
            }

            // Re-reads the expiry so that a successful request switches the screen to PIN entry.
            updateSectionVisibility();
        }
    }
}
