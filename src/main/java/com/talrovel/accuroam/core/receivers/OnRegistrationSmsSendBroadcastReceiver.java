package com.talrovel.accuroam.core.receivers;

import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.service.RegistrationService;

/**
 * Receiver for the outcome of a registration SMS send; it forwards the extras plus the send result
 * to RegistrationService.
 */
public class OnRegistrationSmsSendBroadcastReceiver extends AccurisBroadcastReceiver {
	
	public static final String LOG_TAG = AccuRoamPreferences.getTag(OnRegistrationSmsSendBroadcastReceiver.class);

	@Override
	public void handleIntent(Context oContext, Intent oIntent) {
		// Read before anything else; this is the result code of the broadcast itself, where
		// Activity.RESULT_OK is -1.
		int iResultCode = getResultCode();
		
		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "The resultCode is " + iResultCode + ". RESULT_OK is -1");
		
		 try 
		    {
				// forward a copy of the extras and the send result to the registration service
				Intent oNewIntent = new Intent(oContext, RegistrationService.class);			
				oNewIntent.putExtras(oIntent.getExtras());
				// The send result travels under the extra key "smsSentResultCode".
				oNewIntent.putExtra("smsSentResultCode", iResultCode);
				oContext.startService(oNewIntent);
		    } 
		    catch (Exception oException) 
		    {
				if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception: " + oException);
			}
	}
	
}
