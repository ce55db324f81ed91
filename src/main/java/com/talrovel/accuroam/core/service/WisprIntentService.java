/*
 * Runs hotspot login, pinhole logout and server logout requests that arrive as intents, each
 * tagged with a tracker number and a service type string. onStartCommand stores the tracker of the
 * newest logout, pending or purchase-time login request in a static skip marker. doWakefulWork
 * then drops typed requests whose tracker differs until the marked request arrives, and that
 * request clears the marker. Login requests pass the cached network location to
 * HotspotAuthenticator and report the outcome to ConnectionAnalytics. They end with a pinhole
 * broadcast in purchase time or a test run otherwise, and onCreate and onDestroy both clear the
 * marker.
 */
package com.talrovel.accuroam.core.service;

import static com.talrovel.accuroam.core.support.AppLog.debugEnabled;
import static com.talrovel.accuroam.core.support.AppLog.logDebug;
import static com.talrovel.accuroam.core.support.AppLog.logTrackerDebug;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.ConnectionAnalytics;
import com.talrovel.accuroam.core.support.HotspotAuthenticator;
import com.talrovel.accuroam.core.support.LoginStatus;
import com.talrovel.accuroam.core.support.IPassSmartConnectManager;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.support.WisprResult;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

public class WisprIntentService extends WakefulIntentService
    implements GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener,
               LocationListener {

    private static final String                TAG                         = AccuRoamPreferences.getTag(WisprIntentService.class);
    /**
     * Tracker of the request being handled, read from EXTRA_RANDOM_TRACKER. It is static so that
     * shouldSkip and the static helpers' log calls can see it.
     */
    private static int                         trackerId                   = 0;
    /**
     * Tracker of the request that must run next, where -1 means nothing is skipped. onStartCommand
     * sets it, and shouldSkip (on a match), onCreate and onDestroy clear it.
     */
    private static int                         skipUntilTracker            = -1;
    /**
     * Address passed to processPinholeLogout along with the skip marker.
     */
    private static String                      pinholeAddress              = "";
    LocationManager                              locationManager;
    /**
     * Last known network-provider location, handed to the authenticator before each login
     * evaluation. It keeps its previous value when a read throws SecurityException.
     */
    private Location lastLocation = null;
    
    /**
     * Service types carried in EXTRA_WISPR_SERVICE_TYPE; each one is compared by its exact string,
     * which equals its constant name.
     */
    public enum ServiceType {
        LOGIN("LOGIN"),PINHOLE_LOGOUT("PINHOLE_LOGOUT"), SERVER_LOGOUT("SERVER_LOGOUT"),PENDING_SKIP_AUTH_IF_CONNECED("PENDING_SKIP_AUTH_IF_CONNECED");
        private final String pString;
        ServiceType(String _pString) {
           pString = _pString;
         }
        /**
         * Case-sensitive and null-safe, so a missing extra matches no type and the request falls
         * through every branch.
         */
        public boolean matches(String s) {
            return (s == null) ? false : pString.equals(s);
        }
        @Override
        public String  toString() {
           return pString;
         }
      };

    /**
     * Overwrites the accu_realm preference; resetRealm puts back the configured login domain.
     */
    public static void setRealm(Context context, String realm) {
        AccuRoamPreferences.setString(context, "accu_realm", realm);
    }

    /**
     * If config_login_domain is unset, getStringOrNull's null is passed on to setString.
     */
    public static void resetRealm(Context context) {
        AccuRoamPreferences.setString(context, "accu_realm",
                                      AccuRoamPreferences.getStringOrNull(context, "config_login_domain"));
    }

    public WisprIntentService() {
        super("WisprIntentService");
    }
    
    /**
     * Decides whether the current request is dropped. Example: the marker is 7 and requests with
     * trackers 3 and 7 arrive in turn. Request 3 is skipped, and 7 runs and resets the marker to
     * -1, so later requests run again. With no marker (-1) nothing is skipped.
     */
    private static boolean shouldSkip() {
        final boolean skip;
        if (skipUntilTracker != -1) {
            if (skipUntilTracker != trackerId) {
                skip = true;
                if (debugEnabled)
                    logTrackerDebug(TAG, trackerId, "doWeSkip() yes, _skipUntilTracker is " + skipUntilTracker);
            } else {
                skip = false;
                if (debugEnabled)
                    logTrackerDebug(TAG, trackerId, "doWeSkip() no, _skipUntilTracker is " + skipUntilTracker);
                resetSkipUntilTracker();
            }
        } else {
            skip = false;
        }
        return skip;
    }

    /**
     * Handles one queued request. Only intents with a service type do any authentication work, and
     * a login also needs an SSID extra. The finally block still runs its broadcast or test step if
     * the work throws, using whatever loginStatus was reached.
     */
    @Override
    protected void doWakefulWork(Intent intent) {
    	String ssid = null;
        boolean isPurchase = false;
        LoginStatus loginStatus = LoginStatus.LOGIN_NOT_COMPLETE;
        // Reset first so the null-intent log line reports -1 rather than the previous request's
        // tracker.
        trackerId = -1;
        if (null == intent) {
            if (debugEnabled) {
                logTrackerDebug(TAG, trackerId, "null intent in doWakefulWork");
            }
            // Returns before the try, so the finally block's broadcasts do not run for a null
            // intent.
            return;
        }
        try {
            ssid = intent.getStringExtra("SSID");
            // A missing tracker defaults to 0; the value feeds both the skip comparison and
            // isInPurchaseTime.
            trackerId = intent.getIntExtra("EXTRA_RANDOM_TRACKER", 0);
            if (debugEnabled)
                logTrackerDebug(TAG, trackerId, "doWakefulWork");
            boolean inPurchaseTime = AccuRoamPreferences.isInPurchaseTime(this, trackerId);
            boolean allowAuthenticatedSessions = intent.getBooleanExtra("EXTRA_ALLOW_AUTHENTICATED", false);
            boolean triggerCallHome = intent.getBooleanExtra("EXTRA_TRIGGER_CALL_HOME", false);

            if (debugEnabled) {
                logTrackerDebug(TAG, trackerId, "initialising isPurchase to false, until we know");
            }

            // Unbanning happens for every request in purchase time, before the type and skip
            // checks, so even skipped requests clear bans.
            if (inPurchaseTime) {
                if (debugEnabled) {
                    logTrackerDebug(TAG, trackerId, "Within purchase time so will unban all hotspots");
                }
                WifiUtils.unbanAllHotspots(this);
            }
            HotspotAuthenticator hotspotAuthenticator = new HotspotAuthenticator(this, false, trackerId);

            if (debugEnabled) {
                logTrackerDebug(TAG, trackerId, "Will attempt WISPr to SSID [" + ssid + "]");
            }

            if (intent.hasExtra("EXTRA_WISPR_SERVICE_TYPE")) {
                final String serviceType = intent.getStringExtra("EXTRA_WISPR_SERVICE_TYPE");
                // A skipped request leaves isPurchase false and loginStatus at LOGIN_NOT_COMPLETE,
                // so the finally block does nothing for it.
                if (shouldSkip()) {
                    if (debugEnabled) {
                        logTrackerDebug(TAG, trackerId, "We are skipping this " + serviceType);
                    }
                }
                else {
                    if (debugEnabled) {
                        logTrackerDebug(TAG, trackerId, "Type of service is " + serviceType);
                    }
                    // Only PINHOLE_LOGOUT reaches this branch, since a string matching it cannot
                    // match the two negated types. The logout also needs the DO_PINHOLE_LOGOUT
                    // extra to be present; its value is not read.
                    if (!(ServiceType.LOGIN.matches(serviceType)) && !ServiceType.PENDING_SKIP_AUTH_IF_CONNECED.matches(serviceType)
                            && ServiceType.PINHOLE_LOGOUT.matches(serviceType)) {
                        if (intent.hasExtra("DO_PINHOLE_LOGOUT")) {
                            hotspotAuthenticator.processPinholeLogout(false, pinholeAddress, skipUntilTracker);
                        }
                    }
                    else if (ServiceType.SERVER_LOGOUT.matches(serviceType)) {
                        // Without a log-off URL the server logout is dropped; DO_DISCONNECT
                        // defaults to false.
                        if (intent.hasExtra("EXTRA_LOG_OFF_URL")) {
                            final boolean doDisconnect = intent.getBooleanExtra("DO_DISCONNECT", false);
                            hotspotAuthenticator.disconnectFromHotspot(intent.getStringExtra("EXTRA_LOG_OFF_URL"), doDisconnect);
                        }
                    }
                    // login attempts only; any other service type is ignored
                    else if (ServiceType.LOGIN.matches(serviceType) || ServiceType.PENDING_SKIP_AUTH_IF_CONNECED.matches(serviceType)) {
                        // Single-pass loop, so that break can leave early when the SSID is
                        // missing, keeping loginStatus at LOGIN_NOT_COMPLETE.
                        do {
                            if (null == ssid) {
                                break;
                            }

                            // isPurchase is set only here, so the purchase-time pinhole broadcast
                            // in finally happens only for login-type requests that have an SSID.
                            isPurchase = inPurchaseTime;
                            if (isPurchase) {
                                if (debugEnabled) {
                                    logDebug(TAG, "Within purchase time so set isPurchase " + isPurchase);
                                }
                            }
                            // Must come before evaluateLoginState. The value is whatever was
                            // cached at creation or by the last callback, and may be null.
                            hotspotAuthenticator.setLastLocation(lastLocation);
                            loginStatus = hotspotAuthenticator.evaluateLoginState(ssid, allowAuthenticatedSessions, triggerCallHome);
                                              
                            WisprResult wisprResult = WisprResult.SUCCESS_WITH_WISPR;
                            
                            // Maps the login state to an analytics result. For example,
                            // LOGIN_COMPLETE_WITH_USERNAME_PASSWORD gives SUCCESS_WITH_WISPR and a
                            // credential mismatch gives WISPR_FAILED. The initial value is always
                            // overwritten here.
                            switch(loginStatus){
                                case LOGIN_NOT_COMPLETE:
                                case LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH:
                                    wisprResult = WisprResult.WISPR_FAILED;
                                    break;
                                default:
                                    wisprResult = WisprResult.SUCCESS_WITH_WISPR;
                                    break;
                            }
                            
                            // The result is recorded only when the app preference is enabled; the
                            // login itself has already run either way.
                            if(AccuRoamPreferences.isEnabled(this)){
                                ConnectionAnalytics.finaliseConnection(this, ssid, wisprResult);
                            }
                        } while (false);
                    }
                }
            }
        } finally {
            if (debugEnabled) {
                logTrackerDebug(TAG, trackerId, "doWakefulWork done");
            }
            // In purchase time a pinhole broadcast is always sent. For the three complete states
            // the flag says whether the server rejected the credentials. For any other state,
            // including an exception before evaluation, the flag is false.
            if (isPurchase) {
                if (loginStatus == LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD
                        || loginStatus == LoginStatus.LOGIN_COMPLETE_WITH_USERNAME_PASSWORD
                        || loginStatus == LoginStatus.LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH) {
                    if (debugEnabled) {
                        logTrackerDebug(TAG, trackerId, "Login complete status " + loginStatus + " sending Pinhole broadcast");
                    }
                    OnNetworkStateChangeReceiver.broadcastPinholeState(this, "From WisprIntentService", ssid,
                            (loginStatus == LoginStatus.LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH), trackerId);
                }
                else {
                    if (debugEnabled) {
                        logTrackerDebug(TAG, trackerId, "Login failed, sending Pinhole broadcast");
                    }
                    OnNetworkStateChangeReceiver.broadcastPinholeState(this, "From WisprIntentService", ssid,
                            (false), trackerId);
                }
            }
            else {
                // Outside purchase time, only a successful login, with or without credentials,
                // triggers runTests3. A mismatch or an incomplete login does nothing.
                if (loginStatus == LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD
                        || loginStatus == LoginStatus.LOGIN_COMPLETE_WITH_USERNAME_PASSWORD) {
                    IPassSmartConnectManager.runTests3(1);
                }
            }
        }
    }

    /**
     * Overwrites any earlier marker, so requests carrying any other tracker are skipped until the
     * one with this tracker is handled.
     */
    private static void setSkipUntilTracker(int tracker) {
        if (debugEnabled) {
            logTrackerDebug(TAG, tracker, "set _skipUntilTracker");
        }
        WisprIntentService.skipUntilTracker = tracker;
    }
    /*
     * Called when the service is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets the skip marker from the incoming request before handing it to the superclass. Any
        // exception, such as one from a null intent, is swallowed so super.onStartCommand still
        // runs.
        try {
            int trackerNumber = intent.getIntExtra("EXTRA_RANDOM_TRACKER", 0);

            if (debugEnabled)
                logTrackerDebug(TAG, trackerNumber, "onStartCommand flags " + flags + " startId " + startId);
            if (intent.hasExtra("EXTRA_WISPR_SERVICE_TYPE")) {
                String serviceType = intent.getStringExtra("EXTRA_WISPR_SERVICE_TYPE");
                if (debugEnabled)
                    logTrackerDebug(TAG, trackerNumber, "onStartCommand and service is " + serviceType);
                // A login claims the marker only in purchase time; other logins leave any existing
                // marker as it is.
                if (ServiceType.LOGIN.matches(serviceType)) {
                    if (AccuRoamPreferences.isInPurchaseTime(this, trackerNumber)) {
                        if (debugEnabled)
                            logTrackerDebug(TAG, trackerNumber, "in purchase is true");
                        setSkipUntilTracker(trackerNumber);
                    } else {
                        if (debugEnabled)
                            logTrackerDebug(TAG, trackerNumber, "in purchase is false");
                    }
                }
                else if (ServiceType.PINHOLE_LOGOUT.matches(serviceType)) {
                    // Both logout types and the pending type always claim the marker; unknown
                    // types leave it unchanged.
                    setSkipUntilTracker(trackerNumber);
                }
                else if (ServiceType.SERVER_LOGOUT.matches(serviceType)) {
                    setSkipUntilTracker(trackerNumber);
                }
                else if (ServiceType.PENDING_SKIP_AUTH_IF_CONNECED.matches(serviceType)) {
                    setSkipUntilTracker(trackerNumber);
                }
            }
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debugEnabled)
            logTrackerDebug(TAG, trackerId, "onDestroy");
        // Static state outlives the instance, so the marker is cleared and a later instance starts
        // with no pending skip.
        resetSkipUntilTracker();
    }

    private static void resetSkipUntilTracker() {
        skipUntilTracker = -1;
        if (debugEnabled)
            logTrackerDebug(TAG, trackerId, "initialising _skipUntilTracker to " + skipUntilTracker);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugEnabled)
            logDebug(TAG, "onCreate");
        // The marker may remain from an earlier instance in the same process, so it is cleared on
        // creation as well.
        resetSkipUntilTracker();
        loadLastLocation();
    }
    
    /**
     * Reads the network provider's last known location once, at creation. A SecurityException
     * leaves lastLocation unchanged. Any other failure sets locationManager to null, which turns
     * the location callbacks into no-ops.
     */
    private void loadLastLocation(){

        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if(locationManager != null){
            	try {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    } catch (SecurityException ex) {

			    }
            }

        }
        catch(Exception ex){              
            locationManager = null;
            ex.printStackTrace();
        }
        
    }

	/**
	 * Refreshes lastLocation from the network provider; the connection hint is not used.
	 */
	@Override
	public void onConnected(Bundle arg0) {
        if(locationManager != null){
        	try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    } catch (SecurityException ex) {

		    }
        }	
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}

	/**
	 * Ignores the delivered location and rereads the network provider's last known one instead.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
        if(locationManager != null){
        	try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    } catch (SecurityException ex) {

		    }
        }		
	}
}
