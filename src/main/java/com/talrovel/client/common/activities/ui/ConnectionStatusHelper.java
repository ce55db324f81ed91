/*
 * Shows the Wi-Fi state by making one of four panels in a given view visible: connected to an
 * AccuROAM network, connected to another network, an alternative known network available, or no
 * connection. updateStatus works out the state from the current SSID and the connection manager's
 * scan and recorded SSIDs, then hands it to showStatus, which skips all work when the arguments
 * equal the stored fields. clearStatus resets those fields and shows the no-connection panel.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiCandidate;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.client.ptesting.WifiUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.AppResources;

import java.util.List;

public class ConnectionStatusHelper {
	
	private static final String TAG = FeatureFlags.logTag(ConnectionStatusHelper.class);
	private ConnectionManager connectionManager = null;
	private Context context = null;
	/**
	 * Stored state that matchesState compares against; reset sets the strings to empty and the
	 * flags to false.
	 */
	private String connectedSsid;
	private Boolean accuroamConnected;
	private Boolean authenticated;
	private String alternativeSsid;
	
	public ConnectionStatusHelper(ConnectionManager connectionManager, Context context) {
		this.connectionManager = connectionManager;
		this.context = context;
		reset();
	}
	
	private void reset() {
		connectedSsid = "";
		accuroamConnected = false;
		authenticated = false;
		alternativeSsid = "";
	}
	
	public void updateStatus(View view) {
		if (view == null) {
			return;
		}
		
		String currentSsid = WifiUtils.getCurrentSsid(context);
		// Despite their names, authenticated is passed on as accuroamConnected and current as
		// authenticated, so authenticated picks the AccuROAM panel and current picks its status
		// icon.
		Boolean authenticated = false, current = false;
		String alternativeSsid = null;
		List<WifiCandidate> knownNetworks = connectionManager.scanNetworks(false);
		int profilePriority = WifiProfileManager.ProfilePriority.PRIORITY_NOT_ASSIGNED.getValue();
		
		if (AppLog.debugEnabled) {
			AppLog.logDebug(TAG, "Current SSID: " + currentSsid +
					", AccuROAM authenticated SSID: " + connectionManager.getAuthenticatedSsid() +
					", AccuROAM authentication failed SSID: " + connectionManager.getFailedSsid());
		}
		
		// Each scanned candidate either describes the current network, which sets the two flags,
		// or is considered as an alternative.
		for (WifiCandidate candidate : knownNetworks ) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "Known network: " + candidate.getSsid() + ", " +
						candidate.getPriority() + ", " + candidate.getRank() + ", " + candidate.getScanResult() + ".");
			}
			
			if (candidate.getSsid().equals(currentSsid)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(TAG, "This is the current connected network");
				}

				// Example: if the current SSID equals the failed SSID, authenticated is true and
				// current false, so the AccuROAM panel appears with the auth-failed icon; matching
				// the authenticated SSID gives the normal current-network icon.
				if (candidate.getSsid().equals(connectionManager.getAuthenticatedSsid()) ) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(TAG, "Authenticated on AcuuROAM ssid");
					}

					authenticated = true;
					current = true;					
				} else if (candidate.getSsid().equals(connectionManager.getFailedSsid())) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(TAG, "Failed Authenticator on AcuuROAM ssid");
					}
					authenticated = true;
					current = false;					
				}
				
				// This check runs after the two above and overrides them, so a current SSID
				// recorded as the connected open SSID ends up on the non-AccuROAM panel.
				if (candidate.getSsid().equals(connectionManager.getConnectedOpenSsid()) ) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(TAG, "Not an AccuROAM ssid");
					}
					authenticated = false;
					current = true;					
				}
				
			} else if (alternativeSsid == null) {
				if (profilePriority < candidate.getPriority()) {
					alternativeSsid = candidate.getSsid();
					profilePriority = candidate.getPriority();
				}
			}
		}
		
		showStatus(view, currentSsid, authenticated, current, alternativeSsid);		
	}
	
	/**
	 * Null-aware equality: two nulls match, while null against any string, including the empty
	 * one, does not.
	 */
	private boolean sameString(String str1, String str2) {
		if ((str1 == null && str2 == null)) return true;
		return ((str1 != null && str2 != null) && str1.equals(str2));
	}
	
	/**
	 * Returns true only when all four arguments equal the stored fields; updateStatus passes null
	 * when no alternative was found, which never matches the stored empty string.
	 */
	private boolean matchesState(String connectedSsid, Boolean accuroamConnected, Boolean authenticated, String alternativeSsid) {
        if (!sameString(connectedSsid, this.connectedSsid)) return false;
        if (accuroamConnected != this.accuroamConnected) return false;
        if (authenticated != this.authenticated) return false;
        if (!sameString(alternativeSsid, this.alternativeSsid)) return false;
        
        return true;
	}
	
	public void showStatus(View view, String connectedSsid, Boolean accuroamConnected, Boolean authenticated, String alternativeSsid) {	
		// Returning here leaves the panels exactly as they were.
		if (matchesState(connectedSsid, accuroamConnected, authenticated, alternativeSsid)) return;
		
		LinearLayout accuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.connected_accuroam_info);
		// If the view lacks the AccuROAM panel nothing changes; the lookups after this one are
		// used without null checks, so a layout holding this panel must hold all of them.
		if (accuroamConnection == null) return;
		
		LinearLayout nonAccuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.connected_non_accuroam_info);
		TextView accuroamSsid = (TextView)view.findViewById(AppResources.Id.connected_accuroam_ssid);
		TextView nonAccuroamSsid = (TextView)view.findViewById(AppResources.Id.connected_non_accuroam_ssid);
		ImageView currentStatus = (ImageView)view.findViewById(AppResources.Id.connected_accuroam_status);
		LinearLayout alternativeAccuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.alternative_accuroam_connection);
		TextView availableSsid = (TextView)view.findViewById(AppResources.Id.available_ssid);
		LinearLayout noConnection = (LinearLayout)view.findViewById(AppResources.Id.no_connection);
		
		// Hiding all four first means only the branch taken below decides what is visible.
		accuroamConnection.setVisibility(View.GONE);
		nonAccuroamConnection.setVisibility(View.GONE);
		alternativeAccuroamConnection.setVisibility(View.GONE);
		noConnection.setVisibility(View.GONE);
		
		// A non-empty connected SSID takes precedence, and an alternative is shown only without
		// one. Example: connectedSsid "" and alternativeSsid "Campus" shows the available panel
		// reading "Campus".
		if (connectedSsid != null && connectedSsid.length() > 0) {
			if (accuroamConnected) {
				accuroamConnection.setVisibility(View.VISIBLE);
				currentStatus.setImageResource(authenticated ? 
						AppResources.Drawable2.v1_current_network : AppResources.Drawable2.v1_current_network_auth_failed);
				accuroamSsid.setText(connectedSsid);				
			} else
			{
				nonAccuroamConnection.setVisibility(View.VISIBLE);
				nonAccuroamSsid.setText(connectedSsid);
			}
		} else if (alternativeSsid != null && alternativeSsid.length() > 0) {
			alternativeAccuroamConnection.setVisibility(View.VISIBLE);
			availableSsid.setText(alternativeSsid);			
		} else {
			noConnection.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Unlike showStatus this does no state comparison, and view must not be null; afterwards the
	 * stored fields are back to empty and false.
	 */
	public void clearStatus(View view) {
		reset();
		LinearLayout accuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.connected_accuroam_info);
		LinearLayout nonAccuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.connected_non_accuroam_info);
		LinearLayout alternativeAccuroamConnection = (LinearLayout)view.findViewById(AppResources.Id.alternative_accuroam_connection);
		LinearLayout noConnection = (LinearLayout)view.findViewById(AppResources.Id.no_connection);
		
		// Same guard as in showStatus, here checked after all lookups.
		if (accuroamConnection == null) return;
		accuroamConnection.setVisibility(View.GONE);
		nonAccuroamConnection.setVisibility(View.GONE);
		alternativeAccuroamConnection.setVisibility(View.GONE);
		noConnection.setVisibility(View.VISIBLE);
	}	

}
