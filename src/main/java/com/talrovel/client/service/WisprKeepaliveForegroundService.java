/*
 * Foreground IntentService that posts the WISPr keepalive notification through startForeground. It
 * then calls WisprKeepaliveWakefulService.runAuthenticatorIfWifiEnabled on the IntentService
 * worker thread.
 */
package com.talrovel.client.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.WisprKeepaliveWakefulService;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.NotificationHelper;

public class WisprKeepaliveForegroundService extends IntentService {
	private final static String logTag = AccuRoamPreferences.getTag(WisprKeepaliveForegroundService.class);
	
	private static int notificationId = 1339;

	public WisprKeepaliveForegroundService() {
		super("WisprKeepaliveForegroundService");
	}

	private void raiseNotification(Context context) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "raiseNotification");
		Notification notification = buildNotification(context); 
		startForeground(notificationId, notification);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onHandleIntent");
		
		// The notification is raised before the keepalive work on every call, so the service is in
		// the foreground while it works.
		raiseNotification(this);
		
		WisprKeepaliveWakefulService.runAuthenticatorIfWifiEnabled(this);
		
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, "onHandleIntent done");
		
	}

	/**
	 * Public and static so other code can build the same notification without an instance.
	 */
	public static Notification buildNotification(Context context) {
		return NotificationHelper.buildWisprKeepaliveNotification(context);
	}
	
}
