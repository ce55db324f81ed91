/*
 * Runs the client's call-home exchange with a server: it builds a usage report from preferences,
 * device and location data, posts it with retries, and applies the reply to preferences, local
 * databases and in-memory fields. doCallHome is the entry point, usually reached on a background
 * thread through callHomeAsync and CallHomeTask. It blocks overlapping runs with a timestamp
 * preference, then runs loadConfig and loadState, dispatches on the trigger, and finally runs
 * saveState and sends follow-up broadcasts. tryCallHomeRequest sends the report, and
 * handleCallHomeResponse2 interprets the reply. Account enable and disable changes are tracked
 * through two stored codes, the last reported state and the last actually applied state, and are
 * announced by local broadcasts.
 */
package com.talrovel.accuroam.core.support;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.b.protocol.CallHomeResponse;
import com.talrovel.accuroam.core.b.protocol.UsageReport;
import com.talrovel.accuroam.core.dao.EtagDao;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.SsidDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.protocol.DeviceInfo;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.service.http.UrlStreamFetcher;

import java.io.IOException;
import java.net.URL;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

public class CallHome {
   	
    private static final String LOG_TAG = AccuRoamPreferences.getTag(CallHome.class);
    
    /**
     * Bit flag OR'd into arg2 of the reply Message in sendHotspotListResult. The value 1 in arg2
     * is kept for "no hotspot update failure recorded", so these flags start at bit value 2.
     */
    public static int FLAG_ACCOUNT_UPDATE = 2;
    /**
     * Set in arg2 of the reply when this instance has seen the account go from disabled back to
     * enabled.
     */
    public static int FLAG_ACCOUNT_CHANGED = 4; 
    /**
     * Static, so it is shared by every CallHome instance in the process. After the first STARTUP
     * trigger sets it, later STARTUP triggers skip both startup call homes until the process
     * restarts.
     */
    private static boolean startupDone = false;
    
	// Call Home Results
	public static int RESULT_FAILURE = -1;
	/**
	 * Returned when the server asked for the registration to be wiped. The user data has already
	 * been purged by then.
	 */
	public static int RESULT_RETRY = -2;
	/**
	 * Returned when the reply carries call_home_again. callHomeAgainMillis then holds the delay
	 * that CallHomeTask hands to its callback.
	 */
	public static int RESULT_CALL_HOME_AGAIN = -3;

    /**
     * Maps the numeric codes stored in preferences back to AccountState values. It is filled once
     * by the static block, and get returns null for any code with no matching constant.
     */
    private static final SparseArray<AccountState> ACCOUNT_STATES_BY_CODE = new SparseArray<AccountState>();

	private Context context;
	
	/**
	 * Loaded in loadState, replaced by working_uuid from a successful reply, sent in every usage
	 * report and written back in saveState.
	 */
	private String workingUuid;
	/**
	 * Boxed because loadState reads it with a default of 8. saveState unboxes it with intValue, so
	 * loadState must run before saveState, as doCallHome ensures.
	 */
	private Integer passwordHashSize;
	private String userAgent;
	/**
	 * Only ever set to true, when a reply moves the actual account state to DISABLED. It stays
	 * true for the rest of this instance's life.
	 */
	private boolean accountDisabled = false;
	/**
	 * Only ever set to true, when a reply moves the actual account state back to ENABLED.
	 * sendHotspotListResult turns it into FLAG_ACCOUNT_CHANGED in the reply.
	 */
	private boolean accountEnabledChanged = false;
	/**
	 * Loaded and saved with the other state, and cleared after a successful result-0 reply.
	 */
	private boolean performFullHotSpotUpdate;
	
	/**
	 * The N in "every Nth session", used as the divisor with sessionCount. It comes from config
	 * and must be nonzero, because the % operations would throw ArithmeticException on zero.
	 */
	private int testSessionRate;
	/**
	 * True only when the stored connection state is AUTHENTICATED. doDuringSessionCallHome
	 * requires it.
	 */
	private boolean inProviderSession;
	/**
	 * The login counter read in loadState. Its remainder modulo testSessionRate picks which
	 * sessions call home.
	 */
	private long sessionCount;
	/**
	 * Updated only after a fetch returns without an exception. It is persisted under the key that
	 * isDisabledCallHomeRequired reads to space out call homes while disabled.
	 */
	private long lastCallHomeTimestamp;
	/**
	 * The server's call_home_again seconds times 1000. It is reset to 0 on disconnect and on
	 * successful replies without that parameter, persisted by saveState, and reported by
	 * CallHomeTask.onPostExecute.
	 */
	private long callHomeAgainMillis = 0;
	private String sessionTimeLeft;
	private String sessionBandwidthLeft;
	/**
	 * Persisted only when a reply supplied it, so null never overwrites a stored value.
	 */
	private String updateTermsAndConditions = null;
	/**
	 * Copied from the "registered" preference; it decides whether doOutsideSessionCallHome calls
	 * home.
	 */
	private boolean registered;
	/**
	 * True while registration is still required. An unregistered device then skips the
	 * outside-session call home.
	 */
	private boolean registrationPending;
	/**
	 * Set from the reply's log-off flag and reset in loadState. A true value makes saveState
	 * broadcast a server log-off request.
	 */
	private boolean serverLogOff = false;
	private String defaultTestUrl = null;
	/**
	 * Number of extra attempts after the first. A value of 2 gives the send loop 3 tries.
	 */
	private int retryLimit;
	/**
	 * Wait between attempts; it is multiplied by 1000 before Thread.sleep.
	 */
	private int retryIntervalSeconds;
	
	/**
	 * -1 means no time is recorded. recordHotspotUpdate sets one of the pair to now and the other
	 * to -1.
	 */
	private long lastHotspotUpdate = -1;
	private long lastHotspotUpdateFailure = -1;
	/**
	 * Error kind of the last failed handling. It is reset to null in loadState and saved as text
	 * only when set.
	 */
	private HotspotError hotspotFailure = null;
	/**
	 * Messenger of the caller waiting for a result. It may be null, and then no reply is sent.
	 */
	private Messenger replyMessenger;
	
    /**
     * Timeout passed to UrlStreamFetcher, taken from config in loadConfig.
     */
    private int httpTimeout;
    
    /**
     * Taken from the force-TLS preference and passed to UrlStreamFetcher.
     */
    private boolean secureConnection = false;
    
    /**
     * -1 until a server key revision has been stored. It is sent in each usage report and replaced
     * when a new server key is saved.
     */
    private int serverKeyRevision = -1;
    
    /**
     * loadState fills this with the app version name, not a URL; it is passed to UrlStreamFetcher
     * next to the real server URL.
     */
    private String serverUrl;
    
    /**
     * Saved only when non-null, so a reply can set a group id but never clear the stored one.
     */
    private String groupId = null;
    
    /**
     * Set from a reply's working_username, sent in the report only when the preferences ask for
     * it, and saved only when non-null.
     */
    private String workingUsername = null;
	
    private boolean reinitializeNeeded = false;
	
	static {
		// Runs at class initialisation, before any fromCode call, so lookups see every constant.
		for (AccountState state : AccountState.values()) {
			ACCOUNT_STATES_BY_CODE.put(state.getCode(), state);
		}
	}
	
