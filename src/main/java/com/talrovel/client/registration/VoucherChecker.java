/*
 * checkVouchers records the listener, serialises the portal username and password into a JSON
 * body, and starts a VoucherTask that posts it to the configured balance URL. The task's
 * background step parses the reply into the outer object's vouchers and expiredVouchers lists.
 * onPostExecute then calls deliverResult on the UI thread. The credentials are fixed at
 * construction, while the listener and both lists live on the instance, so a check started before
 * the previous one finishes replaces the listener that both report to.
 */
package com.talrovel.client.registration;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.model.BalanceEntry;
import com.talrovel.client.common.AppResources;

/*
 * Fetches the vouchers of a portal user on a worker thread and reports
 * them, split into current and expired, to a listener.
 */
public class VoucherChecker {

    private Context context = null;

    public VoucherChecker(Context c, String username, String password) {
        context = c;
        this.username = username;
        this.password = password;
    }


    private static final String TAG = AccuRoamPreferences.getTag(VoucherChecker.class);


    /**
     * Fetches and parses the vouchers, called off the UI thread
     *
     */
    private class VoucherTask extends AsyncTask<VoucherRequest, Void, Void> {

    	/**
    	 * Starts true and is cleared only after every voucher has been parsed. deliverResult calls
    	 * onError while it is true and onVouchers once it is cleared.
    	 */
    	private boolean success = true;
    	/**
    	 * Evaluated when checkVouchers creates the task, on the calling thread, and kept as the
    	 * message when the request or the parsing fails.
    	 */
    	private String errorMessage = context.getString(AppResources.Strings.check_balance_comms_error_text);

        protected final Void doInBackground(VoucherRequest... requests) {

            try {
               
            	Context c = requests[0].context;

                // Use the client configured timeout
                int settingTimeout = AccuRoamPreferences.getConfigInt(c, ConfigKey.CONFIG_HTTP_TIMEOUT);

                // Get the user agent fragment
                String settingUserAgentFragment = AccuRoamPreferences.getStringOrNull(c, "config_http_client_user_agent");
                String settingClientVersion = AccuRoamPreferences.getAppVersionName(c);
                HttpClient httpClient = new HttpClient(settingTimeout, settingUserAgentFragment, settingClientVersion);

                String settingAuthorization = AccuRoamPreferences.getStringOrNull(c, "config_t6f_http_client_authorization");

                // Do a POST with JSON content
                String result = httpClient.postString(
                    requests[0].url,
                    requests[0].body,
                    null, 
                    false,
					"application/json",
                    settingAuthorization);

                JSONParser parser = new JSONParser();
                                
                try {
                    Object obj = parser.parse(result);
                    JSONObject jobj = (JSONObject)obj;

                    // A reply without a string Result field, or with a Vouchers value that is not
                    // an array, throws and reaches the outer catch, leaving the default message.
                    String accLoginResult = (String)jobj.get("Result");
                    if (accLoginResult.equalsIgnoreCase("Valid")) {
                        JSONArray voucherList = (JSONArray)jobj.get("Vouchers");
                        Iterator it = voucherList.iterator();
                        // Fresh lists are made for each valid reply, and they reach the listener
                        // only after the whole loop completes.
                        vouchers = new ArrayList<BalanceEntry>();
                        expiredVouchers = new ArrayList<BalanceEntry>();
                        
                        while (it.hasNext()) {
                            JSONObject voucherObj = (JSONObject)it.next();

                            String voucherId = (String)voucherObj.get("voucher_id");
                            String voucherCode = (String)voucherObj.get("voucher_code");
                            String sku = (String)voucherObj.get("sku");
                            // expires is kept as raw text for the entry and is parsed separately
                            // below.
                            String expires = (String)voucherObj.get("expires");

                            // Filter out negative numbers
                            Long dataTotal = null;
                            String tmpTxt = (String)voucherObj.get("data_as_bytes");
                            if (!StringUtils.isEmpty(tmpTxt)) {
                                // Long.valueOf rejects text that is not a whole number, and that
                                // exception aborts the whole check rather than just this voucher.
                                dataTotal = Long.valueOf(tmpTxt);
                                if (dataTotal < 0) {
                                    dataTotal = 0L;
                                }
                            }

                            // Filter out negative numbers
                            Long remaining = null;
                            // A voucher counts as expired unless data_remaining is present and
                            // above zero. For example, a missing field, or "-5" clamped to 0, both
                            // leave it expired.
                            boolean expired = true;
                            tmpTxt = (String)voucherObj.get("data_remaining");
                            if (!StringUtils.isEmpty(tmpTxt)) {
                                remaining = Long.valueOf(tmpTxt);
                                if (remaining < 0) {
                                    remaining = 0L;
                                }
                                expired = (remaining == 0L);
                            }

                            // Filter out negative numbers
                            Long timeRemaining = null;
                            tmpTxt = (String)voucherObj.get("time_remaining");
                            if (!StringUtils.isEmpty(tmpTxt)) {
                                timeRemaining = Long.valueOf(tmpTxt);
                                if (timeRemaining < 0) {
                                    timeRemaining = 0L;
                                }
                                // Zero time left marks the voucher expired even when data remains,
                                // for example data_remaining 500 with time_remaining 0. A missing
                                // time field changes nothing.
                                if (timeRemaining == 0L) {
                                    expired = true;
                                }
                            }

                            // Check the expires
                            if (!StringUtils.isEmpty(expires)) {

                                // Parse the server-returned date...
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // The expires text must match yyyy-MM-dd HH:mm:ss and is read in
                                // the device's default time zone; a past time marks the voucher
                                // expired.
                                try {
                                    Date expiryDate = format.parse(expires);
                                    if (expiryDate.before(new Date())) {
                                        expired = true;
                                    }
                                }
                                catch (Exception ex) {
                                    // A date that fails to parse is logged and leaves the expired
                                    // flag as the data and time checks set it.
                                    if (AppLog.errorEnabled) {
                                        AppLog.logError(TAG, "Exception while parsing " + expires, ex);
                                    }
                                }
                            }

                            String voucherPackName =
                                (String)voucherObj.get("voucher_pack_name");

                            // The start-date position is null here, and the expires text is stored
                            // as received rather than reformatted.
                            BalanceEntry entry = new BalanceEntry(
                                voucherId, voucherCode, sku,
                                null, expires, dataTotal, remaining, timeRemaining, voucherPackName);

                            if (expired) {
                                expiredVouchers.add(entry);
                            }
                            else {
                                vouchers.add(entry);
                            }
                        }

                        // All is likely good
                        success = false;
                    }
                    else {
                        // The server rejected the request
                    	errorMessage = (String)jobj.get("Error");
                    }
                } catch (ParseException pe) {
                }
            }
            catch (Exception ex) {
                // Network, cast, number and null errors end here and are only logged. An
                // unparseable body is dropped silently above. Both cases leave success true.
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing POST", ex);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	deliverResult(result);
        }

        /**
         * Nothing is reported when no listener was given.
         */
        protected void deliverResult(Void response) {
            if (listener != null) {
            	if (success) {
                    listener.onError(errorMessage);
            	} else {
            		listener.onVouchers(vouchers, expiredVouchers);
            	}
            }
        }
    }

