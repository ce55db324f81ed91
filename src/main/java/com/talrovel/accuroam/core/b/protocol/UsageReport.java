/*
 * Builds the parameters of a usage report from the caller's current state plus the EAP pass and
 * fail counters kept in preferences. The constructor adds the core fields; email, logoff stats and
 * working username are added only if the caller calls their add methods afterwards. Each method
 * decides how a missing value is handled: a null location, a zero counter and an invalid billing
 * day are left out, while a null uuid, group or type is stored as null.
 */
package com.talrovel.accuroam.core.b.protocol;

import android.content.Context;

import java.util.Locale;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.LocationFix;

public class UsageReport extends ParamMap {


    /**
     * Only non-zero counts are sent; for example, 3 failures and 0 passes add just
     * eap_fail_count="3".
     */
    private void addDeviceCounters(Context context) {
        int eapFailCount = AccuRoamPreferences.getEapFailCount(context);
        int eapPassCount = AccuRoamPreferences.getEapPassCount(context);
        if (eapFailCount != 0) {
            putParam("eap_fail_count", String.format("%d",eapFailCount));
        }

        if (eapPassCount != 0) {
            putParam("eap_pass_count",String.format("%d", eapPassCount));
        }
    }

    public UsageReport(Context context, String workingUuid, LocationFix locationFix, int serverKeyRevision, String groupId, String deviceType, int monthlyBillingStartDay, boolean billingStartDayValid, String connectedSsid) {
        addWorkingUuid(workingUuid);
        addWifiState(connectedSsid);
        addGeoLocation(locationFix);
        addServerKeyRev(serverKeyRevision);
        addGroupId(groupId);
        addDeviceType(deviceType);
        addBillingDay(monthlyBillingStartDay,billingStartDayValid);
        addDeviceCounters(context);
    }

    private void addConnectedSsid(String connectedSsid) {
        putParam("connected_ssid", connectedSsid);
    }

    public void addGeoLocation(LocationFix locationFix) {
        if (locationFix != null) {
            // Locale.US keeps '.' as the decimal mark and %f gives six decimals, e.g.
            // (lat:51.500000,lng:-0.120000).
            putParam("geo_loc", String.format(Locale.US, "(lat:%f,lng:%f)", locationFix.getLatitude(), locationFix.getLongitude()));
        }
    }

    private void addWifiConnected(boolean isWifiConnected) {
        putParam("wifi_connected", isWifiConnected ? "1" : "0");
    }

    /**
     * A null SSID gives wifi_connected="0" and no connected_ssid key; any other value gives "1"
     * plus the SSID.
     */
    public void addWifiState(String connectedSsid) {
        if (connectedSsid == null) {
            addWifiConnected(false);
        } else {
            addWifiConnected(true);
            addConnectedSsid(connectedSsid);
        }
    }

    public void addWorkingUuid(String workingUuid) {
        putParam("working_uuid", workingUuid);
    }

    public void addServerKeyRev(int serverKeyRev) {
        putParam("server_key_rev", String.valueOf(serverKeyRev));
    }

    public void addGroupId(String groupId) {
        putParam("group_id", groupId);
    }

    public void addDeviceType(String deviceType) {
        putParam("device_type", deviceType);
    }

    public void addEmail(String email) {
        putParam("email", email);
    }

    public void addBillingDay(int billingDay, boolean billingDayValid) {
        // Day 0 passes the check and is sent as "0"; -1, or a false flag, leaves the key out.
        if (billingDayValid && billingDay > -1) {
            putParam("billing_day", String.valueOf(billingDay));
        }
    }

    public void addLogoffStats(String logoffStats) {
        putParam("logoff_stats", logoffStats);
    }

    public void addWorkingUsername(String workingUsername) {
        putParam("working_username", workingUsername);
    }

}
