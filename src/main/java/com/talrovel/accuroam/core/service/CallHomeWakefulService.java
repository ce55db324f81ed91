/*
 * Wakeful worker that runs one call-home round per intent. It picks the trigger from an optional
 * extra and passes along an optional Messenger for replies.
 */
package com.talrovel.accuroam.core.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.CallHome.CallHomeTrigger;

public class CallHomeWakefulService extends WakefulIntentService {
	private static final String logTag5 = AccuRoamPreferences.getTag(CallHomeWakefulService.class);
	private Messenger notifyMessenger;
	public CallHomeWakefulService() {
		super("CallHomeWakefulService");
	    if (AppLog.debugEnabled)
	        AppLog.logDebug(logTag5, "CallHomeWakefulService()");
	}
	
	@Override
	protected void doWakefulWork(Intent intent) {
		//default trigger unless one is passed
		CallHomeTrigger callHomeTrigger = CallHomeTrigger.HOTSPOT_LIST_UPDATE;
		// Without a callHomeAlarmTrigger extra the trigger stays HOTSPOT_LIST_UPDATE. When the
		// extra is present, its string must match an enum constant name exactly, or valueOf
		// throws.
		if(intent.hasExtra("callHomeAlarmTrigger")) {
			callHomeTrigger = CallHomeTrigger.valueOf(intent.getStringExtra("callHomeAlarmTrigger"));
		}
		
		//get the message receiver
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The Messenger lives in a field, so an intent with no extras at all leaves the value
			// from an earlier intent in place.
			notifyMessenger = (Messenger) extras.get("notifyMessenger");
		}

		
		CallHome callHome = new CallHome(this);
        callHome.doCallHome(callHomeTrigger, notifyMessenger);
		
	}
}
