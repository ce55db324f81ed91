/*
 * checkBalance records the listener, builds a GET address from the configured balance URL and the
 * stored subscriber id, and starts a BalanceTask. The task's background step parses the JSON reply
 * into the outer object's packages and expiredPackages lists. onPostExecute then calls
 * deliverResult on the UI thread. The listener and both lists live on the BalanceChecker instance,
 * so a second check started before the first finishes replaces the listener that the first one
 * reports to.
 */
package com.talrovel.client.registration;

import android.content.Context;
import android.os.AsyncTask;

import java.text.DateFormat;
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
 * Fetches the subscriber's usage packages on a worker thread and reports
 * them, split into current and expired, to a listener.
 */
public class BalanceChecker {

    private Context context = null;

    public BalanceChecker(Context c) {
        context = c;
    }


    private static final String TAG = AccuRoamPreferences.getTag(BalanceChecker.class);


    /**
     * Fetches and parses the usage packages, called off the UI thread
     *
     */
    private class BalanceTask extends AsyncTask<BalanceRequest, Void, Void> {

    	/**
    	 * Starts true and is cleared only once the whole package list has parsed. deliverResult
    	 * calls onError while it is still true and onBalance once it has been cleared.
    	 */
    	private boolean success = true;
    	/**
    	 * Read when the task object is created, which happens in checkBalance on the calling
    	 * thread. This is the message reported when the request or the parsing fails.
    	 */
    	private String errorMessage = context.getString(AppResources.Strings.check_balance_comms_error_text);

        protected final Void doInBackground(BalanceRequest... requests) {

            try {
               
            	// Only the first request is used; checkBalance always passes exactly one.
            	Context c = requests[0].context;

                // Use the client configured timeout
                int settingTimeout = AccuRoamPreferences.getConfigInt(c, ConfigKey.CONFIG_HTTP_TIMEOUT);
                String settingUserAgentFragment = AccuRoamPreferences.getStringOrNull(c, "config_http_client_user_agent");
                String settingClientVersion = AccuRoamPreferences.getAppVersionName(c);
                HttpClient httpClient = new HttpClient(settingTimeout, settingUserAgentFragment, settingClientVersion);

                String settingAuthorization = AccuRoamPreferences.getStringOrNull(c, "config_t6f_http_client_authorization");

                // Grab the config url
                String balanceUrl = requests[0].url;

                // Do a GET
                String result = httpClient.getString(
                    balanceUrl,
                    null, 
                    false,
                    settingAuthorization);

                JSONParser parser = new JSONParser();

                try {
                    Object obj = parser.parse(result);
                    JSONObject jobj = (JSONObject)obj;
                    
                    // A missing status or usage_packages field, or a value of another type, throws
                    // here and ends in the outer catch, so the listener gets the default error
                    // message.
                    String balanceStatus = (String)jobj.get("status");
                    if (balanceStatus.equalsIgnoreCase("Success")) {
                        JSONArray vouchers = (JSONArray)jobj.get("usage_packages");
                        Iterator it = vouchers.iterator();
                        // Both lists are replaced rather than appended to on each successful
                        // reply, and they reach the listener only after the loop finishes.
                        packages = new ArrayList<BalanceEntry>();
                        expiredPackages = new ArrayList<BalanceEntry>();
                        
                        // For formatting the dates
                        DateFormat dfDateTime = DateFormat.getDateTimeInstance();

                        // Current time
                        Date now = new Date();

                        while (it.hasNext()) {
                            JSONObject voucherObj = (JSONObject)it.next();

                            String name = (String)voucherObj.get("name");

                            // End time
                            String sEndDate = (String)voucherObj.get("end_time");
                            Date dEndDate = parseDate(sEndDate);
                            String sExpires = null;
                            boolean expired = false;
                            // An end time that is empty or fails to parse leaves the expiry text
                            // null and does not mark the entry expired.
                            if (dEndDate != null) {
                                // Expiry date
                                sExpires = dfDateTime.format(dEndDate);

                                // Determine whether the voucher has expired
                                if (dEndDate.before(now)) {
                                    expired = true;
                                }
                            }

                            // Start time; the date shown is parsed from the end time
                            String sStartDate = (String)voucherObj.get("start_time");
                            Date dStartDate = parseDate(sEndDate);
                            String sVoucherPackStartDate = null;
                            if (dStartDate != null) {
                                // Start date
                                sVoucherPackStartDate = dfDateTime.format(dStartDate);

                                // A start date before now also moves the entry to the expired
                                // list.
                                if (dStartDate.before(now)) {
                                    expired = true;
                                }
                            }

                            // Only the start and expiry texts and the package name are filled; the
                            // positions line up with the arguments VoucherChecker passes for
                            // vouchers.
                            BalanceEntry entry = new BalanceEntry(
                                null, null, "",
                                sVoucherPackStartDate, sExpires, null, null, null, name);

                            if (expired) {
                                expiredPackages.add(entry);
                            }
                            else {
                                packages.add(entry);
                            }
                        }

                        // All is likely good
                        success = false;
                    }
                    else {
                        // Something went wrong on the server
                    	errorMessage = (String)jobj.get("Error");
                    }
                } catch (ParseException pe) {
                }
            }
            catch (Exception ex) {
            	
            	// Network, cast and null errors land here and are only logged. A ParseException
            	// above is dropped without logging. Either way success stays true and the listener
            	// receives onError with the current message.
            	if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while doing GET", ex);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	deliverResult(result);
        }

        /**
         * Does nothing when no listener was given.
         */
        protected void deliverResult(Void response) {
            if (listener != null) {
            	if (success) {
                    listener.onError(errorMessage);
            	} else {
            		listener.onBalance(packages, expiredPackages);
            	}
            }
        }
    }

