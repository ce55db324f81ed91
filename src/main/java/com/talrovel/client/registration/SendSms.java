/*
 * Sends an SMS request by posting a recipient and message body as JSON to the URL under
 * config_send_sms_url, using HTTP Basic authorization. send saves the callback, builds the body
 * and starts a PostTask, which sends the POST in the background. The callback gets onSuccess if
 * the POST returns without throwing and onFailure otherwise. The reply content is never read.
 */
package com.talrovel.client.registration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONObject;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HttpClient;

public class SendSms {
    private static final String TAG = AccuRoamPreferences.getTag(SendSms.class);

    private Callback callback = null;
    private Context context;
    private String recipient;
    private String messageBody;

    public SendSms(Context con, String r, String mb) {
        context = con;
        // The recipient is cleaned here, once; a null recipient throws NullPointerException from
        // the constructor.
        recipient = sanitize(r);
        messageBody = mb;
    }

    /**
     * String.replace matches the literal two-character text plus-then-apostrophe, not a pattern.
     * For example, "+'123" becomes "123", while "+123" is unchanged.
     */
    private String sanitize(String str) {
        String newStr = str.replace("+'", "");
        return newStr;
    }

    public void send(Callback cb) {
        callback = cb;

        String url = AccuRoamPreferences.getStringOrNull(context, "config_send_sms_url");
        String body = "";
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("to", recipient);
            jsonData.put("body", messageBody);

            StringWriter stringWriter = new StringWriter();
            try {
                jsonData.writeJSONString(stringWriter);
            } catch (IOException ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ex);
                }
            }
            // Stays empty if building the JSON threw; the request is still sent.
            body = stringWriter.toString();

        } catch (Exception ex) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        RequestData requestData = new RequestData(context, url, body);
        // A new task per call, since an AsyncTask can execute only once.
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
        // Stays true unless the request succeeds; true reports a failure to the callback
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

                // Built from a fixed username:password literal rather than from preferences.
                // NO_WRAP keeps a line break out of the header value.
                String authorization = "Basic " + Base64.encodeToString("SMS_API_USERNAME:SMS_API_PASSWORD".getBytes(), Base64.NO_WRAP);

                // The returned text is ignored, so any reply counts as success as long as no
                // exception is thrown.
                client.postString(requestData[0].url, requestData[0].body, null, false, "application/json", authorization);

                success = false;
             } catch (Exception ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing POST", ex);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread; no message accompanies onFailure, and a null callback drops the
         * outcome.
         */
        protected void deliverResult(final Void unused) {
            if (callback != null) {
                if (success)
                    callback.onFailure();
                else
                    callback.onSuccess();
            }
        }
    }

    public abstract static class Callback {
        public abstract void onSuccess();
        public abstract void onFailure();
    }
}
