/*
 * Logs each received intent when debug logging is on, then passes it to the subclass's
 * handleIntent only if DatabaseFiles reports the database usable for this context; otherwise the
 * intent is dropped.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.DatabaseFiles;

abstract public class AccurisBroadcastReceiver extends BroadcastReceiver {
	private static final String logTag = AccuRoamPreferences.getTag(AccurisBroadcastReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppLog.debugEnabled) AppLog.logDebug(logTag, getClass().getName()+" has received "+intent+".");
		if (DatabaseFiles.isDatabaseUsable(context)) {
			handleIntent(context, intent);
		}
	}
	
	public abstract void handleIntent(Context context, Intent intent);
}
