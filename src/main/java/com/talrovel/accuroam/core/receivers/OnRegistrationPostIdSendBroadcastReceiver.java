/*
 * Relays a received broadcast to RegistrationService: handleIntent builds an explicit service
 * intent carrying the incoming extras and starts the service, with no other processing.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.service.RegistrationService;

public class OnRegistrationPostIdSendBroadcastReceiver extends AccurisBroadcastReceiver {
	
	public static final String LOG_TAG = AccuRoamPreferences.getTag(OnRegistrationPostIdSendBroadcastReceiver.class);

	@Override
	public void handleIntent(Context oContext, Intent oIntent) {
		try 
	    {
			// forward a copy of the extras to the registration service
			Intent oNewIntent = new Intent(oContext, RegistrationService.class);			
			// Any exception from copying the extras or starting the service is caught below and
			// logged at error level, so the service is not started for that broadcast.
			oNewIntent.putExtras(oIntent.getExtras());
			oContext.startService(oNewIntent);
	    } 
	    catch (Exception oException) 
	    {
			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "onReceiveImpl got RuntimeException", oException);
		}
	}
	
}