	/**
	 * Only stores the context. No configuration or state is read until doCallHome runs loadConfig
	 * and loadState.
	 */
	public CallHome(Context context){
		this.context = context;
	}

	public boolean isAccountEnabledChanged() {
		return accountEnabledChanged;
	}

	public boolean isAccountDisabled() {
		return accountDisabled;
	}
	
	/**
	 * Each call creates a new AsyncTask. doCallHome therefore runs on a background thread and the
	 * callback runs on the main thread in onPostExecute. All tasks of one instance share its
	 * fields, and the stored in-progress marker is what keeps two runs from overlapping.
	 */
	public void callHomeAsync(CallHomeTrigger type, Messenger replyTo, LongCallback callback) {
	    CallHomeRequest request = new CallHomeRequest(type, replyTo, callback);
        CallHomeTask callsHomeTask = new CallHomeTask();
        callsHomeTask.execute(new CallHomeRequest[] {request});
	}
	
	public void doCallHome(CallHomeTrigger type, Messenger reply) {
	    
	    // The marker is a wall-clock start time, with 0 meaning idle. A marker older than
	    // callHomeInProgressTimeout counts as stale. Example: marker T, a new call at T+10 min
	    // returns at once, and a call at T+61 min proceeds and overwrites the marker.
	    long now = new Date().getTime();
	    long inProgress = AccuRoamPreferences.getLong(context, "config_call_home_in_progress", 0);
	    if (inProgress != 0 && now <= inProgress + callHomeInProgressTimeout) {
	        if (AppLog.debugEnabled) {
	            AppLog.logDebug(LOG_TAG, "Call home already in progress");
	        }
	        // Returning here skips loadState and saveState and leaves the other run's marker
	        // untouched.
	        return;
	    } else {
	        // The marker is written before any work, so runs started meanwhile see it.
	        AccuRoamPreferences.setLong(context, "config_call_home_in_progress", now);
	    }
	
	    // Save the reply messenger
	    replyMessenger = reply;
		
	    // Load configuration and saved states.
	    loadConfig();
	    // Must also run before saveState, which unboxes passwordHashSize and writes back every
	    // loaded value.
	    loadState();

        if (AppLog.infoEnabled) {
            AppLog.logInfo(LOG_TAG, "doCallHomeService(" + type.toString() + ")");
        }
        // STARTUP runs the outside-session and the during-session call home once per process.
        // Repeat STARTUP triggers only log.
        if (CallHomeTrigger.STARTUP.equals(type)) {
            if (!startupDone) {
                doOutsideSessionCallHome();
                doDuringSessionCallHome();
                startupDone = true;
            } else {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(LOG_TAG, "doCallHomeService(" + type.toString() + ") - alreadyStarted");
                }
            }
        } else if (CallHomeTrigger.SUCCESSFUL_AUTHORIZATION.equals(type)) {
            // Runs the Nth-session check and always clears any pending call-again delay.
            handleSuccessfulAuthorization();
        } else if (CallHomeTrigger.DURING_SESSION_TIMER.equals(type)) {
            doDuringSessionCallHome();
        } else if (CallHomeTrigger.OUTSIDE_SESSION_TIMER.equals(type)) {
            doOutsideSessionCallHome();
        } else if (CallHomeTrigger.DISCONNECTED_FROM_SESSION.equals(type)) {
            doDisconnectedFromSession();
        } else if (CallHomeTrigger.HOTSPOT_LIST_UPDATE.equals(type)) {
            // The HOTSPOT_LIST_UPDATE and FOR_TESTING triggers both take this path. The request
            // inside is always tagged HOTSPOT_LIST_UPDATE.
            sendHotspotListResult();
        } else if (CallHomeTrigger.FOR_TESTING.equals(type)) {
            sendHotspotListResult();
        }
        
