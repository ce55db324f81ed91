/*
 * Tracks Wi-Fi session state and lists candidate networks. One receiver listens for in-process
 * connection-state broadcasts and records the authenticated, failed or connected-open SSID. A
 * second, system-level receiver stores the latest RSSI. scanNetworks reads those fields to mark
 * and rank the current network among the scan results. startSession and startMonitoringAsync
 * register the receivers. stopMonitoring removes them and advances a generation counter so a late
 * background registration is skipped. Registration runs in RegistrationService, which reports back
 * through a Messenger to a RegistrationHandler that persists the outcome flags.
 */
package com.talrovel.accuroam.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.dao.NetworkFilter;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.protocol.SecurityType;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.OptionalInteger;
import com.talrovel.accuroam.core.support.SpeedTest;
import com.talrovel.accuroam.core.support.WifiCandidate;
import com.talrovel.accuroam.core.support.WifiPriorityComparator;
import com.talrovel.accuroam.core.support.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionManager {

	private static final String TAG = AccuRoamPreferences
			.getTag(ConnectionManager.class);
	private Context context;
	private RegistrationHandler registrationHandler;
	private BroadcastReceiver rssiReceiver;
	/**
	 * Written only under the instance lock, sometimes from the worker thread started by
	 * startMonitoringAsync; null means no connection-state receiver is registered.
	 */
	private volatile BroadcastReceiver authReceiver;
	private BroadcastReceiver connectingReceiver;
	/** Advanced by stopMonitoring so a pending async auth registration is dropped. */
	private int monitorGeneration;
	/**
	 * These SSID fields are set from persisted state at registration and from later state
	 * broadcasts; scanNetworks compares the current SSID against authenticatedSsid and failedSsid.
	 */
	private String authenticatedSsid;
	private String connectedOpenSsid;
	private String failedSsid;

	/**
	 * Holds the last RSSI from RSSI_CHANGED broadcasts; it is cleared when the RSSI receiver is
	 * unregistered, so scanNetworks applies a level only while monitoring.
	 */
	private OptionalInteger signalTracker;
	private SpeedTest.SpeedTestResult roamingListener = null;

	/**
	 * Sets the shared preferences context and starts logging at the stored "log_level", defaulting
	 * to 0 when none is stored.
	 */
	public ConnectionManager(Context c) {
		context = c;
		
		signalTracker = new OptionalInteger();
		
		AccuRoamPreferences.setContext(context);
		AppLog.init(c, AccuRoamPreferences.getInt(c, "log_level", 0));
	}

	/**
	 * Writes only when the name has no value yet; updateIntPreference overwrites instead.
	 */
	public static void setIntPreference(Context context, String name,
			int defaultVal) {
		AccuRoamPreferences.setIntIfAbsent(context, name, defaultVal);
	}

	public static void updateIntPreference(Context context, String name, int val) {
		AccuRoamPreferences.setInt(context, name, val);
	}

	/**
	 * Unlike updateIntPreference, this writes only when the name has no value yet;
	 * setStringPreference is the overwriting variant.
	 */
	public static void updateStringPreference(Context context, String name, String val) {
		AccuRoamPreferences.setStringIfAbsent(context, name, val);
	}
	
	public static void setStringPreference(Context context, String name,
			String val) {
		AccuRoamPreferences.setString(context, name, val);
	}

	public void setNotificationActivityName(String canonicalName) {
		AccuRoamPreferences.setString(context,
				"notificationActivityCanonicalName", canonicalName);
	}

	/**
	 * Wraps the handler in a Messenger so the service's replies arrive in
	 * RegistrationHandler.handleMessage, and passes init=true and smsCounter 0; if startService
	 * throws, the error is only logged and the handler never gets a callback.
	 */
	public void startRegistration(RegistrationHandler handler) {
		registrationHandler = handler;

		try {
			final Intent i = new Intent(context, RegistrationService.class);
			i.putExtra("messanger", new Messenger(
					registrationHandler));
			i.putExtra("init", true);
			i.putExtra("smsCounter", 0);

			context.startService(i);
		} catch (Exception e) {
			if (AppLog.errorEnabled) {
				AppLog.logError(TAG, "Exception: " + e);
			}
		}
	}
	
	/**
	 * Scans synchronously on the caller's thread, always including the current SSID, and hands the
	 * list straight to the callback.
	 */
	public void scanForResults(final ScanResultsCallback scanCallback) {
		scanCallback.onResults(this.scanNetworks(true));
	}
	
	/**
	 * Both registrations are no-ops if a receiver already exists, so repeated calls keep the first
	 * callbacks.
	 */
	public void startSession(final AuthorizationCallback authCallback, final ConnectionCallback connectionCallback) {
		registerAuthReceiver(authCallback);
		registerRssiReceiver(connectionCallback);
	}
	
	/**
	 * The generation is read before the thread starts and checked again under the same lock that
	 * stopMonitoring uses to increment it. A stop that happens before the thread runs therefore
	 * prevents a registration that nothing would later remove. The RSSI receiver is registered
	 * synchronously on the caller's thread.
	 */
	public void startMonitoringAsync(final ConnectionCallback connectionCallback) {
		final int generation;
		synchronized (this) {
			generation = monitorGeneration;
		}
		Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (ConnectionManager.this) {
					if (generation == monitorGeneration) {
						registerAuthReceiver(null);
					}
				}
			}
		};
		t.start();
		registerRssiReceiver(connectionCallback);
	}

	/**
	 * Increments the generation first so a pending async registration skips itself; each
	 * unregister call is a no-op when its receiver is null.
	 */
	public void stopMonitoring() {
		synchronized (this) {
			monitorGeneration++;
		}
		unregisterAuthReceiver();
		unregisterRssiReceiver();
		unregisterConnectingReceiver();
	}

	public String getAuthenticatedSsid() {
		return authenticatedSsid;
	}

	public String getConnectedOpenSsid() {
		return connectedOpenSsid;
	}

	public SpeedTest.SpeedTestResult getRoamingListener() {
		return roamingListener;
	}

	public void setRoamingListener(SpeedTest.SpeedTestResult roamingListener) {
		this.roamingListener = roamingListener;
	}
	
	public String getFailedSsid() {
		return failedSsid;
	}

	/**
	 * Reads the persisted state and returns NOT_CONNECTED when none is stored.
	 */
	public ConnectionState getConnectionState() {
		return AccuRoamPreferences.getEnumPreference(context, ConnectionState.NOT_CONNECTED);
	}
	
	/**
	 * Does nothing if a receiver exists. Otherwise it first seeds the SSID fields from the
	 * persisted state and the live SSID, so the getters are meaningful before the first broadcast
	 * arrives. States not matched below leave the fields unchanged.
	 */
	private synchronized void registerAuthReceiver(final AuthorizationCallback authCallback) {
		if (this.authReceiver == null) {
			ConnectionState connectionState = AccuRoamPreferences.getEnumPreference(
					context, ConnectionState.NOT_CONNECTED);

			if (ConnectionState.AUTHENTICATED
					.equals(connectionState)) {
				connectedOpenSsid = null;
				authenticatedSsid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);
				failedSsid = null;
			} else if (ConnectionState.AUTHENTICATION_FAILED
					.equals(connectionState)
					|| ConnectionState.AUTHENTICATION_ABORTED
							.equals(connectionState)) {
				connectedOpenSsid = null;
				failedSsid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);
				authenticatedSsid = null;
			} else if (ConnectionState.CONNECTED_USER_OPEN.equals(connectionState)
					|| ConnectionState.CONNECTED_USER_SECURE
							.equals(connectionState)) {
				connectedOpenSsid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);
				failedSsid = null;
				authenticatedSsid = null;
			}

			// AUTHENTICATED with an SSID and either CONNECTED_USER state call onAuthorized. FAILED
			// or ABORTED with an SSID set only failedSsid and connectedOpenSsid. Any other state,
			// or AUTHENTICATED or FAILED arriving with a null SSID, clears all three fields.
			authReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					ConnectionState connectionState = (ConnectionState) intent
							.getSerializableExtra("EXTRA_CONNECTION_STATE");
					String ssids = intent.getStringExtra("SSID");

					if (AppLog.infoEnabled) {
						AppLog.logInfo(TAG,
								"onAuthorizeReceiver received intent with SSID: "
										+ ssids + " -> " + connectionState);
					}

					if (intent.getAction().equals(
							context.getPackageName()
									+ ".receivers.ACTION_CONNECTION_STATE")) {
						if (ConnectionState.AUTHENTICATED
								.equals(connectionState) && ssids != null) {
							connectedOpenSsid = null;
							authenticatedSsid = ssids;

							if (authCallback != null) {
								authCallback.onAuthorized();
							}
						} else if ((ConnectionState.AUTHENTICATION_FAILED
								.equals(connectionState) || ConnectionState.AUTHENTICATION_ABORTED
								.equals(connectionState)) && ssids != null) {
							connectedOpenSsid = null;
							failedSsid = ssids;
						} else if (ConnectionState.CONNECTED_USER_OPEN
								.equals(connectionState)
								|| ConnectionState.CONNECTED_USER_SECURE
										.equals(connectionState)) {
							connectedOpenSsid = ssids;
							failedSsid = null;
							authenticatedSsid = null;

							if (authCallback != null) {
								authCallback.onAuthorized();
							}
						} else {
							connectedOpenSsid = null;
							authenticatedSsid = null;
							failedSsid = null;
						}
					} else {
						if (AppLog.errorEnabled) {
							AppLog.logError(TAG,
									"onAuthorizeReceiver received invalid intent: "
											+ intent.getAction());
						}
					}
				}
			};

			// The receiver is registered with LocalBroadcastManager, so only in-process broadcasts
			// reach it, and unregisterAuthReceiver must use the same manager.
			LocalBroadcastManager.getInstance(context)
					.registerReceiver(
							this.authReceiver,
							new IntentFilter(context.getPackageName()
									+ ".receivers.ACTION_CONNECTION_STATE"));

			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "Registering onAuthorizeReciver");
			}

			// on start: if not authenticated and not already authenticating,
			// attempt to authorize
			boolean notConnected = !ConnectionState.AUTHENTICATED
					.equals(connectionState);
			boolean authInProgress = ConnectionState.AUTHENTICATING
					.equals(connectionState);

			// Uses the state read at registration. For example, AUTHENTICATION_FAILED gives
			// notConnected true and authInProgress false, so reinitialization is requested;
			// AUTHENTICATED or AUTHENTICATING sends nothing.
			if (notConnected && !authInProgress) {
				requestReinitialization();
			}
		}
	}

	/**
	 * An IllegalArgumentException from unregistering is logged and the field is still nulled, so a
	 * later registration builds a fresh receiver.
	 */
	private synchronized void unregisterAuthReceiver() {
		if (authReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "Unregistering onAuthorizeReceiver...");
			}

			try {
				LocalBroadcastManager.getInstance(this.context).unregisterReceiver(
						authReceiver);
			} catch (IllegalArgumentException e) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							TAG,
							"IllegalArgumentException when unregistering onAuthorizeReceiver - may have somehow already unregistered it",
							e);
				}
			}

			authReceiver = null;
		}
	}

	/**
	 * Registered on the Context for the system RSSI broadcast rather than locally. The callback
	 * runs on every broadcast carrying a new RSSI, so connectionCallback must be non-null.
	 */
	private void registerRssiReceiver(final ConnectionCallback connectionCallback) {
		if (this.rssiReceiver == null) {
			
			this.rssiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							WifiManager.RSSI_CHANGED_ACTION)) {
						// Broadcasts without the RSSI extra are ignored, so the fallback value 0
						// is never stored as a signal level.
						if (intent.hasExtra(WifiManager.EXTRA_NEW_RSSI)) {
							int newRssi = intent.getIntExtra(
									WifiManager.EXTRA_NEW_RSSI, 0);
							
							signalTracker.setValue(newRssi);
							
							connectionCallback.onComplete();
						}
					} else {
						if (AppLog.errorEnabled) {
							AppLog.logError(
									TAG,
									"registerRssiChangedBroadcastReceiver received invalid intent: "
											+ intent.getAction());
						}
					}
				}
			};

			context.registerReceiver(this.rssiReceiver, new IntentFilter(
					WifiManager.RSSI_CHANGED_ACTION));
		}
	}

	/**
	 * Clearing the tracker here stops scanNetworks from applying a stale RSSI after monitoring
	 * ends.
	 */
	private void unregisterRssiReceiver() {
		if (this.rssiReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "Unregistering rssiChangedBroadcastReceiver...");
			}

			try {
				context.unregisterReceiver(this.rssiReceiver);
			} catch (IllegalArgumentException e) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							TAG,
							"IllegalArgumentException when unregistering rssiChangedBroadcastReceiver - may have somehow already unregistered it",
							e);
				}
			}

			this.rssiReceiver = null;
			
			signalTracker.clear();
		}
	}
	
	private void unregisterConnectingReceiver() {
		if (this.connectingReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG,
						"Unregistering connectingToSSIDBroadcastReceiver...");
			}

			try {
				context.unregisterReceiver(this.connectingReceiver);
			} catch (IllegalArgumentException e) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							TAG,
							"IllegalArgumentException when unregistering connectingToSSIDBroadcastReceiver - may have somehow already unregistered it",
							e);
				}
			}

			this.connectingReceiver = null;
		}
	}

	/**
	 * Sends an in-process reinitialize broadcast with EXTRA_ATTEMPT_AUTHORIZATION set to true.
	 */
	private void requestReinitialization() {
		if (AppLog.infoEnabled) {
			AppLog.logInfo(TAG, "reinitWispr called");
		}

		Intent i = new Intent(context.getPackageName()
				+ ".receivers.ACTION_REINITIALIZE");
		i.putExtra("EXTRA_ATTEMPT_AUTHORIZATION", true);
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
	}

	/**
	 * Returns an empty list when Wi-Fi is not enabled. It holds the same lock as
	 * registerAuthReceiver, so the SSID fields cannot change mid-scan because of a registration.
	 */
	public synchronized List<WifiCandidate> scanNetworks(boolean includeCurrent) {
		List<WifiCandidate> scanResults = new ArrayList<WifiCandidate>();

		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = WifiUtils.getWifiState(wm, context);

		if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
			return scanResults;
		}

		String currentSsid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);

		if (AppLog.debugEnabled) {
			AppLog.logDebug(TAG, "Current SSID is " + currentSsid + ".");
		}

		// Without both permissions no scan results are read, but the list is still sorted and may
		// still receive the current SSID below.
		if (WifiUtils.hasWifiStatePermission(context)
				&& WifiUtils.hasLocationPermission(context)) {
			try {
				List<WifiConfiguration> wcHs = wm.getConfiguredNetworks();
				List<ScanResult> scans = AccuRoamPreferences.orEmptyList(wm
						.getScanResults());

				// Remove duplicate SSIDs from the scan results
				WifiUtils.removeDuplicateScanResults(scans);

				// Open hotspots use ONLY_INCLUDE_IF_NO unless the "showOpenHotspots" preference,
				// which defaults to true, switches them to ALWAYS_INCLUDE.
				NetworkFilter.FilterMode includeOpen = NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO;

				if (AccuRoamPreferences.getBooleanDefaultTrue(context,
						"showOpenHotspots")) {
					includeOpen = NetworkFilter.FilterMode.ALWAYS_INCLUDE;
				}
				
				for (ScanResult sr : scans) {
					if (sr != null && sr.SSID != null) {
						SsidConfig ssid = WifiUtils.getSsidByName(context,
								sr.SSID);

						// Scan results with no stored SsidConfig are dropped; the first four
						// filter modes are fixed at ALWAYS_INCLUDE, so only includeOpen varies
						// with the setting.
						if (ssid == null
								|| !NetworkFilter.shouldInclude(ssid,
										NetworkFilter.FilterMode.ALWAYS_INCLUDE,
										NetworkFilter.FilterMode.ALWAYS_INCLUDE,
										NetworkFilter.FilterMode.ALWAYS_INCLUDE,
										NetworkFilter.FilterMode.ALWAYS_INCLUDE,
										includeOpen)) {
							continue;
						}

						WifiConfiguration wc = WifiUtils.findMatchingConfiguration(sr,
								wcHs);

						// -1 stands for both id and status when no saved configuration matches the
						// scan result.
						int id = wc == null ? -1 : wc.networkId;
						int status = wc == null ? -1 : wc.status;
						boolean banned = ssid.isBanned();

						// The builder exists only when debug is enabled; the two appends below
						// test the same flag, so they never touch a null builder.
						StringBuilder logSB = null;
						if (AppLog.debugEnabled) {
							logSB = new StringBuilder();
							logSB.append("Wifi Configuration for ")
									.append(sr.SSID).append(": ").append(id)
									.append(" Wifi Configuration status: ")
									.append(status);
						}
						if (null != wc && AppLog.debugEnabled) {
							logSB.append(" Security type: ")
									.append(SecurityType
											.fromWifiConfiguration(wc))
									.append(" WifiConf.SSID: ")
									.append(wc.SSID);
						}
						if (AppLog.debugEnabled) {
							AppLog.logDebug(TAG, logSB.toString());
						}

						// A CURRENT configuration that is not the connected network is unmarked
						if (status == WifiConfiguration.Status.CURRENT
								&& !WifiUtils.isSameNetwork(context, wc, currentSsid)) {
							status = -1;
						} else if (currentSsid != null
								&& (currentSsid.equals(authenticatedSsid) || currentSsid
										.equals(this.failedSsid))
								&& WifiUtils.isSameSsid(wc, currentSsid)) {
							if (AppLog.debugEnabled) {
								AppLog.logDebug(
										TAG,
										"Found open wifi configuration, ssid is equal to current accuroam wifi, but config status is not CURRENT. Marking as CURRENT.");
							}
							// Otherwise a saved configuration for the current SSID is promoted to
							// CURRENT when that SSID is the authenticated or failed one, whatever
							// status the system reported.
							status = WifiConfiguration.Status.CURRENT;
						}

						scanResults.add(new WifiCandidate(sr.SSID, sr, status,
								banned, wc, ssid));
					}
				}
			} catch (NullPointerException e) {
				// Silently ignored; the results collected so far are returned.
			}
		}

		// Sorting runs before addMissingCurrentSsid, so the comparator does not reorder anything
		// that call adds.
		Collections.sort(scanResults, new WifiPriorityComparator());

		if (includeCurrent) {
			WifiUtils.addMissingCurrentSsid(context, scanResults, authenticatedSsid);
		}

		// Apply the last known signal level to the current network
		for (WifiCandidate r : scanResults) {
			// The tracked RSSI replaces the level only on CURRENT entries, and only while a value
			// has been received since the RSSI receiver was registered.
			if (r.getRank() == WifiConfiguration.Status.CURRENT && signalTracker.hasValue()) {
				r.setSignalLevel(signalTracker.getValue());
			}
		}

		return scanResults;
	}
	
	public abstract static class ScanResultsCallback {
		public abstract void onResults(List<WifiCandidate> candidates);
	}
	
	public abstract static class ConnectionCallback {
		public abstract void onComplete();
	}
	
	public abstract static class AuthorizationCallback {
		public abstract void onAuthorized();
	}

	/**
	 * Runs on the Looper of the thread that created the handler. Message code 170 reports progress
	 * through arg1. Code 255 means success, and any other code means failure.
	 */
	public abstract static class RegistrationHandler extends Handler {

		private Context context;

		public RegistrationHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 170) {
				onProgress(msg.arg1);
			} else {
				// Both flags are persisted before any callback runs. On failure, msg.obj is
				// appended with no separator: an obj of "timeout" yields "Registration
				// Failedtimeout".
				boolean isRegistered = msg.what == 255;

				AccuRoamPreferences.setBoolean(context, "registering", false);
				AccuRoamPreferences.setBoolean(context, "registered", isRegistered);

				if (isRegistered) {
					onRegistered();
				} else {
					String message = "Registration Failed";

					if (msg.obj != null) {
						message += msg.obj;
					}

					onFailed(message);
				}
			}
		}

		public abstract void onProgress(int progress);

		public abstract void onFailed(String reason);

		public abstract void onRegistered();
	}
}
