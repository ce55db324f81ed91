/*
 * Runs a hotspot authentication pass on each wakeful request, but only when the Wi-Fi state
 * permission is held and Wi-Fi is enabled; otherwise it logs and returns. The intent's contents
 * are not read. The check-and-run logic is static, so callers holding any Context can run it
 * directly.
 */
package com.talrovel.accuroam.core.service;

import static com.talrovel.accuroam.core.support.AppLog.debugEnabled;
import static com.talrovel.accuroam.core.support.AppLog.infoEnabled;
import static com.talrovel.accuroam.core.support.AppLog.logDebug;
import static com.talrovel.accuroam.core.support.AppLog.logInfo;
import static com.talrovel.accuroam.core.support.AppLog.logWarn;
import static com.talrovel.accuroam.core.support.AppLog.warnEnabled;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.HotspotAuthenticator;
import com.talrovel.accuroam.core.support.WifiUtils;

public class WisprKeepaliveWakefulService extends WakefulIntentService {
    private static final String TAG = AccuRoamPreferences.getTag(WisprKeepaliveWakefulService.class);

    public WisprKeepaliveWakefulService() {
        super("WisprKeepaliveWakefulService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {

        if (infoEnabled) {
            logInfo(TAG, "doWakefulWork");
        }
        runAuthenticatorIfWifiEnabled(this);
    }

    /**
     * Runs the authenticator if Wi-Fi is enabled.
     * 
     * @param context
     *            the calling context.
     */
    public static void runAuthenticatorIfWifiEnabled(Context context) {
        // The permission is checked before touching WifiManager, since reading the Wi-Fi enabled
        // state requires it.
        if (!WifiUtils.hasWifiStatePermission(context)) {
            if (warnEnabled) {
                logWarn(TAG, "User must have removed required permission");
            }
            return;
        }
        // WifiManager is fetched from the application context, while the caller's context still
        // goes to the authenticator.
        final Context appContext = context.getApplicationContext();
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            if (debugEnabled) {
                logDebug(TAG, "Wifi disabled, silently skipping.");
            }
            return;
        }
        if (debugEnabled) {
            logDebug(TAG, "prepareAndRunAuthenticator()");
        }
        // Each run takes a fresh value from nextSequence for the new authenticator.
        HotspotAuthenticator authenticator = new HotspotAuthenticator(context, AccuRoamPreferences.nextSequence(), false);
        authenticator.startAuthentication(false, wifi, false);
    }
}
