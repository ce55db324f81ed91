/*
 * Re-runs hotspot authentication for the SSID the device is currently on, each time this broadcast
 * arrives. The checks run in order: the action must start with the app's package name, active and
 * periodic services must be enabled, a current SSID must be readable, and GeoClusters must accept
 * that SSID as usable. Only then is the SSID handed to HotspotAuthenticator.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.HotspotAuthenticator;
import com.talrovel.client.ptesting.WifiUtils;

/**
 * Periodically triggers authentication on the currently connected hotspot.
 */
@Deprecated
public class OnWisprKeepAliveReceiver extends BroadcastReceiver {
    private static final String logTag = AccuRoamPreferences.getTag(OnWisprKeepAliveReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action skips the package-prefix check and goes straight on to the
        // preference test.
        if (action != null) {
            if (AppLog.debugEnabled)
                AppLog.logDebug(logTag, "WISPr Keep Alive received intent with action: " + action);
            // Only actions named under this app's package are accepted: the package name plus a
            // suffix passes, while a system action is logged and dropped.
            if (!action.startsWith(context.getPackageName())) {
                if (AppLog.errorEnabled)
                    AppLog.logError(logTag, "WISPr Keep Alive received invalid intent");
                return;
            }
        }

        if (!AccuRoamPreferences.isActiveAndPeriodicServicesEnabled(context))
            return;

        // Any exception from the SSID lookups or the authenticator is logged here and not thrown
        // out of onReceive.
        try {
            String ssid = WifiUtils.getCurrentSsid(context);
            if (ssid == null) {
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "OnWisprKeepAliveReceiver: cannot get current SSID, maybe just diconnected and new state has not yet been reflected in DB.");
                return;
            }

            if (!GeoClusters.isSsidUsable(context, ssid, false)) {
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "OnWisprKeepAliveReceiver: Not accuroam network.");
                return;
            }

            //run the authenticator
            HotspotAuthenticator hsAuthenticator = new HotspotAuthenticator(context);
            hsAuthenticator.startWisprService(ssid, false, true);
        } catch (Exception ex) {
            if (AppLog.errorEnabled)
                AppLog.logError(logTag, "Exception in OnWisprKeepAliveReceiver onReceive.", ex);
        }
    }
}
