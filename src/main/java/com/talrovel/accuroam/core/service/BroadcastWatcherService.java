/*
 * Unbound service that keeps three broadcast receivers registered while it runs, one each for
 * supplicant state, Wi-Fi state and network state. onStartCommand registers them, onDestroy
 * unregisters them, and the fields hold the registered instances in between.
 */
package com.talrovel.accuroam.core.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.receivers.OnSupplicantStateChangeReceiver;
import com.talrovel.accuroam.core.support.AppLog;

public class BroadcastWatcherService extends Service {
    private static final String logTag = AccuRoamPreferences.getTag(BroadcastWatcherService.class);
    
    /**
     * Null until the first onStartCommand; the null checks there stop repeated start commands from
     * registering a second copy.
     */
    private BroadcastReceiver supplicantStateReceiver=null;
    private BroadcastReceiver networkStateReceiver=null;
    private OnNetworkStateChangeReceiver wifiNetworkReceiver =null; 
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		if (AppLog.debugEnabled)
			AppLog.logDebug(logTag, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppLog.debugEnabled)
			AppLog.logDebug(logTag, "onStartCommand");

		if (supplicantStateReceiver==null)
           this.supplicantStateReceiver = OnSupplicantStateChangeReceiver.registerSupplicantReceiver(this );
		if (networkStateReceiver==null)
             this.networkStateReceiver = OnNetworkStateChangeReceiver.registerWifiStateReceiver(this, true, logTag);
		if (wifiNetworkReceiver==null)
             this.wifiNetworkReceiver = OnNetworkStateChangeReceiver.registerStateChangeReceiver(this, false, logTag);

		// START_STICKY asks the system to recreate the service after it is killed, and the next
		// onStartCommand then registers the receivers again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (AppLog.debugEnabled)
			AppLog.logDebug(logTag, "onDestroy");

		OnSupplicantStateChangeReceiver.unregisterSupplicantReceiver(this, this.supplicantStateReceiver);
		OnNetworkStateChangeReceiver.unregisterWifiStateReceiver(this, this.networkStateReceiver);
		// The third receiver is removed with the same helper as the Wi-Fi state receiver.
		OnNetworkStateChangeReceiver.unregisterWifiStateReceiver(this, this.wifiNetworkReceiver);
	}
}
