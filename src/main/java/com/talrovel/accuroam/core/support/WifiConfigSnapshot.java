/*
 * Copies the id, SSID, BSSID, hidden flag and priority out of a WifiConfiguration for logging. A
 * null configuration leaves the snapshot invalid with default fields, and toString then returns
 * the text null.
 */
package com.talrovel.accuroam.core.support;

import android.net.wifi.WifiConfiguration;

public class WifiConfigSnapshot {
    public String ssid;
    public String bssid;
    public int networkId;
    public boolean hiddenSsid;
    public int priority;
    private boolean valid = false;

    public WifiConfigSnapshot(WifiConfiguration wifiConfig) {
        if (wifiConfig == null) {
            valid = false;
            return;
        }

        networkId = wifiConfig.networkId;
        ssid = wifiConfig.SSID;
        bssid = wifiConfig.BSSID;
        hiddenSsid = wifiConfig.hiddenSSID;
        priority = wifiConfig.priority;

        valid = true;

    }
    @Override
    public String toString() {
        if (!valid) {
            return "null";
        }

        try {
            StringBuffer result = new StringBuffer();

            result.append("ID: ");
            result.append(networkId);
            result.append(",");

            result.append("SSID: ");
            result.append(ssid);
            result.append(",");

            result.append("BSSID: ");
            result.append(bssid);
            result.append(",");

            result.append("PRIO: ");
            result.append(priority);
            result.append(",");

            result.append("HIDDEN: ");
            result.append(hiddenSsid);
            result.append("\n");

            // The text ends in a newline and indent adds two spaces after every newline, so the
            // result looks like "ID: 3,SSID: ...,HIDDEN: false\n  " with trailing spaces; any
            // exception yields a fixed bracketed message instead.
            return ValueHelper.indent(result.toString());
        }
        catch (Exception e) {
            return "[exception in getSanitizedWifiConfigurationDetails]";
        }
    }
}
