/*
 * Runs one call home on the IntentService worker thread while a call-home notification is shown.
 * It first reads the saved connection state and cancels the scheduled call-home job when the
 * client is not authenticated. It then makes the call with the trigger named in the intent. Last,
 * it updates the account-disabled notification from what the call found.
 */
package com.talrovel.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.client.activities.SettingsActivity;
import com.talrovel.client.utils.ServiceScheduler;

public class CallHomeForegroundService extends IntentService {
	private final static String logTag = AccuRoamPreferences.getTag(CallHomeForegroundService.class);
	
	private static int notificationId = 1339;

	public CallHomeForegroundService() {
		super("CallHomeForegroundService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (AppLog.errorEnabled) AppLog.logError(logTag, "onHandleIntent");
		
		Notification notification = NotificationHelper.buildCallHomeNotification(this);
		// From Android 8 the notification is bound to the service through startForeground; on
		// older releases it is posted as an ordinary notification and cleared again once the call
		// ends.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForeground(notificationId, notification);
		} else {
			NotificationHelper.notifyCallHome(this);
		}
		
		// The stored state defaults to NOT_CONNECTED, so a missing preference also cancels the
		// job.
		ConnectionState state = (ConnectionState) AccuRoamPreferences.getEnumPreference(this, ConnectionState.NOT_CONNECTED);
		if (state != ConnectionState.AUTHENTICATED) {
			ServiceScheduler.cancelCallHomeJob(this);
		}

		// The extra must hold the exact name of a CallHomeTrigger constant, because valueOf throws
		// on a missing or unknown name.
		CallHome.CallHomeTrigger trigger = CallHome.CallHomeTrigger.valueOf(intent.getStringExtra("callHomeAlarmTrigger"));

		CallHome callHome = new CallHome(this);
		callHome.doCallHome(trigger, null);
		
		//Below Android 8 the call home notification was raised directly, so clear it again
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			NotificationHelper.clearCallHome(this);
		}

		// The enabled-changed flag is checked first, so when both flags report true only the clear
		// runs.
		if (callHome.isAccountEnabledChanged()) {
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Need to clear notification of account disabled");
			NotificationHelper.clearAccountDisabled(CallHomeForegroundService.this);
		} else if (callHome.isAccountDisabled()) {
			if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Need to raise notification of account disabled");
			
			NotificationHelper.notifyAccountDisabled(CallHomeForegroundService.this, SettingsActivity.buildSettingsNotification(CallHomeForegroundService.this));
		}
		
		if (AppLog.errorEnabled) AppLog.logError(logTag, "onHandleIntent done");
		
	}
}
