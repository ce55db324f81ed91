/*
 * Maps platform scan results and saved configurations to one of five security types, and compares
 * types for compatibility.
 */
package com.talrovel.accuroam.core.protocol;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;

public enum SecurityType {

    OPEN,
    WEP,
    WPA,
    WPA2,
    EAP;

    /**
     * The order matters because the match is by substring. A capabilities string with WPA2 also
     * contains WPA, so WPA2 must be tested first, and EAP wins over all others.
     */
    public static final SecurityType[] PRIORITY_ORDER = {
        EAP, WPA2, WPA, WEP
    };

    public static SecurityType fromScanResult(ScanResult result) {
        String capabilities = result.capabilities;
        for(int i=0; i < PRIORITY_ORDER.length; i++) {
            if (capabilities.contains(PRIORITY_ORDER[i].toString())) {
                return PRIORITY_ORDER[i];
            }
        }
        // Reached when no listed type appears, including for empty capabilities.
        return OPEN;
    }

    public static SecurityType fromWifiConfiguration(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            // A pre-shared-key configuration maps only to WPA, never WPA2; isCompatibleWith still
            // treats the two alike.
            return WPA;
        } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) == true || 
            config.allowedKeyManagement.get(KeyMgmt.IEEE8021X) == true) {
            return EAP;
        } else {
            // WEP is reported only when the first key slot is set.
            if (config.wepKeys[0] != null) {
                return WEP;
            }
        }
        return OPEN;
    }

    public boolean isCompatibleWith(SecurityType candidate) {
        if (candidate == null) return false;
        if (this == candidate) return true;
        if ( this.isWpa() &&
            candidate.isWpa() ) return true;
        return false;
    }

    public boolean isOpen() {
        return !(this != OPEN);
    }

    public boolean isWpa() {
        if ( this == WPA ||
            this == WPA2) {
            return true;
        }
        return false;
    }

}
