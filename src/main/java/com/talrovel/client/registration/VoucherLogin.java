/*
 * Logs in with a username and password by posting them as JSON to the URL under
 * config_redeem_voucher_url and reports success or an error message to a Callback. login saves the
 * callback, builds the body and starts a PostTask, which sends the POST in the background and
 * parses the reply. Two reply shapes count as success. A Valid result stores the returned RADIUS
 * credentials. ErrorCode "5" stores a placeholder username and an empty password. Everything else
 * reports an error.
 */
package com.talrovel.client.registration;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.protocol.NetworkProfile;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.client.model.BalanceEntry;
import com.talrovel.client.common.AppResources;

public class VoucherLogin {
    private static final String TAG = AccuRoamPreferences.getTag(VoucherLogin.class);

    private Callback callback = null;
    private Context context;
    private String username;
    private String password;

    private ArrayList<NetworkProfile> cachedAccounts = null;
    private ArrayList<BalanceEntry> recentAccounts = null;
    private ArrayList<BalanceEntry> pendingAccounts = null;

    public VoucherLogin(Context con, String u, String p) {
        context = con;
        username = u;
        password = p;
    }

    public void login(Callback cb) {
        callback = cb;

        String url = AccuRoamPreferences.getStringOrNull(context, "config_redeem_voucher_url");
        String body = "";
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("username", username);
            jsonData.put("password", password);

            StringWriter stringWriter = new StringWriter();
            try {
                jsonData.writeJSONString(stringWriter);
            } catch (IOException ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ex);
                }
                // Unlike the outer failure path, a write failure returns before any task is
                // started, so the saved callback is never called.
                return;
            }
            body = stringWriter.toString();

        } catch (Exception ex) {
            // Here body stays empty and the request is still sent.
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        // Construct RequestData and do network access off the ui thread
        RequestData requestData = new RequestData(context, url, body);
        // AsyncTask instances run only once, so every login call makes a new task.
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
        /**
         * Evaluated on the caller's thread when login builds the task; it is reported when the
         * request, parsing or reply shape fails.
         */
        private String errorMessage = context.getString(AppResources.Strings.redeem_comms_error_text);
        // Stays true unless the request succeeds; true reports an error to the callback
        private boolean success = true;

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

                // Network failures throw to the outer catch with success still true, so onError
                // gets the default message.
                String result = client.postString(requestData[0].url, requestData[0].body, null, false, "application/json", authorization);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = null;

                try {
                    jsonObject = (JSONObject) jsonParser.parse(result);

                    // The comparison ignores case. A missing Result throws NullPointerException
                    // into the outer catch.
                    if (((String) jsonObject.get("Result")).equalsIgnoreCase("Valid")) {
                        // success is cleared before the credentials are read, so an exception
                        // while reading or storing them is logged but the callback still gets
                        // onSuccess.
                        success = false;

                        String radiusUsername = (String)jsonObject.get("RadiusUsername");
                        String radiusPassword = (String)jsonObject.get("RadiusPassword");
                        AccuRoamPreferences.setString(con, "static_username", radiusUsername);
                        AccuRoamPreferences.setString(con, "static_password", radiusPassword);

                    } else if (((String) jsonObject.get("ErrorCode")).equals("5")) {
                        AccuRoamPreferences.setString(con, "static_username", "usernamenotset");
                        AccuRoamPreferences.setString(con, "static_password", "");
                        success = false;
                    } else {
                        // Null if the reply has no Error key, and onError then receives null.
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
         * Runs on the UI thread; with no callback the outcome is dropped.
         */
        protected void deliverResult(final Void unused) {
            if (callback != null) {
                if (success)
                    callback.onError(errorMessage);
                else
                    callback.onSuccess();
            }
        }
    }

    public abstract static class Callback {
        public abstract void onSuccess();
        public abstract void onError(String msg);
    }
}
