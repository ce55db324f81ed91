/*
 * Starts WifiScanningWakefulService when its broadcast arrives, holding the wakeful lock for that
 * service class across the hand-off.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.service.WakefulIntentService;
import com.talrovel.accuroam.core.service.WifiScanningWakefulService;

public class OnScanWifiAlarmReceiver extends AccurisBroadcastReceiver {
	
	public static final String LOG_TAG = AccuRoamPreferences.getTag(OnScanWifiAlarmReceiver.class);

	@Override
	public void handleIntent(Context oContext, Intent oIntent) {
		try 
	    {
	    	// The lock is taken before startService so it is already held when the service begins;
	    	// if either call throws, the catch releases it so a failed start does not leave the
	    	// lock for this service class held.
	    	WakefulIntentService.acquireLock(oContext, WifiScanningWakefulService.class);
	    	oContext.startService(new Intent(oContext, WifiScanningWakefulService.class));
	    } 
	    catch (Exception oException) 
	    {
			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception: " + oException);
			WakefulIntentService.releaseLock(oContext, WifiScanningWakefulService.class);
		}
	}
}
