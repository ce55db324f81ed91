/*
 * Reports by reflection whether an optional implementation class can be loaded, and relays a
 * disconnect to a held service object as a CompletionCallback completion, but only while the
 * static enabled flag is true.
 */
package com.talrovel.accuroam.core.support;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.CompletionCallback;

public class AndsfServiceLoader {

	private static Object service;

	private static final String TAG = AccuRoamPreferences.getTag(AndsfServiceLoader.class);
	private static boolean enabled = false;
	private static String implementationClassName = "com.talrovel.samandsfservice.AccuSAMAndsfServiceImplementation";
	
	
	/**
	 * Returns true only when Class.forName loads the named class; any Exception it throws is
	 * logged at debug level and read as not available.
	 */
	public static boolean isAvailable() {
        boolean result = false;
        try {
                Class.forName(implementationClassName);
                result = true;
        } catch (Exception e) {
                if (AppLog.debugEnabled) {
                        AppLog.logDebug(TAG, "Exception " + e.getMessage()
                                        + " while checking if class available. Assuming ANDSF not available");
                }

        }
        return result;
	}
	

	/**
	 * Returns at once while enabled is false; otherwise calls onComplete on service.
	 */
	public static void disconnect2() {
		if (!enabled) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "disconnect() but ANDSF not enabled");
			}
			return;
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(TAG, "Calling AccuSAMAndsfServiceImplementation.disconnect()");
		}
		((CompletionCallback) service).onComplete();
	}


	
}
