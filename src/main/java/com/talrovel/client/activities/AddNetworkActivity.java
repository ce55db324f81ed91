/*
 * Shows details of one scanned Wi-Fi network passed in the intent extras and lets the user add it
 * and connect. If the device is already on that SSID, the screen shows connection state, link
 * speed and IP address, and hides the add button. The add button first checks roaming permission,
 * which may go through a yes/no dialog. addNetwork then builds a configuration from the typed
 * password when no saved configuration matches, and connectToNetwork saves and enables it, then
 * opens StatusActivity. onCreate sets wifiManager and passwordField, and the later methods depend
 * on them.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.network.OpenMode;
import com.talrovel.accuroam.core.exception.NetworkException;
import com.talrovel.accuroam.core.protocol.SecurityType;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.WifiConfigSnapshot;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.common.activities.ui.YesNoDialog;
import com.br.vivo.travelwifi.R;

import java.util.List;

public class AddNetworkActivity extends Activity
{
	private final static String TAG = FeatureFlags.logTag(AddNetworkActivity.class);
	private WifiManager wifiManager;
	private EditText passwordField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);

		if (!AccuRoamPreferences.getBoolean(this, "is_dts_build"))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// A ColorDrawable with value 0 is fully transparent, so only the layout's own views are
		// drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		setContentView(R.layout.network_add);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// If the configured-network list is null, the activity ends before any extras are read.
		List<WifiConfiguration> wifiConfigs = WifiUtils.getConfiguredNetworks2(wifiManager, this);
		if (wifiConfigs == null)
		{
			finish();
			return;
		}
		
		if (AppLog.infoEnabled)
		{
			AppLog.logInfo(TAG, "Found: " + wifiConfigs.size() + " WiFi configurations: " + wifiConfigs.toString());
		}

		// get the network details passed in to this activity
		Bundle extras = this.getIntent().getExtras();
		final ScanResult scanResult = (ScanResult) extras.getParcelable("networkToAdd");
		// networkType may be absent. When it is null, the add button handler skips the roaming
		// check.
		final OpenMode networkType = (OpenMode) extras.get("networkType");
		final SecurityType securityType = SecurityType.fromScanResult(scanResult);		

		// set the static display strings based on the scan result
		final WifiConfiguration matchingWifiConfig = WifiUtils.findMatchingConfiguration(scanResult, wifiConfigs);
		TextView networkName = (TextView) findViewById(R.id.network_ssid);
		networkName.setText(scanResult.SSID);

		TextView signalStrength = (TextView) findViewById(R.id.network_signal);
		// The text is derived from the scan's RSSI value in scanResult.level.
		CharSequence signalLevelText = HtmlUtils.getSignalLevelText(this, scanResult.level);
		signalStrength.setText(signalLevelText);

		TextView security = (TextView) findViewById(R.id.network_security);
		security.setText(securityType.toString());

		final WifiInfo connectionInfo;
		// If connection info cannot be read, the activity closes, because the connected-state
		// block below depends on it.
		try
		{
			connectionInfo = wifiManager.getConnectionInfo();
		}
		catch (Exception e)
		{
			if (AppLog.errorEnabled)
			{
				AppLog.logError(TAG, "Exception on getConnectionInfo()", e);
			}

			finish();
			return;
		}
		// This do/while(false) runs exactly once. A break skips the connected-details block when
		// the scanned SSID is not the current one.
		do
		{
			// If we are already connected to this access point then the dialog will contain all current connection details and have no Connect button.
			if (!scanResult.SSID.equals(com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(this)))
			{				
				// normal path, show password field and add button
				break;
			}

			// we're connected so show all details
			Button addButton = (Button) findViewById(R.id.addNetworkButton);
			addButton.setVisibility(View.GONE);

			TextView connectionStateLabel = (TextView) findViewById(R.id.connectionStateLabel);
			connectionStateLabel.setVisibility(View.VISIBLE);

			// An IP address of 0 means no address has been assigned yet, so the state shows as
			// connecting rather than connected.
			if (connectionInfo.getIpAddress() != 0)
			{
				setStatusText((TextView) findViewById(R.id.connectionState), getString(R.string.status_connected));
			}
			else
			{
				setStatusText((TextView) findViewById(R.id.connectionState), getString(R.string.status_connecting));
			}

			TextView connectionSpeedLabel = (TextView) findViewById(R.id.connectionSpeedLabel);
			connectionSpeedLabel.setVisibility(View.VISIBLE);
			// For example, a link speed of 54 is shown as "54Mbps".
			String linkSpeed = connectionInfo.getLinkSpeed() + "Mbps";
			setStatusText((TextView) findViewById(R.id.connectionSpeed), linkSpeed);

			TextView connectionIpAddressLabel = (TextView) findViewById(R.id.connectionIpAddressLabel);
			connectionIpAddressLabel.setVisibility(View.VISIBLE);
			String ipAddress = WifiUtils.formatIpAddress(connectionInfo.getIpAddress());
			setStatusText((TextView) findViewById(R.id.connectionIpAddress), ipAddress);
		}
		while (false);

		passwordField = (EditText)findViewById(R.id.network_password);
		
		CheckBox showPasswordCheckbox = (CheckBox)findViewById(R.id.showPasswordCheckbox);
		showPasswordCheckbox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
	        	CheckBox cb = (CheckBox)view;
	        	// The input type is always kept in the text class and switched between the
	        	// visible-password and hidden-password variations.
	        	passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (cb.isChecked() ?  InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
			}
		});
		
		// No password is needed when a saved configuration already exists or the network is open.
		// addNetwork reads passwordField only when there is no match.
		if (matchingWifiConfig != null || securityType == SecurityType.OPEN)
		{
			findViewById(R.id.show_password_layout).setVisibility(View.GONE);
			findViewById(R.id.network_password).setVisibility(View.GONE);
		}

		// Add connect button press handler
		Button addNetworkButton = (Button) findViewById(R.id.addNetworkButton);
		addNetworkButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
			{
		    	//first check for roaming
				if (networkType != null) // can be null, so just skip the test in that case
				{
					// A roaming network with roaming not allowed goes through a dialog. The bundle
					// carries the scan result and the security type ordinal, because
					// onCreateDialog builds the dialog later and needs them.
					if(networkType.isRoaming() && !AccuRoamPreferences.getBoolean(AddNetworkActivity.this, "allowRoaming"))
					{
						// roaming network that has not been allowed - show dialog, passing the scan result and security type to onCreateDialog
						Bundle data_bundle = new Bundle();
			            data_bundle.putParcelable("scanResults", scanResult);
			            data_bundle.putInt("securityType", securityType.ordinal());
			            showDialog(154682737, data_bundle);
						return;
					}
				}
				
				// The activity closes only when adding succeeds. On failure it stays open so the
				// user can fix the password.
				if(addNetwork(matchingWifiConfig, securityType, scanResult))
				{
					finish();
				}
			}
		});

		// Add cancel button press handler
		Button cancelButton = (Button) findViewById(R.id.addCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});
		
		FontLoader.applyFont(findViewById(R.id.top_view), getAssets());
		
	}

	// Set the given status string and make the TextView visible.
	private void setStatusText(TextView textView, CharSequence statusText)
	{
		textView.setVisibility(View.VISIBLE);
		textView.setText(statusText);
	}
	
	/**
	 * Returns false if building a configuration throws NetworkException, in which case it shows
	 * the validation label, or if the system rejects the new network. Otherwise it connects and
	 * returns true. A non-null bestMatch skips creation and is connected as it is.
	 */
	private boolean addNetwork(WifiConfiguration bestMatch, SecurityType securityType, ScanResult scanResult)
	{
		// unknown network - create a new configuration from the given password
		if (bestMatch == null)
		{
			String password = passwordField.getText().toString();
			
			try
			{
				bestMatch = com.talrovel.client.ptesting.WifiUtils.createConfiguration(securityType, scanResult.SSID, password, false);				
			}
			catch (NetworkException e)
			{				
				TextView passwordLabel = (TextView) findViewById(R.id.passwordLabel);
				passwordLabel.setVisibility(View.VISIBLE);
				passwordLabel.setText(getString(R.string.password_label_validation_error));
				return false;
			}
			
			// The configuration is pinned to the scanned access point's BSSID before it is added.
			bestMatch.BSSID = scanResult.BSSID;
			bestMatch.status = WifiConfiguration.Status.CURRENT;
			// addNetwork returns the new network id, or -1 on failure.
			bestMatch.networkId = wifiManager.addNetwork(bestMatch);
			

			if (bestMatch.networkId == -1)
			{
				if (AppLog.infoEnabled)
				{
					AppLog.logInfo(TAG, "Add network failed: " + new WifiConfigSnapshot(bestMatch).toString());
				}
				
				return false;
			}
			else
			{
				if (AppLog.infoEnabled)
				{
					AppLog.logInfo(TAG, "Add network success: " + new WifiConfigSnapshot(bestMatch).toString());
				}
			}				
		}
		
		connectToNetwork(bestMatch);
		
		return true;
		
	}
	
	private void connectToNetwork(WifiConfiguration wifiConfiguration)
	{
		// The configuration is updated and saved before it is enabled, so the enable call works on
		// the stored network id.
		wifiManager.updateNetwork(wifiConfiguration);
		wifiManager.saveConfiguration();
		
		WifiConfigSnapshot newNetwork = new WifiConfigSnapshot(wifiConfiguration);
		WifiUtils.enableNetworkOrSilentlyFail(wifiManager, newNetwork.networkId, true, true);		
		WifiUtils.isConnectedToSsid(this, newNetwork.ssid);

		Intent intent = new Intent(AddNetworkActivity.this, StatusActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing StatusActivity to the front and removes
		// activities above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);		
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle data_bundle)
	{
		Dialog dialog;
		
		switch(id)
		{
			case 154682737:
				ScanResult scanResult = (ScanResult)data_bundle.getParcelable("scanResults");
				// The ordinal is turned back into an enum value by index. This depends on the
				// order of SecurityType.values() matching the order used when the bundle was
				// filled.
				SecurityType securityType = SecurityType.values()[data_bundle.getInt("securityType")];
				dialog = new YesNoDialog(this, R.string.notification_enable_roaming_title, R.string.notification_enable_roaming_message, true)	
				{
					@Override
					public void onNo()
					{
						// Choosing no closes the screen without adding the network.
						finish();
					}
		
					@Override
					public void onYes()
					{
						//update the setting
						AccuRoamPreferences.setBoolean(AddNetworkActivity.this, "allowRoaming", true);
						// re-get the wifi configuration
						List<WifiConfiguration> wifiConfigs = WifiUtils.getConfiguredNetworks2(wifiManager, AddNetworkActivity.this);
						// The configurations are read again and matched again, instead of reusing
						// the match from onCreate.
						WifiConfiguration matchingWifiConfig = WifiUtils.findMatchingConfiguration(scanResult, wifiConfigs);
						if(addNetwork(matchingWifiConfig, securityType, scanResult))
						{
							finish();
						}
					}
				};
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog; 
	}
}
