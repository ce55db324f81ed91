/*
 * Reads subscriber, SIM-serial, device and line numbers from the Android TelephonyManager, lets
 * preference overrides take precedence, checks for a swapped SIM and turns the stored registration
 * data into lists of NetworkProfile login credentials. getCredentials is the main path. It first
 * runs verifySim2, which compares the SIM serial with the "lastUccid" preference, or on CDMA
 * phones the SIM state with the in-memory mLastSimState, and on a mismatch may call purgeUserData.
 * It then picks static credentials or builds registered ones from the server public key, the
 * "working_uuid" and "working_username" preferences and the login counter. purgeUserData resets
 * those preferences and deletes the key files that getCredentials opens, so the registered path
 * fails after a purge until those files are written again. The remaining methods log phone state,
 * test IMSI prefixes and remove or re-enable configured Wi-Fi networks.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.protocol.DeviceInfo;
import com.talrovel.accuroam.core.protocol.NetworkProfile;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.service.ServiceMessageException;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.accuroam.core.exception.AccuroamException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds only static helpers and one piece of static state, the last CDMA SIM state, which lives in
 * memory and so starts again at -1 whenever the class is loaded.
 */
public class SimCredentials {

    private static final String logTag = AccuRoamPreferences.getTag(SimCredentials.class);

    // -1 until a SIM state has been seen
    private static int mLastSimState = -1;

    /**
     * Gets the IMSI from the phone.
     * A configured IMSI takes precedence; if the phone has none, a manually saved IMSI is used.
     *
     * @return The IMSI of the phone
     */
    public static String getImsi(Context context, boolean verify) {

        String imsi;

        // The "config_override_imsi" preference is read first, and any non-empty value is returned
        // before the TelephonyManager is touched, so no telephony access is needed in that case.
        imsi = getConfiguredImsi(context);
        if (!imsi.isEmpty())
            return imsi;

        imsi = "";

        // Any exception here, such as a missing telephony permission, returns the empty string at
        // once, so the manual IMSI fallback below is only reached when the telephony call succeeds
        // but yields null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager.getPhoneType() == 2 && telephonyManager.getSimState() == 0)
                imsi = telephonyManager.getDeviceId();
            imsi = telephonyManager.getSubscriberId();

        } catch (Exception e) {
            return imsi;
        }

        // A null subscriber ID falls back to the IMSI saved through RegistrationService; if that
        // lookup throws, null is returned, so callers must accept "", null or a real IMSI.
        if (imsi == null) {
            try {
                imsi = RegistrationService.getManualImsi(context);
            } catch (Exception e) {
                // Cant do anymore here
            }
        }

