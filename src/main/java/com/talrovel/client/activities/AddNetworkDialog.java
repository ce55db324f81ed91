/*
 * Shows a yes/no dialog and, on yes, starts AddNetworkActivity with the scan result and open mode
 * that the constructor reads from the argument bundle.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.talrovel.accuroam.core.network.OpenMode;
import com.talrovel.client.common.activities.ui.YesNoDialog;
import com.br.vivo.travelwifi.R;

public class AddNetworkDialog extends YesNoDialog {

    private ScanResult scanResult;
    private OpenMode networkType;

    public AddNetworkDialog(Activity activity, Bundle arguments) {
        super(activity, R.string.dialog_add_network_title, R.string.dialog_add_network, false);
        readArguments(arguments);
    }

    public void readArguments(Bundle arguments) {
        this.scanResult = arguments.getParcelable("scanResult");
        int type = arguments.getInt("type");
        // -1 maps to null. Any other value indexes OpenMode.values(), so it must be a valid
        // ordinal. A missing "type" key reads as 0, the first constant.
        this.networkType = type != -1 ? OpenMode.values()[type] : null;
    }

    @Override
    public void onYes() {
        Intent intent = new Intent(getContext(), AddNetworkActivity.class);
        intent.putExtra("networkToAdd", this.scanResult);
        intent.putExtra("networkType", this.networkType);
        getContext().startActivity(intent);
    }
}
