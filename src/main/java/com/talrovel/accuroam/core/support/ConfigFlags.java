/*
 * Holds one packed int of configuration bits and exposes it through named accessors. Each Flag
 * constant is a bit mask over that int. Single-bit masks are read as booleans through isFlagSet,
 * and multi-bit masks are read as small numbers through Flag.getValue, which some accessors map
 * onto EapPriority or CrashReporter.ReportMode. setFlags replaces the whole int and, with debug
 * logging on, writes every flag and its current value to the log. Until setFlags is called the int
 * is 0, so every boolean accessor returns false and every field reads 0.
 */
package com.talrovel.accuroam.core.support;

import android.util.SparseArray;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigFlags {
    private static final String TAG = AccuRoamPreferences.getTag(ConfigFlags.class);
    private static final SparseArray<ConfigFlags.Flag> flagsByBit = new SparseArray<>();
    /**
     * The packed bits read by every accessor; static and shared, and replaced whole by setFlags.
     */
    private static int flags;
    private static AtomicBoolean initialized;

    public ConfigFlags() {
    }

    /**
     * Builds one line per Flag, in declaration order, as the constant name, a space and its
     * current field value, e.g. "LOG_LEVEL 3".
     */
    public static ArrayList<String> listFlags() {
        ArrayList<String> result = new ArrayList<>();
        ConfigFlags.Flag[] allFlags = ConfigFlags.Flag.values();
        int count = allFlags.length;

        for(int i = 0; i < count; ++i) {
            ConfigFlags.Flag flag = allFlags[i];
            result.add(flag + " " + flag.getValue());
        }

        return result;
    }

    public static void logFlags() {
        if (AppLog.debugEnabled) {
            Iterator iterator = listFlags().iterator();

            while(iterator.hasNext()) {
                String aLine = (String)iterator.next();
                AppLog.logDebug(TAG, aLine);
            }
        }

    }

    /**
     * Maps the 3-bit EAP_TREATMENT field (0 to 7) to the EapPriority with the same number; 5, 6
     * and 7 have no match and fall back to ALWAYS_GIVE_EAP_THE_PRIORITY.
     */
    public static ConfigFlags.EapPriority getEapPriority() {
        int eapPriority = ConfigFlags.Flag.EAP_TREATMENT.getValue();
        ConfigFlags.EapPriority[] priorities = ConfigFlags.EapPriority.values();
        int count = priorities.length;

        for(int i = 0; i < count; ++i) {
            ConfigFlags.EapPriority ep = priorities[i];
            if (ep.getValue() == eapPriority) {
                return ep;
            }
        }

        return ConfigFlags.EapPriority.ALWAYS_GIVE_EAP_THE_PRIORITY;
    }

    /**
     * Replaces all bits at once with no merging into the earlier value, then logs the new state.
     */
    public static void setFlags(int aFlags) {
        flags = aFlags;
        logFlags();
    }

    /**
     * Combines the two ACRA masks (32 | 64 = 96); depends only on the masks, not on the current
     * flags.
     */
    public static int getAcraMask() {
        return ConfigFlags.Flag.INIT_ACRA.getMask() | ConfigFlags.Flag.ENABLE_ACRA.getMask();
    }

    /**
     * LOG_LEVEL sits at bit 0, so the masked value needs no shift and ranges 0 to 7.
     */
    public static int getLogLevel() {
        return flags & ConfigFlags.Flag.LOG_LEVEL.getMask();
    }

    public static boolean hideSensitiveLogs() {
        return isFlagSet(ConfigFlags.Flag.HIDE_SENSITIVE_LOGS.getMask());
    }

    public static boolean removePinsFromMap() {
        return isFlagSet(ConfigFlags.Flag.REMOVE_PINS_FROM_MAP.getMask());
    }

    public static boolean useFullMapSpan() {
        return isFlagSet(ConfigFlags.Flag.USE_FULL_MAP_SPAN.getMask());
    }

    public static boolean batterySaveWifiProfile() {
        return isFlagSet(ConfigFlags.Flag.BATTERY_SAVE_WIFI_PROFILE.getMask());
    }

    /**
     * Reads the 3-bit field at bits 17 to 19, so the result ranges 0 to 7.
     */
    public static int getSubsequentEapFailsAllowed() {
        return ConfigFlags.Flag.SUBSEQUENT_EAP_FAILS_ALLOWED.getValue();
    }

    public static boolean showLogLevelSection() {
        return isFlagSet(ConfigFlags.Flag.SHOW_LOG_LEVEL_SECTION.getMask());
    }

    public static boolean logToSd() {
        return isFlagSet(ConfigFlags.Flag.LOG_TO_SD.getMask());
    }

    public static boolean countsOnStatusScreen() {
        return isFlagSet(ConfigFlags.Flag.COUNTS_ON_STATUS_SCREEN.getMask());
    }

    public static boolean initAcra() {
        return isFlagSet(ConfigFlags.Flag.INIT_ACRA.getMask());
    }

    public static boolean enableAcra() {
        return isFlagSet(ConfigFlags.Flag.ENABLE_ACRA.getMask());
    }

    /**
     * Maps the 2-bit ENABLE_REPORT_TYPE field (bits 7 and 8, values 0 to 3) to the ReportMode
     * whose code matches, falling back to DEFAULT_ACRA_REPORT when none does.
     */
    public static CrashReporter.ReportMode getReportType() {
        int reportType = ConfigFlags.Flag.ENABLE_REPORT_TYPE.getValue();
        CrashReporter.ReportMode[] modes = CrashReporter.ReportMode.values();
        int count = modes.length;

        for(int i = 0; i < count; ++i) {
            CrashReporter.ReportMode rm = modes[i];
            if (rm.getCode() == reportType) {
                return rm;
            }
        }

        return CrashReporter.ReportMode.DEFAULT_ACRA_REPORT;
    }

    public static boolean wisprConnSsid() {
        return isFlagSet(ConfigFlags.Flag.WISPR_CONN_SSID.getMask());
    }

    public static boolean wisprAllowConnecting() {
        return isFlagSet(ConfigFlags.Flag.WISPR_ALLOW_CONNECTING.getMask());
    }

    public static boolean callHomeOverMobile() {
        return isFlagSet(ConfigFlags.Flag.CALL_HOME_OVER_MOBILE.getMask());
    }

    /**
     * True when any bit of the mask is set; for a multi-bit mask this does not require all of
     * them.
     */
    private static boolean isFlagSet(int mask) {
        return (mask & flags) != 0;
    }

    static {
        // Indexes each Flag by its mask at class load; the masks are distinct, so no entry is
        // overwritten.
        ConfigFlags.Flag[] allFlags = ConfigFlags.Flag.values();
        int count = allFlags.length;

        for(int i = 0; i < count; ++i) {
            ConfigFlags.Flag flag = allFlags[i];
            flagsByBit.put(flag.mask, flag);
        }

        flags = 0;
        initialized = new AtomicBoolean();
    }

    /**
     * Numbers 0 to 4 that the EAP_TREATMENT field selects through getEapPriority.
     */
    public static enum EapPriority {
        ALWAYS_GIVE_EAP_THE_PRIORITY(0),
        ALWAYS_GIVE_WISPR_THE_PRIORITY(1),
        DONT_CREATE_THE_EAP_PROFILE(2),
        REMOVE_EAP_AFTER_CONSECATIVE_FAIL_COUNT(3),
        LOWER_PRIORITY_EAP_AFTER_CONSECATIVE_FAIL_COUNT(4);

        private final int value;

        private EapPriority(int meaningfulNumber) {
            this.value = meaningfulNumber;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Masks over the packed int, where the multi-bit ones hold small numbers. Example:
     * EAP_TREATMENT is 114688, bits 14 to 16, so with flags 32768 getValue gives 32768 >> 14 = 2,
     * which getEapPriority turns into DONT_CREATE_THE_EAP_PROFILE.
     */
    public static enum Flag {
        LOG_LEVEL(7),
        SHOW_LOG_LEVEL_SECTION(8),
        LOG_TO_SD(16),
        INIT_ACRA(32),
        ENABLE_ACRA(64),
        ENABLE_REPORT_TYPE(384),
        WISPR_CONN_SSID(512),
        CALL_HOME_OVER_MOBILE(1024),
        WISPR_ALLOW_CONNECTING(2048),
        SKIP_CERTIFICATE_VALIDATION(12288),
        EAP_TREATMENT(114688),
        SUBSEQUENT_EAP_FAILS_ALLOWED(917504),
        COUNTS_ON_STATUS_SCREEN(1048576),
        BATTERY_SAVE_WIFI_PROFILE(2097152),
        BATTERY_SAVE_LOCATION(4194304),
        SHOW_TEST_SCREEN_IN_PRODUCTION(8388608),
        REMOVE_PINS_FROM_MAP(16777216),
        USE_FULL_MAP_SPAN(33554432),
        HIDE_SENSITIVE_LOGS(67108864);

        private final int mask;

        private Flag(int m) {
            this.mask = m;
        }

        // The bits of the current flags under this mask, shifted down to bit 0
        public int getValue() {
            return (ConfigFlags.flags & this.mask) >> Integer.numberOfTrailingZeros(this.mask);
        }

        public int getMask() {
            return this.mask;
        }
    }


}
