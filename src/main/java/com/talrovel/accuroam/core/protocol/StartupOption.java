/*
 * Derives the startup option from one stored int preference.
 */
package com.talrovel.accuroam.core.protocol;

import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public enum StartupOption {

    AUTO,
    ASK,
    NEVER;

    public static final StartupOption DEFAULT_OPTION = StartupOption.ASK;

    public static StartupOption getStartupOption(Context context) {
        StartupOption defaultStartupOption = DEFAULT_OPTION;
                
        // A missing preference reads as 0.
        int startup = AccuRoamPreferences.getInt(context, 
            "config_default_wifi_startup_option", 0);
                
        // Only the value 1 gives AUTO. Every other value gives ASK, so getStartupOption never
        // returns NEVER.
        if (startup == 1) {
            defaultStartupOption = StartupOption.AUTO;  //force automatic mode
        }
        
        return defaultStartupOption;
    }

}