        return imsi;
    }

    /**
     * Returns the SIM serial that verifyUccid compares with the stored "lastUccid", or "" when the
     * telephony call throws; the phone can still report null, which verifyUccid treats the same as
     * an empty serial.
     */
    public static String getSimSerial(Context context, boolean verify) {

        String sim = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getPhoneType() == 2 && telephonyManager.getSimState() == 0)
                sim = telephonyManager.getDeviceId();
            sim = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
        }

        return sim;
    }

    /**
     * Reads the device ID directly; a failure such as a missing permission yields "", while a
     * device that reports no ID yields null.
     */
    public static String getImei(Context context) {

        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }

        return imei;
    }

    public static String getMsisdn(Context context) {
        // The "config_override_msisdn" preference wins over the phone's line number, in the same
        // way getImsi prefers its override.
        String msisdn = getConfiguredMsisdn(context);
        if (!msisdn.isEmpty())
            return msisdn;

        msisdn = "";
        // Any exception from the TelephonyManager or from the manual lookup leaves the result as
        // the empty string set just above.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A leading + is dropped, e.g. +123 becomes 123. An empty or null number falls back to
            // the manual MSISDN.
            String line1Number = telephonyManager.getLine1Number();
            msisdn = !StringUtils.isNullOrEmpty(line1Number) ? (line1Number.startsWith("+") ? line1Number.substring(1) : line1Number) : RegistrationService.getManualMsisdn(context);

        } catch (Exception e) {
        }


        if (AppLog.debugEnabled) {
            AppLog.logDebug(logTag, "msisdn is " + msisdn);
        }

        return msisdn;
    }

    /**
     * Both override readers default to "", which callers test with isEmpty to decide whether an
     * override is set.
     */
    public static String getConfiguredMsisdn(Context ctx) {
        return AccuRoamPreferences.getString(ctx, "config_override_msisdn", "");
    }

    public static String getConfiguredImsi(Context ctx) {
        return AccuRoamPreferences.getString(ctx, "config_override_imsi", "");
    }

    /**
     * Runs the SIM-swap check used by getCredentials. It returns quietly for SIM-free builds, when
     * SIM swaps are ignored, or when registration isn't required. Otherwise a missing serial
     * throws ServiceException, and a detected swap throws ServiceMessageException, after purging
     * user data only when shouldPurgeData is set.
     */
    public static void verifySim2(Context context, boolean shouldPurgeData) throws ServiceException, ServiceMessageException {
        boolean isSimFree = FeatureFlags.isSimFree(context);
        if (isSimFree) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "SimFree build, not running verifySim().");
            }
            return;
        }
        if (AccuRoamPreferences.isIgnoreSimSwap(context)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "Set to ignore SIM swap, not running verifySim().");
            }
            return;
        }
        if (!AccuRoamPreferences.isRegistrationRequired(context)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "Not required to be registered, so not running verifySim().");
            }
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        int phoneType = telephonyManager.getPhoneType();
        if (AppLog.infoEnabled) {
            AppLog.logInfo(logTag, "Phone type is " + phoneType + ",SIM state is " + simState);
        }

        // The serial check is skipped only for a CDMA phone whose SIM state is unknown, because
        // that phone is tracked by state in the block below. A non-empty configured IMSI also
        // skips it, so a hardcoded identity is kept across SIM changes.
        if (phoneType != TelephonyManager.PHONE_TYPE_CDMA ||
                simState != TelephonyManager.SIM_STATE_UNKNOWN) {

            String configuredImsi = getConfiguredImsi(context);
            if (configuredImsi.isEmpty()) {
                String simSerial = getSimSerial(context, false);
                verifyUccid(context, simSerial, shouldPurgeData);
            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(logTag, "Ignoring bad sim state cos IMSi is hardcoded for this build");
                }
            }
        }

        // On CDMA phones a change of SIM state between calls counts as a swap. The first call only
        // records its state. If a later call sees a different state, the new state is stored
        // before the exception is thrown, so the next call with that same state passes. The
        // exception is thrown whether or not data is purged.
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            if (mLastSimState != -1 && mLastSimState != simState) {
                int previousSimState = mLastSimState;
                mLastSimState = simState;

                if (shouldPurgeData) {
                    purgeUserData(context);
                }

                throw new ServiceMessageException("Current sim state (" + simState + ") is different that previous sim state " + "(" + previousSimState + "); on CDMA phones will act like IMSI was changed.");
            }

            mLastSimState = simState;
        }

    }

    /**
     * Records the current serial as the reference for verifyUccid; a null or empty serial is
     * stored as it is, and verifyUccid treats an empty stored value as a first run.
     */
    public static void storeLastUccid(Context context) {
        String currentUccid = getSimSerial(context, false);
        AccuRoamPreferences.setString(context, "lastUccid", currentUccid);

    }

    /**
     * Compares the current serial with the stored one. A missing current serial calls
     * logoutFromWisp and throws ServiceException. A missing stored value is filled in and
     * accepted. A different value logs out and throws ServiceMessageException.
     */
    private static void verifyUccid(Context context, String newSimSerial, boolean force) throws ServiceException, ServiceMessageException {
        if (StringUtils.isNullOrEmpty(newSimSerial)) {
            //nothing we can do, but log out
            WifiUtils.logoutFromWisp(context, true, 0);
            throw new ServiceException("IMSI not available, maybe SIM card is not present?");
        }

        String lastUccid = AccuRoamPreferences.getStringOrNull(context, "lastUccid");
        if (AppLog.debugEnabled) {
            AppLog.logDebug(logTag, "Old uccid: " + lastUccid + " new uccid: " + newSimSerial);
        }

        if (StringUtils.isNullOrEmpty(lastUccid)) {
            //If first time, store current one and return
            AccuRoamPreferences.setString(context, "lastUccid", newSimSerial);
            return;
        }


        // User data are purged and the new serial stored only when force is set. Without force the
        // old serial remains, so every later call keeps throwing until storeLastUccid or a forced
        // call replaces it. Example: stored "A", current "B", force false gives a logout and an
        // exception, and the stored value stays "A".
        if (!newSimSerial.equals(lastUccid)) {
            WifiUtils.logoutFromWisp(context, true, 0);
            if (force) {
                purgeUserData(context);
                AccuRoamPreferences.setString(context, "lastUccid", newSimSerial);


            }
            throw new ServiceMessageException("Old uccid: " + lastUccid + " new uccid: " + newSimSerial);
        }

    }

    /**
     * Removes at most one configured Wi-Fi network that counts as managed, then reconnects if that
     * network was the current one. It returns quietly when either the Wi-Fi state or the change
     * permission is missing, or when no networks are configured.
     */
    public static void removeCurrentWifiNetwork(Context context, boolean removeUnavailable) {

        if (!WifiUtils.hasWifiStatePermission(context) || !WifiUtils.hasChangeWifiPermission(context)) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(logTag, "User must have removed Wi-Fi permissions");
            }
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();

        if (configuredList == null || configuredList.isEmpty()) {
            return;
        }

        Iterator<WifiConfiguration> i = configuredList.iterator();
        boolean didResetCurrentNetwork = false;

        while (i.hasNext()) {
            WifiConfiguration wifiConfig = i.next();
            SsidConfig ssidConfig = WifiUtils.getSsidByName(context, com.talrovel.client.ptesting.WifiUtils.stripQuotes(wifiConfig.SSID));

            // A network counts as managed when its configuration passes isSecureConfiguration, or
            // when the SsidConfig found for its SSID after stripQuotes is enabled, auto-connect or
            // EAP-enabled.
            boolean managedNetwork = WifiUtils.isSecureConfiguration(wifiConfig);

            if (!managedNetwork) {
                managedNetwork = WifiUtils.isSsidEnabled(ssidConfig) ||
                        WifiUtils.isSsidAutoConnect(ssidConfig) ||
                        WifiUtils.isSsidEapEnabled(ssidConfig);
            }

            if (managedNetwork) {

                int ssidState = GeoClusters.getSsidState(context, com.talrovel.client.ptesting.WifiUtils.stripQuotes(wifiConfig.SSID));
                // The SSID state is a bit set: bit value 1 sets ssidAvailable and bit value 2 sets
                // ssidBlacklisted. Example: state 3 sets both, so the network is removed even when
                // removeUnavailable is false. State 2 lacks bit 1, so that network is kept
                // whatever the flags are.
                boolean ssidAvailable = (ssidState & 1) == 1;
                boolean ssidBlacklisted = (ssidState & 2) == 2;

                if (ssidAvailable && (removeUnavailable || ssidBlacklisted)) {

                    WifiUtils.removeNetwork(wifiManager, context, wifiConfig.networkId);

                    if (wifiConfig.status == WifiConfiguration.Status.CURRENT)
                        didResetCurrentNetwork = true;
                    // The loop stops after the first removal, so one call removes one network at
                    // most even when several match.
                    break;
                }
            }
        }

        // A reconnect is only requested when the removed network had CURRENT status, so removing
        // an idle saved network leaves the active connection alone.
        if (didResetCurrentNetwork) {
            WifiUtils.reconnectWifi(wifiManager, context);

            if (AppLog.infoEnabled) {
                AppLog.logInfo(logTag, "We are removing current network and reconnecting.");
            }
        }

    }

    /**
     * Calls enableNetworkOrSilentlyFail for each configured network whose status is DISABLED. Only
     * the Wi-Fi state permission is checked, and a null configured list makes the method do
     * nothing.
     */
    public static void disableCurrentWifiNetwork(Context context) {
        if (!WifiUtils.hasWifiStatePermission(context)) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(logTag, "User must have removed Wi-Fi permissions");
            }
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();

        if (configuredList == null)
            return;

        Iterator<WifiConfiguration> i = configuredList.iterator();


        while (i.hasNext()) {
            WifiConfiguration wifiConfig = i.next();
            if (wifiConfig.status == WifiConfiguration.Status.DISABLED)
                WifiUtils.enableNetworkOrSilentlyFail(wifiManager, wifiConfig.networkId, false, false);
        }
    }

    /**
     * Deletes a file from the app's private storage and only logs the outcome, so a missing file
     * does not stop the purge.
     */
    private static void deleteAppFile(Context context, String filename) {
        if (context.deleteFile(filename)) {
            if (AppLog.infoEnabled) {
                AppLog.logInfo(logTag, "File: " + filename + " deleted!");
            }
        } else {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "Can't delete file: " + filename);
            }
        }
    }

    /**
     * Clears the registration state and key files, logs out and removes the managed Wi-Fi networks.
     *
     * @param context
     */
    public static void purgeUserData(Context context) {

        if (AppLog.infoEnabled) {
            AppLog.logInfo(logTag, "Purging user data!!!!!");
        }

        //force re-registration next time we're called
        AccuRoamPreferences.setBoolean(context, "registered", false);
        AccuRoamPreferences.setBoolean(context, "registering", false);
        AccuRoamPreferences.setBoolean(context, "showInternetConnectionStatus", false);

        // Clearing "working_uuid" and "working_username" removes the identity that
        // buildCredentials encrypts and prefixes, and the login counter restarts at 1 rather than
        // 0.
        AccuRoamPreferences.setString(context, "working_uuid", null);
        AccuRoamPreferences.setString(context, "working_username", null);
        AccuRoamPreferences.setWisprLoginCounter(context, 1L);
        AccuRoamPreferences.setBoolean(context, "locationProviderSkipped", false);
        AccuRoamPreferences.setBoolean(context, "gpsProviderSkipped", false);
        AccuRoamPreferences.setBoolean(context, "usageMeterEnabled", false);
        AccuRoamPreferences.setInt(context, "billing_day", -1);


        // getCredentials opens "server_public.key" and "my_private.key" on its registered path.
        // Until they exist again it fails there with an IllegalStateException that wraps the
        // FileNotFoundException.
        deleteAppFile(context, "my_private.key");
        deleteAppFile(context, "my_public.key");
        deleteAppFile(context, "server_public.key");

        WifiUtils.logoutFromWisp(context, true, 0);
        // removeUnavailable is passed as true, so any managed network with the available bit is
        // removed, not only one with the blacklisted bit, and still only one network per call.
        removeCurrentWifiNetwork(context, true);
    }

    /**
     * Any non-zero AIRPLANE_MODE_ON value counts as on, and a missing setting defaults to 0, which
     * counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns before reading the version when info logging is off, so DeviceInfo is only queried
     * when the line will actually be written.
     */
    public static void logClientInfo(Context context) {
        if (!AppLog.infoEnabled) {
            return;
        }

        String accuroamVersion = DeviceInfo.getAccuroamId(context);
        AppLog.logInfo(logTag, "Client version is " + accuroamVersion + " running on " + android.os.Build.MODEL + " (by " + Build.MANUFACTURER + ") with Android OS " + android.os.Build.VERSION.RELEASE);
    }

    /**
     * Logs one summary line with the phone type, network type, SIM state, airplane mode, IMSI and
     * IMEI; SIM-free builds skip it entirely.
     */
    public static void logNetworkInfo2(Context context) {
        boolean isSimFree = FeatureFlags.isSimFree(context);
        if (isSimFree) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "SimFree build, not running logNetworkInfo().");
            }
            return;
        }
        try {
            String phoneType = getPhoneTypeName(context);
            String networkType = getNetworkTypeName(context);
            String simState = getSimStateName(context);
            boolean isFLightMode = isAirplaneModeOn(context);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String imsi;
            // A SecurityException from either ID read is replaced by a fixed message so the other
            // fields are still logged, and a null ID is shown as "unavailable". Any other
            // exception drops the whole line and logs the error instead.
            try {
                imsi = telephonyManager.getSubscriberId();
            } catch (SecurityException e) {
                imsi = "Not available due to permissions not granted";
            }

            String imei;
            try {
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                imei = "Not available due to permissions not granted";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Phone/Network info:");
            sb.append(" phoneType = " + phoneType);
            sb.append(", networkType = " + networkType);
            sb.append(", simState = " + simState);
            sb.append(", isFLightMode = " + isFLightMode);
            sb.append(", imsi = " + (imsi == null ? "unavailable" : imsi));
            sb.append(", imei/meid = " + (imei == null ? "unavailable" : imei));

            if (AppLog.infoEnabled) {
                AppLog.logInfo(logTag, sb.toString());
            }
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, e.getMessage(), e);
            }
        }
    }

    /**
     * Tests whether the phone's subscriber ID starts with compareImsi after any leading '+'
     * characters are stripped. VM test builds always pass, and a null ID or a telephony failure
     * gives false. Example: "+31012345" tested against "310" is stripped to "31012345" and returns
     * true.
     */
    public static boolean imsiStartsWith(Context context, String compareImsi) {
        boolean isVmTestBuild = FeatureFlags.isVmTestBuild(context);
        if (isVmTestBuild) {
            return true;
        }
        String subscriberId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();

            if (subscriberId != null) {
                try {
                    // An empty subscriber ID makes charAt throw. The exception is only logged, and
                    // startsWith still runs on the empty string, which matches only an empty
                    // compareImsi.
                    while (subscriberId.charAt(0) == '+')
                        subscriberId = subscriberId.substring(1);
                } catch (Exception e) {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(logTag, "Error parsing IMSI: " + e.getMessage());
                    }
                }

                // A null compareImsi throws inside startsWith, and the outer catch turns that into
                // false.
                return subscriberId.startsWith(compareImsi);
            }

            return false;

        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "Could not access TelephonyManager.");
            }
            return false;
        }
    }

    /**
     * Runs the same prefix test as imsiStartsWith, but when isImsiPrefixCheckEnabled is off any
     * non-null subscriber ID passes; a null ID or a telephony failure still returns false.
     */
    public static boolean checkImsiPrefix(Context context, String compareImsi) {
        boolean isVmTestBuild = FeatureFlags.isVmTestBuild(context);
        if (isVmTestBuild) {
            return true;
        }
        String subscriberId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();

            if (subscriberId != null) {
                try {
                    while (subscriberId.charAt(0) == '+')
                        subscriberId = subscriberId.substring(1);
                } catch (Exception e) {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(logTag, "Error parsing IMSI: " + e.getMessage());
                    }
                }
                if (FeatureFlags.isImsiPrefixCheckEnabled(context)) {
                    return subscriberId.startsWith(compareImsi);
                } else {
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "Could not access TelephonyManager.");
            }
            return false;
        }
    }

    /**
     * Maps the current network type to a label and appends the numeric code in parentheses.
     * Example: code 0 gives "NETWORK_TYPE_UNKNOWN(0)", and an unlisted code n gives "UNKNOWN(n)".
     * A telephony failure keeps the initial "UNKOWN" label and code 0, giving "UNKOWN(0)".
     */
    private static String getNetworkTypeName(Context context) {
        String networkTypeName = "UNKOWN";
        int networkType = 0;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkType = telephonyManager.getNetworkType();

            networkTypeName = "UNKOWN(" + networkType + ")";


            switch (networkType) {

                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeName = "NETWORK_TYPE_GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeName = "NETWORK_TYPE_EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeName = "NETWORK_TYPE_UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeName = "NETWORK_TYPE_CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeName = "NETWORK_TYPE_EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeName = "NETWORK_TYPE_EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeName = "NETWORK_TYPE_1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeName = "NETWORK_TYPE_HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeName = "NETWORK_TYPE_HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeName = "NETWORK_TYPE_HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeName = "NETWORK_TYPE_IDEN";
                    break;
                case 0:
                    networkTypeName = "NETWORK_TYPE_UNKNOWN";
                    break;
                default:
                    networkTypeName = "UNKNOWN";
            }
        } catch (Exception e) {
        }

        return networkTypeName + "(" + networkType + ")";
    }

    /**
     * Labels the phone type with the same scheme as getNetworkTypeName, so an unlisted type n
     * gives "UNKNOWN(n)" and a telephony failure gives "UNKOWN(0)".
     */
    private static String getPhoneTypeName(Context context) {
        String phoneTypeName = "UNKOWN";
        int phoneType = 0;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = telephonyManager.getPhoneType();

            phoneTypeName = "UNKOWN(" + phoneType + ")";

            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneTypeName = "PHONE_TYPE_NONE";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneTypeName = "PHONE_TYPE_GSM";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneTypeName = "PHONE_TYPE_CDMA";
                    break;
                default:
                    phoneTypeName = "UNKNOWN";
            }
        } catch (Exception e) {
        }

        return phoneTypeName + "(" + phoneType + ")";
    }

    /**
     * Labels the SIM state with the same scheme. Case 0 is named SIM_STATE_UNKNOWN, an unlisted
     * state n gives "UNKNOWN(n)", and a failure gives "UNKOWN(0)".
     */
    private static String getSimStateName(Context context) {
        String simStateName = "UNKOWN";
        int simState = 0;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simState = telephonyManager.getSimState();

            simStateName = "UNKOWN(" + simState + ")";

            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    simStateName = "SIM_STATE_ABSENT";
                    break;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    simStateName = "SIM_STATE_NETWORK_LOCKED";
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    simStateName = "SIM_STATE_PIN_REQUIRED";
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    simStateName = "SIM_STATE_PUK_REQUIRED";
                    break;
                case TelephonyManager.SIM_STATE_READY:
                    simStateName = "SIM_STATE_READY";
                    break;
                case 0:
                    simStateName = "SIM_STATE_UNKNOWN";
                    break;
                default:
                    simStateName = "UNKNOWN";
            }
        } catch (Exception e) {
        }

        return simStateName + "(" + simState + ")";
    }

    /**
     * Builds the login credentials for the given SSID configuration.
     *
     * @throws AccuroamException
     */
    public static List<NetworkProfile> getCredentials(Context context, SsidConfig ssidConfig, boolean requiresEncryption, boolean requestOnly)
            throws ServiceException, ServiceMessageException, AccuroamException {
        // The SIM-swap check runs first, with purging enabled, so a detected swap throws before
        // any credentials are built. It is skipped for SIM-free builds, PIN registration, or when
        // SIM swaps are ignored.
        try {

            Boolean withPin = AccuRoamPreferences.usesPinRegistration(context);

            boolean isSimFree = FeatureFlags.isSimFree(context);

            if (!isSimFree && !withPin && !AccuRoamPreferences.isIgnoreSimSwap(context))
                verifySim2(context, true);

            // Static credentials win when they are allowed and use the stored realm. When
            // registration isn't required they are used with an empty realm. Neither of these
            // paths opens the key files.
            if (FeatureFlags.isStaticUsernamePasswordAllowed(context)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(logTag, "Using static uname/p");
                }
                return buildStaticCredentials(context, getRealm(context), ssidConfig);
            }
            if (!AccuRoamPreferences.isRegistrationRequired(context)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(logTag, "Registration not required - Using static uname/p");
                }
                return buildStaticCredentials(context, "", ssidConfig);
            }

            // Use key encryption
            PublicKey pub = KeyPairStorage.decodeKeyPair(context.openFileInput("server_public.key"), context.openFileInput("my_private.key")).getPublic();
            // The prefix and realm come from the registration preferences, with config fallbacks,
            // and either may be null. buildCredentials replaces the prefix with the SsidConfig's
            // routing prefix whenever a config is given.
            String prefix = getLoginPrefix(context);
            String realm = getRealm(context);
            return buildCredentials(context, pub, prefix, realm, ssidConfig, requiresEncryption, requestOnly);

        } catch (ServiceException e) {
            throw e;
        } catch (ServiceMessageException e) {
            throw e;
        } catch (AccuroamException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "UsernamePasswordNotSetException during credentials generation", e);
            }
            throw e;
        } catch (FileNotFoundException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "FileNotFoundException during credentials generation", e);
            }
            throw new IllegalStateException("Can't generate username or password", e);
        } catch (IOException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "IOException during credentials generation", e);
            }
            throw new IllegalStateException("Can't generate username or password", e);
        } catch (NoSuchAlgorithmException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "NoSuchAlgorithmException during credentials generation", e);
            }
            throw new IllegalStateException("Can't generate username or password", e);
        } catch (InvalidKeySpecException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "InvalidKeySpecException during credentials generation", e);
            }
            throw new IllegalStateException("Can't generate username or password", e);
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(logTag, "General exception during credentials generation", e);
            }
            throw new IllegalStateException("Can't generate username or password", e);
        }
    }

    private static List<NetworkProfile> buildStaticCredentials(Context context, String realm, SsidConfig ssidConfig) throws AccuroamException {
        List<NetworkProfile> result = new ArrayList<>();

        String tmpStr = AccuRoamPreferences.getStaticUsername(context);
        // tmpStr holds the static username and login the password; the profile receives the full
        // login name first and the password second.
        String login = AccuRoamPreferences.getStaticPassword(context);
        if (StringUtils.isNullOrEmpty(tmpStr) || StringUtils.isNullOrEmpty(login)) {
            throw new AccuroamException("Static username and or password not set");
        }

        if (ssidConfig != null && (!StringUtils.isNullOrEmpty(ssidConfig.getRoutingPrefix()) || !StringUtils.isNullOrEmpty(ssidConfig
                .getRealm()))) {
            tmpStr = ssidConfig.getRoutingPrefix() + tmpStr;
            realm = StringUtils.isNullOrEmpty(ssidConfig.getRealm()) ? realm : ssidConfig.getRealm().equals(
                    "-1") ? "" : ssidConfig.getRealm();
        }

        String login2 = tmpStr + realm;
        if (AppLog.debugEnabled) {
            AppLog.logDebug(logTag, " Using static username and password");
        }
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(logTag, "Login details: Using static username/realm " + AppLog.sanitize(tmpStr) + " - " +
                    "not " + "printing" + " " + "passwd");
        }
        result.add(new NetworkProfile(login2, login, "", false, tmpStr, realm));
        return result;
    }

    /**
     * Builds the registered-identity profiles; the static branch repeats buildStaticCredentials.
     * Otherwise the password is the checksum from encryptIdentity over "working_uuid", shared by
     * every profile, and the username is the build code followed by "working_username". Example:
     * build code "X" and working username "u1" give "Xu1".
     */
    private static List<NetworkProfile> buildCredentials(Context context, PublicKey pub, String prefix, String realm, SsidConfig ssidConfig, boolean production, boolean requestOnly)
            throws AccuroamException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String tmpStr = "";

        List<NetworkProfile> result = new ArrayList<NetworkProfile>();

        if (FeatureFlags.isStaticUsernamePasswordAllowed(context)) {
            tmpStr = AccuRoamPreferences.getStaticUsername(context);
            String login = AccuRoamPreferences.getStaticPassword(context);
            if (StringUtils.isNullOrEmpty(tmpStr) || StringUtils.isNullOrEmpty(login)) {
                throw new AccuroamException("Static username and or password not set");
            }

            if (ssidConfig != null && (!StringUtils.isNullOrEmpty(ssidConfig.getRoutingPrefix()) || !StringUtils.isNullOrEmpty(ssidConfig.getRealm()))) {
                tmpStr = ssidConfig.getRoutingPrefix() + tmpStr;
                realm = StringUtils.isNullOrEmpty(ssidConfig.getRealm()) ? realm : ssidConfig.getRealm().equals("-1") ? "" : ssidConfig.getRealm();
            }

            String login2 = tmpStr + realm;
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, " Using static username and password");
            }
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(logTag, "Login details: Using static username/realm " + AppLog.sanitize(tmpStr) + " - not printing passwd");
            }
            result.add(new NetworkProfile(login2, login, "", false, tmpStr, realm));
            return result;

        } else {
            // A stored "password_hash_size" below 8 is raised to 8 inside encryptIdentity; without
            // a stored value 8 is used, which gives a 10-byte result and a 16-character checksum.
            int passwordHashSize = AccuRoamPreferences.getInt(context, "password_hash_size", 8);

            String uuid = AccuRoamPreferences.getString(context, "working_uuid", null);
            String encrypted = encryptIdentity(context, pub, uuid, passwordHashSize, requestOnly);

            String username_uuid = AccuRoamPreferences.getString(context, "working_username", null);

            if (AppLog.debugEnabled) {
                try {
                    ContextLog.logDebug(context, logTag, "Auth Ssid is " + ssidConfig.getSsid());
                } catch (NullPointerException ex) {
                    ContextLog.logDebug(context, logTag, "Auth Ssid is not set ");
                }
            }

            // production carries getCredentials' requiresEncryption flag and only changes the code
            // when "is_dts_build" is set, where it selects "P" or "D".
            String build = getBuildCode(context, production);
            String username = build + username_uuid;

            long wisprLoginCounter = AccuRoamPreferences.getWisprLoginCounter(context);

            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag
                        , "Login details: " + AppLog.sanitize(wisprLoginCounter + " " + uuid));
            }

            boolean ignoreInRedirect = false;
            String userAgent = "";
            // With an SsidConfig, its routing prefix replaces the getLoginPrefix value even when
            // that prefix is empty or null, and each realm entry yields its own profile. Example
            // with entry realm "R1/", username "Xu1" and default realm "@d": identity "-1" gives
            // "R1/Xu1", an empty identity gives "R1/Xu1@d", and identity "@e" gives "R1/Xu1@e".
            if (ssidConfig != null) {
                prefix = ssidConfig.getRoutingPrefix();
                userAgent = ssidConfig.getUserAgent();
                ignoreInRedirect = ssidConfig.isIgnoreWispInRedirect();

                List<SsidConfig.RealmEntry> realmList = ssidConfig.getRealms();

                if (realmList != null) {
                    for (SsidConfig.RealmEntry realmEntry : realmList) {
                        String tempRealm = resolveOverride(realm, realmEntry.getIdentity());

                        String login = assembleLogin(username, tempRealm, realmEntry.getRealm());
                        result.add(new NetworkProfile(realmEntry.getRealm(), login, encrypted, userAgent, ignoreInRedirect, realmEntry.getRealm() + username, tempRealm));
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(logTag, "Appending login details: " + AppLog.sanitize(login));
                        }
                    }
                }
            }
            // When there is no SsidConfig, no realm list or an empty one, a single profile is
            // built from the prefix and realm. Example: prefix "P/", username "Xu1" and realm "@d"
            // give "P/Xu1@d".
            if (result.isEmpty()) {
                String login = assembleLogin(username, realm, prefix);
                result.add(new NetworkProfile(prefix, login, encrypted, userAgent, ignoreInRedirect, username, realm));
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(logTag, "Defaulting to login details: " + AppLog.sanitize(login));
                }
            }
            return result;

        }

    }

    /**
     * "-1" clears the value, an empty override keeps the local value, and any other value replaces
     * it.
     */
    private static String resolveOverride(String local, String override) {

        if (override.equals("-1"))
            return "";
        if (StringUtils.isNullOrEmpty(override))
            return local;

        return override;

    }

    /**
     * Joins the parts as realm + username + temp. Callers pass the routing prefix or entry realm
     * as realm, so it comes first, and the resolved realm as temp, so it comes last.
     */
    private static String assembleLogin(String username, String temp, String realm) {
        return realm + username + temp;
    }


    /**
     * Encrypts the login counter and uuid with the given key and builds a checksum from the SHA-1 hash of the result.
     *
     * @param client_key
     * @param username   The username_uuid (note not full username)
     * @return the checksum, base64 encoded
     */
    public static String encryptIdentity(Context context, PublicKey client_key, String username, int passwordHashSize, boolean requestOnly) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher;
        // With no padding the RSA step is deterministic, so the checksum changes only when the
        // counter, the uuid or the key changes.
        cipher = Cipher.getInstance("RSA/NONE/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, client_key);

        long wisprLoginCounter = 0;

        // With requestOnly set, the counter is taken as 0, so both the encrypted text and the two
        // counter bytes in the result use 0 instead of the stored count.
        if (!requestOnly) {
            wisprLoginCounter = AccuRoamPreferences.getWisprLoginCounter(context);
        }

        // Example: counter 5 and uuid "abc" give "5,abc" followed by 59 spaces, and a null uuid
        // becomes the text "null". Padding counts characters, so non-ASCII text encodes to more
        // than 64 bytes.
        StringBuilder sb = new StringBuilder(String.valueOf(wisprLoginCounter + "," + username));


        // Pad the plain text with spaces to at least 64 characters
        while (sb.length() < 64) {
            sb.append(' ');
        }

        byte[] cipherData = cipher.doFinal(sb.toString().getBytes("UTF8"));

        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // At least 8 bytes of checksum, at most the 20 bytes of the hash
        int hashLen = 20;
        if (passwordHashSize < 8)
            passwordHashSize = 8;

        byte[] hash = md.digest(cipherData);
        // The result holds passwordHashSize bytes of hash or random data plus the two counter
        // bytes; copyLen caps the copied hash at its 20 bytes.
        byte[] result = new byte[passwordHashSize + 2];

        int copyLen;
        if (passwordHashSize > hashLen)
            copyLen = hashLen;
        else
            copyLen = passwordHashSize;

        // Hash bytes interleaved with the two low bytes of the login counter
        System.arraycopy(hash, 0, result, 0, 4);
        // Example: counter 300 puts 1 at index 4 and 44 at index 9; counters above 65535 keep only
        // their low 16 bits.
        result[4] = (byte) (wisprLoginCounter >> 8 & 255);
        System.arraycopy(hash, 4, result, 5, 4);
        result[9] = (byte) (wisprLoginCounter & 255);
        // copyLen is at least 8 here, so this copy takes hash bytes from index 8 onward: none for
        // size 8 and 12 bytes for sizes of 20 or more.
        System.arraycopy(hash, 8, result, 10, copyLen - 8);

        // Sizes beyond the hash length are filled up with random bytes
        if (passwordHashSize > hashLen) {
            // Example: size 24 gives a 26-byte result. The 20 hash bytes and two counter bytes
            // fill indexes 0 to 21, and four random bytes fill 22 to 25, so that tail differs on
            // every call.
            int remains = passwordHashSize - hashLen;
            byte[] random = new byte[remains];

            new Random().nextBytes(random);
            System.arraycopy(random, 0, result, copyLen + 2, remains);
        }

        // The encoding is URL-safe Base64 without line breaks but with '=' padding, so a 10-byte
        // result becomes 16 characters.
        String encoded = Base64.encodeToString(result, Base64.NO_WRAP | Base64.URL_SAFE);

        return encoded;
    }

    /**
     * Reads "accu_realm" and falls back to "config_login_domain" only when the first read yields
     * null; the result can itself be null.
     */
    public static String getRealm(Context context) {
        String realm = AccuRoamPreferences.getString(context, "accu_realm", null);
        if (realm == null) {
            realm = AccuRoamPreferences.getStringOrNull(context, "config_login_domain");
        }
        return realm;
    }

    /**
     * Uses the same fallback as getRealm: "accu_prefix" first, then "config_login_default_prefix",
     * and the result may be null.
     */
    public static String getLoginPrefix(Context context) {
        String prefix = AccuRoamPreferences.getString(context, "accu_prefix", null);
        if (prefix == null) {
            prefix = AccuRoamPreferences.getStringOrNull(context, "config_login_default_prefix");
        }
        return prefix;
    }

    /**
     * Picks a one-letter build code in fixed order: the "is_dts_build" flag gives "P" when
     * production and "D" otherwise, then PIN registration gives "T", then the E-code feature flag
     * gives "E", then email registration gives "V", and anything else gives "X". Example: a PIN
     * build that also uses email registration gets "T".
     */
    public static String getBuildCode(Context context, boolean production) {
        String build;

        if (AccuRoamPreferences.getBoolean(context, "is_dts_build")) {
            build = production ? "P" : "D";
        } else if (AccuRoamPreferences.usesPinRegistration(context)) {
            build = "T";
        } else if (FeatureFlags.usesEBuildCode(context)) {
            build = "E";
        } else if (AccuRoamPreferences.isEmailRegistration(context)) {
            build = "V";
        } else {
            build = "X";
        }
        return build;
    }


}
