package com.talrovel.accuroam.core.dao;

import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.entity.SsidHandling;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiUtils;

import java.util.ArrayList;
import java.util.List;

// Builds a list of ssid configs to apply to wifi, and checks ssid configs
// to see if they pass the various filters that the user specified

public final class NetworkFilter {
  private static final String TAG = AccuRoamPreferences.getTag(NetworkFilter.class);

  /**
   * ALWAYS_INCLUDE leaves the result unchanged for that filter, whatever the ssid's field holds.
   */
  public static enum FilterMode {
    ONLY_INCLUDE_IF_NO, // only include if the filter { field } is false 
    ONLY_INCLUDE_IF_YES, // only include if the filter { field } is true
    ALWAYS_INCLUDE; // always include - ie ignore this filter
  }
  
  /**
   * Only hidden SSIDs from SsidInfoDao become configs. A setting is skipped when it is null or
   * when its handling id has no ssid_handling row, so the result can be shorter than the input or
   * empty.
   */
  public static List<SsidConfig> buildNetworkList(Context context) {
    SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
    SsidHandlingDao ssidHandlingDao = new SsidHandlingDao(context);

    List<SsidConfig> ssidConfigs = new ArrayList<SsidConfig>();
    
    for(SsidSetting ssidSetting : ssidInfoDao.getHiddenSsids())
    {
      if(ssidSetting == null)
        continue;
      
      SsidHandling ssidHandling = ssidHandlingDao.findById(ssidSetting.getHandlingId());
      
      if(ssidHandling == null)
      {
        continue;
      }
      
      SsidConfig config = WifiUtils.createSsidConfig(context, ssidSetting, ssidHandling);
      
      ssidConfigs.add(config);
    }
    
    return ssidConfigs;
  }

  /**
   * A null ssid is never included. The EAP check sets the starting result and each later filter
   * can only clear it, so the ssid passes only if every filter accepts it.
   */
  public static boolean shouldInclude(SsidConfig ssid,
                                      FilterMode hFilterMode,
                                      FilterMode eapFilterMode,
                                      FilterMode wpaFilterMode,
                                      FilterMode wepFilterMode,
                                      FilterMode category) {
    if(ssid == null)
      return false;
    
    boolean rv;

    if(ssid.isEapAuth())
      rv = eapFilterMode != FilterMode.ONLY_INCLUDE_IF_NO; // !( == true && mode.no )
    else
      rv = eapFilterMode != FilterMode.ONLY_INCLUDE_IF_YES; // !( == false && mode.yes )
    
    // A hotspot category of exactly 1 counts as yes for the category filter; any other value
    // counts as no.
    if(ssid.getHotspotCategory() == 1)
    {
      if(category == FilterMode.ONLY_INCLUDE_IF_NO)
          rv = false;
    }
    else if(category == FilterMode.ONLY_INCLUDE_IF_YES)
         rv = false;
 
    if(ssid.isHidden())
    {
      if(hFilterMode == FilterMode.ONLY_INCLUDE_IF_NO) // ( == true && mode.no )
        rv = false;
    }
    else if(hFilterMode == FilterMode.ONLY_INCLUDE_IF_YES) // ( == false && mode.yes )
      rv = false;

    if(ssid.isWpaPsk())
    {
      if(wpaFilterMode == FilterMode.ONLY_INCLUDE_IF_NO) // ( == true && mode.no )
        rv = false;
    }
    else if(wpaFilterMode == FilterMode.ONLY_INCLUDE_IF_YES) // ( == false && mode.yes )
      rv = false;

    if(ssid.isWep())
    {
      if(wepFilterMode == FilterMode.ONLY_INCLUDE_IF_NO) // ( == true && mode.no )
        rv = false;
    }
    else if(wepFilterMode == FilterMode.ONLY_INCLUDE_IF_YES) // ( == false && mode.yes )
      rv = false;

    if(AppLog.debugEnabled)
      AppLog.logDebug(TAG, "SSID: " + ssid.toString() + " return: " + rv + " for hidden: " + hFilterMode + " and eap: " + eapFilterMode
          + " for wpa-psk: " + wpaFilterMode + " for wep: " + wepFilterMode);
    
    return rv;
  }  
}