    private ArrayList<BalanceEntry> packages = null;
    private ArrayList<BalanceEntry> expiredPackages = null;
    private BalanceListener listener = null;

    public void checkBalance(BalanceListener listener) {
    	
        this.listener = listener;

        // Get the url for the balance check system
        String settingBalanceUrl = AccuRoamPreferences.getStringOrNull(context, "config_check_balance_url");

        // Get the subs user id
        String userName = AccuRoamPreferences.getStringOrNull(context, "op_sub_id");
        // Without a subscriber id the method returns before any task starts, and the listener is
        // never called.
        if (userName == null) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Was not expecting to do balance check without an installationId."
                    + " Someone needs to write some code for the SIM case??");
            }

            return;
        }
        
        // The id is appended without URL encoding, for example the base URL plus
        // ?operator_subscriber_id=abc123, so it must already be valid in a query string.
        String url = settingBalanceUrl + "?" +
            "operator_subscriber_id=" + userName;

        BalanceRequest req = new BalanceRequest(
            context,
            url);

        (new BalanceTask()).execute(req);
    }
    
    private Date parseDate(String dateString) {
        if (StringUtils.isEmpty(dateString)) {
            return null;
        }

        // The Z pattern expects a numeric zone offset such as +0530 after the seconds; a new
        // formatter is created on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;
        try {
            // An unparseable string is logged and yields null, the same result as an empty one.
            date = format.parse(dateString);
        } catch (Exception ex) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG,
                    "Exception while parsing " + dateString, ex);
            }
        }

        return date;
    }

    /**
     *  Private class for passing balance requests to the common balance check
     *  worker thread
     */
    private class BalanceRequest {

        public Context context = null;
        public String url = null;

        BalanceRequest(Context context, String url) {
            this.context = context;
            this.url = url;
        }
    }

    
    /**
     * When a listener was given, one of these callbacks runs per completed task, on the UI thread,
     * from onPostExecute.
     */
    public static abstract class BalanceListener {
        public abstract void onError(String msg);
        public abstract void onBalance(ArrayList<BalanceEntry> packages, ArrayList<BalanceEntry> expiredPackages);
    }
}
