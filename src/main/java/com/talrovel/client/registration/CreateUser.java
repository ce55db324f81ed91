/*
 * Creates a user account by posting voucher, account code, email, username, password, cell number
 * and a fixed location marker as JSON to the URL under config_create_user_url. createAccount saves
 * the callback, builds the body on the calling thread and starts a PostTask. The task's background
 * step sends the POST and reads the reply. On a Valid reply it stores the returned RADIUS
 * credentials in preferences. onPostExecute then calls onSuccess, or onError with a message.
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

public class CreateUser {
    private static final String TAG = AccuRoamPreferences.getTag(CreateUser.class);

    private Callback callback = null;
    private Context context;
    private String voucher;
    private String accountCode;
    private String email;
    private String username;
    private String password;
    private String cellNumber;

    /**
     * Arguments are stored in order as voucher, account code, email, username, password and cell
     * number.
     */
    public CreateUser(Context con, String vo, String af, String em, String tw, String lu, String cn) {
        context = con;
        voucher = vo;
        accountCode = af;
        email = em;
        username = tw;
        password = lu;
        cellNumber = cn;
    }

    public void createAccount(Callback cb) {
        callback = cb;

        String url = AccuRoamPreferences.getStringOrNull(context, "config_create_user_url");
        String body = "";
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("voucher", voucher);
            jsonData.put("accountCode", accountCode);
            jsonData.put("email", email);
            jsonData.put("username", username);
            jsonData.put("password", password);
            // Keys are sent exactly as written, including the all-lowercase cellnumber beside
            // camelCase keys.
            jsonData.put("cellnumber", cellNumber);

            // The same literal value goes with every request.
            jsonData.put("currentLocation", "App");

            StringWriter stringWriter = new StringWriter();
            try {
                jsonData.writeJSONString(stringWriter);
            } catch (IOException ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ex);
                }
            }
            // If serialization failed, this is whatever the writer holds, possibly empty, and the
            // request is still sent.
            body = stringWriter.toString();

        } catch (Exception ex) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        // Construct RequestData and do network access off the ui thread
        RequestData requestData = new RequestData(context, url, body);
        // AsyncTask instances run only once, so each call builds a new task.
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
        /**
         * Read on the caller's thread when the task is created; it stays the reported message for
         * network failures, unparseable replies and replies without Result.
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

                // Any exception here skips parsing and reaches the outer catch, so onError gets
                // the default message.
                String result = client.postString(requestData[0].url, requestData[0].body, null, false, "application/json", authorization);

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = null;

                try {
                    jsonObject = (JSONObject) jsonParser.parse(result);

                    // A missing Result throws NullPointerException into the outer catch. Otherwise
                    // the comparison ignores case, so "valid" succeeds.
                    if ( ((String)jsonObject.get("Result")).equalsIgnoreCase("Valid") ) {
                        String radiusUsername = (String)jsonObject.get("RadiusUsername");
                        String radiusPassword = (String)jsonObject.get("RadiusPassword");
                        // Missing RadiusUsername or RadiusPassword keys are stored as null values.
                        AccuRoamPreferences.setString(con, "static_username", radiusUsername);
                        AccuRoamPreferences.setString(con, "static_password", radiusPassword);

                        success = false;
                    } else {
                        // Becomes null when the reply has no Error key, and onError then receives
                        // null.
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
         * Runs on the UI thread after the background step; a null callback drops the outcome.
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
