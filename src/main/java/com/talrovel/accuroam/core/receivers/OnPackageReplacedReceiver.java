/*
 * Handles ACTION_PACKAGE_REPLACED. When the replaced package's UID matches this process and the
 * stored registered flag is true, it runs a call home with the hotspot-list-update trigger. Other
 * actions are logged and ignored, and any exception is printed instead of leaving onReceive.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;

public class OnPackageReplacedReceiver extends BroadcastReceiver {
	private static final String logTag = AccuRoamPreferences.getTag(OnPackageReplacedReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "OnPackageReplacedReceiver received intent with action: "+intent.getAction());
			if (!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) { 
				if (AppLog.errorEnabled) AppLog.logError(logTag, "OnPackageReplacedReceiver received invalid intent");
				return;
			}
			
			Bundle extras = intent.getExtras();
			// getInt returns 0 if EXTRA_UID is absent. Comparing with myUid keeps upgrades of
			// other packages from triggering the call home.
			int replacedPackageUid = extras.getInt(Intent.EXTRA_UID);
			if (replacedPackageUid == android.os.Process.myUid()) {
				try {
					boolean isRegistered = AccuRoamPreferences.getBoolean(context, "registered");
					if (!isRegistered) return;
					
					if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Doing call home after application upgrade");
					new CallHome(context).doCallHome(CallHome.CallHomeTrigger.HOTSPOT_LIST_UPDATE, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
