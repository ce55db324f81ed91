/*
 * Turns Wi-Fi supplicant state changes into hotspot bookkeeping for EAP networks. Broadcasts
 * arrive directly or through the relay that registerSupplicantReceiver installs. handleIntent
 * records the associating network, closes connection analytics on disconnects and stores the last
 * associated SSID. For a COMPLETED connection or an authentication-error disconnect on a stored
 * EAP SSID it calls doEapWork. doEapWork updates that SSID's pass/fail counters and recalculates
 * priority and removal flags for all stored SSIDs, and handleIntent then unbans the SSID or bans
 * it for a configured time. The associating and last-associated preferences and the stored SSID
 * records are the state shared between these steps.
 */
package com.talrovel.accuroam.core.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.support.WisprResult;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ContextLog;
import com.talrovel.accuroam.core.support.ConnectionAnalytics;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.SsidDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnSupplicantStateChangeReceiver extends AccurisBroadcastReceiver {
	
	private static final String LOG_TAG = AccuRoamPreferences.getTag(OnSupplicantStateChangeReceiver.class);

	/**
	 * Registers an anonymous receiver for the system broadcast that re-sends it as
	 * ACTION_REBROADCAST_STATE_CHANGE to this class, declared in the manifest; the caller must keep
	 * the returned receiver to unregister it.
	 */
	public static BroadcastReceiver registerSupplicantReceiver(final Context context)
	{
		
		// The anonymous receiver is only a relay: it copies every extra of the system intent,
		// including EXTRA_NEW_STATE and EXTRA_SUPPLICANT_ERROR, into an explicit intent for this
		// class, so handleIntent reads the same values whichever path delivered them. Any other
		// action is logged as an error and dropped.
		BroadcastReceiver mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
				{
					Intent intentRebroadcast = new Intent(context.getPackageName() + ".receivers.ACTION_REBROADCAST_STATE_CHANGE");
					intentRebroadcast.setComponent(new ComponentName(context, OnSupplicantStateChangeReceiver.class));
					intentRebroadcast.putExtras(intent);
					context.sendBroadcast(intentRebroadcast);
				}
				else if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "registerGenericSupplicantChangeReceiver received invalid intent: " + intent.getAction());
			}
		};
		
        IntentFilter mIntentFilter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        if (AppLog.debugEnabled)  AppLog.logDebug(LOG_TAG, "Registering SupplicantChangeReceiver");
        
        // Registered on the given context; the receiver stays live until
        // unregisterSupplicantReceiver is called with the same object.
        context.registerReceiver(mReceiver, mIntentFilter);
        
        return mReceiver;
	}
	
	public static void unregisterSupplicantReceiver(Context applicationContext, BroadcastReceiver wifiSupplicantReceiver) {
		if (wifiSupplicantReceiver == null) { 
			return; 
		}
		
		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Unregistering SupplicantChangeReceiver");
		
		// IllegalArgumentException from a receiver that is not registered is swallowed, so
		// repeated unregistering is harmless.
		try {
			applicationContext.unregisterReceiver(wifiSupplicantReceiver);
		}
		catch (IllegalArgumentException xe) {
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Caught IllegalArgumentException unregistering SupplicantChangeReceiver - may have already unregistered it");
		}
	}

	@Override
	public void handleIntent(Context oContext, Intent oIntent) {
		// Work is skipped only when both the active/periodic services and isEnabled are off; if
		// either is on, processing continues, but the association capture and the analytics below
		// also require isEnabled.
		boolean isEnabled = AccuRoamPreferences.isEnabled(oContext);
		if (!AccuRoamPreferences.isActiveAndPeriodicServicesEnabled(oContext) && !isEnabled) 
    	{
    		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Ignoring Supplicant State Change ");
    		return;
    	}
		
		try {		
			String strAction = oIntent.getAction();
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Supplicant State Change with action: " + strAction);
			
			// Both the system action and the package-prefixed rebroadcast are accepted,
			// since the registered receiver forwards under the latter.
			if (strAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
					strAction.equals(oContext.getPackageName() + ".receivers.ACTION_REBROADCAST_STATE_CHANGE"))
			{
				WifiManager oWifiManager = (WifiManager)oContext.getSystemService(Context.WIFI_SERVICE);
				
				SupplicantWork eSupplicantWork = null;
		
				WifiInfo oWifiInfo = null;
				// A getConnectionInfo failure is logged and leaves oWifiInfo null, which makes
				// strSsid null; the association capture then does not run, and any work later
				// returns at the blank-SSID check.
				try {
				oWifiInfo = oWifiManager.getConnectionInfo();
				} catch (Exception e) {
					if (AppLog.debugEnabled) AppLog.logWarn(LOG_TAG, "Exception in getHotSpotAndInitialize", e);
				}
				SupplicantState eSupplicantState = (SupplicantState)oIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// A missing error extra reads as -1, which is not ERROR_AUTHENTICATING, so such a
				// disconnect takes the generic branch.
				int iSupplicantError = oIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);			
				String strSsid = oWifiInfo == null ? null : com.talrovel.client.ptesting.WifiUtils.stripQuotes(oWifiInfo.getSSID());		
		
				if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Supplicant State Change " + eSupplicantState.toString() + ", ssid " + strSsid + " and EXTRA_SUPPLICANT_ERROR: " + iSupplicantError);
		
				// During ASSOCIATING the code saves the SSID, BSSID, RSSI, frequency, link speed,
				// hidden flag, capabilities and a start time as the currently associating network;
				// the disconnect branches below read that SSID back for analytics. Frequency stays
				// 0 below Lollipop, where WifiInfo.getFrequency is unavailable.
				if (eSupplicantState  == SupplicantState.ASSOCIATING & oWifiInfo != null & isEnabled) //Supplicant is ASSOCIATING. This is where we capture association signal of AP or Hidden SSID needs right before going ASSOCIATED
				{
					
					AccuRoamPreferences.setCurrentlyAssociatingSsid(oContext, strSsid);
					String strAssociatingBssid = oWifiInfo.getBSSID();
					AccuRoamPreferences.setCurrentlyAssociatingBssid(oContext, strAssociatingBssid);
					AccuRoamPreferences.setCurrentlyAssociatingRssi(oContext, oWifiInfo.getRssi());
					int Frequency = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Frequency = oWifiInfo.getFrequency();
					}
					AccuRoamPreferences.setCurrentlyAssociatingFrequency(oContext, Frequency);
					AccuRoamPreferences.setCurrentlyAssociatingLinkSpeed(oContext, oWifiInfo.getLinkSpeed());
					AccuRoamPreferences.setCurrentlyAssociatingIsHidden(oContext, oWifiInfo.getHiddenSSID());
					String strCapabilities = WifiUtils.getCapabilitiesForBssid(oWifiManager, oContext,  strAssociatingBssid);
					AccuRoamPreferences.setCurrentlyAssociatingCapabilities(oContext, strCapabilities);
					AccuRoamPreferences.setCurrentlyAssociatingStarttime(oContext, new Date().getTime()); //record starttime of associating state
				}
		
				// An authentication-error disconnect is the only case that yields
				// DISCONNECTED_AUTH_ERROR_WORK; when enabled, it also closes the analytics record
				// for the associating SSID as ASSOCIATION_FAILED.
				if (eSupplicantState  == SupplicantState.DISCONNECTED && iSupplicantError == WifiManager.ERROR_AUTHENTICATING)
				{
					eSupplicantWork = SupplicantWork.DISCONNECTED_AUTH_ERROR_WORK;
					if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Disconnected because Wi-Fi authentication failed");
					
					if (isEnabled) {
						ConnectionAnalytics.finaliseConnection(oContext, AccuRoamPreferences.getCurrentlyAssociatingSsid(oContext), WisprResult.ASSOCIATION_FAILED);
					}				
				}
				else if (eSupplicantState == SupplicantState.DISCONNECTED)
				{
					if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Disconnected for some reason other than auth failed");
					// Other disconnects create no work. They close the analytics record as
					// FAILED_OTHER only when an associating SSID was recorded.
					if (isEnabled && !AccuRoamPreferences.getCurrentlyAssociatingSsid(oContext).isEmpty()) {
						ConnectionAnalytics.finaliseConnection(oContext, AccuRoamPreferences.getCurrentlyAssociatingSsid(oContext), WisprResult.FAILED_OTHER);
					}					
				}
				else if (eSupplicantState == SupplicantState.COMPLETED)
				{
					eSupplicantWork = SupplicantWork.COMPLETED_WORK;
				}
				else if (eSupplicantState == SupplicantState.ASSOCIATED)
				{
					// ASSOCIATED only stores the SSID as last associated and ends handling.
					// processSupplicantStateChange later uses that stored SSID, not the one passed
					// in, when recording an authentication failure.
					AccuRoamPreferences.setLastAssociatedSsid(oContext, strSsid);
					return;
				}
		
				if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "OnSupplicantStateChangeReceiver: wt " + eSupplicantWork + " and ss " +  eSupplicantState + " and ssid " + strSsid + ", detailedSupplicantState:"+WifiInfo.getDetailedStateOf(eSupplicantState));
		
				// Only COMPLETED and authentication-error disconnects with a non-blank SSID go
				// further, and then only for SSIDs whose stored config uses EAP authentication.
				if (eSupplicantWork == null || StringUtils.isBlank(strSsid)) 
				{
					return;
				}
		
				//do work
				final SsidConfig oSsidConfig = WifiUtils.getSsidByName(oContext, strSsid);
				if (oSsidConfig == null || !oSsidConfig.isEapAuth()) 
				{
					return;
				}
		
				doEapWork(oContext, eSupplicantWork, strSsid);
				
				if (eSupplicantWork == SupplicantWork.DISCONNECTED_AUTH_ERROR_WORK)
				{
	
					
					// A ban time below 1 ms disables banning. For example, a value of 60000 bans
					// the SSID for 60000 ms after an authentication failure, while a COMPLETED
					// connection always unbans it.
					int iBanTimeMs = AccuRoamPreferences.getConfigInt(oContext, ConfigKey.CONFIG_AUTH_FAILED_BAN_INVALID_CREDENTIALS_NO_TIME);
					if (iBanTimeMs >= 1)
					{
						if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Will ban ssid " + oSsidConfig + " for " + iBanTimeMs + "ms");
						WifiUtils.banHotspotForMillis(oContext, strSsid, iBanTimeMs);
					}
				}
				else
				{
					if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Will unban ssid " + oSsidConfig);
					WifiUtils.unbanHotspot(oContext, strSsid);
				}
			}
		}
		catch (NullPointerException oException)
		{
			// A NullPointerException anywhere in the handling ends the call with only a debug log;
			// other exceptions are not caught here.
			if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Supplicant State Change, but got NullPointerException");
		}
	}

	/**
	 * Runs the EAP follow-up in order: resetEapFailed on the SSID info store, then the per-SSID
	 * pass/fail update, then the priority and removal recalculation. An empty getAllSsids list
	 * stops after the reset. A false result from processSupplicantStateChange stops before the
	 * recalculation, whose own result only selects the log message.
	 */
	private void doEapWork(Context context, SupplicantWork eSupplicantWork,
			  String supplicantSsidString)
	{
		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "doEapWork");
		
		SsidInfoDao ssidInfoDbManager = new SsidInfoDao(context);
		ssidInfoDbManager.resetEapFailed();
                                                  
		List<SsidConfig> profilesEap = null;
		profilesEap = WifiUtils.getAllSsids(context);
                                      
		if (profilesEap.isEmpty())
		{
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "No EAP Ssid's");
			return;
		}

		//OK we need to do some profile processing
		boolean processResult = processSupplicantStateChange(context, eSupplicantWork, supplicantSsidString);
		if (!processResult)
		{
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "No more processing");
			return;
		}

		processResult = processEapTreatmentChange(context);
		if (!processResult) {
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "No further wifi profiling required");
			return;
		}
		if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Further wifi profiling required");
		
		return;
	}

	/**
	 * PASS and FAIL say which way an SSID's EAP counters move; NO_RESULT means nothing is
	 * recorded.
	 */
	private enum ResultType {FAIL,PASS,NO_RESULT}

	/**
	 * Returns true to let doEapWork continue, including when there is nothing to record, and false
	 * for an unhandled work kind or a caught NullPointerException. A null work kind keeps
	 * NO_RESULT and returns true without touching storage.
	 */
	private boolean processSupplicantStateChange(Context context, SupplicantWork eSupplicantWork, String supplicantSsidString)
	{
		try
		{
			ResultType oResultType = ResultType.NO_RESULT;
			String strSsid = supplicantSsidString;
			if (eSupplicantWork != null) {                                                                                                                                           
				if (eSupplicantWork == SupplicantWork.COMPLETED_WORK)                                                                                                                   
				{                                                                                                                                                                    
					oResultType = ResultType.PASS;                                                                                                                                    
				}                                                                                                                                                                    
				else if (eSupplicantWork == SupplicantWork.DISCONNECTED_AUTH_ERROR_WORK)                                                                                               
				{                                                                                                                                                                    
					// For an authentication failure the SSID comes from the last associated SSID
					// in preferences rather than from the supplied one.
					strSsid = AccuRoamPreferences.getLastAssociatedSsid(context);                                                                                                     
					oResultType = ResultType.FAIL;                                                                                                                                    
				}                                                                                                                                                                    
				else                                                                                                                                                                     
				{                                                                                                                                                                    
					return false;                                                                                                                                                     
				}
			}
			if (StringUtils.isBlank(strSsid) || oResultType == ResultType.NO_RESULT) 
			{
				return true;
			}
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "processSupplicantStateChange: resultType: "+oResultType+", ssidString: "+strSsid);

			SsidInfoDao ssidInfoDbManager = new SsidInfoDao(context);
			SsidSetting oSsidSettingOri = ssidInfoDbManager.getBySsid(strSsid);
			SsidSetting oSsidSetting = oSsidSettingOri.copy(oSsidSettingOri);
			
			if (oSsidSetting == null)
			{
				return true;
			}
			
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "processSupplicantStateChange: processSupplicantStateChange: Before handling supplicant change ssid is "+oSsidSetting.getSsid());

			// Example: a FAIL on a setting with 2 consecutive EAP fails stores 3, marks it failed
			// and bumps the global fail count; a PASS resets the count to 0, clears the failed
			// flag and bumps the pass count.
			if (oResultType == ResultType.FAIL)
			{
				oSsidSetting.setEapConsecutiveFails(oSsidSetting.getEapConsecutiveFails()+1);
				AccuRoamPreferences.incrementEapFailCount(context);
				oSsidSetting.setEapFailed(true);
			}
			else
			{
				oSsidSetting.setEapConsecutiveFails(0);
				AccuRoamPreferences.incrementEapPassCount(context);
				oSsidSetting.setEapFailed(false);
			}
			// The setting is stored under its own SSID, and the debug log that follows reads it
			// back from the store.
			ssidInfoDbManager.updateBySsid(oSsidSetting.getSsid(), oSsidSetting);
			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "processSupplicantStateChange: processSupplicantStateChange: After handling supplicant change ssid is "+ssidInfoDbManager.getBySsid(oSsidSetting.getSsid()).toString());
			
			return true;
		}
		catch (NullPointerException ne)
		{
			ne.printStackTrace();
		}

		return false;
	}

	/**
	 * Collects changed SsidConfig objects in mapSsidConfigs, keyed by SSID, and returns true when
	 * at least one changed. The finally block writes them even when the try returns or a
	 * NullPointerException is caught, so changes made before an exception are still stored. An
	 * empty getAllSsids list returns false with nothing to write.
	 */
	private boolean processEapTreatmentChange(Context context)
	{
		SsidDao ssidDbManager = new SsidDao(context);
		SsidInfoDao ssidInfoDbManager = new SsidInfoDao(context);

		Map<String, SsidConfig> mapSsidConfigs = new HashMap<String, SsidConfig>();

    	List<SsidConfig> profilesEap = WifiUtils.getAllSsids(context);

		try
		{
			if (!profilesEap.isEmpty())
			{
				ConfigFlags.EapPriority eapPriority = ConfigFlags.getEapPriority();
				// With DONT_CREATE_THE_EAP_PROFILE every config with a non-blank SSID is marked
				// for removal, and only those not already marked are recorded as changed.
				if (eapPriority == ConfigFlags.EapPriority.DONT_CREATE_THE_EAP_PROFILE)
				{
					for (SsidConfig oSsidConfig : profilesEap)
					{
						if (StringUtils.isBlank(oSsidConfig.getSsid())) continue;

						SsidConfig oSsidConfigMap = resolveProfile(mapSsidConfigs, oSsidConfig);

						//mark the EAP profile for removal
						if (!oSsidConfigMap.isEapWifiConfigZap())
						{
							oSsidConfigMap.setEapWifiConfigZap(true);
							mapSsidConfigs.put(oSsidConfigMap.getSsid(), oSsidConfigMap);
						}
					}
				}
				else
				{
					// Otherwise each config gets its priority from WifiUtils.getEapPriority and
					// its removal flag from shouldRemoveEap. It is recorded only if one of them
					// differs from the current value.
					for (SsidConfig oSsidConfig : profilesEap)
					{
						if (StringUtils.isBlank(oSsidConfig.getSsid())) continue;

						SsidConfig oSsidConfigMap = resolveProfile(mapSsidConfigs, oSsidConfig);

						//update the priority if it changed
						final int priorityOld = oSsidConfigMap.getSsidPriority();
						final int priorityNew = WifiUtils.getEapPriority(oSsidConfigMap, ConfigFlags.getEapPriority());

						if (priorityNew != priorityOld)
						{
							oSsidConfigMap.setSsidPriority(priorityNew);
							mapSsidConfigs.put(oSsidConfigMap.getSsid(), oSsidConfigMap);
						}

						// Resolving again picks up any entry just recorded, so the removal check
						// sees the new priority.
						oSsidConfigMap = resolveProfile(mapSsidConfigs, oSsidConfig);

						//update the removal flag if it changed
						boolean zapOld = oSsidConfigMap.isEapWifiConfigZap();
						boolean zapNew = WifiUtils.shouldRemoveEap(oSsidConfigMap, ConfigFlags.getEapPriority());
						if (zapNew != zapOld)
						{
							oSsidConfigMap.setEapWifiConfigZap(zapNew);
							mapSsidConfigs.put(oSsidConfigMap.getSsid(), oSsidConfigMap);
						}
					}
				}

				// the changed settings are stored in the finally block
				return !mapSsidConfigs.isEmpty();
			}
		}
		catch (NullPointerException ne)
		{
			if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "NullPointerException");
			ne.printStackTrace();
		}
		finally {
			// Each recorded config is applied to the SsidSetting found by its SSID id, copying
			// only the priority and the removal flag. An entry whose lookup or copy throws is
			// printed and left out, and the rest are written together with insertAll.
			List<SsidSetting> ssidsToUpdate = new ArrayList<SsidSetting>();
			
			for (SsidConfig oSsidConfig : mapSsidConfigs.values())
			{
				try
				{
					if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "processEapTreatmentChange: Before handling supplicant change ssid is "+WifiUtils.getSsidByName(context, oSsidConfig.getSsid().toString()));
									
					SsidSetting oSsidInfoSetting = ssidInfoDbManager.getBySsidId(oSsidConfig.getSsidId());
					
					oSsidInfoSetting.setSsidPriority(oSsidConfig.getSsidPriority());
					oSsidInfoSetting.setEapWifiConfigZap(oSsidConfig.isEapWifiConfigZap());
					ssidsToUpdate.add(oSsidInfoSetting);
									
					if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "processEapTreatmentChange: After handling supplicant change ssid is "+WifiUtils.getSsidByName(context, oSsidConfig.getSsid().toString()));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			ssidInfoDbManager.insertAll(ssidsToUpdate);
		}

		// Reached only when the list was empty or a NullPointerException was caught.
		return false;
	}

	/**
	 * Returns the config already recorded for the same SSID when present, so a repeated SSID in
	 * the list builds on earlier changes. Otherwise it returns the list's own object, so the
	 * setters in the caller change that object in place.
	 */
	private SsidConfig resolveProfile(Map<String, SsidConfig> mapSsidConfigs, SsidConfig oSsidConfig)
	{
		SsidConfig oSsidConfigMap = mapSsidConfigs.containsKey(oSsidConfig.getSsid()) ?
				mapSsidConfigs.get(oSsidConfig.getSsid()) : oSsidConfig;
		return oSsidConfigMap;
	}

	/**
	 * handleIntent assigns DISCONNECTED_AUTH_ERROR_WORK and COMPLETED_WORK. The kind decides FAIL
	 * or PASS in processSupplicantStateChange, and ban or unban in handleIntent. Each constant
	 * carries a fixed integer code.
	 */
	public enum SupplicantWork
	{
		ASSOCIATED_WORK (0),
		DISCONNECTED_AUTH_ERROR_WORK (1),
		COMPLETED_WORK (2);

		private final int code;

		SupplicantWork(int iCode)
		{
			this.code = iCode;
		}
	}
}
