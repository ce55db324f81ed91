/*
 * Reacts to Wi-Fi changes and in-app requests by running hotspot authentication, logout, purchase
 * handling and profile cleanup. A system receiver from registerWifiStateReceiver catches Wi-Fi
 * state and network state broadcasts. It re-sends them through LocalBroadcastManager as a
 * rebroadcast action carrying the original extras plus an allow-service flag.
 * registerStateChangeReceiver subscribes an instance of this class locally to that action and to
 * the app's initialize, purchase, authorize, logoff and pinhole actions. Each delivered intent
 * passes the base class's database check, then handleIntent hands it to an AsyncTask that runs
 * doWork, which sets the static randomTracker and the instance's WifiManager before branching in a
 * fixed priority order.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.service.WakefulIntentService;
import com.talrovel.accuroam.core.service.WisprIntentService;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConnectionAnalytics;
import com.talrovel.accuroam.core.support.ContextLog;
import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.HotspotAuthenticator;
import com.talrovel.accuroam.core.support.HotspotAuthenticator.AttemptResult;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.support.WisprResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OnNetworkStateChangeReceiver extends AccurisBroadcastReceiver {
	private static final String logTag = AccuRoamPreferences.getTag(OnNetworkStateChangeReceiver.class);
	/**
	 * Holds the pending profile cleanup. It is static, so a schedule from any instance replaces
	 * the previous one, and it stays null until the first scheduleForgetSsid call.
	 */
	private static ScheduledThreadPoolExecutor delayedExecutor = null; 
	/**
	 * Set at the start of doWork and read by handlePurchase, so handlePurchase relies on doWork
	 * having run on this instance first.
	 */
	private WifiManager wifiManager;
	/**
	 * Rewritten from nextSequence at the start of each doWork and shared by all instances and the
	 * static helpers, which tag logs and service intents with the value written last.
	 */
	private static int randomTracker = 0;
	
	/**
	 * Turns each of the two system Wi-Fi actions into a local rebroadcast aimed at this class, so
	 * doWork sees the rebroadcast rather than the system intent. The caller owns the returned
	 * receiver and must pass it to unregisterWifiStateReceiver.
	 */
	public static BroadcastReceiver registerWifiStateReceiver(final Context context, final boolean allowService, final String source) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "registerSystemWifiChangeReceiver from "+source);
		BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter admits only these two actions, so the else branch only logs anything
				// else that gets delivered.
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) 
						|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					if (AppLog.infoEnabled) AppLog.logInfo(logTag, "registerSystemWifiChangeReceiver from "+source+" received intent - send broadcast with allowService="+allowService);
					{
						// Copying the system intent's extras lets doWork read EXTRA_NETWORK_INFO
						// and EXTRA_WIFI_STATE as if it had the original, while
						// EXTRA_ALLOW_SERVICE carries the registration-time flag into
						// HotspotAuthenticator.
						Intent newIntent = new Intent(context.getPackageName()+".receivers.ACTION_REBROADCAST_STATE_CHANGE");
						newIntent.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
						newIntent.putExtras(intent);
						newIntent.putExtra("EXTRA_ALLOW_SERVICE", allowService);
						LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
					}
				} else {
					if (AppLog.errorEnabled) AppLog.logError(logTag, "registerSystemWifiChangeReceiver from "+source+" received invalid intent: "+intent.getAction());
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(stateChangeReceiver, intentFilter);
		return stateChangeReceiver;
	}
	
	/**
	 * Null is ignored. A receiver that is already unregistered makes unregisterReceiver throw
	 * IllegalArgumentException, which is only logged, so a second call for the same receiver just
	 * leaves a debug line.
	 */
	public static void unregisterWifiStateReceiver(Context context, BroadcastReceiver receiver) {
		if (receiver == null) 
			return;
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Caught IllegalArgumentException unregistering WiFiChangeReceiver - may have already unregistered it");
		}
	}
	
	/**
	 * Subscribes a fresh instance through LocalBroadcastManager, so only local broadcasts of these
	 * package-prefixed actions reach it. The returned instance must be passed to
	 * unregisterStateChangeReceiver.
	 */
	public static OnNetworkStateChangeReceiver registerStateChangeReceiver(final Context context, final boolean allowService, final String source) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "registerSystemWifiChangeReceiver from "+source);
		OnNetworkStateChangeReceiver stateChangeReceiver = new OnNetworkStateChangeReceiver();
		IntentFilter intentFilter = new IntentFilter(context.getPackageName()+".receivers.ACTION_REBROADCAST_STATE_CHANGE");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_INITIALIZE");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_REINITIALIZE");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_PINHOLE_STATE");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_PURCHASE");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_SERVER_LOG_OFF_REQUEST");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_SERVER_PINHOLE_LOG_OFF_REQUEST");
		intentFilter.addAction(context.getPackageName()+".receivers.ACTION_AUTHORIZE");
		LocalBroadcastManager.getInstance(context).registerReceiver(stateChangeReceiver, intentFilter);
		return stateChangeReceiver;
	}
	
	public static void unregisterStateChangeReceiver(Context context, OnNetworkStateChangeReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Reads the stored connection state, resets the last purchase time to -1 and sends
	 * ACTION_PINHOLE_STATE locally with that state and the attemptsExceeded flag. The ssid
	 * argument is only logged, and the randomTracker parameter shadows the static field.
	 */
	public static void broadcastPinholeState(final Context context, final String source, String ssid, boolean attemptsExceeded, int randomTracker) {
		ConnectionState connectionState = (ConnectionState)AccuRoamPreferences.getEnumPreference(context, ConnectionState.CONNECTED_UNKNOWN);
		if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, source+": State for pinhole broadcast is: "+connectionState+" ssid: "+ssid);
		
		// Reset in purchase time back to -1
		AccuRoamPreferences.setLastPurchaseTime(context, randomTracker, -1L);

		// This receiver also registers ACTION_PINHOLE_STATE, so the broadcast comes back into
		// doWork, where no named branch matches it and it reaches the connectivity checks.
		Intent intent = new Intent(context.getPackageName()+".receivers.ACTION_PINHOLE_STATE");
		intent.putExtra("EXTRA_PINHOLE_CONNECTION_STATE", connectionState);
		intent.putExtra("EXTRA_PINHOLE_ATTEMPTS_EXCEEDED", attemptsExceeded);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);	
   	}
	
	/**
	 * Ignores the intent and reads live system state. On API 21 and later, any connected Wi-Fi
	 * network among all networks counts even if another network is the default; below 21 only the
	 * active network is checked, and a null active network gives false.
	 */
	public static boolean isOnWifiNetwork(Context context, Intent intent) {
		boolean isOnWifiNetwork = false;

		if (Build.VERSION.SDK_INT >= 21) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (Network network:connectivityManager.getAllNetworks()) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
				if (AppLog.debugEnabled) AppLog.logDebug(logTag, "network: "+networkInfo);
				if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isOnWifiNetwork = true;
					break;
				}
			}
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "network: "+activeNetwork);
			if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) isOnWifiNetwork = true;
		}

		return isOnWifiNetwork;
	}

	/**
	 * True only when EXTRA_NETWORK_INFO describes a Wi-Fi network in DISCONNECTED. A missing extra
	 * or a transient state such as DISCONNECTING gives false.
	 */
	protected boolean isDisconnectedIntent(Intent intent) {
		boolean isDisconnectedIntent = false;
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
				&& networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			isDisconnectedIntent = true;
		}
		return isDisconnectedIntent;
	}

	/**
	 * DISABLING and DISABLED both count as off. An intent without EXTRA_WIFI_STATE falls back to
	 * WIFI_STATE_UNKNOWN and gives false.
	 */
	protected boolean isWifiOffIntent(Intent intent) {
		boolean isWifiOff = false;
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		if (state == WifiManager.WIFI_STATE_DISABLING
				|| state == WifiManager.WIFI_STATE_DISABLED) {
			isWifiOff = true;
		}
		return isWifiOff;
	}

	/**
	 * True for ENABLING or ENABLED. doWork tests it after isWifiOffIntent, and the two sets of
	 * states do not overlap.
	 */
	private boolean isWifiOnIntent(Intent intent) {
		boolean isWifiOn = false;
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		if (state == WifiManager.WIFI_STATE_ENABLING
				|| state == WifiManager.WIFI_STATE_ENABLED) {
			isWifiOn= true;
		}
		return isWifiOn;
	}

	/**
	 * The wake lock is taken before startService so the service starts with the device awake. Any
	 * exception is logged and the lock released.
	 */
	private static void startSkipAuthService(Context context) {
		try {
			Intent intent = new Intent(context, WisprIntentService.class);
			// The service type travels as its name string, and the current static randomTracker
			// goes along so the service's logs share the tag of the doWork run that started it.
			intent.putExtra("EXTRA_WISPR_SERVICE_TYPE", WisprIntentService.ServiceType.PENDING_SKIP_AUTH_IF_CONNECED.toString());
			intent.putExtra("EXTRA_RANDOM_TRACKER", randomTracker);
			WakefulIntentService.acquireLock(context, WisprIntentService.class);
			context.startService(intent);
		} catch (Exception e) {
			if (AppLog.errorEnabled) AppLog.logTrackerError(logTag, randomTracker, "Exception: "+e);
			WakefulIntentService.releaseLock(context, WisprIntentService.class);
		}
	}
	
	/**
	 * Uses the same lock-then-start sequence as startSkipAuthService to request a pinhole logout.
	 * On any exception the lock taken for it is released.
	 */
	private static void startPinholeLogout(Context context) {
		try {
			Intent intent = new Intent(context, WisprIntentService.class);
			intent.putExtra("EXTRA_WISPR_SERVICE_TYPE", WisprIntentService.ServiceType.PINHOLE_LOGOUT.toString());
			intent.putExtra("DO_PINHOLE_LOGOUT", true);
			intent.putExtra("EXTRA_RANDOM_TRACKER", randomTracker);
			WakefulIntentService.acquireLock(context, WisprIntentService.class);
			context.startService(intent);
		} catch (Exception e) {
			if (AppLog.errorEnabled) AppLog.logTrackerError(logTag, randomTracker, "Exception: "+e);
			WakefulIntentService.releaseLock(context, WisprIntentService.class);
		}
	}
	
	/**
	 * attemptLogout is true only for a server log-off request while AUTHENTICATED, and false for
	 * pinhole disconnect and Wi-Fi off.
	 */
	private static void updateNetworkState(Context context, boolean attemptLogout) {
		WifiUtils.logoutFromWisp(context, attemptLogout, randomTracker);
	}

	@Override
	public void handleIntent(Context context, Intent intent) {

		// The work moves off the main thread, and onReceive returns before doWork finishes. On API
		// 11 and later, execute uses the default serial executor, so successive intents are
		// handled one at a time in arrival order.
		WorkParams w = new WorkParams(context, intent);
		new DoWorkAsyncTask().execute(w);
	}

	public void doWork(Context context, Intent intent) {
		this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String action = intent.getAction();
		
		// Drawn before anything else, so every log line and service intent from this run carries
		// the same number.
		randomTracker = AccuRoamPreferences.nextSequence();
		String ssid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);
		if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "Random tracker allocated Network state changed: " + action + " ssid: "+ssid);
		// Runs for every intent, whatever its action, before any branching.
		WifiUtils.updateTrafficStatsOnSsidChange(context);

		// Intents other than the rebroadcast lack EXTRA_ALLOW_SERVICE, so they default to allowing
		// the service.
		boolean allowService = true;
		if (intent.hasExtra("EXTRA_ALLOW_SERVICE")) {
			allowService = intent.getBooleanExtra("EXTRA_ALLOW_SERVICE", true);
		}
		HotspotAuthenticator authenticator = new HotspotAuthenticator(context, randomTracker, allowService);
		
		// Stays NO unless the connected Wi-Fi branch runs authentication; only that branch reads
		// it afterwards.
		AttemptResult wisprDone = AttemptResult.NO;

		try {
			if ((context.getPackageName()+".receivers.ACTION_INITIALIZE").equals(action) 
				|| (context.getPackageName()+".receivers.ACTION_REINITIALIZE").equals(action)) {

				// Only the extra's presence is checked, not its value. The first
				// startAuthentication argument is true for ACTION_INITIALIZE and false for
				// ACTION_REINITIALIZE, and allowService is forced to true.
				if (intent.hasExtra("EXTRA_ATTEMPT_AUTHORIZATION")) {
					if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "Attempting authorization after initialization.");
					ConnectionState connectionState = (ConnectionState)AccuRoamPreferences.getEnumPreference(context, ConnectionState.CONNECTED_UNKNOWN);
					if (connectionState == ConnectionState.CONNECTED_ACCUROAM) {
						authenticator.startAuthentication((context.getPackageName()+".receivers.ACTION_INITIALIZE").equals(action), wifiManager, true);
					}
				}
			} else if ((context.getPackageName()+".receivers.ACTION_PURCHASE").equals(action)) {
				handlePurchase(context, intent);
				
			} else if ((context.getPackageName()+".receivers.ACTION_AUTHORIZE").equals(action)) {
				ConnectionState connectionState = (ConnectionState)AccuRoamPreferences.getEnumPreference(context, ConnectionState.CONNECTED_UNKNOWN);
				if (connectionState == ConnectionState.CONNECTED_ACCUROAM) {
					authenticator.startAuthentication(true, wifiManager, allowService);
				}
				
			} else if ((context.getPackageName()+".receivers.ACTION_SERVER_PINHOLE_LOG_OFF_REQUEST").equals(action)) {
				startPinholeLogout(context);
				
			} else if ((context.getPackageName()+".receivers.ACTION_SERVER_LOG_OFF_REQUEST").equals(action)) {
				// Only AUTHENTICATED leads to logout. Any other stored state, or the default when
				// none is stored, is logged and skipped.
				ConnectionState connectionState = (ConnectionState)AccuRoamPreferences.getEnumPreference(context, ConnectionState.CONNECTED_ACCUROAM);
				if (connectionState == ConnectionState.AUTHENTICATED) {
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "do logout for hotspot ["+com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context)+"]");
					// Bans the current SSID for the configured auth-failed period before the
					// logout through updateNetworkState.
					WifiUtils.banHotspotForMillis(context, com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context), AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_AUTH_FAILED_BAN_HOTSPOT_MILIS));
					updateNetworkState(context, true);
				} else {
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "NOT AUTHENTICATED, no logout, state was ["+connectionState+"]");
				}
			} else if (isOnWifiNetwork(context, intent)) {
				if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "isConnectedIntent is true");
				// Resets the broadcast state to CONNECTED_UNKNOWN and clears the manual SSID
				// marker before authentication decides the real state.
				authenticator.broadcastConnectionState("isConnectedIntent", ConnectionState.CONNECTED_UNKNOWN, null, false);
				AccuRoamPreferences.setString(context, "manualConnectedSsid", "");
				// Authentication runs for SIM-free builds, when SIM swap is ignored, with PIN
				// registration, or when the SIM is READY. An ABSENT SIM only raises a
				// notification, and any other SIM state just looks up the hotspot SSID.
				if (FeatureFlags.isSimFree(context) || AccuRoamPreferences.isIgnoreSimSwap(context)) {
					if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "SimFree build, no SIM related tests");
					wisprDone = authenticator.startAuthentication(true, wifiManager, allowService);
				} else {
					TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
					if (AccuRoamPreferences.usesPinRegistration(context)) {
						wisprDone = authenticator.startAuthentication(true, wifiManager, allowService);
					} else if (AccuRoamPreferences.isIgnoreSimSwap(context) || tMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
						wisprDone = authenticator.startAuthentication(true, wifiManager, allowService);
					} else if (tMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
						NotificationHelper.notifySimChange(context);
					} else {
						authenticator.findHotspotSsid(wifiManager);
						if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Authenticator aborted - Sim not ready");
					} 
				}

				if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "wisprDone is "+wisprDone+", ssid is "+ssid);
				// Any result other than YES, meaning NO or PENDING, is recorded as a success
				// without WISPr, but only when the app is enabled.
				if (wisprDone != AttemptResult.YES && AccuRoamPreferences.isEnabled(context)) {
					ConnectionAnalytics.finaliseConnection(context, ssid, WisprResult.SUCCESS_WITHOUT_WISPR);
				}
			
			} else if (isDisconnectedIntent(intent)) {
				if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "isDisconnectedIntent");
				// During a pinhole logout the disconnect is expected, so the state is updated
				// without a logout attempt, NOT_CONNECTED is broadcast, and no profile cleanup is
				// scheduled.
				if (authenticator.isInPinholeLogout()) {
					if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "isDisconnectedIntent, but in pinhole logout - ignore");
					updateNetworkState(context, false);
					authenticator.broadcastConnectionState("isDisconnectedIntent", ConnectionState.NOT_CONNECTED, null, false);
				} else if (!FeatureFlags.isTimeBasedPaidService(context)) {
					// Cleanup is scheduled only when auto login is off: after 30 seconds on the VM
					// test build, otherwise after 5*60 = 300 seconds.
					if (!WifiUtils.isAutoLoginEnabled(context)) {
						if (FeatureFlags.isVmTestBuild(context)) {
							// Test build - run after shorter period
							if (AppLog.debugEnabled) ContextLog.logDebug(context, logTag, "Scheduling runSsidForgettor for 30 seconds - as auto login false and test build");
							scheduleForgetSsid(context, 30);
						} else {
							// Live build - run after longer period
							if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Scheduling runSsidForgettor for 5 minutes time - as auto login false");
							scheduleForgetSsid(context, 5*60);
						}
					}
					authenticator.broadcastConnectionState("isDisconnectedIntent", ConnectionState.NOT_CONNECTED, null, false);
				}
			} else if (isWifiOffIntent(intent)) {
				if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "isWifiOffIntent");
				// Clears the scan marker with null, updates state without a logout attempt,
				// broadcasts WIFI_OFF and clears the manual SSID marker before the disconnect
				// notification.
				AccuRoamPreferences.setAccuRoamInScan(context, null);
				updateNetworkState(context, false);
				authenticator.broadcastConnectionState("isWifiOffIntent", ConnectionState.WIFI_OFF, null, false);
				AccuRoamPreferences.setString(context, "manualConnectedSsid", "");
				NotificationHelper.notifyDisconnect2(context);
				
			} else if (isWifiOnIntent(intent)) {
				if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "isWifiOn");
				// Enabled Wi-Fi is not yet a connection, so the broadcast state is NOT_CONNECTED.
				authenticator.broadcastConnectionState("isWifiOn", ConnectionState.NOT_CONNECTED, null, false);
				AccuRoamPreferences.setString(context, "manualConnectedSsid", "");

			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action) 
					&& intent.hasExtra(WifiManager.EXTRA_NEW_STATE)) {
				// A DISCONNECTED supplicant state for a network whose configured SSID, with quotes
				// stripped, equals the stored manual SSID clears that marker. It also bans the
				// SSID unless a purchase is in progress; for example, "Cafe" in the configuration
				// matches a stored Cafe.
				SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "supplicantState "+supplicantState.toString());
				if (supplicantState == SupplicantState.DISCONNECTED 
						&& intent.hasExtra("networkId")) {
					// Defaults to -1 if absent; if findConfigurationByNetworkId returns null,
					// nothing happens.
					int networkId = intent.getIntExtra("networkId", -1);
					WifiConfiguration configuration = WifiUtils.findConfigurationByNetworkId(WifiUtils.getConfiguredNetworks2(wifiManager, context), networkId);
					if (configuration != null) {
						if (AppLog.debugEnabled) AppLog.logDebug(logTag, "networkId is "+networkId+" with SSID "+configuration.SSID);
						String manualSsid = AccuRoamPreferences.getString(context, "manualConnectedSsid", "");
						if (com.talrovel.client.ptesting.WifiUtils.stripQuotes(configuration.SSID).equals(manualSsid)) {
							AccuRoamPreferences.setString(context, "manualConnectedSsid", "");
							// Ignore if in purchase time
							if (!AccuRoamPreferences.isInPurchaseTime(context, randomTracker)) {
								WifiUtils.banHotspotForMillis(context, manualSsid, AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_AUTH_FAILED_BAN_HOTSPOT_MILIS));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions from any branch are logged as warnings, and only when debug logging is
			// on, so doWork does not throw an Exception to the AsyncTask.
			if (AppLog.debugEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "Exception in doWork (might not be a problem)", e);
		} finally  {
			if (AppLog.warnEnabled) AppLog.logTrackerWarn(logTag, randomTracker, "End of onReceiveImpl");
		}
	}
	
	/**
	 * Cancels any pending cleanup before scheduling, so only the latest disconnect's delay counts;
	 * a 300-second schedule made at 0 s and replaced at 100 s fires at 400 s. On the first call
	 * the field is still null, and the catch absorbs the resulting exception.
	 */
	private void scheduleForgetSsid(final Context context, int delayInSeconds) {
		try {
			delayedExecutor.shutdownNow();
			// Waits at most one nanosecond, so a cleanup already running is interrupted but not
			// waited for.
			delayedExecutor.awaitTermination(1, TimeUnit.NANOSECONDS);
		} catch (Exception e) { /* Ignore */}
		delayedExecutor = new ScheduledThreadPoolExecutor(1);
		delayedExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				// Runs on the executor's thread with the context captured when it was scheduled.
				com.talrovel.accuroam.core.support.WifiProfileManager.removeUnusedProfiles(context);
			}
		}, delayInSeconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Records the purchase time first. If EXTRA_ATTEMPT_AUTHORIZATION is present and the stored
	 * state is not a user network or Wi-Fi off, it unbans all hotspots and authenticates.
	 * broadcastPinholeState later resets the purchase time to -1.
	 */
	public void handlePurchase(final Context context, final Intent intent) {
		HotspotAuthenticator authenticator = new HotspotAuthenticator(context, randomTracker, true);
		String pssid = authenticator.findHotspotSsid(wifiManager);
		long now = Calendar.getInstance().getTimeInMillis();
		AccuRoamPreferences.setLastPurchaseTime(context, randomTracker, now);
		if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "pssid is ["+pssid+"]");

		// The finally block broadcasts only while this is true: it starts true for user-network
		// and Wi-Fi-off states, turns false before unbanning, and turns true again only when
		// authentication returns NO.
		boolean sendBroadcastPinholeState = true;
		// Without this extra nothing is broadcast, and the purchase time just set stays in place.
		if (intent.hasExtra("EXTRA_ATTEMPT_AUTHORIZATION")) {
			try {
				final ConnectionState connectionState = (ConnectionState)AccuRoamPreferences.getEnumPreference(context, ConnectionState.CONNECTED_ACCUROAM);
				if (connectionState == ConnectionState.CONNECTED_USER_OPEN 
						|| connectionState == ConnectionState.WIFI_OFF 
						|| connectionState == ConnectionState.CONNECTED_USER_SECURE) {
					if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "No need to connect to accuroam, state is "+connectionState);
				} else {
					sendBroadcastPinholeState = false;
					WifiUtils.unbanAllHotspots(context);
					AttemptResult startAuthenticationResult = authenticator.startAuthentication(true, wifiManager, true);
					if (startAuthenticationResult == AttemptResult.NO) {
						if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "Conditions not right for authentication, send broadcast.");
						sendBroadcastPinholeState = true;
					} else {
						// With PENDING, an empty JSON scan list starts the skip-auth service;
						// otherwise the first listed SSID is connected to directly. With YES,
						// neither happens.
						if (startAuthenticationResult == AttemptResult.PENDING) {
							ArrayList<String> jsonScanSsids = WifiUtils.getJsonScanSsids(context, randomTracker);
							if (jsonScanSsids.isEmpty()) {
								if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "Conditions not right for immediate authentication, just adding to skip until list.");
								startSkipAuthService(context);
							} else {
								String ssidToConnectTo = jsonScanSsids.get(0);
								if (AppLog.debugEnabled) AppLog.logTrackerDebug(logTag, randomTracker, "Force connect to Ssid "+ssidToConnectTo);
								WifiUtils.connectToSsid(context, ssidToConnectTo);
							}
						}
					}
				}
			} finally {
				if (sendBroadcastPinholeState) broadcastPinholeState(context, "After no authentication", pssid, false, randomTracker);
			}
		}
	}
	
	// Runs doWork off the main thread.
	private class DoWorkAsyncTask extends AsyncTask<WorkParams, String, Long> {

		/**
		 * Catches anything doWork throws, so the background task ends with a log entry instead of
		 * an exception; the returned value is always null.
		 */
		@Override
		protected Long doInBackground(WorkParams... w) {
			try {
				doWork(w[0].context, w[0].intent);
			} catch (Exception e) {
				if (AppLog.errorEnabled) AppLog.logError(logTag, "Exception in DoWorkAsyncTask.doInBackground", e);
			}
			return null;
		}
	}
	
	/**
	 * Bundles the context and intent because AsyncTask.execute takes one parameter type. As an
	 * inner class, it also keeps a reference to the receiver.
	 */
	private class WorkParams {
		private Context context;
		private Intent intent;
		public WorkParams(Context ctx, Intent i) {
			context = ctx;
			intent = i;
		}
	}
}
