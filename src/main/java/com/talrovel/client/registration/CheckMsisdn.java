/*
 * Posts a voucher, account code and MSISDN as one JSON object to the URL stored under
 * config_check_msisdn_url and reports the parsed reply to a Callback. check saves the callback,
 * builds the body on the calling thread and starts a PostTask. The task's background step sends
 * the POST and fills its fields from the reply. onPostExecute then hands those fields to the
 * callback on the UI thread. When a valid reply needs no registration, the returned RADIUS
 * credentials are also written to preferences.
 */
package com.talrovel.client.registration;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.client.common.AppResources;

public class CheckMsisdn {
    private static final String TAG = AccuRoamPreferences.getTag(CheckMsisdn.class);

    private Callback callback = null;
    private Context context;
    private String voucher;
    private String accountCode;
    private String msisdn;

    public CheckMsisdn(Context con, String vo, String ac, String ms) {
        context = con;
        voucher = vo;
        accountCode = ac;
        msisdn = ms;
    }

    public void check(Callback cb) {
        callback = cb;

        // May be null if the key is not configured; the value goes to the HTTP client unchanged.
        String url = AccuRoamPreferences.getStringOrNull(context, "config_check_msisdn_url");
        String body = "";
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("voucher", voucher);
            jsonData.put("accountCode", accountCode);
            jsonData.put("msisdn", msisdn);

            StringWriter stringWriter = new StringWriter();
            try {
                // If writing fails, the body keeps whatever text the writer already holds,
                // possibly none, and the request is still sent.
                jsonData.writeJSONString(stringWriter);
            } catch (IOException ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ex);
                }
            }
            body = stringWriter.toString();

        } catch (Exception ex) {
            // Any other failure leaves body as the empty string, and the POST still goes ahead.
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        // Construct RequestData and do network access off the ui thread
        RequestData requestData = new RequestData(context, url, body);
        // A new task is needed on every call because an AsyncTask instance can be executed only
        // once.
        new PostTask().execute(requestData);
    }

    private class RequestData {
        public Context context;
        public String url;
        public String body;

        RequestData(Context con, String u, String   b) {
            context = con;
            url = u;
            body = b;
        }
    }

    /**
     * Inner class, so deliverResult reads the outer callback. Its fields are written on the
     * background thread and read later on the UI thread.
     */
    private class PostTask extends AsyncTask<RequestData, Object, Void> {
        // Stays true unless the request succeeds; true reports an error to the callback
        private boolean success = true;
        /**
         * Evaluated when the task is built in check, on the caller's thread. It is reported
         * whenever the network, parsing or reply format fails.
         */
        private String errorMessage = context.getString(AppResources.Strings.redeem_comms_error_text);
        private boolean needsRegistration = false;
        private String usernameSuffix = "";

        @Override
        protected Void doInBackground( final RequestData... requestData ) {
            return postRequest(requestData);
        }

        @Override
        protected void onPostExecute( final Void unused ) {
            deliverResult(unused);
        }

        protected final Void postRequest( final RequestData... requestData ) {

            try {
                final Context con = requestData[0].context;
                int timeout = AccuRoamPreferences.getConfigInt(con, ConfigKey.CONFIG_HTTP_TIMEOUT);
                String userAgentOverride = AccuRoamPreferences.getStringOrNull(con, "config_http_client_user_agent");
                String versionName = AccuRoamPreferences.getAppVersionName(con);
                final HttpClient client = new HttpClient(timeout, userAgentOverride, versionName);

                String authorization = AccuRoamPreferences.getStringOrNull(con, "config_t6f_http_client_authorization");

                // A network failure throws into the outer catch, which leaves success true so the
                // callback gets the default message.
                String result = client.postString(requestData[0].url, requestData[0].body, null, false, "application/json", authorization);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = null;

                try {
                    jsonObject = (JSONObject) jsonParser.parse(result);

                    // A missing Result makes this cast yield null and the call throw
                    // NullPointerException, which ends in the default error. The match ignores
                    // case.
                    if ( ((String)jsonObject.get("Result")).equalsIgnoreCase("Valid") ) {
                        String needsReg = (String)jsonObject.get("NeedsRegistration");
                        // Null-checked, so a valid reply without NeedsRegistration stores
                        // credentials. For example, {"Result":"Valid","NeedsRegistration":"Yes"}
                        // gives onResult(true, "").
                        if (needsReg != null && needsReg.toLowerCase().equals("yes")) {
                            needsRegistration = true;
                        } else {
                            String radiusUsername = (String)jsonObject.get("RadiusUsername");
                            String radiusPassword = (String)jsonObject.get("RadiusPassword");
                            AccuRoamPreferences.setString(con, "static_username", radiusUsername);
                            AccuRoamPreferences.setString(con, "static_password", radiusPassword);
                        }
                        success = false;

                    } else {
                        errorMessage = (String)jsonObject.get("Error");
                        // An invalid reply that carries UsernameSuffix counts as a result:
                        // {"Result":"Invalid","UsernameSuffix":"abc"} gives onResult(true, "abc").
                        // Without it, onError receives the Error value, which is null if that key
                        // is absent.
                        String suffix = (String)jsonObject.get("UsernameSuffix");
                        if (suffix != null) {
                            usernameSuffix = suffix;
                            success = false;
                            needsRegistration = true;
                        }
                    }
                } catch (ParseException pe) {
                }
            } catch (Exception ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing POST", ex);
                }
            }
            return null;
        }

        /**
         * A null callback silently drops the outcome.
         */
        protected void deliverResult(final Void unused) {
            if (callback != null) {
                if (success)
                    callback.onError(errorMessage);
                else
                    callback.onResult(needsRegistration, usernameSuffix);
            }
        }
    }

    public abstract static class Callback {
        public abstract void onResult(boolean needsRegistration, String usernameSuffix);
        public abstract void onError(String msg);
    }
}
