/*
 * Resets connection state and starts the client's periodic work when a broadcast arrives. When
 * statredByUs is true, it sets up logging, resets traffic stats and marks the client not
 * connected. On a device that is not SIM-free, it also listens for phone service and, once service
 * is up with WiFi on, checks the SIM and sets an alarm for an authorize broadcast 5 seconds later.
 * If the client is registered and startup is allowed, it schedules the periodic services and
 * refreshes the status notification.
 */
package com.talrovel.client.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.protocol.StartupOption;
import com.talrovel.accuroam.core.receivers.AccurisBroadcastReceiver;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.service.ServiceMessageException;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.utils.ServiceScheduler;

public class OnBootReceiver extends AccurisBroadcastReceiver {

	private static final String TAG = AccuRoamPreferences.getTag(OnBootReceiver.class);

	/**
	 * Acts only when WiFi is off and not already turning on. ASK posts the status notification,
	 * AUTO turns WiFi on, and any other option does nothing.
	 */
	protected void promptOrAutoConnect(final Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (!wm.isWifiEnabled() && (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLING)) {
			StartupOption option = AccuRoamPreferences.getEnumPreference(context, StartupOption.getStartupOption(context));
			switch (option) {
				case ASK:
					NotificationHelper.notifyConnectionStatus(context);
					break;
				case AUTO:
					WifiUtils.enableWifi(context);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void handleIntent(final Context context, final Intent intent) {
		// True only for a non-null intent without the "statredByUs" extra. A null intent, or an
		// intent carrying that extra, gives false.
		final boolean statredByUs = !(intent == null || intent.hasExtra("statredByUs"));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (statredByUs) {
			AppLog.init(context, AppLog.getLogLevel(context));
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "OnBootReceiver: " + statredByUs);

			WifiUtils.resetTrafficStats(context);

			// Stays false unless the scheduling block below runs and sets it back to true.
			AccuRoamPreferences.setBoolean(context, "periodicServicesEnabled", false);

			AccuRoamPreferences.setEnumPreference(context, ConnectionState.NOT_CONNECTED);

			if (!FeatureFlags.isSimFree(context)) {
				final Context appContext = context.getApplicationContext();

				final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Listens on the application context's TelephonyManager, so the callback does not
				// depend on the receiver's context.
				tm.listen(new PhoneStateListener() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState) {
						super.onServiceStateChanged(serviceState);
						if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
							WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
							// SIM verification and the alarm happen only when WiFi is enabled and
							// connection info is present.
							if (wm.isWifiEnabled() && (wm.getConnectionInfo() != null)) {
								try {
									SimCredentials.verifySim2(appContext, true);

									// Explicit component, request code 0 and FLAG_ONE_SHOT, so the
									// pending intent can fire only once.
									Intent authorizeIntent = new Intent(appContext.getPackageName() + ".receivers.ACTION_AUTHORIZE");
									authorizeIntent.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
									PendingIntent pendingInt = PendingIntent.getBroadcast(appContext,
											0, authorizeIntent, PendingIntent.FLAG_ONE_SHOT);
									// Wakes the device 5000 ms after the current elapsed realtime.
									am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingInt);
								} catch (ServiceMessageException e) {
									if (AppLog.errorEnabled)
										AppLog.logDebug(TAG, "OnBootReceiver: SimChangedException");
								} catch (ServiceException e) {
									if (AppLog.errorEnabled)
										AppLog.logDebug(TAG, "OnBootReceiver: ImsiUnaviableException");
								} catch (Exception e) {
									if (AppLog.errorEnabled) AppLog.logDebug(TAG, "OnBootReceiver: " + e);
								}

							}
							// Unregisters after the first in-service state, whether or not the
							// WiFi check passed. Until then it stays registered for every service
							// change.
							tm.listen(this, PhoneStateListener.LISTEN_NONE);
						}
					}
				}, PhoneStateListener.LISTEN_SERVICE_STATE);
			}
		} else {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "OnBootReceiver: " + statredByUs);
		}

		boolean registered = AccuRoamPreferences.getBoolean(context, "registered");
		// When statredByUs is false, automaticStartup is not consulted.
		boolean startEnabled = !statredByUs || AccuRoamPreferences.getBoolean(context, "automaticStartup");
		if (registered && startEnabled) {
			NotificationHelper.initChannels(context, false);

			// The WiFi prompt or auto-enable happens only when statredByUs is true.
			if (statredByUs) {
				promptOrAutoConnect(context);
			}
			ServiceScheduler.startWifiProfilesManagingPeriodic(context);
			ServiceScheduler.startWisprKeepalivePeriodic(context);
			ServiceScheduler.scheduleCallHomeRepeat(context);
			AccuRoamPreferences.setBoolean(context, "periodicServicesEnabled", true);
			NotificationHelper.notifyConnectionStatus(context);
		}
	}

}
