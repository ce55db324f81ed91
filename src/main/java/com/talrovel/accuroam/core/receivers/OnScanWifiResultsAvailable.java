/*
 * Responds to Wi-Fi scan-complete broadcasts by deciding whether Wi-Fi profile management should
 * run, and then running it. registerScanReceiver returns an instance listening for
 * SCAN_RESULTS_AVAILABLE_ACTION that the caller later passes to unregisterScanReceiver. Each
 * broadcast flows through handleIntent into handleScanResults. That method checks preferences,
 * account state, auto-login and, with battery saving on, the scan results. It then starts
 * WifiProfilesManagingWakefulService under a wake lock or scans inline, and asks
 * OnNetworkStateChangeReceiver to reinitialize unless the stored state is AUTHENTICATED.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ContextLog;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.service.WakefulIntentService;
import com.talrovel.accuroam.core.service.WifiProfilesManagingWakefulService;

import java.util.List;

public class OnScanWifiResultsAvailable extends AccurisBroadcastReceiver {
	
	private static final String LOG_TAG = AccuRoamPreferences.getTag(OnScanWifiResultsAvailable.class);

	/**
	 * Whether scan results are handled by starting the wakeful service; otherwise they are handled directly.
	 */
	private boolean wakefulEnabled = true;

	/**
	 * The receiver is registered at runtime, so it only hears broadcasts while registered;
	 * useWakeful is stored on the instance and later decides between starting the service and
	 * scanning inline.
	 */
	public static OnScanWifiResultsAvailable registerScanReceiver(Context applicationContext, boolean useWakeful) {
		OnScanWifiResultsAvailable wifiScanReceiver = new OnScanWifiResultsAvailable();
		wifiScanReceiver.setWakefulEnabled(useWakeful);
		applicationContext.registerReceiver(wifiScanReceiver , new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return wifiScanReceiver;
	}
	
	public static void unregisterScanReceiver(Context applicationContext, BroadcastReceiver wifiScanReceiver) {
		if (wifiScanReceiver == null) { 
			return; 
		}
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; swallowing it makes a repeated unregister call harmless.
		try {
			applicationContext.unregisterReceiver(wifiScanReceiver);	
		}
		catch (IllegalArgumentException xe) {
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Caught IllegalArgumentException unregistering WiFiScanReceiver - may have already unregistered it");			
		}
	}

	public void setWakefulEnabled(boolean wakefulEnabled)
	{
		this.wakefulEnabled = wakefulEnabled;
	}

	@Override
	public void handleIntent(Context oContext, Intent oIntent) {
		handleScanResults(oContext, wakefulEnabled);
	}

	/**
	 * Static so it can run without a registered receiver. Each early return below skips both the
	 * profile work and the reinitialize broadcast.
	 */
	public static void handleScanResults(Context context, boolean useWakeful)
	{
		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "WifiScanning results available.");
		
		SimCredentials.logClientInfo(context);
	
		if (!AccuRoamPreferences.isActiveAndPeriodicServicesEnabled(context)) {
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "WifiProfilesManagingWakefulService: isActiveAndPeriodicServicesEnabled == false");
			return;
		}
	
		// If Account has been marked as disabled, do no work...
		int nDisabledActualState = AccuRoamPreferences.getInt(context, "account_disabled_actual_state", CallHome.AccountState.ENABLED.getCode());
		// A missing account_disabled_actual_state value defaults to the ENABLED code, so only a
		// stored DISABLED code stops the work.
		if (nDisabledActualState == CallHome.AccountState.DISABLED.getCode())
		{
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Account Disabled, Skipping WifiProfilesManagingWakefulService.");
			return;
		}
	
		if (!WifiUtils.isAutoLoginEnabled(context)) {
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Auto Login is not enabled - will not run WifiProfilesManagingWakefulService");
			return;
		}
	
		boolean hasLocationPermission = WifiUtils.hasLocationPermission(context);
		// Without location permission the scan results are not read, so the battery-save check
		// cannot run and the code falls through to start profile management anyway.
		if (hasLocationPermission) {
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				WifiUtils.logAccClientTestInScan(context, scanResults);
	
				boolean batterySaveEnabled = ConfigFlags.batterySaveWifiProfile();
	
				// With battery saving on, profile management is skipped when isWifiProfileRequired
				// finds no need in the current results; with it off this check is bypassed. An
				// exception in this block is only printed, and processing continues.
				if (batterySaveEnabled) {
					if (!WifiUtils.isWifiProfileRequired(context, scanResults)) {
						if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "WifiProfilesManagingWakefulService not required");
						return;
					}
				} else {
					if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "WifiProfilesManagingWakefulService battery save disabled.");					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (AppLog.warnEnabled) AppLog.logWarn(LOG_TAG, "Don't have permissions to access Wi-Fi");
		}
	
		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Starting up WifiProfilesManagingWakefulService to handle scan results.");
		
		if (useWakeful) {
			try 
		    {
		    	// The lock is acquired before startService; if starting fails it is released here
		    	// so the lock for WifiProfilesManagingWakefulService is not left held.
		    	WakefulIntentService.acquireLock(context, WifiProfilesManagingWakefulService.class);
		    	context.startService(new Intent(context, WifiProfilesManagingWakefulService.class));
		    } 
		    catch (Exception exception) 
		    {
		    	if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception trying to startService", exception);
		    	WakefulIntentService.releaseLock(context, WifiProfilesManagingWakefulService.class);
			}
		}
		else {
			// Without the wakeful path, WifiProfileManager.scan runs directly in the calling
			// thread instead of in a service.
			WifiProfileManager wifiProfileManager = new WifiProfileManager(context);
			wifiProfileManager.scan(false);
		}
	
		// The stored connection state defaults to NOT_CONNECTED when absent, so any state other
		// than AUTHENTICATED, including none at all, sends the reinitialize broadcast.
		ConnectionState oConnectionState = AccuRoamPreferences.getEnumPreference(context, ConnectionState.NOT_CONNECTED);
		if (!ConnectionState.AUTHENTICATED.equals(oConnectionState)){
			sendReinitializeBroadcast(context);
		}
	}
	
	
	private static void sendReinitializeBroadcast(Context oContext)
	{
		// The action is prefixed with the package name, and the intent carries
		// EXTRA_ATTEMPT_AUTHORIZATION set to true.
		Intent oIntent = new Intent(oContext.getPackageName() + ".receivers.ACTION_REINITIALIZE");
		oIntent.setComponent(new ComponentName(oContext, OnNetworkStateChangeReceiver.class));
		oIntent.putExtra("EXTRA_ATTEMPT_AUTHORIZATION", true);
		// The LocalBroadcastManager keeps this broadcast inside our own process.
		LocalBroadcastManager.getInstance(oContext).sendBroadcast(oIntent);
	}
}
