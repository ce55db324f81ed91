/*
 * Builds a BroadcastReceiver for Wi-Fi state and network state changes and registers it on the
 * given activity. Each broadcast updates traffic stats and resolves the Wi-Fi state, querying it
 * when the intent lacks one. It then forwards a copy locally to OnNetworkStateChangeReceiver and
 * refreshes an optional status view and status card from that state. The caller keeps the returned
 * receiver to unregister it later.
 */
package com.talrovel.client.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.ConnectionStatusCard;
import com.talrovel.client.common.activities.ui.ConnectionStatusHelper;

public class WifiStateReceiverRegistrar {

	private static final String logTag = FeatureFlags.logTag(WifiStateReceiverRegistrar.class);

    /**
     * Creates a receiver for Wi-Fi state changes and registers it with the activity.
     * @return the registered receiver
     */
    public static BroadcastReceiver registerWifiStateReceiver(Activity activity,
                                                              final ConnectionManager roamingListener,
                                                               final View view,
                                                               final ConnectionStatusHelper connectionStatusHelper,
                                                              final View card,
                                                               final ConnectionStatusCard connectionStatusCard){

        // The UI parameters are optional in pairs: a null view or helper skips the status view
        // steps, and a null card or card helper skips the card steps.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs before the action check, so it happens for every intent delivered.
                WifiUtils.updateTrafficStatsOnSsidChange(context);

                // NETWORK_STATE_CHANGED_ACTION does not carry EXTRA_WIFI_STATE, so for it the
                // value falls back to UNKNOWN and the state is queried directly.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                    WifiManager wifiManager  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiState = WifiUtils.getWifiState(wifiManager, context);
                    if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Wi-Fi state from intent was Unknown or not set. Have queried it ourselves and got " + wifiState); }
                }

                final String action = intent.getAction();
                if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() received intent with action " + action); }

                // rebroadcast a copy of this intent locally to OnNetworkStateChangeReceiver
                final Intent copyIntent = new Intent(context.getPackageName() + ".receivers.ACTION_REBROADCAST_STATE_CHANGE");
                // An explicit component plus every extra of the original intent lets
                // OnNetworkStateChangeReceiver see the same data; it is sent before the action
                // check below.
                copyIntent.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
                copyIntent.putExtras(intent);

                LocalBroadcastManager.getInstance(context).sendBroadcast(copyIntent);

                // Only the two actions in the filter go on to update the UI.
                if (!(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {
                    if (AppLog.errorEnabled) { AppLog.logError(logTag, "registerWiFiStateBroadcastReceiver.onReceive() received invalid intent"); }
                    return;
                }

                // The status is cleared on every event and shown again further down only when
                // Wi-Fi is enabled.
                if (view != null && connectionStatusHelper != null) {
                    //hide it
                    connectionStatusHelper.clearStatus(view);
                }

                if (card != null && connectionStatusCard != null) {
                    // Every state except ENABLED, including ENABLING and UNKNOWN, shows the card
                    // as having no connection.
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            connectionStatusCard.setConnectionState(roamingListener.getConnectionState());
                            connectionStatusCard.updateAuthenticationStatus2();
                            break;
                        default:
                            connectionStatusCard.showNoConnection();
                    }
                }

                // Besides logging, only ENABLED does work here: it restores the status cleared
                // above and lets the card run a quality test if needed.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_DISABLED"); }
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_DISABLING"); }
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_ENABLED"); }

                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "AccuROAM authenticated SSID: " + roamingListener.getAuthenticatedSsid()); }
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "AccuROAM authentication failed SSID: " + roamingListener.getFailedSsid()); }

                        if (view != null && connectionStatusHelper != null) {
                            connectionStatusHelper.updateStatus(view);
                        }

                        if (card != null && connectionStatusCard != null) {
                            connectionStatusCard.doQualityTestIfNeeded2();
                        }

                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_ENABLING"); }
                        break;
                    default:
                        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is unknown: " + wifiState); }
                }
            }
        };

        // The filter matches exactly the two actions that onReceive accepts.
        IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registered on the activity's context, so the activity has to unregister it before it is
        // destroyed.
        activity.registerReceiver(receiver, wifiFilter);
        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Registered wifiStateBroadcastReceiver"); }

        return receiver;
    }

}