        // Save the current states.
        saveState();
        // When set, the code asks OnNetworkStateChangeReceiver to reinitialise with an
        // authorisation attempt, then asks for a country and city list refresh. The in-progress
        // marker is cleared after this whether or not the check passes.
        if (reinitializeNeeded) {
            Intent reinitialize = new Intent(context.getPackageName() + ".receivers.ACTION_REINITIALIZE");
            reinitialize.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
            reinitialize.putExtra("EXTRA_ATTEMPT_AUTHORIZATION", true);
            
            LocalBroadcastManager.getInstance(context).sendBroadcast(reinitialize);
            
            broadcastCountryCityListUpdate();
        }
        // Clear in progress time
        AccuRoamPreferences.setLong(context, "config_call_home_in_progress", 0);
	}
	
    /**
     * Sends a local broadcast with no extras. Receivers decide what to reload.
     */
    private void broadcastCountryCityListUpdate() {
        
        Intent mapIntent = new Intent("com.talrovel.accuroam.core.service.ACTION_UPDATE_COUNTRY_CITY_LIST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(mapIntent);
        
    }

    /**
     * The state travels as its integer code. Receivers can map it back with AccountState.fromCode.
     */
    private void broadcastAccountDisabledStateChange(AccountState accountDisabledState) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "broadcastAccountDisabledStateChange: " + accountDisabledState);
        }
        
        Intent accountDisabledUpdate = new Intent("com.talrovel.accuroam.core.service.ACTION_ACCOUNT_DISABLED_UPDATE");
        accountDisabledUpdate.putExtra("com.talrovel.accuroam.core.service.ACTION_ACCOUNT_DISABLED_STATE", 
                accountDisabledState.getCode());
        LocalBroadcastManager.getInstance(context).sendBroadcast(accountDisabledUpdate);
    }
    
    private void sendHotspotListResult() {
        
        // Any non-zero result sends the failure broadcast, including RESULT_RETRY and
        // RESULT_CALL_HOME_AGAIN; zero sends the done broadcast, also when nothing was downloaded.
        int result = tryCallHomeRequest(CallHomeTrigger.HOTSPOT_LIST_UPDATE);
        // The broadcast goes out before the reply to the messenger, so local listeners hear first.
        Intent onResumeResult = new Intent(result != 0 ? "com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED"
                : "com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(onResumeResult);
        
        // Writes the hotspot update times at once. saveState writes them again at the end of
        // doCallHome.
        saveHotspotUpdateTimes();
       
        if (replyMessenger != null) {
            try {
                // Return the result to the caller.
                Message reply = Message.obtain();
                // arg1 carries the raw result: 0, one of the negative RESULT codes, or a nonzero
                // server result code.
                reply.arg1 = result;
                // The low bit is 1 when the last handling recorded no failure. Example: a
                // successful reply that also re-enabled the account gives arg2 = 1 | 4 = 5.
                reply.arg2 = (lastHotspotUpdateFailure == -1) ? 1 : 0;
                if (accountEnabledChanged) {
                    reply.arg2 |= FLAG_ACCOUNT_CHANGED;
                } else if (accountEnabledChanged) {
                    reply.arg2 |= FLAG_ACCOUNT_UPDATE;
                }
                
                // DeadObjectException, a RemoteException subclass raised when the receiving
                // process is gone, is caught and logged here. The outer catch logs any other
                // RemoteException.
                try {
                    replyMessenger.send(reply);
                } catch (DeadObjectException e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(LOG_TAG, e.getMessage(), e);
                    }
                }
            } catch (RemoteException e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Calls home after a successful authorization, but only in every Nth session.
     */
    private void handleSuccessfulAuthorization() {
        
        // Example with testSessionRate 3: sessionCount 6 gives remainder 0 and calls home, while 7
        // gives 1 and only clears the call-again delay. Both branches reset callHomeAgainMillis
        // first, and a reply may set it again.
        long remainder = sessionCount % (long) testSessionRate;
        if (remainder == 0) {
            doDisconnectedFromSession();
            tryCallHomeRequest(CallHomeTrigger.SUCCESSFUL_AUTHORIZATION);
        } else {
            if (AppLog.infoEnabled) {
                AppLog.logInfo(LOG_TAG, "doAfterSuccessfulAuthorization - not in Nth ("
                        + String.valueOf(remainder) + "/" + testSessionRate
                        + ") session. Disabling during session call homes.");
            }
            doDisconnectedFromSession();
        }
    }

    /**
     * Calls home during a session, but only in every Nth session.
     */
    private void doDuringSessionCallHome() {

        // Calls home only when in an authenticated session and in an Nth session. With rate 2 and
        // sessionCount 5, mod is 1 and the call home is skipped.
        long mod = sessionCount % testSessionRate;
        if (inProviderSession && mod == 0) {

            tryCallHomeRequest(CallHomeTrigger.DURING_SESSION_TIMER);
            
        } else {
            
            // Zeroing the delay means saveState persists 0 and the callback reports 0.
            doDisconnectedFromSession();
            
            if (AppLog.infoEnabled) {
                if (!inProviderSession) {
                    AppLog.logInfo(LOG_TAG, "doInsideCallHomeRequestIfNeeded() - not in Exampleco session. "
                            + "Disabling during session call homes.");
                } else if (mod != 0) {
                    AppLog.logInfo(LOG_TAG, "doInsideCallHomeRequestIfNeeded() - not in Nth ("
                            + String.valueOf(mod) + "/" + testSessionRate + ") session. "
                            + "Disabling during session call homes.");
                }
            }
        }
    }
    
    /**
     * Static and preference-only, so it can run without loading a CallHome instance. It returns
     * true only when the last reported account state is not ENABLED and enough time has passed.
     * Example: 300 s interval, last call home at 1,000,000 ms, now 1,250,000 ms gives 250,000 <
     * 300,000, so false.
     */
    private static boolean isDisabledCallHomeRequired(Context context) {
        
        boolean result = false;
        
        // Account disabled in some fashion
        if (AccountState.ENABLED.getCode() != AccuRoamPreferences.getInt(context, 
                "account_disabled_reported_state",
                AccountState.ENABLED.getCode())) {
            
            // The interval in seconds is 60 on VM test builds and 300 otherwise.
            int disabledCallHome = FeatureFlags.isVmTestBuild(context) ? 60 : 300;
            
            if (AppLog.debugEnabled) {
                ContextLog.logDebug(context, LOG_TAG,
                        "isDisabledCallHomeRequiredRequired: Account Disabled in some fashion, do CallHome if time since last > "
                                + disabledCallHome + " secs.");
            }
            // Since we are disabled, do call home if it has been a while
            long compare = 1000 * disabledCallHome;
            
            // Reads the timestamp persisted by saveState. When it is absent, 0 makes any current
            // time qualify.
            long lastCallHomeRequestTimestamp = AccuRoamPreferences.getLong(context, 
                    "callHomeLastCallHomeRequestTimestamp", 0);
            
            long currentJavaTime = java.util.Calendar.getInstance().getTimeInMillis();
            
            if ((currentJavaTime - lastCallHomeRequestTimestamp) >= compare) {
                result = true;
            }
        }
        if (AppLog.debugEnabled) {
            ContextLog.logDebug(context, LOG_TAG, "isDisabledCallHomeRequiredRequired: return " + result);
        }
        return result;
    }
    
    /**
     * Uses a fresh instance with no reply messenger and no callback, so the only results are
     * preference writes and broadcasts.
     */
    public static void callHomeIfAccountDisabled(Context context) {
        
        if (isDisabledCallHomeRequired(context)) {
            CallHome callHome = new CallHome(context);
            callHome.callHomeAsync(CallHomeTrigger.HOTSPOT_LIST_UPDATE, null, null);
        }
    }
    
    /**
     * Calls home outside of a session, unless registration is still pending.
     */
    private void doOutsideSessionCallHome() {
        
        // If already registered...
        if (registered) {
    
            // Registered devices skip the call home only when all four conditions hold: SIM-free
            // build, mobile data online, first master work flag equal to 1, and call home over
            // mobile not allowed by config.
            if (FeatureFlags.isSimFree(context) && WifiUtils.isMobileOnline(context) &&
                    AccuRoamPreferences.getInt(context, "first_master_work_done", 0) == 1 &&
                    !ConfigFlags.callHomeOverMobile()) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Not sending CH over Mobile data in World-Fi case");
                }
            } else {
                tryCallHomeRequest(CallHomeTrigger.OUTSIDE_SESSION_TIMER);
            }
        } else {
            // Unregistered devices still call home when no registration is required.
            // tryCallHomeRequest then only handles the master list.
            if (registrationPending) {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(LOG_TAG, "doOutsideCallHomeRequestIfNeeded() - not registered yet - skipping call home request");
                }
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Registration not required, so start callhome in case we need to update master list");
                }
                
                tryCallHomeRequest(CallHomeTrigger.OUTSIDE_SESSION_TIMER);
            }
        }
        
    }
	
    /**
     * Only clears the call-again delay. saveState persists the 0, so no repeat call home stays
     * scheduled.
     */
    private void doDisconnectedFromSession() {
        if (AppLog.infoEnabled) {
            AppLog.logInfo(LOG_TAG, "doDisconnectedFromSession(" + CallHomeTrigger.DISCONNECTED_FROM_SESSION + ")");
        }
        callHomeAgainMillis = 0;
    }
    
    /**
     * Asks only the network provider for its last fix. Any exception, such as a SecurityException
     * when location permission is missing, leaves the result null, so the report carries no
     * location.
     */
    private LocationFix getLastKnownLocation(Context context) {
        
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationFix locationFix = null;
        try {
            android.location.Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (null != location) {
                locationFix = new LocationFix(location);
            }
        } catch (Exception e) {
        }
        return locationFix;
    }
    
	/**
	 * Unregistered devices never post a report; they only sync the master list and return 0 or
	 * RESULT_FAILURE. Registered devices build one report, send it with retries, and return the
	 * result from handleCallHomeResponse2.
	 */
	private int tryCallHomeRequest(CallHomeTrigger type) {
		
		if (AppLog.infoEnabled) {
			AppLog.logInfo(LOG_TAG, "doCallHomeRequestTry(" + type.toString() + ") - start");
		}
		
		UsageReport usageReport;
		
		CallHomeResponse callHomeResponse = null;
		
		// Check to see if we have done the first work yet. 
		int firstMasterWorkDone = AccuRoamPreferences.getInt(context,
                "first_master_work_done", 0);
		
		// 0 means a first master list download was never attempted. A registered device moves the
		// flag to -1 and goes on to call home. An unregistered device leaves it at 0, so every
		// later call takes this branch again.
		if (firstMasterWorkDone == 0) {
		    if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Never attempted first download before");
    	    }
		    
		    // Skip the actual call home if we are not registered.
		    if (!AccuRoamPreferences.getBoolean(context, "registered")) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(LOG_TAG, "Not registered - don't actually call home, but just get default ");
                }
                try {
                    // A null etag asks for the master list without a prior version to compare
                    // against.
                    boolean ok = DataSync.processMasterList(context, false, null);
                    if (ok) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "doCallHomeRequestTry: Master List work completed");
                        }
                        return 0;
                    } else {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(LOG_TAG, "doCallHomeRequestTry: Master List work failed");
                        }
                    }
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(LOG_TAG, "doCallHomeRequestTry: Master List work exception", e);
                    }
                }
                return RESULT_FAILURE;
		    } else {
		        // From here on, the later-attempt branch is taken.
		        AccuRoamPreferences.setInt(context, "first_master_work_done", -1);
		    }
		} else {
		    if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "Had attempted before");
            }
		    
            // Passes the stored master etag so the master list work can tell whether the local
            // copy is current.
            if (!AccuRoamPreferences.getBoolean(context, "registered")) {
                // Skip the actual call home if we are not registered.
                try {
                    EtagDao etagDao = new EtagDao(context);
                    String etag = etagDao.getEtag("master_etag");
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(LOG_TAG, "Not registered - don't actually 'call home', but do check if our master etag is out of date. It is currently "
                                + etag);
                    }
                    
                    boolean ok = DataSync.processMasterList(context, false, etag);
                    if (ok) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(LOG_TAG, "doCallHomeRequestTry: Master List work completed");
                        }
                        return 0;
                    } else {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(LOG_TAG, "doCallHomeRequestTry: Master List work failed");
                        }
                    }
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(LOG_TAG, "doCallHomeRequestTry: Master List work exception", e);
                    }
                }
                return RESULT_FAILURE;
            }
		}
		
		String deviceInfo = DeviceInfo.getUserAgent(context);
		// -1 when no billing day is stored.
		int billingDay = AccuRoamPreferences.getInt(context,
		        "billing_day", -1);
		
		boolean usageMeterEnabled = AccuRoamPreferences.getBoolean(context, "usageMeterEnabled");
		int hideLocation = AccuRoamPreferences.getCallHomeHideLocation(context);
		String ssid = null;
		LocationFix locationFix = null;
		if (hideLocation < 2) { // 0 - always send, 1 - send only if the SSID is usable, 2 - send neither
		    ssid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);
		    if (hideLocation == 1) {
		        // Only look up the location when the SSID is usable.
		        boolean useable = GeoClusters.isSsidUsable(context, ssid, false);
	            if (useable) {
	                locationFix = getLastKnownLocation(context);
	            } else {
	                ssid = null;
	            }
		    } else {
		        locationFix = getLastKnownLocation(context);
		    }
		}
		
		// Built once and reused by every retry, so all attempts send the same data.
		usageReport = new UsageReport(context, workingUuid, locationFix, serverKeyRevision, groupId, deviceInfo, billingDay, usageMeterEnabled, ssid);
		
		// The email is attached while the changed flag is set. Only a result-0 reply clears the
		// flag, so failed runs send it again next time.
		boolean emailHasChanged = AccuRoamPreferences.getBoolean(context, "email_has_changed");
		if (emailHasChanged) {
		    String email = AccuRoamPreferences.getStringOrNull(context, "email");
		    if (email != null) {
		        usageReport.addEmail(email);
		    }
		}
				
        // The stored logoff stats are removed as soon as they are attached, before the request is
        // sent.
        String logoffStatsJsonString = AccuRoamPreferences.getLogoffStatsJsonString(context);
        if (logoffStatsJsonString != null) {
            usageReport.addLogoffStats(logoffStatsJsonString);
            AccuRoamPreferences.setLogoffStatsJsonString(context, null);
        }
        
        if (AccuRoamPreferences.isSendWorkingUsername(context)) {
            usageReport.addWorkingUsername(workingUsername);
        }
		
		// Up to retryLimit + 1 attempts. A response that has "result" with a code other than 101
		// is handled at once. Null, a missing result, code 101 or an exception leads to a wait and
		// another try. Example: retryLimit 2 and interval 30 s gives at most 3 sends and 90 s of
		// sleeping, since the wait also follows the last attempt.
		for (int i = 0; i <= retryLimit; i++) {
			
            try {
                callHomeResponse = doCallHomeRequest(usageReport);
                if (callHomeResponse != null && callHomeResponse.hasParam("result") && (callHomeResponse.getResultCode() != 101)) {
                    return handleCallHomeResponse2(type, callHomeResponse);
                }
            } catch (Exception exception) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(LOG_TAG, "Exception from doCallHomeRequest()", exception);
                }
            }
            
            // VM test builds retry at once without sleeping.
            if (!FeatureFlags.isVmTestBuild(context)) {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(LOG_TAG, "request has failed; need to try again after some delay time");
                }
                try {
                    Thread.sleep(retryIntervalSeconds * 1000);
                } catch (InterruptedException interruptedException) {
                    if (AppLog.warnEnabled) {
                        AppLog.logWarn(LOG_TAG, interruptedException.getMessage(), interruptedException);
                    }
                }
            }

		}
		
		if (AppLog.infoEnabled) {
            AppLog.logInfo(LOG_TAG, "handle most recent callHomeResponse");
        }
		
		// After the attempts run out, the last response is handled as it stands. Null and a
		// missing "result" give RESULT_FAILURE. Code 101 records an unknown-result error and is
		// returned as 101.
		return handleCallHomeResponse2(type, callHomeResponse);
	}
	
    /**
     * Removes unused Wi-Fi profiles, deletes all SSID and SSID info rows, and nulls both SSID
     * etags. Once the account is enabled again, shouldRefreshSsids then forces a full master list
     * pass.
     */
    private void clearSsidEtags(Context context) {
        WifiProfileManager.removeUnusedProfiles(context);
        SsidDao ssidDao = new SsidDao(context);
        int ssidCnt = ssidDao.deleteAll();
        SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
        int ssidInfoCnt = ssidInfoDao.deleteAll();
        if (AppLog.debugEnabled) {
            ContextLog.logDebug(context, LOG_TAG, "Ssid removed from database: " + ssidCnt + "/" + ssidInfoCnt);
        }
        EtagDao etagDao = new EtagDao(context);
        etagDao.setEtag("ssid_etag", null);
        etagDao.setEtag("ssid_info_etag", null);
    }
    
    /**
     * True only when the stored actual account state is ENABLED and both SSID etags are null,
     * which is the state clearSsidEtags leaves behind.
     */
    private boolean shouldRefreshSsids() {
        if (AccountState.ENABLED.getCode() == 
                AccuRoamPreferences.getInt(context, 
                        "account_disabled_actual_state", 
                        AccountState.ENABLED.getCode())) {
            EtagDao etagDao = new EtagDao(context);
    
            if ((etagDao.getEtag("ssid_etag") == null) && 
                    (etagDao.getEtag("ssid_info_etag") == null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the update as failed first, so every early return leaves a failure time. Only a
     * handled result-0 reply that gets past the wipe check records success. The return value is
     * the server result code, RESULT_FAILURE, RESULT_RETRY or RESULT_CALL_HOME_AGAIN.
     */
    private int handleCallHomeResponse2(CallHomeTrigger type,
			CallHomeResponse callHomeResponse) {
		
		// Assume failure until the response has been handled.
		recordHotspotUpdate(false);
		
		// No response at all, after every attempt failed or threw.
		if (callHomeResponse == null) {
			hotspotFailure = HotspotError.HOTSPOT_SERVER_RESPONSE_RETRIEVAL;
			return RESULT_FAILURE;
		} else {
			if (! callHomeResponse.hasParam("result")) {
				hotspotFailure = HotspotError.HOTSPOT_PROTOCOL_OR_STORAGE_ERROR;
				return RESULT_FAILURE;
			} else {
				int result = callHomeResponse.getResultCode();
				
				// For code 300, when the feature flag asks for it, DISABLED is stored as the
				// actual state. On API 19 and up the app's user data is cleared, which Android
				// does by wiping app data and killing the process. Otherwise 300 is returned with
				// the update still marked failed.
				if (result == 300) {
					if (FeatureFlags.shouldClearDataOnDisable(context)) {
					    AccuRoamPreferences.setInt(context,
					            "account_disabled_actual_state", AccountState.DISABLED.getCode());
					    if (Build.VERSION.SDK_INT >= 19) {
					        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
					    }
					}
				} else if (result == 0) {
					
					if (callHomeResponse.hasParam("log_level")) {
					    
					    // The EAP priority is read before and after AppLog.init, because
					    // re-initialising with the new level can change it. The EAP counters are
					    // reset only when the priority moved away from
					    // DONT_CREATE_THE_EAP_PROFILE.
					    int logLevel = callHomeResponse.getLogLevel();
					    ConfigFlags.EapPriority prior = ConfigFlags.getEapPriority();
						AppLog.init(context, logLevel);
						if (prior != ConfigFlags.getEapPriority()) {
						    if (prior == ConfigFlags.EapPriority.DONT_CREATE_THE_EAP_PROFILE) {
						        DataSync.resetEapCounters(context);
						    }
						}
					}
					
					if (callHomeResponse.hasParam("crash_reports_url")) {
					    // The crash reporter needs the Application object, taken from the
					    // application context.
					    CrashReporter.updateReportUrl(context, (Application) context.getApplicationContext(), callHomeResponse.getCrashReportsUrl());
					}
					
					// Account state and master list handling run only when the reply carries both
					// base_url and master_list_etag.
					if (callHomeResponse.hasParam("base_url") && 
					        callHomeResponse.hasParam("master_list_etag")) {
						String baseUrl = callHomeResponse.getBaseUrl();
						AccuRoamPreferences.setString(context,
                                "base_url", baseUrl);
						
						// Stored codes are mapped back through fromCode. A stored code that
						// matches no constant yields null, which never equals a parsed reply
						// state.
						AccountState lastReportedDisabledState = AccountState.fromCode(AccuRoamPreferences.getInt(context, 
						        "account_disabled_reported_state", 
						        AccountState.ENABLED.getCode())); 
						
						AccountState lastActualDisabledState = AccountState.fromCode(AccuRoamPreferences.getInt(context, 
						        "account_disabled_actual_state", 
						        AccountState.ENABLED.getCode())); 
						
                        boolean changedDisabledState = false;
                        boolean actuallyDisable = false;
						AccountState currentDisabledState = AccountState.ENABLED;
						AccountState actualDisabledState  = AccountState.ENABLED;
						
	                    // A reply without an account_disabled value counts as ENABLED.
	                    if (callHomeResponse.getAccountDisabled() != null) {
	                        currentDisabledState = callHomeResponse.getAccountDisabled();
	                    }
	                    // Work happens only when the reply differs from the last reported state.
	                    // Example: reported and actual are both DISABLED and the reply says
	                    // ENABLED, so the change flag is set, the service is reset, and ENABLED is
	                    // stored as both actual and reported.
	                    if (currentDisabledState != lastReportedDisabledState) {
	                        switch (currentDisabledState) {
	                            case ENABLED:
	                                actualDisabledState = AccountState.ENABLED;
	                                if (lastActualDisabledState != AccountState.ENABLED) {
	                                    changedDisabledState = true;
	                                    this.accountEnabledChanged = true;
	                                } else {
	                                    changedDisabledState = false;
	                                }
	                                break;
	                            // CHECKING, UNKNOWN and EMAIL_NOT_CONFIRMED leave the change flag
	                            // false. Only the new reported code is stored, and the actual
	                            // state keeps its old value.
	                            case CHECKING:
	                                break;
	                            case DISABLED:
	                                actualDisabledState = AccountState.DISABLED;
	                                actuallyDisable = true;
	                                if (lastActualDisabledState != AccountState.DISABLED) {
	                                    changedDisabledState = true;
	                                    this.accountDisabled = true;
	                                } else {
	                                    changedDisabledState = false;
	                                }
	                                break;
	                            case UNKNOWN:
	                                break;
	                            case EMAIL_NOT_CONFIRMED:
	                                break;
	                            default:
	                                if (AppLog.errorEnabled) {
	                                    AppLog.logError(LOG_TAG,
	                                            "Unexpected account_disabled state: " + currentDisabledState);
	                                }
	                        }
                            // A real transition to DISABLED clears SSID data and etags before the
                            // service resumes. A transition to ENABLED resets the service instead.
                            // Either way the new actual state is stored.
                            if (changedDisabledState) {
                                if (actuallyDisable) {
                                    clearSsidEtags(context);
                                    
                                    IPassSmartConnectManager.resumeService();
                                    
                                } else {
                                    
                                    IPassSmartConnectManager.resetService();
                                }
                                AccuRoamPreferences.setInt(context,
                                        "account_disabled_actual_state", actualDisabledState.getCode());  
                            }
                            AccuRoamPreferences.setInt(context, "account_disabled_reported_state", 
                                    currentDisabledState.getCode());
	                    }
						
                        // Sent whenever this block runs, even when nothing changed, so listeners
                        // always receive the latest reported state.
                        broadcastAccountDisabledStateChange(currentDisabledState);
						
						EtagDao etagDto = new EtagDao(context);
						
						String masterListEtag = etagDto.getEtag("master_etag");
						
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG, "master_etag is " + masterListEtag);
						}
						
						// The master list needs processing when no etag is stored or when the
						// stored etag differs from the reply's. Example: stored "a" and reply "b"
						// sets changed.
						boolean changed = false;
						if (masterListEtag != null) {
							if (! masterListEtag.equals(callHomeResponse.getMasterListEtag())) {
								
								if (AppLog.debugEnabled) {
									AppLog.logDebug(LOG_TAG, "master_etag has changed will do work");
								}
								changed = true;
							}
						} else {
							if (AppLog.debugEnabled) {
								AppLog.logDebug(LOG_TAG, "master_etag is null will do work");
							}
							changed = true;
						}
						
						// A reset_eap_counters request, or SSID data left cleared by an earlier
						// disable, also forces processing even when the etag matches.
						if (callHomeResponse.hasParam("reset_eap_counters") && callHomeResponse.isResetEapCounters()) {
						    if (AppLog.debugEnabled) {
    	                        AppLog.logDebug(LOG_TAG, "eap_reset_counter present will do work");
    	                    }
                            changed = true;
						} else if (shouldRefreshSsids()) {
						    if (AppLog.debugEnabled) {
                                AppLog.logDebug(LOG_TAG, "Account Enabled and no null ssid etag");
                            }
						    changed = true;
						}
						
						if (changed) {
					
	                        try {
	                            // Always a full pass with a null etag. Its boolean result is
	                            // ignored, and only an exception fails the handling; that sends
	                            // the resume-failed broadcast and returns RESULT_FAILURE.
	                            DataSync.processMasterList(context,
	                                    callHomeResponse.isResetEapCounters(), 
	                                    null);
	                        } catch (Exception exception) {
	                            if (AppLog.errorEnabled) {
	                                AppLog.logError(LOG_TAG, "handleCallHomeResponse: Master List work exception: "
	                                        + exception.getMessage());
	                            }
	                            exception.printStackTrace();
	                            
	                            Intent onResumeFailed = new Intent("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED");
	                            LocalBroadcastManager.getInstance(context).sendBroadcast(onResumeFailed);
	                            
	                            hotspotFailure = HotspotError.HOTSPOT_PROTOCOL_OR_STORAGE_ERROR;
	                            return RESULT_FAILURE;
	                        }
						}
					}
					
	                // A new server key is applied only with its revision. It is saved together
	                // with the device key pair and the last stored IMSI, and the revision then
	                // goes into later reports. Any of the three checked exceptions ends handling
	                // as a protocol or storage failure.
	                if (callHomeResponse.hasParam("server_key") &&
	                        callHomeResponse.hasParam("server_key_rev")) {
	                    try {
	                        String imsi = AccuRoamPreferences.getStringOrNull(context, "lastImsi");
	                        KeyPair keyPair = KeyPairStorage.loadKeyPair(context);
	                        PublicKey publicKey = callHomeResponse.getServerKey();
	                        KeyPairStorage.saveKeyPair(context, keyPair, publicKey, imsi);
	                        serverKeyRevision = callHomeResponse.getServerKeyRev();
	                    } catch (NoSuchAlgorithmException e) {
	                        if (AppLog.errorEnabled) {
	                            AppLog.logError(LOG_TAG, e.getMessage(), e);
	                        }
	
	                        hotspotFailure = HotspotError.HOTSPOT_PROTOCOL_OR_STORAGE_ERROR;
	                        return RESULT_FAILURE;
	                    } catch (IOException e) {
	                        if (AppLog.errorEnabled) {
	                            AppLog.logError(LOG_TAG, e.getMessage(), e);
	                        }
	
	                        hotspotFailure = HotspotError.HOTSPOT_PROTOCOL_OR_STORAGE_ERROR;
	                        return RESULT_FAILURE;
	                    } catch (InvalidKeySpecException e) {
	                        if (AppLog.errorEnabled) {
	                            AppLog.logError(LOG_TAG, e.getMessage(), e);
	                        }
	
	                        hotspotFailure = HotspotError.HOTSPOT_PROTOCOL_OR_STORAGE_ERROR;
	                        return RESULT_FAILURE;
	                    }
	
	                } else {
	                    // A key without a revision is only logged, and the old key and revision
	                    // stay in place.
	                    if (callHomeResponse.hasParam("server_key")) {
	                        if (AppLog.errorEnabled) {
	                            AppLog.logError(LOG_TAG, "There was no server_key_rev");
	                        }
	                    }
	                }
                    
	                // These fields are written to preferences by saveState, not here.
	                if (callHomeResponse.hasParam("working_uuid")) {
	                    workingUuid = callHomeResponse.getWorkingUuid();
	                }
	                if (callHomeResponse.hasParam("password_hash_size")) {
	                    passwordHashSize = callHomeResponse.getPasswordHashSize();
	                }
	                if (callHomeResponse.hasParam("session_time_left")) {
	                    sessionTimeLeft = callHomeResponse.getSessionTimeLeft();
				
	                }
	
	                if (callHomeResponse.hasParam("session_bandwidth_left")) {
	                    sessionBandwidthLeft = callHomeResponse.getSessionBandwidthLeft();
	                }
	                
	                // These getters return null when the value is absent, so only values present
	                // in the reply overwrite the stored ones.
	                if (callHomeResponse.getFreeTrialValid() != null) {
	                    AccuRoamPreferences.setInt(context,
	                            "free_trial_valid", callHomeResponse.getFreeTrialValid().intValue());
	                }
				
	                if (callHomeResponse.getTimeRemaining() != null) {
	                    AccuRoamPreferences.setTimeWhenOut(context,
	                            callHomeResponse.getTimeRemaining().intValue());
	                }
					
	                if (callHomeResponse.getDtsId() != null) {
	                    AccuRoamPreferences.setString(context,
	                            "dts_id", callHomeResponse.getDtsId());
	                }
				
	                if (callHomeResponse.hasParam("andsf_uname")) {
	                    AccuRoamPreferences.setString(context,
	                            "andsf_uname", callHomeResponse.getAndsfUname());
	                }
				
	                if (callHomeResponse.hasParam("andsf_pwd")) {
	                    AccuRoamPreferences.setString(context,
	                            "andsf_pwd", callHomeResponse.getAndsfPwd());
	                }
				
                    if (callHomeResponse.hasParam("manage_devices_url")) {
                        AccuRoamPreferences.setString(context,
                                "manage_devices_url", callHomeResponse.getManageDevicesUrl());
                    }
			    
                    // The ets_seq_id preference is filled from getDeviceId.
                    if (callHomeResponse.hasParam("ets_seq_id")) {
                        AccuRoamPreferences.setString(context,
                                "ets_seq_id", callHomeResponse.getDeviceId());
                    }
                    
    				// Cleared only on a result-0 reply, so an email change keeps being reported
    				// until the server acknowledges it.
    				AccuRoamPreferences.setBoolean(context, "email_has_changed",
    				        false);
					    
	                // Taken from every result-0 reply, so a reply without the flag sets it false.
	                serverLogOff = callHomeResponse.isLogOffNow(); 
	                
	                // The wipe returns before recordHotspotUpdate(true), so the failure time set
	                // at the start stays recorded.
	                if (callHomeResponse.isWipeRegistration()) {
	                    // Check purge parameter and purge stored config.
	                    SimCredentials.purgeUserData(context);

	                    return RESULT_RETRY;
	                    // Try it again with clean slate.
	                }
					
	                // From this point the handling counts as a successful hotspot update.
	                performFullHotSpotUpdate = false;
	                recordHotspotUpdate(true);   

                    if (callHomeResponse.hasParam("update_terms_and_conditions")) {
                        updateTermsAndConditions = callHomeResponse.getUpdateTermsAndConditions();
                    }
                    
                    if (callHomeResponse.hasParam("group_id")) {
                        groupId = callHomeResponse.getGroupId();
                    }
                    
                    if (callHomeResponse.hasParam("working_username")) {
                        workingUsername = callHomeResponse.getWorkingUsername();
                    }
	
	                // The two megabyte values are stored only as a pair.
	                if (callHomeResponse.hasParam("remaining_mb")
	                        && callHomeResponse.hasParam("total_mb")) {
	                    AccuRoamPreferences.setLong(context, 
	                            "remaining_mb", callHomeResponse.getRemainingMb());
	                    AccuRoamPreferences.setLong(context,
	                            "total_mb", callHomeResponse.getTotalMb());
	                }
					
	                // Seconds are turned into milliseconds, for example 120 becomes 120,000. The
	                // early return skips the testing period and the crash report check below.
	                if (callHomeResponse.hasParam("call_home_again")) {
	                    long callHomeAgainSeconds = callHomeResponse.getCallHomeAgain();
	                    callHomeAgainMillis = callHomeAgainSeconds * 1000; // in ms
	                    if (AppLog.debugEnabled) {
	                        AppLog.logDebug(LOG_TAG, "We should call home again in "
	                                + String.valueOf(callHomeAgainMillis) + "ms");
	                    }
					
	                    return RESULT_CALL_HOME_AGAIN;
					}
	                
	                // Without call_home_again no repeat is pending, so any earlier delay is
	                // dropped.
	                callHomeAgainMillis = 0;
	                
					try {
	                    // Any exception while reading the testing period is swallowed, so a bad
	                    // value never fails the call home.
	                    if (callHomeResponse.hasParam("call_home_for_testing_again")) {
	                        long callHomeForTestAgainSeconds = callHomeResponse.getCallHomeForTestingAgain();
	                        AccuRoamPreferences.setLong(context, "callHomeForTestAgainPeriod", 
	                                callHomeForTestAgainSeconds);
	                    }
					} catch (Exception e) {
					    
					}
					
					// Runs only at the end of a fully handled result-0 reply.
					CrashReporter.checkReportsOnStart(context);
				} else {
					// Unknown result code
					hotspotFailure = HotspotError.HOTSPOT_UNKOWN_ERROR;
				}
			}
			
		}
		
		// Here callHomeResponse is non-null and has "result", since both other cases returned
		// earlier. The returned code is 0 for success, or 300 or another unrecognised code.
		if (AppLog.infoEnabled) {
		    AppLog.logInfo(LOG_TAG, "handleCallHomeResponse() - finish with " + callHomeResponse.getResultCode());
		}
		return callHomeResponse.getResultCode();
	}
	
    /**
     * PIN registration uses its own configured URL. Otherwise a stored override is tried first,
     * then the configured default. The result can be null when none of these keys is set.
     */
    public static String getCallHomeServerUrl(Context context) {
        String result;
        if (AccuRoamPreferences.usesPinRegistration(context)) {
            result = AccuRoamPreferences.getStringOrNull(context,
                    "config_pin_call_home_server_url");
        } else {
            result = AccuRoamPreferences.getString(context, "call_home_server_url",
                    null);
            if (result == null) {
                result = AccuRoamPreferences.getStringOrNull(context,
                        "config_call_home_server_url");
            }
        }
        return result;
    }
    
    /**
     * Stores an override that getCallHomeServerUrl prefers over the configured default for non-PIN
     * registration.
     */
    public static void setCallHomeServerUrl(Context context, String serverUrl) {
        AccuRoamPreferences.setString(context,
                "call_home_server_url", serverUrl);
    }
    
    /**
     * Copies the configured default into the override key, so later lookups use the default again.
     */
    public static void resetCallHomeServerUrl(Context context) {
        AccuRoamPreferences.setString(context,
                "call_home_server_url",
                AccuRoamPreferences.getStringOrNull(context,
                        "config_call_home_server_url"));
    }
	
	/**
	 * new URL throws MalformedURLException for a null or malformed server URL. That exception, and
	 * any from the fetch, reaches the retry loop in tryCallHomeRequest as a failed attempt.
	 */
	private CallHomeResponse doCallHomeRequest(UsageReport usageReport) throws Exception {
		CallHomeResponse callHomeResponse = null;

		if (AppLog.debugEnabled){
			AppLog.logDebug(LOG_TAG, "doCallHomeRequest()");
		}
		
	    UrlStreamFetcher urlStreamFetcher = new UrlStreamFetcher(httpTimeout,
	            new URL(getCallHomeServerUrl(context)),
	            userAgent,
	            serverUrl,
	            secureConnection);
	        
	    callHomeResponse = urlStreamFetcher.fetchResponse(usageReport);
		
		// The timestamp is updated only when fetchResponse returns, so attempts that throw do not
		// count as call homes.
		lastCallHomeTimestamp = java.util.Calendar.getInstance().getTimeInMillis();
		return callHomeResponse;
	}
	
	/**
	 * Keeps the pair exclusive: exactly one of the two times holds now, and the other is -1.
	 */
	private void recordHotspotUpdate(boolean success) {
		
		if (success) {
			lastHotspotUpdate = java.util.Calendar.getInstance().getTimeInMillis();
			lastHotspotUpdateFailure = -1;
		} else {
			lastHotspotUpdateFailure = java.util.Calendar.getInstance().getTimeInMillis();  
			lastHotspotUpdate = -1;
		}
	}

    /**
     * Reads the numeric settings from config each run, so config changes apply to the next call
     * home without rebuilding the object.
     */
    private void loadConfig() {

        testSessionRate = AccuRoamPreferences.getConfigInt(context,
                ConfigKey.CONFIG_CALL_HOME_SESSION_TO_TEST_RATE);

        retryLimit = AccuRoamPreferences.getConfigInt(context,
                ConfigKey.CONFIG_CALL_HOME_RETRY_LIMIT);

        httpTimeout = AccuRoamPreferences.getConfigInt(context,
                ConfigKey.CONFIG_HTTP_TIMEOUT);

        retryIntervalSeconds = AccuRoamPreferences.getConfigInt(context,
                ConfigKey.CONFIG_CALL_HOME_RETRY_INTERVAL_SECONDS);

        userAgent =  AccuRoamPreferences.getStringOrNull(context,
                "config_http_client_user_agent");

    }

    private void loadState() {

        // The divisor for the Nth-session checks is testSessionRate from loadConfig.
        sessionCount = AccuRoamPreferences.getWisprLoginCounter(context);

        lastCallHomeTimestamp = AccuRoamPreferences.getLong(context,
                "callHomeLastCallHomeRequestTimestamp", 0);

        callHomeAgainMillis = AccuRoamPreferences.getLong(context,
                "callHomeCallHomeAgain", 0);

        // NOT_CONNECTED is the default when no connection state is stored, which leaves
        // inProviderSession false.
        inProviderSession = (ConnectionState.AUTHENTICATED == (ConnectionState) AccuRoamPreferences
                .getEnumPreference(context, ConnectionState.NOT_CONNECTED));

        registered = AccuRoamPreferences.getBoolean(context, "registered");

        // Read separately from registered. doOutsideSessionCallHome uses it only when the device
        // is not registered.
        registrationPending = AccuRoamPreferences.isRegistrationRequired(context);

        sessionTimeLeft = AccuRoamPreferences.getString(context,
                "sessionTimeLeft", null);

        sessionBandwidthLeft = AccuRoamPreferences.getString(context,
                "sessionBandwidthLeft", null);

        workingUuid = AccuRoamPreferences.getString(context,
                "working_uuid", null);

        // 8 is used when no size has been stored yet.
        passwordHashSize = AccuRoamPreferences.getInt(context,
                "password_hash_size", 8);

        performFullHotSpotUpdate = AccuRoamPreferences.getBoolean(context,
                "performFullHotSpotUpdate");

        serverKeyRevision = AccuRoamPreferences.getInt(context, "server_key_rev", -1);
        
        // The app version name goes into serverUrl, which is passed to UrlStreamFetcher.
        serverUrl = AccuRoamPreferences.getAppVersionName(context);
        
        secureConnection = AccuRoamPreferences.isForceTls(context);
        
        groupId = AccuRoamPreferences.getStringOrNull(context, "group_id");
        
        workingUsername = AccuRoamPreferences.getStringOrNull(context, "working_username");
        
        // Clear any transient states or anticipated results.
        serverLogOff = false;
        // Failure kind, log-off request and test URL start clear on each run, so saveState acts
        // only on what this run set.
        hotspotFailure = null;
        defaultTestUrl = null;
    }

    /**
     * Writes back everything loadState read, plus values from the reply. Optional values are
     * written only when non-null, and the log-off broadcast is sent here so it goes out after the
     * state is stored.
     */
    private void saveState() {
        
        AccuRoamPreferences.setLong(context,
                "callHomeLastCallHomeRequestTimestamp", lastCallHomeTimestamp);
        
        AccuRoamPreferences.setLong(context,
                "callHomeCallHomeAgain", callHomeAgainMillis);
        
        AccuRoamPreferences.setString(context,
                "sessionTimeLeft", sessionTimeLeft);
        
        AccuRoamPreferences.setString(context,
                "sessionBandwidthLeft", sessionBandwidthLeft);
        
        AccuRoamPreferences.setString(context,
                "working_uuid", workingUuid);
        // Unboxing here needs passwordHashSize to be set, which loadState always does with its
        // default of 8.
        AccuRoamPreferences.setInt(context,
                "password_hash_size", passwordHashSize.intValue());
        
        AccuRoamPreferences.setBoolean(context,
                "performFullHotSpotUpdate", performFullHotSpotUpdate);
        
        AccuRoamPreferences.setInt(context, "server_key_rev", serverKeyRevision);
        
        if (updateTermsAndConditions != null) {
            AccuRoamPreferences.setString(context,
                    "updateTermsAndConditions", updateTermsAndConditions);
        }
        
        if (serverLogOff) {
            // Sent with an explicit component so it reaches OnNetworkStateChangeReceiver through
            // the local broadcast manager.
            Intent serverLogOffRequest = new Intent(context.getPackageName() + ".receivers.ACTION_SERVER_LOG_OFF_REQUEST");
            serverLogOffRequest.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
            LocalBroadcastManager.getInstance(context).sendBroadcast(serverLogOffRequest);
        }
            
        if (defaultTestUrl != null) {
            AccuRoamPreferences.setString(context,
                    "defultTestUrl", defaultTestUrl);
        }
        
        if (groupId != null) {
            AccuRoamPreferences.setString(context,
                    "group_id", groupId);
        } 
        
        if (workingUsername != null) {
            AccuRoamPreferences.setString(context,
                    "working_username", workingUsername);
        } 
        
        saveHotspotUpdateTimes();
    }
	
	/**
	 * Only positive times are written, so a -1 marker never overwrites a stored time. Stored
	 * success and failure times can therefore both exist, and the newer one shows which came last.
	 */
	private void saveHotspotUpdateTimes() {
	    if (lastHotspotUpdate > 0) {
            AccuRoamPreferences.setLong(context, "lastHotspotUpdate", lastHotspotUpdate);
        }
        if (lastHotspotUpdateFailure > 0) {
            AccuRoamPreferences.setLong(context,
                    "lastHotspotUpdateFailure", lastHotspotUpdateFailure);
        }
        if (hotspotFailure != null) {
            AccuRoamPreferences.setString(context,
                    "lastHotspotUpdateFailureDesc", hotspotFailure.toString());
        }
	}

    /**
     * Tells doCallHome which call home path to run. The request inside always carries its own
     * trigger value.
     */
    public enum CallHomeTrigger {
	    STARTUP,
		SUCCESSFUL_AUTHORIZATION,
		DURING_SESSION_TIMER,
		OUTSIDE_SESSION_TIMER,
		DISCONNECTED_FROM_SESSION,
		HOTSPOT_LIST_UPDATE,
		FOR_TESTING
	}
    
    /**
     * Codes are what preferences and broadcasts store. ENABLED, code 0, is the default wherever a
     * stored state is missing.
     */
    public enum AccountState {
        ENABLED(0),
        DISABLED(1),
        CHECKING(2),
        UNKNOWN(3),
        EMAIL_NOT_CONFIRMED(4);
        
        private final int code;
        
        private AccountState(int code) {
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }
        
        /**
         * Returns null for any code with no constant.
         */
        public static AccountState fromCode(int code) {
            return ACCOUNT_STATES_BY_CODE.get(code);
        }
        
        /**
         * Integer.parseInt throws NumberFormatException for non-numeric text, and an unknown
         * number gives null.
         */
        public static AccountState fromString(String str) {
            return AccountState.fromCode(Integer.parseInt(str));
        }
    };
    
	/**
	 * One hour in milliseconds, 3,600,000. It is an instance field set at construction, so it is
	 * ready before doCallHome reads it.
	 */
	private long callHomeInProgressTimeout = 3600 * 1000L;
    
    /**
     * A non-static inner class, so each request belongs to a CallHome instance. The callback is
     * package-visible and is read in onPostExecute.
     */
    public class CallHomeRequest {
        public CallHomeTrigger type;
        public Messenger messenger;
        LongCallback callback;
        
        public CallHomeRequest(CallHomeTrigger type, Messenger messenger, LongCallback callback) {
            this.type = type;
            this.messenger = messenger;
            this.callback = callback;
        }
    }
	  
    /**
     * A non-static inner class, so it runs doCallHome on the enclosing instance and later reads
     * that instance's callHomeAgainMillis.
     */
    public class CallHomeTask extends AsyncTask<CallHomeRequest, Void, Void> {
        private CallHomeRequest request;
        
        public CallHomeTask() {
            super();
        }

        @Override
        /**
         * Call home task. 
         */
        protected Void doInBackground(CallHomeRequest... requests) {
            // Only the first request is used; any further requests are ignored.
            Void result = null; 
            
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "CallHomeUtilsAsyncTask.doInBackground()");
            }
            
            // Only the first request is handled.
            if (requests != null && requests.length!=0) {
                // Kept in a field because onPostExecute needs its callback after the background
                // work ends.
                request = requests[0];
                CallHome.this.doCallHome(request.type, request.messenger);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "CallHomeUtilsAsyncTask.onPostExecute()");
            }
            if (request.callback != null) {
                request.callback.onResult(callHomeAgainMillis);
            }
        }
    }
}
