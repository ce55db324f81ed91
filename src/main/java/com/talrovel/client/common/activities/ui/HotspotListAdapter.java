/*
 * Builds one row view for a WifiCandidate. It looks up the SSID's SsidConfig and may add
 * diagnostic counters to the label. It checks whether the device is associated with that SSID,
 * then inflates the caller's layout and sets the label text and colour, a status icon and a signal
 * icon. bindView returns null, meaning no row, when the SSID or its config is missing, when the
 * network is filtered out, or when a NullPointerException escapes the filtering step. The caller
 * supplies the layout and view IDs, so different row layouts can share this logic.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.accuroam.core.support.ContextLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.WifiCandidate;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.AppResources;

public class HotspotListAdapter {
    /**
     * Indexed by item.getScaledLevel(4) in bindView; used when the row is neither the current nor
     * a connected network.
     */
    public final static int signalIcons[] = {
	AppResources.Drawable2.v1_signal_s1,
	AppResources.Drawable2.v1_signal_s2,
	AppResources.Drawable2.v1_signal_s3,
	AppResources.Drawable2.v1_signal_s4
    };

    /**
     * Indexed the same way as signalIcons, but used instead when the row is the current or a
     * connected network.
     */
    public final static int signalIconsGreen[] = {
	AppResources.Drawable2.v1_signal_sg_1,
        AppResources.Drawable2.v1_signal_sg_2,
        AppResources.Drawable2.v1_signal_sg_3,
        AppResources.Drawable2.v1_signal_sg_4
    };

    private final static String TAG = FeatureFlags.logTag(HotspotListAdapter.class);

    private final Context context;
    private final int layoutId;
    private final int textViewId;
    private final int imageViewId;
    private final int signalViewId;
    
    public HotspotListAdapter(Context context, int layoutId, int textViewId, int imageViewId, int signalViewId) {
	this.context = context;
	this.layoutId = layoutId;
	this.textViewId = textViewId;
	this.imageViewId = imageViewId;
	this.signalViewId = signalViewId;
    }

    public View bindView(WifiCandidate item) {
	String title = item.getSsid();
	String orgSsid = item.getSsid();
	// orgSsid keeps the unmodified SSID for comparisons; title is the displayed text.
	SsidConfig ssidConfig = WifiUtils.getSsidByName(context, title);
		
	// orgSsid and title start out equal, so a null SSID fails both checks; a missing SsidConfig
	// also yields no row.
	if (title == null || orgSsid == null || ssidConfig == null) {
	    return null;
	}
		
	if (AppLog.debugEnabled) {
	    AppLog.logDebug(TAG, "HotspotsSectionAdapter: " + ssidConfig.getSsid());
	}
		
	boolean notConfigured = false;
	try {
	    // With status-screen counts off, unusable SSIDs are dropped; with them on, no SSID is
	    // filtered here and the label gets counters instead.
	    if (!ConfigFlags.countsOnStatusScreen()) {
		// Skip network we should not show.
		if(!WifiUtils.isSsidUsable(ssidConfig)) return null;
	    } else {
		// Check for a saved network.
		WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
				
		if (ConfigFlags.countsOnStatusScreen()) {
		    // The label keeps at most the first 10 SSID characters: a 14-character SSID keeps 10
		    // and a 6-character one keeps all 6. Then " :priority:dbLevel:eapFailed:zapFlag" is
		    // appended.
		    int leaveLast = ssidOverviewStringMaxSize;
		    if (title.length() < ssidOverviewStringMaxSize) {
			leaveLast = title.length();
		    }

		    String params = " :" + item.getPriority() + ":" + item.getDbLevel() + ":" + item.getDbEapFailedFlag()
		                    + ":" + item.getDbEapWifiConfigZapFlag();

		    title = title.substring(0, leaveLast) + params;

		    WifiConfiguration configuration = null;
		    // Any exception while looking up a saved configuration leaves configuration null. That
		    // counts as not configured and later turns the label red unless the row is current or
		    // connected.
		    try {
			configuration = WifiUtils.findConfigurationForSsid(context, WifiUtils.getConfiguredNetworks2(wifiManager, context), item.getSsid());
		    } 
		    catch (Exception e) {}
		    if (configuration == null) {
			notConfigured = true;
		    } else {
			notConfigured = false;
		    }
		}
	    }
	} catch (NullPointerException npe) {
	    // A NullPointerException in the filtering or label step drops this row instead of
	    // propagating.
	    return null;
	}


	boolean connected = false;

	// Association is checked only for EAP, WPA-PSK or WEP networks; for any other network
	// connected stays false.
	if (ssidConfig.isEapAuth() || ssidConfig.isWpaPsk() || ssidConfig.isWep()) {
	    WifiManager wifiManager = (WifiManager) this.context.getSystemService(android.content.Context.WIFI_SERVICE);
	    try {
	        WifiInfo connectionInfo = WifiUtils.getConnectionInfo2(wifiManager, context);
			    
		if (null != connectionInfo) {
		    if (AppLog.infoEnabled) {
			AppLog.logInfo(TAG, "Supplicant state for is " + connectionInfo.getSupplicantState() + ", connectionInfo.getSSID() is " + connectionInfo.getSSID());
		    }
			    
		    // getSSID may return the name in quotes, so they are stripped before comparing with
		    // the raw SSID; only the ASSOCIATED and COMPLETED supplicant states count as
		    // connected.
		    if (orgSsid.equals(com.talrovel.client.ptesting.WifiUtils.stripQuotes(connectionInfo.getSSID())) && ((connectionInfo.getSupplicantState() == SupplicantState.ASSOCIATED) || (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED))) {
			connected = true;
		    }
		}    
	    }
	    catch (NullPointerException exp) {
		if (AppLog.infoEnabled) {
		    AppLog.logInfo(TAG, "connectionInfo in null while trying to get Supplicant state");
		}
	    }
			
	}
		
	LayoutInflater inflater = ((LayoutInflater) this.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE));
		
	View v = inflater.inflate(layoutId, null);
	TextView label = (TextView) v.findViewById(textViewId);
	label.setText(title);
	label.setTextColor(Color.BLACK);

	ImageView iconView = (ImageView) v.findViewById(imageViewId);
		
	boolean isCurrentNetwork = false;
	if (AppLog.debugEnabled) {
	    ContextLog.logDebug(context, TAG, "Formating item: " + item.getSsid() + ", "
	                        + (item.getScanResult() != null));
	}

	// Rank 0 marks the current network.
	if (item.getRank() == 0)
	    isCurrentNetwork = true;

	if (AppLog.debugEnabled) {
	    AppLog.logDebug(TAG, "Current Network: " + isCurrentNetwork);
	}
		
	   
	Boolean disconnectAfterFailedWispr = AccuRoamPreferences
	    .getBoolean(context, "disconnect_after_failed_wispr");
	String lastAuthFailSsid = AccuRoamPreferences
	    .getString(context, "last_auth_fail_ssid", "");
		
	// Icon priority: a flagged item first. Next, the current network with a recent auth failure
	// (window 2 * 60) that did not trigger a disconnect and matches the last failing SSID. Then
	// banned or marked SSIDs. Otherwise the layout's default icon stays.
	if (item.isFlagged()) {
	    if (AppLog.debugEnabled) {
		ContextLog.logDebug(context, TAG, "Marking as current authenticated network.");
	    }
	    iconView.setImageResource(AppResources.Drawable2.v1_current_network);
	} else if (isCurrentNetwork && AccuRoamPreferences
	              .wasRecentAuthFailure(context, 2 * 60)
	              && !disconnectAfterFailedWispr && lastAuthFailSsid
	              .equals(ssidConfig.getSsid())) {
	    iconView.setImageResource(AppResources.Drawable2.v1_current_network_auth_failed);
	} else if (item.isBanned() || WifiUtils.isSsidMarked(ssidConfig)) {
	    if (AppLog.debugEnabled) {
		ContextLog.logDebug(context, TAG, "Marking as banned hotspot.");
	    }
	    iconView.setImageResource(AppResources.Drawable2.v1_current_network_auth_failed);
	}
		
	// The green colour wins over red: a current or connected network is not shown red even when no
	// saved configuration was found.
	if (isCurrentNetwork || connected) {
	    if (AppLog.debugEnabled) {
		ContextLog.logDebug(context, TAG, "Marking all green.");
	    }
	    label.setTextColor(ContextCompat.getColor(context, AppResources.Color.v1_current_network));
	} else {
	    if (notConfigured) {
		label.setTextColor(Color.RED);
	    }
	}

	ImageView sigImageView = (ImageView) v.findViewById(signalViewId);
	int sigRes[] = signalIcons;
	if (isCurrentNetwork || connected)
	    sigRes = signalIconsGreen;
	// The array length is passed so the level can be scaled to the icon count, and the result
	// indexes the array directly.
	Drawable sigDraw = context.getResources().getDrawable(sigRes[item.getScaledLevel(sigRes.length)]);
	sigImageView.setImageDrawable(sigDraw);
		
	FontLoader.applyFont(v, this.context.getAssets());
		
	return v;
    }

    /**
     * Maximum number of SSID characters kept on the label when status-screen counts are shown.
     */
    private static final int ssidOverviewStringMaxSize = 10;

}
