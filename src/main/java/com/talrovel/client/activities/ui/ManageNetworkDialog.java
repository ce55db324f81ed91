/*
 * Pops up a small options list for one scanned Wi-Fi network, passed in a Bundle under
 * "scanResult". Each option is a ManageOption whose toString gives the caption, and tapping one
 * runs its perform method and then closes the dialog. updateOptions picks which of the three
 * options appear, based on the Wi-Fi state permission, whether the device is connected to this
 * network's saved configuration, and whether the network is secured.
 */
package com.talrovel.client.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.activities.StatusActivity;
import com.talrovel.client.common.activities.ChangeNetworkPasswordActivity;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ManageNetworkDialog extends Dialog {

	ScanResult scanResult;
	Context context = null;
	private ArrayAdapter<ManageOption> optionsAdapter;
    private ManageOption connectOption;
    private ManageOption editOption;
    private ManageOption deleteOption;
  
    /**
     * The order matters: initOptions must run before the adapter is built from the three options,
     * and updateOptions then replaces that starting list before it is attached to the ListView.
     */
    public ManageNetworkDialog(final Context context, Bundle args) {
        super(context);
        this.context = context;
        
	    // no title
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.network_manage);
       
        ListView networkOptionsList = (ListView)findViewById(R.id.network_manage_option);
        networkOptionsList.setClickable(true);
        initOptions();
        
        optionsAdapter = new ArrayAdapter<ManageOption>(
                context, 
                R.layout.settings_one_line_list_item, 
                R.id.list_caption, 
                new ArrayList<ManageOption>(Arrays.asList(connectOption, editOption, deleteOption))
                );
        optionsAdapter.setNotifyOnChange(true);
        updateOptions(args);
    	networkOptionsList.setAdapter(optionsAdapter);
    	networkOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ManageOption selectedOption = (ManageOption)optionsAdapter.getItem(position);
				selectedOption.perform();
				dismiss();
			}
		});
    }
    
    /**
     * Requires a ScanResult under "scanResult" because its SSID is read straight away. Without the
     * Wi-Fi state permission, the list is left empty.
     */
    public void updateOptions(Bundle args) {
        scanResult = (ScanResult)args.getParcelable("scanResult");
        TextView listHeader = (TextView)findViewById(R.id.list_header); 
        listHeader.setText(scanResult.SSID);

        // Rebuild the contents of the options list, adding only that which is appropriate
        optionsAdapter.clear();

        if (!WifiUtils.hasWifiStatePermission(getContext())) {
        	return;
        }
        
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectedWifi = WifiUtils.getConnectionInfoIfConnected(getContext());
        WifiConfiguration existingConfig = WifiUtils.findMatchingConfiguration(scanResult, wifiManager.getConfiguredNetworks());
        // When the device is already connected through this network's saved configuration, the
        // only option offered is delete.
        if (connectedWifi != null && existingConfig != null && connectedWifi.getNetworkId() == existingConfig.networkId) {
            optionsAdapter.add(deleteOption);
        }
        else {
            // A secured network offers connect and delete; an open one also offers edit, which
            // opens the password-change screen.
            if (WifiUtils.isSecureScanResult(scanResult)) {
        		optionsAdapter.add(connectOption);
        		optionsAdapter.add(deleteOption);
            } else {
        	optionsAdapter.add(connectOption);
        	optionsAdapter.add(editOption);
        	optionsAdapter.add(deleteOption);
            }
        }
    }
    
	/**
	 * Each option reads the current scanResult field when it runs, so it acts on the network set
	 * by the latest updateOptions call.
	 */
	private void initOptions() {
    	connectOption = new ManageOption(R.string.manage_option_connect) {
			@Override
			public void perform() {
	            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	            if (WifiUtils.hasWifiStatePermission(getContext())) {
		            WifiConfiguration existingConfig = WifiUtils.findMatchingConfiguration(scanResult, wifiManager.getConfiguredNetworks());
		            if (existingConfig != null) {
		                // Only works when a saved configuration matches the scan result. The
		                // status screen opens in every case, and its flags reuse an existing
		                // StatusActivity instead of stacking a new one.
		                WifiUtils.enableNetworkOrSilentlyFail(wifiManager, existingConfig.networkId, true, true);		    
		                WifiUtils.connectToSsid(getContext(), existingConfig.SSID);
		            }
	            }
	            Intent statusIntent = new Intent(getContext(), StatusActivity.class);
	            statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
				getContext().startActivity(statusIntent);
			}
    	};
    	
     	editOption = new ManageOption(R.string.manage_option_edit) {
			@Override
			public void perform() {
				 Intent intent = new Intent(getContext(), ChangeNetworkPasswordActivity.class);
		         intent.putExtra("networkToChangePasswd", scanResult);
		         getContext().startActivity(intent);
			}
     	};
     	
    	deleteOption = new ManageOption(R.string.manage_option_delete) {
			@Override
			public void perform() {
				 WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				 WifiConfiguration existingConfig = null;
				 if (WifiUtils.hasWifiStatePermission(getContext())) {
					 existingConfig = WifiUtils.findMatchingConfiguration(scanResult, wifiManager.getConfiguredNetworks());
				 }
				 // Removing a network changes nothing until saveConfiguration persists it, so the
				 // two calls go together.
				 if (existingConfig != null) {
					 wifiManager.removeNetwork(existingConfig.networkId);
					 wifiManager.saveConfiguration();		   // persist the configuration changes
				 }
			}
    	};
	}

    /**
     * Inner class, because it resolves its label through the dialog's getContext(); the label is
     * fixed at construction, and ArrayAdapter shows it through toString.
     */
    abstract class ManageOption {
    	private String label;
    	
    	public ManageOption(int labelResource) {
    		label = getContext().getResources().getString(labelResource);
    	}
    	
    	@Override
    	public String toString() {
    		return label;
    	}
    	
    	abstract public void perform();
    };
    
}
