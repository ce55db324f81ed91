/*
 * Turns the outcome of a hotspot authentication attempt into ban bookkeeping for that SSID. On the
 * worker thread, onHandleIntent unpacks the connection state, SSID, credentials flag and tracker
 * value from extras and passes them to handleConnectionState, which other callers can also invoke
 * directly. A failed authentication may ban the SSID for a configured number of milliseconds, and
 * a successful one lifts its ban.
 */
package com.talrovel.accuroam.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiUtils;

public class OnAuthorizeReceiverService extends IntentService {
	public static final String logTag=AccuRoamPreferences.getTag(OnAuthorizeReceiverService.class);
	
	/**
	 * Creates an IntentService.
	 *
	 * The name is used for the worker thread.
	 */
	public OnAuthorizeReceiverService() {
		super("OnAuthorizeReceiverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null)
			return;
		
		// Missing extras give a null state and SSID, false for the flag and -1 for the tracker. A
		// null state matches neither branch in handleConnectionState, so nothing happens.
		ConnectionState connectionState = (ConnectionState) intent.getSerializableExtra("EXTRA_CONNECTION_STATE");
		String ssid = intent.getStringExtra("SSID");
		boolean credentialsAndTimeInfo = intent.getBooleanExtra("EXTRA_CREDENTIALS_AND_TIME_INFO", false);
		int randomTracker=intent.getIntExtra("EXTRA_RANDOM_TRACKER", -1);
		if (AppLog.infoEnabled) AppLog.logInfo(logTag, "OnAuthorizeReceiverService#onHandleIntent: "+connectionState);
		
		handleConnectionState(this, connectionState, ssid, credentialsAndTimeInfo, randomTracker);
	}

	/**
	 * Handles authentication failures
	 * 
	 * @param context
	 * @param connectionState
	 * @param ssid
	 * @param credentialsAndTimeInfo
	 * @param randomTracker
	 */
	public static void handleConnectionState(Context context, ConnectionState connectionState, String ssid, boolean credentialsAndTimeInfo, int randomTracker) {
		try {
			if (connectionState == ConnectionState.AUTHENTICATION_FAILED) {
				// Check if should ban
				int banMillis = AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_AUTH_FAILED_BAN_HOTSPOT_MILIS);
				// When the flag is set, the ban length comes from the invalid-credentials-no-time
				// key instead of the general failed-authentication key.
				if (credentialsAndTimeInfo)
					banMillis = AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_AUTH_FAILED_BAN_INVALID_CREDENTIALS_NO_TIME);
				
				// A configured value of zero or less turns banning off for this case, before any
				// disconnect or purchase check runs.
				if (banMillis < 1)
					return;
				
				// Do we disconnect from the AP
				Boolean disconnect = false;
				// If GeoClusters reports the SSID as connected, disconnect stays false and no ban
				// follows. Otherwise the disconnect_after_failed_wispr preference decides.
				if (!GeoClusters.isSsidConnected(context, ssid)) {
					disconnect = AccuRoamPreferences.getBoolean(context, "disconnect_after_failed_wispr");
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Is not open or portal hotspot and config says disconnect=" + disconnect);
				}
				
				// Ban the SSID if it isnt a within purchase time period
				if (!AccuRoamPreferences.isInPurchaseTime(context, randomTracker) && disconnect) {
					// Reached only when the call is outside the purchase time for randomTracker
					// and disconnect is true. For example, a configured value of 600000 bans the
					// SSID for 600000 ms.
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Will ban ssid " + ssid + " for " + banMillis + "ms");
					WifiUtils.banHotspotForMillis(context, ssid, banMillis);
				}
				else {
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Will NOT ban ssid " + ssid + " as still within purchase or not disconnecting due to config or open/portal hotspot");
				}
			}
			//if we've authenticated, try to remove bans
			else if (connectionState == ConnectionState.AUTHENTICATED) {
				// Successful authentication on the SSID clears its ban through WifiUtils.
				WifiUtils.unbanHotspot(context, ssid);
			}
		}
		catch (Exception e) {
			// Errors are logged and swallowed, so a failing config read or ban call never reaches
			// the caller.
			if (AppLog.errorEnabled) AppLog.logError(logTag, "Exception in onHandleIntent: ", e);
		}
	}
}
