/*
 * Handles a tap on a Wi-Fi candidate by logging its SSID and asking the activity to show one of
 * two managed dialogs, with that SSID in the argument bundle.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiCandidate;

public class ManualConnectListener implements View.OnClickListener {

    private static final String TAG = AccuRoamPreferences.getTag(ManualConnectListener.class);
    private final Activity activity;
    private final WifiCandidate network;

    public ManualConnectListener(Activity activity, WifiCandidate network) {
        this.activity = activity;
        this.network = network;
    }

    @Override
    public void onClick(View v) {
        // Only a rank of exactly 0 counts as primary. Every other rank, including a negative one,
        // does not.
        final boolean primary = this.network.getRank() == 0;
        String info = "Manually tapping " + this.network.getSsid();
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, info);
        }

        Bundle bundle = new Bundle();
        // Both dialogs receive this same bundle, keyed by StatusActivity.DIALOG_ARG_SSID_KEY.
        bundle.putString(StatusActivity.DIALOG_ARG_SSID_KEY, this.network.getSsid());
        
        // Dialog 10 is used only for a primary network that is not banned. Every other network,
        // including a banned primary, gets dialog 9.
        if (primary && !this.network.isBanned()) {
            this.activity.showDialog(10, bundle);
        }
        else {
            this.activity.showDialog(9, bundle);
        }        
    }   
}
