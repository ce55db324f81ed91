/*
 * Runs device registration as an IntentService: an "init" intent either sends the registration SMS
 * (by the radio, over HTTP, or not at all for DTS, PIN and SIM-free setups) or, when an operator
 * subscription id is stored, registers at once. onHandleIntent also handles "smsSent" and
 * "postIdSent" intents carrying the extras that buildResultIntent writes, retrying the send or
 * calling registerDevice, which posts a key-pair registration with retries and stores the server's
 * answer in AccuRoamPreferences. Replies and progress go to the static reply Messenger as Message
 * objects whose what is a RegistrationResultCode ordinal, a literal such as 255 from the result-0
 * branch, or 170 for progress. A non-255 reply after an SMS can hand over to a POSTID request sent
 * over a cellular connection, which reports back through its own "postIdSent" result intent. The
 * static helpers keep the SMS number, SMS text, SMS UUID and registration URL settings.
 */
package com.talrovel.accuroam.core.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Base64;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.protocol.DeviceInfo;
import com.talrovel.accuroam.core.protocol.EncodedCredential;
import com.talrovel.accuroam.core.b.protocol.DeviceRegistration;
import com.talrovel.accuroam.core.b.protocol.DeviceRequest;
import com.talrovel.accuroam.core.b.protocol.DeviceTokens;
import com.talrovel.accuroam.core.b.protocol.IdRequest;
import com.talrovel.accuroam.core.b.protocol.RegistrationRequest;
import com.talrovel.accuroam.core.b.protocol.RegistrationResponse2;
import com.talrovel.accuroam.core.b.protocol.SmsMessage2;
import com.talrovel.accuroam.core.receivers.OnRegistrationPostIdSendBroadcastReceiver;
import com.talrovel.accuroam.core.receivers.OnRegistrationSmsSendBroadcastReceiver;
import com.talrovel.accuroam.core.service.http.UrlStreamFetcher;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.KeyPairStorage;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.net.URL;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class RegistrationService extends IntentService {
    public static final String TAG = AccuRoamPreferences.getTag(RegistrationService.class);

    /**
     * Static, so it outlives a single intent and service instance; it is replaced only when an
     * intent carries the "messanger" extra, and later intents without that extra reply to the last
     * stored one.
     */
    private static Messenger replyMessenger;
    /**
     * Set before the cellular NetworkCallback is registered and cleared by its first onAvailable,
     * so only one availability callback posts the POSTID and cancels the fallback timer.
     */
    private boolean waitingForCellular = false;
    /**
     * Holds the service itself, since the field initializer runs while this instance is being
     * constructed.
     */
    private Context context = this;
    /**
     * Registered by requestCellularConnection; unregistered and nulled by the timer runnable and
     * by the "postIdSent" handler so a later request starts without a leftover callback.
     */
    ConnectivityManager.NetworkCallback cellularCallback = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the service, not to the IntentService worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Fallback posted 5000 ms after a cellular request that left Wi-Fi on; if onAvailable fires
     * first it removes this runnable. When it runs it drops the network callback and broadcasts a
     * POSTID failure intent.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            WifiUtils.unregisterCallback(context, cellularCallback);
            cellularCallback = null;
            try {
                EncodedCredential encodedCredential = createRegistrationState(context);
                Intent failureSubmitIntent = buildResultIntent(encodedCredential, 1000, true);
                // buildResultIntent stamps RESULT_OK, so the code is overwritten with 1; any value
                // other than Activity.RESULT_OK sends the "postIdSent" handling down the SMS retry
                // path.
                failureSubmitIntent.putExtra("postIdSentResultCode", 1);
                context.sendBroadcast(failureSubmitIntent);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG,"cnbTimerRunnable - exception trying to send failure intent: " + e.getMessage());
                }
            }
        }
    };

    /**
     * IntentService needs a worker thread name; onHandleIntent runs on that thread, one intent at
     * a time, so a sleeping step delays every queued intent.
     */
    public RegistrationService() {
        super("RegistrationService");
    }

    /**
     * Reads back the extras buildResultIntent wrote: "uuid" holds the credential key, "deviceId"
     * its suffix and "imsi" its raw key; no operator subscription id is passed on this path.
     */
    private Message registerFromIntent(Intent intent) {
        String key = intent.getStringExtra("uuid");
        String password = intent.getStringExtra("deviceId");
        String rawKey = intent.getStringExtra("imsi");
        return registerDevice(rawKey, key, password, null);
    }

    /**
     * Registers the device with the server.
     *
     * @return a message to send to the broadcast
     */
    private Message registerDevice(String rawKey, String key, String suffix, String opSubId) {
        sendProgress(replyMessenger, 15);
        // The message starts as the generic failure code and every early return overwrites what;
        // only the result-0 branch sets 255 and reports progress 100.
        Message message = Message.obtain();
        message.what = RegistrationResultCode.MESSAGE_REGISTRATION_FAILED_GENERIC.ordinal();

        sendProgress(replyMessenger, 15);
        KeyPair keyPair;

        try {
            // Loads or makes the key pair for rawKey; its public half goes into every request
            // form, and the pair is saved with the server key only after a result-0 response.
            keyPair = KeyPairStorage.getOrCreateKeyPair(this, rawKey);
        } catch (NoSuchAlgorithmException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, e.getMessage(), e);
            }
            message.what = RegistrationResultCode.MESSAGE_KEY_GENERATION_FAILED.ordinal();
            return message;
        }

        RegistrationResponse2 serverResponse = null;

        // Attempts are the configured retries plus one: with retries 2 and delay 3000, up to three
        // requests run, with a 3000 ms sleep after the first and second failures and none after
        // the last.
        int numRetries = AccuRoamPreferences.getConfigInt(this, ConfigKey.CONFIG_REGISTRATION_HTTP_RETRY_ATTEMPTS) + 1;
        int retryDelay = AccuRoamPreferences.getConfigInt(this, ConfigKey.CONFIG_REGISTRATION_HTTP_RETRY_DELAY);
        boolean doRetry = false;

        // A null response, one without a "result" parameter, result code 101 or any exception
        // counts as retryable; anything else ends the loop. Afterwards serverResponse holds only
        // what the last attempt produced, so 101 on every attempt reaches the
        // FAILED_SERVICE_UNAVAILABLE branch.
        for (int x = 0; x < numRetries; x++) {
            sendProgress(replyMessenger, 15);
            try {
                serverResponse = sendRegistrationRequest(keyPair, key,
                        suffix, rawKey, opSubId);

                // Retry if server unavailable
                doRetry = (serverResponse == null
                        || !serverResponse.hasParam("result")
                        || serverResponse.getResultCode() == 101);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
                doRetry = true;
                // Clearing it keeps a response from an earlier attempt, such as a 101, from being
                // taken as the final answer when the last attempt throws.
                serverResponse = null;
            }

            if (doRetry && x + 1 < numRetries) {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the delay short; the loop goes on to the next
                    // attempt.
                    if (AppLog.warnEnabled) {
                        AppLog.logWarn(TAG, e.getMessage(), e);
                    }
                }
            }

            if (!doRetry) {
                break;
            }
        }

        if (serverResponse == null) {
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "No response from server");
            }
            message.what = RegistrationResultCode.FAILED_SERVER_RESPONSE_RETRIEVEL.ordinal();
            return message;
        }

        // Reached only once attempts are used up, because a response without "result" is retried
        // just like a missing one.
        if (!serverResponse.hasParam("result")) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Response with no result code");
            }
            message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
            return message;
        }

        if (AppLog.infoEnabled) {
            AppLog.logInfo(TAG, "Response from server has code " + serverResponse.getResultCode());
        }

        // cleared once the result code has been handled specifically
        boolean removeSmsIntents = true;

        // Result codes 101, 102 and 103 return at once; 201, 207, 208, 209 (email builds with a
        // manage-devices URL) and 0 set their own what and clear removeSmsIntents; any other code,
        // or 209 without those conditions, keeps the flag and takes the error-text fallback below.
        if (serverResponse.getResultCode() == 101) {
            message.what = RegistrationResultCode.FAILED_SERVICE_UNAVAILABLE.ordinal();
            return message;
        } else if (serverResponse.getResultCode() == 102) {
            message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
            return message;
        } else if (serverResponse.getResultCode() == 103) {
            message.what = 251;
            // Concatenating with an empty string turns a null error text into the text "null"
            // rather than leaving obj null.
            message.obj = "" + serverResponse.getErrorText();
            return message;
        } else if (serverResponse.getResultCode() == 201) {
            message.what = 254;
            removeSmsIntents = false;
        } else if (serverResponse.getResultCode() == 207 || serverResponse.getResultCode() == 208) {
            message.what = 253;
            removeSmsIntents = false;
        } else if (serverResponse.getResultCode() == 209 && FeatureFlags.isEmailBuild(this)) {
            // The URL is written to "manage_devices_url" before 252 is returned, so it is already
            // stored when the reply is sent.
            if (serverResponse.getManageDevicesUrl() != null) {
                AccuRoamPreferences.setString(this, "manage_devices_url", serverResponse.getManageDevicesUrl());
                message.what = 252;
                removeSmsIntents = false;
            }
        } else if (serverResponse.getResultCode() == 0) {

            // group_id is required except on email builds; working_username is required on every
            // build.
            if (!FeatureFlags.isEmailBuild(context) && !(serverResponse.hasParam("group_id"))) {
                message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
                return message;
            }

            if (!serverResponse.hasParam("working_username")) {
                message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
                return message;
            }

            // let the progress know we are saving it
            sendProgress(replyMessenger, 20);

            try {
                // The key pair and server key are saved before server_key_rev and the working UUID
                // are checked, so a response failing those checks returns after the pair has
                // already been stored.
                KeyPairStorage.saveKeyPair(this, keyPair,
                        serverResponse.getServerKey(), rawKey);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
                message.what = RegistrationResultCode.MESSAGE_KEY_STORAGE_FAILED.ordinal();
                return message;
            }

            if (serverResponse.getServerKeyRev() == null) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "No server_key_rev");
                }
                message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
                return message;
            }

            AccuRoamPreferences.setInt(this, "server_key_rev", serverResponse.getServerKeyRev());

            // check for SEQ_ID, do not care if Null
            if (serverResponse.getEtsSeqId() != null) {
                AccuRoamPreferences.setString(this, "ets_seq_id", serverResponse.getEtsSeqId());
            }

            // check we have a working UUID
            if (serverResponse.getWorkingUuid() == null) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "No working UUID");
                }
                message.what = RegistrationResultCode.FAILED_PROTOCOL_OR_STORAGE.ordinal();
                return message;
            }

            AccuRoamPreferences.setString(this, "working_uuid", serverResponse.getWorkingUuid());

            // get the hash size
            if (serverResponse.getPasswordHashSize() != null) {
                // A missing hash size does not fail registration; 8 is stored instead, so a
                // result-0 registration that gets this far always leaves a value under
                // "password_hash_size".
                AccuRoamPreferences.setInt(this, "password_hash_size", serverResponse.getPasswordHashSize());
            } else {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "No password hash size - default to 8");
                }
                AccuRoamPreferences.setInt(this, "password_hash_size", 8);
            }

            // remember the uuid used for this registration
            AccuRoamPreferences.setString(this, "lastUuid", key);

            // check if we have a group_id and if so save it
            if (serverResponse.getGroupId() != null) {
                // The remaining fields are optional: each is written only when present, so a
                // missing one keeps whatever an earlier registration stored under that key.
                AccuRoamPreferences.setString(this, "group_id",
                        serverResponse.getGroupId());
            }

            if (serverResponse.getWorkingUsername() != null) {
                AccuRoamPreferences.setString(this,
                        "working_username",
                        serverResponse.getWorkingUsername());
            }

            if (serverResponse.getFreeTrialValid() != null) {
                AccuRoamPreferences.setInt(this,
                        "free_trial_valid",
                        serverResponse.getFreeTrialValid());
            }

            if (serverResponse.getTimeRemaining() != null) {
                AccuRoamPreferences.setTimeWhenOut(this,
                        serverResponse.getTimeRemaining());
            }


            // This is the id of the DTS account
            if (serverResponse.getDtsId() != null) {
                AccuRoamPreferences.setString(this,
                        "dts_id",
                        serverResponse.getDtsId());
            }

            // PIN based registration
            if (serverResponse.getLicenseKey() != null) {
                AccuRoamPreferences.setString(this,
                        "registration_id",
                        serverResponse.getLicenseKey());
            }

            // Check we have ANDSF credentials and set if so
            if (serverResponse.getAndsfUname() != null) {
                AccuRoamPreferences.setString(this,
                        "andsf_uname",
                        serverResponse.getAndsfUname());
            }
            if (serverResponse.getAndsfPwd() != null) {
                AccuRoamPreferences.setString(this,
                        "andsf_pwd",
                        serverResponse.getAndsfPwd());
            }
            // Manage devices URL support
            if (serverResponse.getManageDevicesUrl() != null) {
                AccuRoamPreferences.setString(this, "manage_devices_url", serverResponse.getManageDevicesUrl());
            }

            // Records the registration time in epoch milliseconds under "lastHotspotUpdate".
            AccuRoamPreferences.setLong(this, "lastHotspotUpdate", new Date().getTime());

            // 255 is the value onHandleIntent compares against to reply straight away instead of
            // trying header enrichment.
            message.what = 255;
            sendProgress(replyMessenger, 100);
            removeSmsIntents = false;
        }

        // fall back to the server's error text or result code
        if (removeSmsIntents) {
            // Example: result 500 with error text "Bad IMSI" gives FAILED_SERVER_ERROR_TEXT with
            // obj "Bad IMSI 500"; with an empty error text it gives FAILED_SERVER_ERROR_CODE with
            // obj "500".
            if (!StringUtils.isEmpty(serverResponse.getErrorText())) {
                message.what = RegistrationResultCode.FAILED_SERVER_ERROR_TEXT.ordinal();
                message.obj = serverResponse.getErrorText() + " " + serverResponse.getResultCode();
            } else {
                message.what = RegistrationResultCode.FAILED_SERVER_ERROR_CODE.ordinal();
                message.obj = "" + serverResponse.getResultCode();
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "continueRegistrationAfterSuccessfulSmsSent has set what=" + message.what);
        }
        return message;
    }

    /**
     * Builds one of four request bodies, chosen in the order DTS build, email build, PIN
     * registration, default device request, and posts it to getRegistrationUrl with the configured
     * timeout, user agent, app version and TLS setting. The default branch sends workingUsername
     * (registerDevice's raw key), workingUuid (its key) and opSubId.
     */
    protected RegistrationResponse2 sendRegistrationRequest(KeyPair keyPair,
                                                            String workingUuid, String etsRegistrationId, String workingUsername,
                                                            String opSubId) throws Exception {
        int timeout = AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_HTTP_TIMEOUT);
        // A null or malformed URL makes this throw, which registerDevice's loop treats as a
        // retryable failure.
        URL url = new URL(getRegistrationUrl(this));
        String userAgent = AccuRoamPreferences.getStringOrNull(context, "config_http_client_user_agent");

        String appVersion = AccuRoamPreferences.getAppVersionName(this);
        String groupId = AccuRoamPreferences.getStringOrNull(this, "group_id");
        boolean isTlsForced = AccuRoamPreferences.isForceTls(this);
        UrlStreamFetcher streamFetcher = new UrlStreamFetcher(timeout, url,
                userAgent, appVersion, isTlsForced);
        String deviceId = AccuRoamPreferences.getStringOrNull(context, "etdDeviceId");
        // ANDROID_ID is read once and cached under "etdDeviceId", so later requests keep sending
        // the cached value.
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            AccuRoamPreferences.setString(context, "etdDeviceId", deviceId);
        }

        Boolean usingDts = AccuRoamPreferences.getBoolean(context, "is_dts_build");
        Boolean usingPin = AccuRoamPreferences.usesPinRegistration(context);

        // DTS requests identify the device by its Wi-Fi MAC address plus the stored DTS id and
        // email, which default to "0" and a fixed sample address when unset.
        if (usingDts) {
            String dtsId = AccuRoamPreferences.getString(context, "dts_id", "0");
            String emailAddress = AccuRoamPreferences.getString(context, "email", "test@example.com");
            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiMan.getConnectionInfo().getMacAddress();
            // The public key is encoded with NO_WRAP and URL_SAFE, giving one line with '-' and
            // '_' in place of '+' and '/'; every branch uses the same encoding.
            DeviceRegistration dts = new DeviceRegistration(DeviceInfo.getUserAgent(this), groupId,
                    dtsId, macAddress, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE), emailAddress);
            return streamFetcher.fetchResult(dts);

        } else if (FeatureFlags.isEmailBuild(context)) {
            String installationToken = AccuRoamPreferences.getStringOrNull(context, "installTokenString");
            String username = AccuRoamPreferences.getStringOrNull(context, "etdId");

            DeviceTokens deviceTokens = new DeviceTokens(DeviceInfo.getUserAgent(this), deviceId, installationToken,
                    username, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE));
            return streamFetcher.fetchResult(deviceTokens);

        } else if (usingPin) {
            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiMan.getConnectionInfo().getMacAddress();
            String uuid = AccuRoamPreferences.getStringOrNull(context, "pin_reg_uuid");
            String pin = AccuRoamPreferences.getStringOrNull(context, "registration_pin");

            // A missing PIN UUID throws; registerDevice catches it as a retryable failure, so once
            // attempts run out the reply is FAILED_SERVER_RESPONSE_RETRIEVEL.
            if (uuid == null) {
                throw new Exception("Somehow UUID not set");
            }

            String registrationId = AccuRoamPreferences.getString(context, "registration_id", "0");

            RegistrationRequest regRequest = new RegistrationRequest(DeviceInfo.getUserAgent(this), groupId,
                    uuid, macAddress,
                    Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE),
                    pin, registrationId);

            return streamFetcher.fetchResult(regRequest);
        } else {

            // Besides the identifiers, the default request sends the isUseUdidForImsi flag and
            // opSubId, which is null on the path through registerFromIntent.
            DeviceRequest request = new DeviceRequest(DeviceInfo.getUserAgent(this), workingUsername,
                    workingUuid,
                    Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE),
                    groupId, AccuRoamPreferences.isUseUdidForImsi(this), opSubId, deviceId);
            return streamFetcher.fetchResult(request);
        }

    }

    // return a bad result if it has not worked
    private Message retrySmsSend(Intent intent, int resultCode) {
        // Try to send a few times in case it was transient
        int smsAttempts = intent.getIntExtra("smsCounter", 0);

        // The counter is the one buildResultIntent raised, so with a configured retry count of 3,
        // results carrying counters 1 to 3 trigger a resend and counter 4 gives up: the first send
        // plus three resends in all.
        if (smsAttempts <= AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_REGISTRATION_SMS_SENT_RETRIES)) {
            // progress by 10%
            sendProgress(replyMessenger, 10);

            // Worth retrying sending SMS
            try {
                // Blocks the worker thread for the configured time before resending; any other
                // queued intents wait behind it.
                Thread.sleep(AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_REGISTRATION_SMS_SENT_TIMEOUT));
            } catch (InterruptedException e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
            }

            // Resend
            try {
                // After a resend a null return means the outcome will come as another result
                // intent; only a ServiceException from sendRegistrationSms yields an immediate
                // NO_SIM_CARD_PRESENT reply carrying the failing result code.
                sendRegistrationSms(intent);
            } catch (ServiceException e) {
                if (AppLog.warnEnabled) {
                    AppLog.logWarn(TAG, e.getMessage());
                }
                Message message = Message.obtain();
                message.what = RegistrationResultCode.NO_SIM_CARD_PRESENT.ordinal();
                message.arg1 = resultCode;
                return message;
            }
            // Still need to listen for response
            return null;
        }

        // Give up and show user error and report result back
        // to UI
        Message message = Message.obtain();
        message.what = RegistrationResultCode.MESSAGE_SMS_SEND_ERROR.ordinal();
        message.arg1 = resultCode;
        return message;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the first matching extra in the order "init", "smsSent", "postIdSent",
        // "test"; any other intent throws IllegalStateException and a null intent is ignored.
        if (intent == null)
            return;

        // grab a reference to the messenger
        if (intent.hasExtra("messanger")) {
            replyMessenger = (Messenger) intent.getExtras().get("messanger");
        }

        if (intent.hasExtra("init")) {
            // make sure we store the iccid
            SimCredentials.storeLastUccid(context);

            // With no stored operator subscription id the SMS route starts; with one, the device
            // registers at once using a random UUID with its dashes removed (32 hex characters) as
            // key, the IMEI as suffix and no raw key.
            String opSubId = AccuRoamPreferences.getStringOrNull(context, "op_sub_id");

            if (opSubId == null) {
                try {
                    sendRegistrationSms(intent);
                } catch (ServiceException e) {
                    if (AppLog.warnEnabled) {
                        AppLog.logWarn(TAG, e.getMessage());
                    }
                    Message message = Message.obtain();
                    message.what = RegistrationResultCode.NO_SIM_CARD_PRESENT.ordinal();
                    // arg1 carries a fixed 1 here, where retrySmsSend puts the send result code
                    // that failed.
                    message.arg1 = 1;

                    // send a message
                    try {
                        replyMessenger.send(message);
                    } catch (RemoteException re) {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(TAG, e.getMessage(), e);
                        }
                    }
                }
            } else {
                // registerDevice returns a Message on every path, so its result always reaches the
                // send below.
                Message result = registerDevice(null, UUID.randomUUID().toString().replace("-", ""), SimCredentials.getImei(context), opSubId);

                if (result != null) {
                    // send a message
                    try {
                        replyMessenger.send(result);
                    } catch (Exception e) {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(TAG, e.getMessage(), e);
                        }
                    }
                }
            }

            return;
        }

        if (intent.hasExtra("smsSent")) {
            // retrieve the result code
            int resultCode = intent.getIntExtra("smsSentResultCode", 1);
            // A missing result code defaults to 1, which differs from Activity.RESULT_OK (-1), so
            // an intent without it is handled as a failed send.
            int smsAttempts = intent.getIntExtra("smsCounter", 0);

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "EXTRA_SMS_SENT include result code " + resultCode);
            }

            Message message;

            if (resultCode != Activity.RESULT_OK) {
                // we did not get the result code we want
                // so retry if possible
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "Result code was not ok");
                }
                message = retrySmsSend(intent, resultCode);
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "Result code was ok");
                }
                message = registerFromIntent(intent);
            }

            if (message != null) {
                // send a message
                try {
                    // Any reply other than 255, including a failed resend or NO_SIM_CARD_PRESENT,
                    // first offers header enrichment; when a POSTID endpoint is configured this
                    // message is dropped and the outcome goes out as a "postIdSent" result intent.
                    // A null message from retrySmsSend skips all of this.
                    if (message.what != 255) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(TAG,"Registration was not successful - will check for header enrichment");
                        }

                        if (!tryHeaderEnrichment(smsAttempts)) {
                            replyMessenger.send(message);
                        }
                    } else {
                        replyMessenger.send(message);
                    }
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(TAG, e.getMessage(), e);
                    }
                }
            }
            return;
        }

        if (intent.hasExtra("postIdSent")) {
            // retrieve the result code
            int resultCode = intent.getIntExtra("postIdSentResultCode", 1);

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "EXTRA_POSTID_SENT include result code " + resultCode);
            }

            Message message;

            // Unlike "smsSent", a failure here never tries header enrichment again; it goes back
            // to retrySmsSend, which resends through sendRegistrationSms and its counter.
            if (resultCode != Activity.RESULT_OK) {
                // we did not get the result code we want
                // so retry if possible
                message = retrySmsSend(intent, resultCode);
            } else {
                message = registerFromIntent(intent);
            }

            // in all cases make sure we tidy up the callback if there is one
            if (cellularCallback != null) {
                WifiUtils.unregisterCallback(context, cellularCallback);
                cellularCallback = null;
            }

            if (message != null) {
                // send a message
                try {
                    replyMessenger.send(message);
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(TAG, e.getMessage(), e);
                    }
                }
            }
            return;
        }

        // Intents marked "test" are accepted and do nothing.
        if (intent.hasExtra("test"))
            return;

        throw new IllegalStateException("Service invoked without proper intent. This case is not supported.");
    }

    /**
     * Creates the registration state and stores its key as the SMS UUID.
     */
    public static EncodedCredential prepareRegistrationState(Context context) {
        // sendRegistrationSms reads this key back through getSmsUuid when the SMS is not sent
        // hidden, replacing the fresh key it makes with this one.
        EncodedCredential result = createRegistrationState(context);
        setSmsUuid(context, result.getKey());
        return result;
    }

    /**
     * Builds the registration state from the SIM.
     */
    public static EncodedCredential createRegistrationState(Context context) {
        // rawKey starts empty, and verifySim2 runs only after the IMSI is read; the catches below
        // decide from rawKey whether a failed read or check is fatal.
        String rawKey = "";
        try {
            try {
                rawKey = SimCredentials.getImsi(context, false);
                SimCredentials.verifySim2(context, false);
            } catch (ServiceMessageException e) {
                // A ServiceMessageException is fatal only when getImsi returned null; an IMSI
                // already read lets registration go on.
                if (rawKey == null) {
                    // all hope has gone
                    throw new ServiceException("IMSI is absent");
                }
            } catch (ServiceException e) {
                throw e;
            } catch (Exception ise) {
                // There's not a lot we can do if verify fails
                ise.printStackTrace();
                // Any other exception is fatal only when the IMSI is null or empty; for example an
                // IMSI that was read followed by a failing verifySim2 carries on with that IMSI.
                if (rawKey == null || rawKey.length() == 0) {
                    throw new ServiceException("IMSI is absent");
                }
            }

            // Each call makes a new random UUID string here, so repeated calls can yield different
            // credentials.
            String suffix = UUID.randomUUID().toString();
            String udidForImsi = SimCredentials.getImei(context);

            return new EncodedCredential(getSmsMessage(context), suffix,
                    rawKey, udidForImsi, AccuRoamPreferences.isUseUdidForImsi(context));

        } catch (ServiceException e) {
            // rethrowUnchecked throws the ServiceException itself; the throw keyword only lets the
            // compiler see that this path ends the method.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * PIN registration reads only the PIN URL; otherwise an override set by setRegisterServerUrl
     * wins over the configured registration URL. The result is null when neither key has a value.
     */
    public static String getRegistrationUrl(Context context) {
        // PIN registration uses its own URL
        String url;

        if (AccuRoamPreferences.usesPinRegistration(context)) {
            url = AccuRoamPreferences.getStringOrNull(context, "config_pin_registration_certificate_url");
        } else {
            url = AccuRoamPreferences.getString(context, "register_server_url", null);

            if (url == null) {
                url = AccuRoamPreferences.getStringOrNull(context,
                        "config_registration_certificate_url");
            }
        }

        return url;
    }

    public static void setRegisterServerUrl(Context context, String url) {
        AccuRoamPreferences.setString(context, "register_server_url", url);
    }

    /**
     * Copies the configured URL into the override instead of clearing it, so getRegistrationUrl
     * then finds the configured value at its first lookup.
     */
    public static void resetRegisterServerUrl(Context context) {
        AccuRoamPreferences.setString(context, "register_server_url", AccuRoamPreferences.getStringOrNull(context, "config_registration_certificate_url"));
    }

    /**
     * The override under "sms_number" wins and the configured shortcode is the fallback; a value
     * starting with "http" switches sendRegistrationSms to an HTTP post.
     */
    public static String getSmsNumber(Context context) {
        String number = AccuRoamPreferences.getString(context, "sms_number", null);
        if (number == null) {
            number = AccuRoamPreferences.getStringOrNull(context, "config_registration_shortcode");
        }

        return number;
    }

    public static String getSmsMessage(Context context) {
        // The override under "sms_message" wins over the configured lead text; for example "REG"
        // is returned as "REG:", while "REG:" is returned unchanged.
        String message = AccuRoamPreferences.getString(context, "sms_message", null);

        if (message == null) {
            message = AccuRoamPreferences.getStringOrNull(context, "sms_configurable_lead_text");
        }

        // If the message does NOT end with a colon ":" then add one at the end
        if (!message.endsWith(":")) {
            message += ":";
        }

        return message;
    }

    public static void setSmsUuid(Context context, String uuid) {
        AccuRoamPreferences.setString(context, "sms_uuid", uuid);
    }

    public static String getSmsUuid(Context context) {
        return AccuRoamPreferences.getStringOrNull(context, "sms_uuid");
    }

    public static void setManualImsi(Context context, String imsi) {
        AccuRoamPreferences.setString(context, "manual_imsi_number", imsi);
    }

    public static String getManualImsi(Context context) {
        return AccuRoamPreferences.getStringOrNull(context, "manual_imsi_number");
    }

    public static void setManualMsisdn(Context context, String msisdn) {
        AccuRoamPreferences.setString(context, "manual_msisdn_number", msisdn);
    }

    public static String getManualMsisdn(Context context) {
        return AccuRoamPreferences.getStringOrNull(context, "manual_msisdn_number");
    }

    public static void setSmsNumber(Context context, String number) {
        AccuRoamPreferences.setString(context, "sms_number", number);
    }

    /**
     * Like resetRegisterServerUrl, writes the configured shortcode into the override rather than
     * removing it.
     */
    public static void resetSmsNumber(Context context) {
        AccuRoamPreferences.setString(context, "sms_number", AccuRoamPreferences.getStringOrNull(context, "config_registration_shortcode"));
    }

    public static void setSmsMessage(Context context, String message) {
        AccuRoamPreferences.setString(context, "sms_message", message);
    }

    /**
     * Same reset pattern for the SMS text: the configured lead text is copied into "sms_message".
     */
    public static void resetSmsMessage(Context context) {
        AccuRoamPreferences.setString(context, "sms_message", AccuRoamPreferences.getStringOrNull(context, "sms_configurable_lead_text"));
    }

    /**
     * Builds the explicit broadcast that reports a send: the POSTID receiver with "postIdSent"
     * extras or the SMS receiver with "smsSent" extras, both stamped RESULT_OK so failure paths
     * must overwrite the code with 1. The counter is stored as currentSmsCounter + 1, so an "init"
     * intent with no counter yields 1.
     */
    private Intent buildResultIntent(EncodedCredential encodedCredential, int currentSmsCounter, boolean viaPostId) {
        Intent intent;

        if (viaPostId) {
            intent = new Intent(context,
                    OnRegistrationPostIdSendBroadcastReceiver.class);
            intent.putExtra(
                    "postIdSentResultCode",
                    Activity.RESULT_OK);
            intent.putExtra(
                    "postIdSent",
                    true);
        } else {
            intent = new Intent(context,
                    OnRegistrationSmsSendBroadcastReceiver.class);
            intent.putExtra(
                    "smsSentResultCode",
                    Activity.RESULT_OK);
            intent.putExtra(
                    "smsSent",
                    true);

        }
        // Key, raw key and suffix go under "uuid", "imsi" and "deviceId"; registerFromIntent reads
        // them back under the same names.
        intent.putExtra("uuid", encodedCredential.getKey());
        intent.putExtra("imsi",
                encodedCredential.getRawKey());
        intent.putExtra("deviceId",
                encodedCredential.getSuffix());

        // increase the counter by one
        intent.putExtra("smsCounter",
                currentSmsCounter + 1);

        return intent;
    }

    /**
     * Posts the credential's combined key and encoded value to "config_postid_url" and broadcasts
     * the result intent, with RESULT_OK on success and 1 on any exception. If
     * createRegistrationState throws, no intent exists yet and only a log entry is written.
     */
    private void sendPostIdOverHttp(int numberOfSmsSendAttempts) {
        Intent intent = null;

        try {
            EncodedCredential encodedCredential = createRegistrationState(context);

            intent = buildResultIntent(encodedCredential, numberOfSmsSendAttempts, true);

            String postidEndpoint = AccuRoamPreferences.getStringOrNull(context, "config_postid_url");

            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Using POSTID [" + postidEndpoint + "] rather than SMS");
            }

            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Content [" + encodedCredential.getKeyAndEncoded() + "]");
            }

            int timeout = AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_HTTP_TIMEOUT);
            URL url = new URL(postidEndpoint);
            String userAgent = AccuRoamPreferences.getStringOrNull(context, "config_http_client_user_agent");
            String version = AccuRoamPreferences.getAppVersionName(context);
            boolean forceTls = AccuRoamPreferences.isForceTls(this);
            UrlStreamFetcher streamFetcher = new UrlStreamFetcher(timeout, url, userAgent, version, forceTls);
            IdRequest postIdRequest = new IdRequest(encodedCredential.getKeyAndEncoded());
            streamFetcher.postTo(postIdRequest);

            // Broadcast only after postTo returns without throwing, so RESULT_OK is reported only
            // for a completed post.
            context.sendBroadcast(intent);

            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "doPostIdMessaging broadcast the intent to say sms bit is done");
            }
        } catch (Exception e) {
            if (intent != null) {
                intent.putExtra("postIdSentResultCode", 1);

                // broadcast the intent to say sms bit is done
                context.sendBroadcast(intent);
            }

            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Problem sending POSTID" + e.getMessage(), e);
            }
        }
    }

    // poll for a cellular connection, then send the POSTID over it
    private void waitForCellularAndPostId(int numberOfSmsSendAttempts) {
        // Polls the active network up to five times, one second apart; the first poll that finds a
        // connected mobile network sends the POSTID, turns Wi-Fi back on and returns. An
        // interrupted sleep does not count toward the five.
        ConnectivityManager connManager = null;
        NetworkInfo mActivityNetwork;
        int times = 0;

        do {
            connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            mActivityNetwork = connManager.getActiveNetworkInfo();
            if ((mActivityNetwork != null)
                    && (mActivityNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "doPostIdAfterWifiOff - active network is cellular");
                }

                if (mActivityNetwork.isConnected()) {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(TAG, "doPostIdAfterWifiOff - and it's connected");
                    }

                    sendPostIdOverHttp(numberOfSmsSendAttempts);

                    // reconnect back as we turned it off
                    WifiUtils.enableWifi(context);

                    return;
                } else {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(TAG, "doPostIdAfterWifiOff - but not fully connected");
                    }
                }
            }

            try {
                Thread.sleep(1000);
                times++;
            } catch (InterruptedException e) {
            }
        } while (times < 5);

        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "doPostIdAfterWifiOff - didn't get a cellular connection");
        }

        // reconnect back as we turned it off
        WifiUtils.enableWifi(context);

        // send a failure intent
        try {
            // After five misses Wi-Fi has been turned back on and a "postIdSent" failure intent is
            // broadcast instead.
            EncodedCredential encodedCredential = createRegistrationState(context);
            // Carries on from the caller's count, so the receiver sees it raised by one.
            Intent failureSubmitIntent = buildResultIntent(encodedCredential, numberOfSmsSendAttempts, true);
            failureSubmitIntent.putExtra("postIdSentResultCode", 1);
            context.sendBroadcast(failureSubmitIntent);
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "doPostIdAfterWifiOff - exception trying to send failure intent: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Chooses how to reach the POSTID endpoint: with Wi-Fi off it posts at once; below API 21 it
     * disables Wi-Fi and polls; from API 21 it goes through a cellular network request.
     */
    private void sendPostIdAfterWifiCheck(Context context, int numberOfSmsSendAttempts) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMan.isWifiEnabled()) {
            if (Build.VERSION.SDK_INT < 21) {
                WifiUtils.disableWifi(context);
                waitForCellularAndPostId(numberOfSmsSendAttempts);
            } else {
                requestCellularConnection(context, numberOfSmsSendAttempts);
            }
        } else {
            sendPostIdOverHttp(numberOfSmsSendAttempts);
        }
    }

    /**
     * disableWifiOrRequestCellular returning true leads to the same polling as on older releases;
     * false leads to waiting for onAvailable with the 5000 ms timer as fallback.
     * NoNetworkException ends the attempt with an immediate POSTID failure broadcast.
     */
    @TargetApi(21)
    private void requestCellularConnection(final Context context, final int numberOfSmsSendAttempts) {
        Boolean forceCellularRequired = false;

        waitingForCellular = true;

        try {
            // onAvailable runs on a ConnectivityManager callback thread; it removes the timer
            // before binding the process to the network and posting, so the timer and the post
            // cannot both report.
            cellularCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(TAG, "cellularNetworkCallback.onAvailable");
                    }

                    if (waitingForCellular) {
                        waitingForCellular = false;
                        handler.removeCallbacks(timerRunnable);
                        WifiUtils.forceCellularConnection(context, network);
                        sendPostIdOverHttp(numberOfSmsSendAttempts);
                    }

                }
            };

            forceCellularRequired = WifiUtils.disableWifiOrRequestCellular(context, cellularCallback);
        } catch (NoNetworkException noNetwork) {

            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "NoNetworkException when trying to send PostId");
            }

            // send a failure intent
            try {
                EncodedCredential encodedCredential = createRegistrationState(context);
                Intent failureSubmitIntent = buildResultIntent(encodedCredential, numberOfSmsSendAttempts, true);
                failureSubmitIntent.putExtra("postIdSentResultCode", 1);
                context.sendBroadcast(failureSubmitIntent);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "doPostIdAfterWifiOff - exception trying to send failure intent: " + e.getMessage());
                }
            }
            return;
        }

        if (forceCellularRequired) {

            // We turned off Wi-Fi, so wait for a cellular connection

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "requestCellularConnection turned off Wi-Fi for us");
            }

            waitForCellularAndPostId(numberOfSmsSendAttempts);

        } else {
            // We didn't turn off the Wi-Fi for some reason. In this case we
            // need to make sure that if we don't get a cellular callback we
            // generate a failure so the SMS gets retried

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "requestCellularConnection did not turn off Wi-Fi - assume it's getting a cellular connection anyway");
            }

            // timerRunnable runs on the handler's looper after 5000 ms unless onAvailable has
            // removed it.
            handler.postDelayed(timerRunnable, 5000);
        }
    }

    // Returns whether header enrichment was started
    private boolean tryHeaderEnrichment(int numberOfSmsSendAttempts) {
        // Attempt header enrichment
        boolean result = false;

        // Header enrichment runs only when "config_postid_url" is non-empty; a true return means
        // the caller must not send its own reply, since the POSTID path reports through its result
        // intent.
        String postidEndpoint = AccuRoamPreferences.getStringOrNull(context, "config_postid_url");

        if (postidEndpoint != null && postidEndpoint.length() > 0) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Going to do header enrichment");
            }

            result = true;
            sendPostIdAfterWifiCheck(context, numberOfSmsSendAttempts);
        }

        return result;
    }

    /**
     * SMS registration is not required for DTS, PIN and SIM-free setups, nor when the SMS number
     * is an http URL, which sendRegistrationSms posts to instead.
     */
    public static boolean isSmsRegistrationRequired(Context context) {
        if (AccuRoamPreferences.getBoolean(context, "is_dts_build")) {
            return false;
        }

        if (AccuRoamPreferences.usesPinRegistration(context)) {
            return false;
        }

        if (FeatureFlags.isSimFree(context)) {
            return false;
        }

        return !RegistrationService.getSmsNumber(context).startsWith("http");
    }

    private void sendRegistrationSms(Intent intent) throws ServiceException {
        // Grab the number of SMS send attempts tried
        int numberOfSmsSendAttempts = intent.getIntExtra("smsCounter", 0);

        // When the SMS number starts with "http" the text is posted over HTTP; otherwise DTS, PIN
        // and SIM-free setups and non-hidden sends get an immediate success broadcast, and hidden
        // sends go out through SmsManager with the result intent as the sent PendingIntent.
        boolean sendRegistrationSmsHidden = AccuRoamPreferences.isSendRegistrationSmsHidden(context);

        // progress by 10%
        sendProgress(replyMessenger, 10);
        EncodedCredential encodedCredential;

        Boolean usingDts = AccuRoamPreferences.getBoolean(context, "is_dts_build");
        Boolean usingPin = AccuRoamPreferences.usesPinRegistration(context);

        if (usingDts || usingPin || FeatureFlags.isSimFree(context)) {
            // These setups build the credential from empty strings, so createRegistrationState and
            // its SIM checks are not run.
            encodedCredential = new EncodedCredential("", "", "", "", false);
        } else {
            encodedCredential = createRegistrationState(this);

            // reuse the stored SMS UUID when the SMS was not sent hidden
            if (!sendRegistrationSmsHidden) {
                String uuid = getSmsUuid(context);

                // An empty or missing stored UUID keeps the fresh key from
                // createRegistrationState.
                if (!StringUtils.isEmpty(uuid)) {
                    encodedCredential.setKey(uuid);
                }
            }
        }

        Intent resultIntent = buildResultIntent(encodedCredential, numberOfSmsSendAttempts, false);

        // An http value routes every setup, DTS, PIN and SIM-free included, through the HTTP post
        // rather than the branches below.
        if (RegistrationService.getSmsNumber(this).startsWith("http")) {
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Sending SMS direct over http(s) to [" + getSmsNumber(this) + "] with intent " + context.getPackageName() + ".receivers.REGISTRATION_SMS_SENT");
            }

            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "SMS content [" + encodedCredential.getCombined() + "]");
            }

            try {
                int timeout = AccuRoamPreferences.getConfigInt(this, ConfigKey.CONFIG_HTTP_TIMEOUT);
                // The SMS number itself is the endpoint; the text goes out as an SmsMessage2 whose
                // origin is the device MSISDN, left empty for DTS and email builds.
                URL url = new URL(RegistrationService.getSmsNumber(this));
                String userAgent = AccuRoamPreferences.getStringOrNull(this, "config_http_client_user_agent");
                String version = AccuRoamPreferences.getAppVersionName(this);
                boolean forceTls = AccuRoamPreferences.isForceTls(this);
                UrlStreamFetcher streamFetcher = new UrlStreamFetcher(timeout, url, userAgent, version, forceTls);
                String originAddress = "";

                // DTS and email builds do not have a real MSISDN
                if (!usingDts && !FeatureFlags.isEmailBuild(context)) {
                    originAddress = SimCredentials.getMsisdn(this);

                    // handle the case of an emulator's MSISDN
                    if (originAddress.equals("15555215554")) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(TAG, "replacing emulator MSISDN");
                        }
                        originAddress = "5555215554";
                    }
                }

                SmsMessage2 smsMessage = new SmsMessage2(originAddress, "12345678", encodedCredential.getCombined());
                streamFetcher.saveTo(smsMessage);
                // SMS and POSTID results go out with sendBroadcast to the receiver class.
                sendBroadcast(resultIntent);
            } catch (Exception e) {
                // we need to explicitly override the result code
                resultIntent.putExtra("smsSentResultCode", 1);

                // On any exception, including a bad URL, the same intent is broadcast with result
                // code 1, so the "smsSent" handling treats it as a failed send.
                sendBroadcast(resultIntent);
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, e.getMessage(), e);
                }
            }
        } else {
            if (usingDts || usingPin || FeatureFlags.isSimFree(context)) {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(TAG, "SIM free registration, do not need to send SMS");
                }

                sendBroadcast(resultIntent);
            } else {
                // If the SMS was already sent interactively, just broadcast
                // the intent, else send it now

                if (!sendRegistrationSmsHidden) {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(TAG, "SMS already sent interactively, do not need to send SMS here");
                    }

                    sendBroadcast(resultIntent);
                } else {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(TAG, "Sending SMS as normal to [" + getSmsNumber(this) + "] with intent " + context.getPackageName() + ".receivers.REGISTRATION_SMS_SENT");

                        if (AppLog.infoEnabled) {
                            AppLog.logInfo(TAG, "SMS content [" + encodedCredential.getCombined() + "]");
                        }
                    }

                    // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent and
                    // replaces its extras, so a resend carries the new counter rather than the
                    // first one.
                    PendingIntent pi = PendingIntent.getBroadcast(this, 1280,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    SmsManager sm = SmsManager.getDefault();
                    // SmsManager fires pi once the send is reported; no delivery PendingIntent is
                    // passed.
                    sm.sendTextMessage(RegistrationService.getSmsNumber(this), null, encodedCredential.getCombined(), pi, null);
                }
            }
        }

        // Runs after every branch, including the HTTP one whose errors are caught above.
        updateRoamingQuestion();
    }

    public static boolean canSendSmsOverHttp(Context context) {
        // True only for SIM-based builds that are not email builds, when the SMS number is an http
        // URL and the MSISDN is empty.
        if (!AccuRoamPreferences.getBoolean(context, "is_dts_build") && !AccuRoamPreferences.usesPinRegistration(context) && !FeatureFlags.isSimFree(context) && !FeatureFlags.isEmailBuild(context)) {
            return RegistrationService.getSmsNumber(context).startsWith("http") && StringUtils.isEmpty(SimCredentials.getMsisdn(context));
        }

        return false;
    }

    private void updateRoamingQuestion() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        // Resets "roamingQuestion" to false when Wi-Fi is off or reports no connection info or
        // SSID; otherwise the stored value is left as it is.
        if (!wifiManager.isWifiEnabled() || connectionInfo == null
                || connectionInfo.getSSID() == null) {
            AccuRoamPreferences.setBoolean(this, "roamingQuestion", false);
        }
    }

    private void sendProgress(Messenger replyMessenger, int progress) {
        Message result = Message.obtain();

        // Progress is clamped to 0–100 in arg1 with what 170: for example 120 is sent as 100 and
        // -5 as 0.
        if (progress <= 0) {
            result.arg1 = 0;
        } else if (progress > 100) {
            result.arg1 = 100;
        } else {
            result.arg1 = progress;
        }

        result.what = 170;

        // Any exception, including the one raised while no reply Messenger has been stored, is
        // logged and not rethrown, so progress reporting never stops registration.
        try {
            replyMessenger.send(result);
        } catch (RemoteException re) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, re.getMessage(), re);
            }
        } catch (Exception re) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, re.getMessage(), re);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged; the RuntimeException return type only lets
        // callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

    /**
     * Replies carry ordinal(), not the name, so inserting or reordering constants changes the
     * numbers the reply Messenger's handler receives; the 15 ordinals (0–14) stay clear of the
     * literal 170 and 251–255 values also sent as what.
     */
    public enum RegistrationResultCode {
        UNKNOWN, NO_SIM_CARD_PRESENT, MESSAGE_SMS_SEND_ERROR, MESSAGE_REGISTRATION_FAILED_GENERIC, MESSAGE_SERVER_RESPONSE_FIXED_FAILURE, MESSAGE_KEY_GENERATION_FAILED, MESSAGE_KEY_STORAGE_FAILED, TERMS_AND_CONDITIONS_DECLINED, SOC_DECLINED, FAILED_SERVER_RESPONSE_RETRIEVEL, FAILED_PROTOCOL_OR_STORAGE, FAILED_SERVICE_UNAVAILABLE, FAILED_SERVER_ERROR_TEXT, FAILED_SERVER_ERROR_CODE, FAILED_SERVER_MAINTENANCE
    }

}
