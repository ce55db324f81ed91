/*
 * Relays a test-run request to a held service object by calling WakeupCallback.onFinished on it,
 * and only while the static enabled flag is true.
 */
package com.talrovel.accuroam.core.support;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.WakeupCallback;

public class AttSmartWifiLoader {

	private static Object service;

	private static final String TAG = AccuRoamPreferences.getTag(AttSmartWifiLoader.class);
	private static boolean enabled = false;
	private static String implementationClassName = "com.talrovel.accuattsmartwifiservice.AccuATTSmartWifiServiceImplementation";
	

	/**
	 * Logs and returns without touching service while enabled is false.
	 */
	public static void runTests2() {
		if (!enabled) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "runTests() but AttSmartWifi not enabled");
			}
			return;
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(TAG, "Calling AccuATTSmartWifiServiceImplementation.runTests()");
		}
		((WakeupCallback) service).onFinished();
	}


	
}
