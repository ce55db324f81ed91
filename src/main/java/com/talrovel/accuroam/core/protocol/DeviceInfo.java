package com.talrovel.accuroam.core.protocol;

import android.content.Context;
import android.os.Build;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public abstract class DeviceInfo {

    /**
     * Get OS version
     *
     * @return string representing Android version
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get device model
     *
     * @return string representing device
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get branding id
     *
     * @param context Context
     * @return Branding id
     */
    public static String getBrandingId(Context context) {
        return AccuRoamPreferences.getString(
            context, "accurisClientBrandingId", "Vanilla");
    }

    /**
     * Get AccuRoam id
     *
     * @param context Context
     * @return AccuRoam id
     */
    public static String getAccuroamId(Context context) {
        return AccuRoamPreferences.getAppVersionName(context);
    }

    /**
     * Get user agent string
     *
     * @param context Context
     * @return String user agent as {Platform}:{OS Version}:{Device Model}:{Branding Id}:{AccuRoam Id}
     */
    public static String getUserAgent(Context context) {
        return ( getPlatformName()                      + ":" +
                 getOsVersion()                         + ":" +
                 getDeviceModel()                       + ":" +
                 getBrandingId(context)                 + ":" +
                 getAccuroamId(context) );
    }

    /**
     * Get platform name
     *
     * @return String "Android"
     */
    public static String getPlatformName() {
        return "Android";
    }

}