    private String username = null;
    private String password = null;

    private ArrayList<BalanceEntry> vouchers = null;
    private ArrayList<BalanceEntry> expiredVouchers = null;
    private VoucherListener listener = null;

    public void checkVouchers(VoucherListener listener) {
        this.listener = listener;

        // Get the url for the balance check system
        String settingBalanceUrl = AccuRoamPreferences.getStringOrNull(context, "config_check_balance_url");

        // Build the request body
        String jsonBody = "";
        try {
            JSONObject obj=new JSONObject();

            obj.put("portal_username", username);
            obj.put("portal_password", password);

            StringWriter sw = new StringWriter();
            try {
                // If writing the JSON fails, the method returns before starting a task, so the
                // listener is never called.
                obj.writeJSONString(sw);
            } catch (IOException ioe) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing writeJSONString", ioe);
                }

                // Won't be presenting any vouchers
                return;
            }

            jsonBody = sw.toString();
        }
        catch (Exception ex) {
            // Any other failure is only logged, and the request is still sent with an empty body.
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception while constructing JSON", ex);
            }
        }

        // The address comes from the same config_check_balance_url setting that BalanceChecker
        // reads, and it is sent without any query string.
        VoucherRequest req = new VoucherRequest(
            context,
            settingBalanceUrl,
            jsonBody);

        (new VoucherTask()).execute(req);
    }

    /**
     *  Private class for passing voucher requests to the common balance check
     *  worker thread
     */
    private class VoucherRequest {

        public Context context = null;
        public String url = null;
        public String body = null;

        VoucherRequest(Context context, String url, String body) {
            this.context = context;
            this.url = url;
            this.body = body;
        }
    }



    /**
     * When a listener was given, one of these callbacks runs per completed task, on the UI thread.
     */
    public static abstract class VoucherListener {
        public abstract void onVouchers(ArrayList<BalanceEntry> vouchers, ArrayList<BalanceEntry> expiredVouchers);
        public abstract void onError(String msg);
    }
}
