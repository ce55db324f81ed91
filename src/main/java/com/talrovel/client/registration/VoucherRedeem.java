/*
 * Redeems a voucher by posting it as JSON to the URL under config_redeem_voucher_url, the same key
 * VoucherLogin uses with a different body. The callback learns whether registration is still
 * needed and gets the returned account code. redeem saves the callback, builds the body and starts
 * a PostTask, which sends the POST in the background and parses the reply. When a Valid reply
 * needs no registration, the task stores the returned RADIUS credentials in preferences.
 * onPostExecute then calls onResult or onError.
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

public class VoucherRedeem {
    private static final String TAG = AccuRoamPreferences.getTag(VoucherRedeem.class);

    private Callback callback = null;
    private Context context;
    private String voucher;

    public VoucherRedeem(Context con, String v) {
        context = con;
        voucher = v;
    }

    public void redeem(Callback cb) {
        callback = cb;

        String url = AccuRoamPreferences.getStringOrNull(context, "config_redeem_voucher_url");
        String body = "";
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("voucher", voucher);

            StringWriter stringWriter = new StringWriter();
            try {
                jsonData.writeJSONString(stringWriter);
            } catch (IOException ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ex);
                }
            }
            // If serialization failed, the writer's current text, possibly empty, is still sent.
            body = stringWriter.toString();

        } catch (Exception ex) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        // Construct RequestData and do network access off the ui thread
        RequestData requestData = new RequestData(context, url, body);
        // An AsyncTask executes only once, so every redeem call builds a new task.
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

    private class PostTask extends AsyncTask<RequestData, Object, Void> {
        // Stays true unless the request succeeds; true reports an error to the callback
        private boolean success = true;
        private boolean needsRegistration = false;
        /**
         * Stays empty unless a Valid reply arrives; set to null if that reply lacks AccountCode.
         */
        private String accountCode = "";
        /**
         * Read from the outer context when the task is constructed, on redeem's thread.
         */
        private String errorMessage = context.getString(AppResources.Strings.redeem_comms_error_text);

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

                // Any network exception skips parsing, so onError gets the default message.
                String result = client.postString(requestData[0].url, requestData[0].body, null, false, "application/json", authorization);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = null;

                try {
                    jsonObject = (JSONObject) jsonParser.parse(result);

                    // The match ignores case; a reply without Result throws NullPointerException
                    // and gets the default message.
                    if ( ((String)jsonObject.get("Result")).equalsIgnoreCase("Valid") ) {
                        // Cleared first, so any later exception in this branch still reports
                        // onResult with whatever fields were already set.
                        success = false;
                        accountCode = (String)jsonObject.get("AccountCode");

                        String needsReg = (String)jsonObject.get("NeedsRegistration");
                        // Not null-checked, so a Valid reply without NeedsRegistration throws here
                        // and reports onResult(false, accountCode) without storing credentials.
                        // "Yes" lowercases to "yes" and reports needsRegistration true.
                        if (needsReg.toLowerCase().equals("yes")) {
                            needsRegistration = true;
                        } else {
                            String radiusUsername = (String)jsonObject.get("RadiusUsername");
                            String radiusPassword = (String)jsonObject.get("RadiusPassword");
                            AccuRoamPreferences.setString(con, "static_username", radiusUsername);
                            AccuRoamPreferences.setString(con, "static_password", radiusPassword);
                        }
                    } else {
                        // Null when the reply has no Error key, and onError then receives null.
                        errorMessage = (String)jsonObject.get("Error");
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
         * Runs on the UI thread; a null callback drops the outcome.
         */
        protected void deliverResult(final Void unused) {
            if (callback != null) {
                if (success)
                    callback.onError(errorMessage);
                else
                    callback.onResult(needsRegistration, accountCode);
            }
        }
    }

    public abstract static class Callback {
        public abstract void onResult(boolean needsRegistration, String accountCode);
        public abstract void onError(String msg);
    }
}
