/*
 * Holds a Wi-Fi network's priority, AccuRoam flag, network id and SSID, starting invalid with id
 * -1 and no SSID. update sets priority, id and SSID together and marks the result valid;
 * checkResult then reports and logs validity, needing both an update and a non-null SSID to return
 * true.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public class ScanResultInfo {
    private static final String TAG = AccuRoamPreferences.getTag(ScanResultInfo.class);

    private boolean resultValid = false;
    private boolean accuRoamNetwork;
    private int priority;
    private int networkId = -1;
    private String ssid = null;

    public ScanResultInfo(int priority, boolean accuRoamNetwork) {
        super();
        this.priority = priority;
        this.accuRoamNetwork = accuRoamNetwork;
        this.resultValid = false;
    }

    public boolean isAccuRoamNetwork() {
        return accuRoamNetwork;
    }

    public void setAccuRoamNetwork(boolean accuRoamNetwork) {
        this.accuRoamNetwork = accuRoamNetwork;
    }

    public String getSsid() {
        return ssid;
    }

    private void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * An update with a null SSID still sets the valid flag, but checkResult rejects it because it
     * tests the SSID first.
     */
    public void update(int priority, int id, String ssid) {
        this.setPriority(priority);
        this.setNetworkId(id);
        this.setSsid(ssid);
        resultValid = true;
    }

    private void setPriority(int priority) {
        this.priority = priority;
    }

    public int getNetworkId() {
        return networkId;
    }

    private void setNetworkId(int id) {
        this.networkId = id;
    }

    /**
     * The context is used only to add the supplicant state to the info log line.
     */
    public boolean checkResult(Context context) {
        if (ssid == null) {
            if (AppLog.infoEnabled) AppLog.logInfo(TAG, "results not valid - ssid null");
            return false;
        }

        if (resultValid) {
            if (AppLog.infoEnabled)
                AppLog.logInfo(TAG,
                        "Result valid, Highest priority in scan: ssid is " + this.getSsid() + " isAccuRoamNetwork is "
                                + this.isAccuRoamNetwork() + " priority is " + this.getPriority() + " id is " + this.getNetworkId()
                                + " supplicant state is " + WifiUtils.getSupplicantStateName(context));
        } else {
            if (AppLog.infoEnabled) AppLog.logInfo(TAG, "results not valid");
        }

        return resultValid;
    }

}
