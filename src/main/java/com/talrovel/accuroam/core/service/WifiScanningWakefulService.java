/*
 * Wakeful worker that requests a Wi-Fi scan only when the app may change Wi-Fi state, Wi-Fi is
 * enabled and the active preference is set. In every other case it returns quietly.
 */
package com.talrovel.accuroam.core.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiUtils;

public class WifiScanningWakefulService extends WakefulIntentService {
	public WifiScanningWakefulService() {
		super("WifiScanningWakefulService");
	}

	@Override
	void doWakefulWork(Intent intent) {
		//do not try if no permissions
		if(!WifiUtils.hasChangeWifiPermission(this)) {
			if (AppLog.debugEnabled)
				AppLog.logDebug(tag, "Don't have permissions to manage WiFi.");
			return;
		}
		
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if (!wifiManager.isWifiEnabled()) {
			if (AppLog.debugEnabled)
				AppLog.logDebug(tag, "Wifi disabled, silently skipping.");
			return;
		}
		
		try {
			// Any exception from reading the preference or starting the scan is dropped, and the
			// scan call's result is not checked.
			if(AccuRoamPreferences.getBoolean(this, "active"))
				wifiManager.startScan();
		}
		// scan failures are ignored
		catch (Exception e){
			return;
		}
	}
}
