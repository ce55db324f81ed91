/*
 * Runs the Wi-Fi profile work as a foreground IntentService. It posts the managing-profiles
 * notification and scans and configures Wi-Fi profiles when the permission and the radio allow it.
 * If Wi-Fi is connected, it also updates traffic stats and starts hotspot login on an AsyncTask.
 * tryAutoConnect and buildNotification are public and static so other components can use them, and
 * the job service calls tryAutoConnect directly.
 */
package com.talrovel.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HotspotAuthenticator;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.accuroam.core.support.WifiUtils;

public class WifiProfilesForegroundService extends IntentService {
	private final static String logTag = AccuRoamPreferences.getTag(WifiProfilesForegroundService.class);
	
	private static int notificationId = 1338;

	public WifiProfilesForegroundService() {
		super("WifiProfilesForegroundService");
	}

	private void raiseNotification(Context context) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "raiseNotification");
		Notification notification = buildNotification(context); 
		// Called before any profile work on every Android version, so the service runs in the
		// foreground for the rest of onHandleIntent.
		startForeground(notificationId, notification);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onHandleIntent");
		
		raiseNotification(this);
		
		tryAutoConnect(this);

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Login is attempted only when the Wi-Fi network is already connected; otherwise the
		// handler ends after the profile scan.
		if (info.isConnected()) {
			WifiUtils.updateTrafficStatsOnSsidChange(this);
			// execute returns at once, so the login runs on the AsyncTask thread and may still be
			// running after onHandleIntent has returned.
			new AuthTask().execute(this);
		}
		
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onHandleIntent done");
		
	}

	static class AuthTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			// A fresh sequence number is drawn only when debug logging is on; otherwise 0 is
			// passed to the authenticator.
			int sequence;
			if (AppLog.debugEnabled) {
				sequence = AccuRoamPreferences.nextSequence();
			} else {
				sequence = 0;
			}

			runAutoLogin(params[0], sequence);
			return null;
		}
	}

	private static void runAutoLogin(Context context, int sequence) {
		HotspotAuthenticator auth = new HotspotAuthenticator(context, sequence, false);
		// The last known location is refreshed before authentication starts; the three results
		// below only lead to different log lines.
		auth.updateLastKnownLocation();

		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		HotspotAuthenticator.AttemptResult result = auth.startAuthentication(true, wifiManager, false);
		switch (result) {
			case PENDING:
		        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Not an accuroam SSID, or banned. Either way, our service decided it is not authenticating against it");
				break;
			case YES:
		        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Login process completed");
				break;
			case NO:
		        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Login process not started - probably turned off autologin");
				break;
			default:
				if (AppLog.errorEnabled) AppLog.logError(logTag, "Unexpected response to auth request");
		}
	}

	public static Notification buildNotification(Context context) {
		return NotificationHelper.buildManagingProfilesNotification(context);
	}
	
	/**
	 * Returns early with a warning when the Wi-Fi state permission is missing, or with a debug
	 * line when Wi-Fi is off; only when both checks pass does it scan and configure profiles, with
	 * true for both flags.
	 */
	public static void tryAutoConnect(Context context) {
		if (!WifiUtils.hasWifiStatePermission(context)) {
			if (AppLog.warnEnabled) {
				AppLog.logWarn(logTag, "User must have removed required permission");
			}
			return;
		}

		Context appContext = context.getApplicationContext();
		
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			//Wifi is not even enabled, so we will quietly do nothing
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Wifi disabled, silently skipping.");
			return;
		}
		
        WifiProfileManager profileManager = new WifiProfileManager(context);
        profileManager.scanAndConfigure(true, true);
	}
}
