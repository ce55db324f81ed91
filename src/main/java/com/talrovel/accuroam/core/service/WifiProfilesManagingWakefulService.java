/*
 * Wakeful worker that runs one WifiProfileManager scan with its flag set to false for each intent,
 * without reading the intent's contents.
 */
package com.talrovel.accuroam.core.service;

import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiProfileManager;

public class WifiProfilesManagingWakefulService  extends WakefulIntentService {
	private static final String logTag6 = AccuRoamPreferences.getTag(WifiProfilesManagingWakefulService.class);
	public WifiProfilesManagingWakefulService() {
		super("WifiProfilesManagingWakefulService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		if (AppLog.infoEnabled)
			AppLog.logInfo(logTag6, "doWakefulWork");
		
        WifiProfileManager wifiProfileManager = new WifiProfileManager(this);
        wifiProfileManager.scan(false);

	}
}
