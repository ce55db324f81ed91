/*
 * Thin wrappers over AppLog for callers holding a Context: each checks the matching AppLog level
 * flag, then prepends ACCU_TEST_LOG: when FeatureFlags.isVmTestBuild reports a VM test build, and
 * otherwise logs the message unchanged.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;

/**
 * "ContextLog" logs messages where we have a context, prefixing them when running a test build.
 */
public class ContextLog
{
	public static void logError(Context context, String TAG, String message)
	{
		// Checking the flag first skips the FeatureFlags lookup when the level is off.
		if (AppLog.errorEnabled)
		{
			AppLog.logError(TAG, testPrefix(context) + message);
		}
	}

	public static void logInfo(Context context, String TAG, String message)
	{
		if (AppLog.infoEnabled)
		{
			AppLog.logInfo(TAG, testPrefix(context) + message);
		}
	}

	public static void logDebug(Context context, String TAG, String message)
	{
		if (AppLog.debugEnabled)
		{
			AppLog.logDebug(TAG, testPrefix(context) + message);
		}
	}

	private static String testPrefix(Context context)
	{
		String prefix = "";
		if (FeatureFlags.isVmTestBuild(context))
			prefix = "ACCU_TEST_LOG: ";

		return prefix;
	}

}
