/*
 * Keeps the device's saved Wi-Fi configurations in line with the hotspot database each time a scan
 * is handled. scanAndConfigure checks permissions, the SIM and Wi-Fi state, then obtains scan
 * results, polling briefly if there are none. processScanResults runs a fixed pipeline: duplicate
 * saved profiles are deleted; prepareConfigurationList merges saved configurations, new ones built
 * for scanned database SSIDs and new hidden ones; sortAndMark gives each ConfigEntry a
 * ProfileAction; and applyConfigurations adds, updates, removes, enables and saves through
 * WifiUtils. Two static caches shared by every instance, one of per-SSID database lookup results
 * and one of the hidden SSID list, cut database reads between scans, and clearStaleCaches drops
 * them when stored change timestamps are newer. removeUnusedProfiles is a separate static entry
 * point that deletes matching profiles without needing a scan.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.Status;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.NetworkFilter;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.exception.NetworkException;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.protocol.SecurityType;
import com.talrovel.accuroam.core.service.ServiceMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance holds only its Context; everything that persists between passes lives in the two
 * static caches and in AccuRoamPreferences timestamps, so separate instances see the same cached
 * data.
 */
public class WifiProfileManager {

    private static final String TAG = AccuRoamPreferences.getTag(WifiProfileManager.class);

    /**
     * Maps a raw, unquoted scan SSID to whether the database had a record for it, and a missing
     * key means it has not been looked up yet. Only false saves work: getNonHiddenProfiles skips
     * the database for a false entry but still reads it for null or true. Shared by all instances
     * and emptied by clearCache.
     */
    private static final Map<String, Boolean> accuRoamSsidCache = new HashMap<>();

    /**
     * Hidden SSID list from NetworkFilter.buildNetworkList, built lazily by whichever of
     * sortAndMark or getHiddenProfiles needs it first, with the build time stored under
     * "timeHiddenHotspotsCached". Null means rebuild on next use, which clearStaleCaches forces
     * when hotspot data has changed since that time.
     */
    private static List<SsidConfig> hiddenSsidCache = null;

    private Context context;
    private final int baseDelay = 1000;
    /**
     * Number of one-second polls scanAndConfigure makes after startScan when the first read
     * returns nothing, so a pass sleeps for at most about four seconds before giving up.
     */
    private final int maxRetries = 4;

    /**
     * The decision sortAndMark stores in each ConfigEntry and applyConfigurations switches on: ADD
     * registers a new configuration, UPDATE writes and/or enables a saved one, REMOVE deletes it
     * by networkId, and LEAVE changes nothing apart from any pending needsUpdate write.
     */
    public enum ProfileAction {
        ADD, UPDATE, REMOVE, LEAVE
    }

    /**
     * Fixed priority constants one apart, ordered from EAP_PRIORITY_OK at -99997 (highest) down to
     * PRIORITY_NOT_ASSIGNED at -100000 (lowest); getValue exposes the number.
     */
    public enum ProfilePriority {
        EAP_PRIORITY_OK(-99997), WISPR_PRIORITY(-99998), EAP_PRIORITY_FAIL(-99999), PRIORITY_NOT_ASSIGNED(-100000);

        private final int value;

        private ProfilePriority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Per-pass working record pairing one WifiConfiguration with the decision state that
     * sortAndMark fills in and applyConfigurations consumes. The wrapped configuration object is
     * edited in place (hiddenSSID, wepTxKeyIndex, status) before being written back. isInteresting
     * starts true and nothing in this class sets it to false, so SORT_ORDER in practice compares
     * priorities only.
     */
    class ConfigEntry {
        private WifiConfiguration configuration;
        private boolean needsUpdate = false;
        private boolean isInteresting = true;
        private ProfileAction action;
        /**
         * Derived once at construction, so later edits to the configuration do not change it;
         * sortAndMark reads it for the WEP key index repair.
         */
        private SecurityType securityType;
        /**
         * Set by sortAndMark when either of its database flags is true for the entry, the same
         * condition that makes sortAndMark return true.
         */
        private boolean isMatched = false;

        //-------------------------------------------------------------------------------------------
        public ConfigEntry(WifiConfiguration config) {
            // Keeps the reference it is given rather than a copy, so every change made through the
            // entry lands on the caller's configuration object.
            configuration = config;
            securityType = SecurityType.fromWifiConfiguration(configuration);
        }

        //-------------------------------------------------------------------------------------------
        public boolean isMissing() {
            return configuration == null;
        }

        //-------------------------------------------------------------------------------------------
        public boolean isUsable(Context context) {
            if (!isValid(context)) {
                return false;
            }
            return GeoClusters.isSsidUsable(context, this.getSsid(), true);
        }

        //-------------------------------------------------------------------------------------------
        public boolean isValid(Context context) {
            // The GeoClusters check here uses the false flag, unlike the one in isUsable.
            boolean geoClusterValid = GeoClusters.isSsidUsable(context, this.getSsid(), false);

            // The database record is looked up by the quote-stripped SSID, because saved
            // configurations store plain SSIDs wrapped in quotes while database names have none.
            SsidConfig ssid = WifiUtils.getSsidByName(context, com.talrovel.client.ptesting.WifiUtils.stripQuotes(configuration.SSID));

            // Same membership test as removeUnusedProfiles: the saved configuration itself is
            // secure per WifiUtils.isSecureConfiguration, or the database record is enabled,
            // auto-connect or EAP; the checks stop at the first true one.
            boolean isFoundInAccuRoamDb = WifiUtils.isSecureConfiguration(configuration)
                    || WifiUtils.isSsidEnabled(ssid)
                    || WifiUtils.isSsidAutoConnect(ssid)
                    || WifiUtils.isSsidEapEnabled(ssid);
            return configuration != null && isFoundInAccuRoamDb && geoClusterValid;
        }

        //-------------------------------------------------------------------------------------------
        public boolean isBanned(Context context) {
            // Returns the same GeoClusters.isSsidUsable(..., false) result that isValid uses;
            // sortAndMark keeps a saved banned don't-care entry as LEAVE when this is true and
            // marks it REMOVE otherwise.
            return GeoClusters.isSsidUsable(context, this.getSsid(), false);
        }

        //-------------------------------------------------------------------------------------------
        public String getSsid() {
            // Quote-stripped form, which is what database names and the hidden SSID list in
            // sortAndMark are compared against.
            return com.talrovel.client.ptesting.WifiUtils.stripQuotes(configuration.SSID);
        }

    }

    /**
     * Construct a new WifiProfileManager!
     *
     * @param context The current operating {@link android.content.Context}
     */
    public WifiProfileManager(Context context) {
        // The context is used for every system service, preference and database call the instance
        // makes.
        this.context = context;
    }

    public void scan(boolean shouldScanAgain) {
        // Runs the full scan-and-configure pass with autologin set to false.
        scanAndConfigure(shouldScanAgain, false);
    }
    /**
     * Scan for networks and deal with the results.
     *
     * @param shouldScanAgain If a new scan should be requested, if we don't find any immediately
     */
    public void scanAndConfigure(boolean shouldScanAgain, boolean autologin) {

        // The pass returns early, changing nothing, when location or Wi-Fi state permission is
        // missing, or when a WifiManager exists and verifySettings rejects the state or throws.
        // With no results and shouldScanAgain false, nothing else happens either.
        boolean hasRequiredPermissions = WifiUtils.hasLocationPermission(this.context)
                && WifiUtils.hasWifiStatePermission(this.context);
        if (!hasRequiredPermissions) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(TAG, "User must have removed a required permission - can't manage Wi-Fi");
            }
            return;
        }

        // Verify the SIM identity
        try {
        	// A ServiceMessageException from the SIM check only raises a notification and any
        	// other exception is swallowed; in both cases the pass goes on to the Wi-Fi work.
        	SimCredentials.verifySim2( this.context, true);
        }catch( ServiceMessageException e ) {
        	NotificationHelper.notifySimChange(this.context);
        } catch( Exception skip ) {
        }

        // verifySettings is only consulted when the service lookup returned a manager.
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            try {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "verifyProperSettings");
                }
                if (!verifySettings(wifiManager)) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(TAG, "Wi-Fi is not in a state to proceed");
                    }
                    return;
                }
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Exception while trying verify settings", e);
                }
                return;
            }
        }

        List<ScanResult> scanResults = null;

        try {
            // A failure to read results is treated like an empty scan and leads into the retry
            // path below.
            scanResults = WifiUtils.getScanResults2(wifiManager, this.context);
        } catch (Exception ignore) {}

        List<ScanResult> results = AccuRoamPreferences.orEmptyList(scanResults);

        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "Scan results count: " + results.size());
        }

        if (results.isEmpty()) {

            if (shouldScanAgain) {

                // Scan for up to 4 seconds until we get something
                wifiManager.startScan();
                // Each iteration sleeps and re-reads only while results are still empty; once
                // results arrive the remaining iterations do nothing. Example: results first
                // appear after the second poll, so the thread sleeps at i = 4 and i = 3 and
                // iterations 2 and 1 are skipped. The sleeps block the calling thread.
                for (int i = maxRetries; i > 0; i--) {
                    if (results.isEmpty()) {
                        try {
                            Thread.sleep(1000);
                            scanResults = WifiUtils.getScanResults2(wifiManager, this.context);
                            results = AccuRoamPreferences.orEmptyList(scanResults);
                            if (AppLog.debugEnabled) {
                                AppLog.logDebug(TAG, "Times: " + i + ", Scan results count: " + results.size());
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // If all four polls stay empty the pass ends without touching any configuration.
                if (!results.isEmpty()) {
                    processScanResults(wifiManager, results);

                }
            }

        } else {
            processScanResults(wifiManager, results);
        }
    }

    /**
     * If the Wi-Fi NetworkInfo reports connected, blocks the calling thread for
     * reconnectWaitMillis; an interrupt ends the wait early and is only logged.
     */
    private void waitForConnection () {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG,
                                "Wifi enabled but not connected and there was an interesting SSID in the scan. Lets see if the system connects to it in the next few seconds");
            }
            try {
                Thread.sleep(reconnectWaitMillis);
            } catch (InterruptedException e) {
                AppLog.logDebug(TAG, "Interrupted. Lets move on");
            }
        }
    }

    /**
     * Shared by every instance; 2000 ms.
     */
    private static int reconnectWaitMillis = 2000;

    //-------------------------------------------------------------------------------------------
    private boolean processScanResults(final WifiManager wifiManager, final List<ScanResult> list) {
        boolean hasScanFoundSavedNetwork = false;
        // When the "is_dts_build" preference is set, the SSIDs seen in this scan are handed to
        // WifiUtils before any profile work.
        boolean isDtsBuild = Boolean.valueOf(AccuRoamPreferences.getBoolean(this.context, "is_dts_build"));
        if (isDtsBuild) {
            WifiUtils.storeAccuroamSsidsInScan(context, list);
        }
        // Step 1: Prepare the list of configuration that match scan results or already exist in the stored configurations.
        List<ConfigEntry> profileConfigurationList =
                this.prepareConfigurationList(list, AccuRoamPreferences.orEmptyList(removeDuplicates(wifiManager, WifiUtils.getConfiguredNetworks2(wifiManager, context))));

        // Step 2: Go through the prepared list to identify adds, updates, removes and leaves.
        //         Also enable hidden hotspots
        hasScanFoundSavedNetwork = this.sortAndMark(wifiManager, profileConfigurationList);

        try {
            // Step 3: Perform the switch given the passed in profileConfigurationList
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "Step 3: processing returned list...");
            }
            // Configurations are applied before tryConnect so the connection check sees the
            // profiles this pass added or enabled.
            applyConfigurations(wifiManager, profileConfigurationList);
            tryConnect(list);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Start analytics processing
        if (AccuRoamPreferences.hasAnalyticsUploadUrl(this.context)) {
            // Missing-SSID analytics only run when an upload URL is configured, but the upload
            // call below is made on every pass.
            ConnectionAnalytics.lookForMissingSsids(this.context, list);
        }
        new AnalyticsApi(this.context).uploadAnalytics(60);

        // clear caches if needed to force data refresh from db
        clearStaleCaches();

        // clearStaleCaches runs at the end, so data changed during or before this pass is only
        // picked up from the next scan.
        return hasScanFoundSavedNetwork;
    }

    /**
     * Every timestamp defaults to -1 when never stored, so two missing keys never trigger a clear.
     * Example: lastHotspotUpdate 5000 and timeHiddenHotspotsCached 4000 drop the hidden list,
     * which is rebuilt on next use; if lastTimeCachedSsidListCleared is 6000 and all three change
     * times are at most 6000, the SSID cache is kept.
     */
    private void clearStaleCaches() {

        long lastHotspotUpdate = AccuRoamPreferences.getLong(this.context,
                "lastHotspotUpdate", -1);
        long lastTimeHotspotBanTimeChanged = AccuRoamPreferences.getLong(this.context,
                "lastTimeHotspotBanTimeChanged", -1);
        long eapHotspotChangedTime = AccuRoamPreferences.getLong(this.context,
                "lastTimeEapHotspotChanged", -1);
        long hiddenCacheCreationTime = AccuRoamPreferences.getLong(this.context,
                "timeHiddenHotspotsCached", -1);
        long cachedListClearedTime = AccuRoamPreferences.getLong(this.context,
                "lastTimeCachedSsidListCleared", -1);

        if (lastHotspotUpdate > hiddenCacheCreationTime) {
            hiddenSsidCache = null;
        }

        // Any of the three change times being newer than the last clear empties the SSID lookup
        // cache.
        if (lastHotspotUpdate > cachedListClearedTime
                || eapHotspotChangedTime > cachedListClearedTime
                || lastTimeHotspotBanTimeChanged > cachedListClearedTime)
        {
            // The clear time is then set to now, so the same change does not clear the cache again
            // on the next pass.
            clearCache();
            // update cleared cache time
            AccuRoamPreferences.setLong(this.context,
                    "lastTimeCachedSsidListCleared", new Date().getTime());
        }
    }

    public void clearCache() {
        // Empties the shared lookup cache for every instance, so the next pass consults the
        // database for each scanned SSID again.
        accuRoamSsidCache.clear();
    }

    /**
     * An entry that fails isUsable is still added, with status DISABLED set before the call, but is
     * not queued for enabling.
     */
    private boolean addConfiguration(WifiManager wifiManager, ConfigEntry entry, List<Integer> networksToEnable) {
        if (!entry.isUsable(context)) {
            entry.configuration.status = Status.DISABLED;
        }
        int networkId = WifiUtils.addNetwork(wifiManager, this.context, entry.configuration);
        // Relies on && short-circuiting: the id is only queued for a non-DISABLED status, and
        // ArrayList.add returns true, so the result is true exactly when the id was queued. An
        // entry whose status was already DISABLED for any reason is also not queued.
        return entry.configuration.status != Status.DISABLED && networksToEnable.add(networkId);
    }

    //-------------------------------------------------------------------------------------------
    private void updateConfiguration(WifiManager wifiManager, ConfigEntry entry, List<Integer> networksToEnable) {
        // Two independent parts: the system copy is only rewritten when needsUpdate is set, and
        // the enable or disable step below runs regardless.
        if (entry.needsUpdate) {
            WifiUtils.updateNetwork(wifiManager, this.context, entry.configuration);
            if (AppLog.verboseEnabled) {
                logAction("Update", entry);
            }
        }

        // Make sure the Wi-Fi profile is enabled, unless it is an enabled non hidden one
        if ((entry.configuration.status != Status.ENABLED) || entry.configuration.hiddenSSID) {

            if (entry.configuration.status == Status.ENABLED) {
                if (AppLog.debugEnabled) {
                    ContextLog.logDebug(this.context, TAG, "will enabling hidden ssid "
                            + com.talrovel.client.ptesting.WifiUtils.stripQuotes(entry.configuration.SSID) + ", or scan will fail");
                }
            }

            if (entry.isUsable(context)) {
                networksToEnable.add(entry.configuration.networkId);
                if (AppLog.verboseEnabled) {
                    logAction(" Updating and enabling ", entry);
                }
            } else {
                WifiUtils.disableNetwork(wifiManager, this.context, entry.configuration.networkId);
                if (AppLog.verboseEnabled) {
                    logAction(" Updating and disabling ", entry);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    public static void removeUnusedProfiles(Context context) {
        // Works directly on the system list, independent of the caches and of any scan. Needs both
        // Wi-Fi state and change permission; without them it returns after a warning.
        if (!WifiUtils.hasWifiStatePermission(context) || !WifiUtils.hasChangeWifiPermission(context)) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(TAG, "User must have removed Wi-Fi permissions");
            }
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> currentConfigurations = wifiManager.getConfiguredNetworks();
        // A null or empty list returns without saving or reconnecting.
        if (currentConfigurations == null || currentConfigurations.isEmpty()) {
            return;
        }
        int removedCount = 0;
        SsidConfig ssid;
        String key;
        for (WifiConfiguration configuration : currentConfigurations) {
            key = com.talrovel.client.ptesting.WifiUtils.stripQuotes(configuration.SSID);
            ssid = WifiUtils.getSsidByName(context, key);
            // Same membership test as ConfigEntry.isValid, applied to each saved configuration by
            // its quote-stripped SSID.
            boolean found = WifiUtils.isSecureConfiguration(configuration)
                    || WifiUtils.isSsidEnabled(ssid)
                    || WifiUtils.isSsidAutoConnect(ssid)
                    || WifiUtils.isSsidEapEnabled(ssid);
            // Only configurations that pass the membership test and for which
            // GeoClusters.isSsidUsable(..., false) returns true are removed; every other
            // configuration is kept.
            if (!(found && GeoClusters.isSsidUsable(context, key, false))) {
                continue;
            }
            removedCount++;
            WifiUtils.removeNetwork(wifiManager, context, configuration.networkId);
        }
        // One save after the loop covers all removals, and runs even when nothing was removed.
        WifiUtils.saveConfiguration(wifiManager, context);

        if (com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context) == null) {
            // If we are not currently connected then we are not disrupting anything
            WifiUtils.reconnectWifi(wifiManager, context);
        }
        if (AppLog.debugEnabled) {
            ContextLog.logDebug(context, TAG, "Wifi profiles removed from database: " + removedCount);
        }
    }

    //-------------------------------------------------------------------------------------------
    private void applyConfigurations(WifiManager wifiManager, List<ConfigEntry> entries) {
        // Runs after sortAndMark has set every entry's action, so the switch never sees null.
        // Enabling is deferred until all entries are handled, and a save happens only when
        // something was queued or removed. Exceptions from UPDATE are swallowed but those from ADD
        // and REMOVE leave the method.
        boolean saveConfig = false;

        // Initialize networkId list
        List<Integer> networksToEnable = new ArrayList<>();

        for (ConfigEntry entry : entries) {

            try {
                // Validation to catch logic errors
                boolean notUpdateOrAdd = (entry.action != ProfileAction.UPDATE) && (entry.action != ProfileAction.ADD);
                // needsUpdate can meet another action when sortAndMark set the hidden flag or the
                // WEP index (UPDATE) and a later rule there changed the action to LEAVE or REMOVE.
                // The write then happens here and the switch still runs, so a REMOVE entry is
                // rewritten and then deleted; ADD entries skip this because they are added already
                // edited.
                if (entry.needsUpdate && notUpdateOrAdd) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(TAG, "Logic error: configuration changed but action is different than UPDATE and ADD. Performing UPDATE.");
                    }
                    updateConfiguration(wifiManager, entry, networksToEnable);
                }
            } catch (Exception ignore) {
            }

            switch (entry.action) {
                case ADD:
                    addConfiguration(wifiManager, entry, networksToEnable);
                    if (AppLog.verboseEnabled) {
                        logAction(" Adding", entry);
                    }
                    break;
                case UPDATE:
                    try {
                    updateConfiguration(wifiManager, entry, networksToEnable);
                    } catch (Exception ignore) { }
                    break;
                case REMOVE:
                    if (AppLog.verboseEnabled) {
                        logAction("enableNetworks: Removing network with id " + entry.configuration.networkId, entry);
                    }
                    // Removal is by the saved networkId; saveConfig forces a save even when no
                    // network is queued for enabling.
                    WifiUtils.removeNetwork(wifiManager, context, entry.configuration.networkId);
                    saveConfig = true;
                    break;
                case LEAVE:
                    if (AppLog.verboseEnabled) {
                        logAction("leave", entry);
                    }
                    break;
            }
        }

        // Enable all the networks that needs to be enabled
        for (Integer id : networksToEnable) {
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "enableNetworks: networksToEnable id is " + id);
            }
            WifiUtils.enableNetworkOrSilentlyFail(wifiManager, id, false, false);
        }

        // A needsUpdate write on its own does not trigger a save or reconnect here.
        if (!networksToEnable.isEmpty() || saveConfig) {

            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "enableNetworks: Wifi Profile Action: Saving...");
            }

            // Save configuration
            boolean ok = WifiUtils.saveConfiguration(wifiManager, this.context);
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "enableNetworks: Wifi Profile Action: End: " + ok);
            }

            if (com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context) == null) {
                // If we are not currently connected then we are not disrupting anything
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, "wifiManager.reconnect()");
                }
                // Reconnect is only asked for when no SSID is current, so an active connection is
                // never interrupted by this step.
                WifiUtils.reconnectWifi(wifiManager, this.context);
            }
        }

    }

    private void tryConnect(final List<ScanResult> list) {
        // bestSsid stays null unless the top scan result from WifiUtils passes checkResult and is
        // an AccuRoam network. Makes no connection attempt itself: when the device is not on that
        // SSID it only pauses the IPassSmartConnectManager service.
        String bestSsid = null;
        ScanResultInfo best = WifiUtils.getBestPriorityConfiguration(this.context, list);
        if (best.checkResult(context) && best.isAccuRoamNetwork()) {
            bestSsid = best.getSsid();
        }
        if (!WifiUtils.isConnectedToSsid(this.context, bestSsid)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Did not attempt a connection - try iPass if it's built in");
            }
            IPassSmartConnectManager.pauseService();
        }
    }

    //-------------------------------------------------------------------------------------------
    private void logAction(String actionMessage, ConfigEntry entry) {
        // The message is built even when verbose logging is off; callers already check the flag
        // before calling.
        StringBuilder msg = new StringBuilder().append("Wifi Profile Action: ").append(actionMessage).append(" ");

        // Status is left out for ADD entries; for others DISABLED is printed as such and any other
        // status as ENABLED.
        if (!ProfileAction.ADD.equals(entry.action)) {
            msg.append(entry.configuration.status == Status.DISABLED ? "DISABLED" : "ENABLED");
        }

        msg.append(" configuration: ").append(entry.configuration.SSID).append(" id: ").append(entry.configuration.networkId);

        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG, msg.toString());
        }
    }

    //-------------------------------------------------------------------------------------------
    // Used only by findDuplicateConfigurations

	protected static final Comparator<WifiConfiguration> NETWORK_ID_COMPARATOR =
            new Comparator<WifiConfiguration> () {
        // Orders configurations by ascending networkId, so after sorting the lowest id is first.
        public int compare(WifiConfiguration o1, WifiConfiguration o2) {
            return o1.networkId - o2.networkId;
        }
    };

    /**
     * For each group of duplicates this keeps the configuration with the lowest networkId and
     * returns all the others. A configuration with a null SSID is skipped.
     */
    protected Set<WifiConfiguration> findDuplicateConfigurations(List<WifiConfiguration> currentConfigurations) {
        Set<WifiConfiguration> result = new HashSet<>();

        // find the duplicates
        for (WifiConfiguration config : currentConfigurations) {

            if (config.SSID == null) {
                if (AppLog.warnEnabled) {
                    AppLog.logWarn(TAG, "Skipping!!! Null config found: " + config);
                }
                continue;
            }

            // Configurations already collected as duplicates are not used as a new starting point;
            // the kept one can still be visited again, but the set ignores the repeated members.
            if (result.contains(config))
                continue;

            List<WifiConfiguration> duplicates = WifiUtils.findDuplicateConfigurations(config, currentConfigurations);
            if (!duplicates.isEmpty()) {
                // Add the item being processed to the list of duplicates, sort it, then remove
                // the first entry (the one with the lowest id), and add the remainder to the result
                duplicates.add(config);
                Collections.sort(duplicates, NETWORK_ID_COMPARATOR);
                // Example: the current configuration has id 12 and WifiUtils reports ids 3 and 7
                // as its duplicates; sorted they are 3, 7, 12, id 3 is dropped and 7 and 12 are
                // returned.
                duplicates.remove(0);
                result.addAll(duplicates);
            }
        }
        return result;
    }

    //-------------------------------------------------------------------------------------------
    // Prepare the list including existing configurations and new configurations
    private List<ConfigEntry> prepareConfigurationList(List<ScanResult> scanResults, List<WifiConfiguration> existingConfigurations) {

        if (AppLog.verboseEnabled) {
            // Entries from the three sources below can share an SSID; nothing in this method
            // merges them.
            AppLog.logVerbose(TAG, ":prepareConfigurationList: Step 1: preparing configuration list... ");
        }

        // Initialized the configurationList
        List<ConfigEntry> configurationList = new ArrayList<ConfigEntry>();

        // Get configurations for saved networks
        List<ConfigEntry> savedConfigurationList = getCurrentConfigurations(existingConfigurations);
        // Saved configurations come first, then new scanned ones, then new hidden ones.
        configurationList.addAll(savedConfigurationList);

        // Build a list of configurations from the scan result
        List<ConfigEntry> newConfigurationList = this.getNonHiddenProfiles( scanResults, existingConfigurations);
        configurationList.addAll(newConfigurationList);

        // Finally get the hidden and required profiles, if we haven't found them
        List<ConfigEntry> hiddenProfiles = getHiddenProfiles(existingConfigurations);
        configurationList.addAll(hiddenProfiles);

        // Sorting is done later in sortAndMark
        return configurationList;
    }

    //-------------------------------------------------------------------------------------------
    /**
     * Sorts the passed in list of ConfigEntry and marks the action to take for each entry
     *
     * @param mWifiManager the WiFiManager
     * @param configurationList the List of ConfigEntry to sort and mark
     * @return true if any entry matched an AccuRoam SSID
     */
    public boolean sortAndMark(WifiManager mWifiManager, List<ConfigEntry> configurationList) {
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG, "Step 2: process and sort...");
        }
        // sort
        Collections.sort(configurationList, SORT_ORDER);

        // Debug connection info
        WifiInfo connectionInfo = WifiUtils.getConnectionInfo2(mWifiManager, context);
        if (connectionInfo == null) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Could not get connectionInfo (maybe permissions denied)");
            }
        } else {
            String ssid = com.talrovel.client.ptesting.WifiUtils.stripQuotes(connectionInfo.getSSID());
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "INFO: Connected. SSID:" + ssid
                        + ", supplicantState:" + connectionInfo.getSupplicantState()
                        + ", detailedSupplicantState:" + WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState()));
            }
        }

        boolean hasListAnyBanned = false;
        // An explicit Iterator is needed because entries are removed mid-loop; calling remove on
        // the list itself would throw ConcurrentModificationException on the next step.
        for (Iterator<ConfigEntry> iterator = configurationList.iterator(); iterator.hasNext(); ) {
            ConfigEntry entry = iterator.next();
            // Each entry starts as LEAVE with no pending write, so an entry that hits no rule
            // below is left alone.
            entry.action = ProfileAction.LEAVE;
            entry.needsUpdate = false;

            boolean isAccuRoamAndNotBanned = false;
            boolean isAccuRoamDontCareBanned = false;
            String ssidNameToActUpon = com.talrovel.client.ptesting.WifiUtils.stripQuotes(entry.configuration.SSID);
            SsidConfig existingSsid = WifiUtils.getSsidByName(context, ssidNameToActUpon);
            // With no database record both flags stay false, so the entry is later dropped if
            // unsaved and left alone if saved, unless it is the current network.
            if (existingSsid != null) {
                isAccuRoamAndNotBanned = !existingSsid.isBanned();
                boolean isAccuRoamDontCare = WifiUtils.isSecureConfiguration(entry.configuration)
                        || existingSsid.isEapAuth()
                        || existingSsid.isWpaPsk();
                // The don't-care flag is true for a secure saved configuration or an EAP or
                // WPA-PSK database record, whatever the ban state.
                isAccuRoamDontCareBanned = !entry.isMissing() && isAccuRoamDontCare;
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, "processAndSort: SSID: " + existingSsid);
                }
                // An EAP failure marks the entry REMOVE and skips every later rule, including the
                // hidden flag, the WEP repair and the drop of unsaved entries, so it stays in the
                // list.
                boolean eapConfigFail = existingSsid.isEapWifiConfigZap() || existingSsid.isEapFailed();
                if (eapConfigFail) {
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "processAndSort: EAP failed - will remove SSID");
                    }
                    entry.action = ProfileAction.REMOVE;
                    continue;
                }
            }
            // Check if this configuration is banned
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "Ssid is " + entry.getSsid() + " isAccuRoamAndNotBanned ("
                        + isAccuRoamAndNotBanned + ") and isAccuRoamDontCareBanned ("
                        + isAccuRoamDontCareBanned + ")");
            }

            // Either flag makes the entry count, and any counted entry makes the method return
            // true.
            if (isAccuRoamAndNotBanned || isAccuRoamDontCareBanned) {
                entry.isMatched = true;
                hasListAnyBanned = true;
            }

            List<SsidConfig> listOfSsidsMarkedForHiddenNetwork = null;
            // The hidden list is loaded at most once per pass even though it is checked for every
            // entry; the first entry fills the cache if it is empty.
            if (hiddenSsidCache == null) {
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG,
                            "prepareConfigurationList: No hidden SSID list cached. Searching database...");
                }
                listOfSsidsMarkedForHiddenNetwork = NetworkFilter.buildNetworkList(context);
                hiddenSsidCache = listOfSsidsMarkedForHiddenNetwork;
                AccuRoamPreferences.setLong(context,
                        "timeHiddenHotspotsCached",
                        new Date().getTime());
            } else {
                listOfSsidsMarkedForHiddenNetwork = hiddenSsidCache;
            }
            for (SsidConfig hiddenSsid : listOfSsidsMarkedForHiddenNetwork) {
                // Names are compared quote-stripped, and only a configuration not yet hidden is
                // changed, so an already hidden one is not rewritten.
                if (hiddenSsid != null
                        && hiddenSsid.getSsid().equals(entry.getSsid())
                        && !(entry.configuration).hiddenSSID) {
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG,
                                "Enabling hiddenSSID on wifi configuration with SSID:"
                                        + entry.configuration.SSID);
                    }
                    entry.configuration.hiddenSSID = true;
                    entry.needsUpdate = true;
                    entry.action = ProfileAction.UPDATE;
                    break;
                }
            }

            // The single & evaluates both sides, which is harmless because both are plain field
            // reads. Example: a WEP entry with wepTxKeyIndex -1 becomes 0 and is marked UPDATE.
            boolean isWepIndexBroken = SecurityType.WEP == entry.securityType
                    & entry.configuration.wepTxKeyIndex < 0;
            if (isWepIndexBroken) {
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, "Fixing broken wep index");
                }
                entry.configuration.wepTxKeyIndex = 0;
                entry.needsUpdate = true;
                entry.action = ProfileAction.UPDATE;
            }

            // The current network (Status.CURRENT) always passes this filter. For other entries
            // matching neither flag, an unsaved one (networkId -1) is dropped and a saved one is
            // left as LEAVE; that LEAVE replaces any UPDATE set above while needsUpdate stays
            // true, so applyConfigurations still writes the change.
            if (!isAccuRoamDontCareBanned && !isAccuRoamAndNotBanned
                    && (entry.configuration.status != Status.CURRENT)) {
                // Not of interest: drop it from the list if it does not exist yet, otherwise leave it
                if (entry.configuration.networkId == -1) {
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "Removed: " + entry.configuration.SSID);
                    }
                    iterator.remove();
                } else {
                    entry.action = ProfileAction.LEAVE;
                }
                continue;
            }

            // Examples: unsaved and not banned gives ADD; unsaved, banned and don't-care is
            // dropped; saved and not banned gives LEAVE; saved, banned and don't-care, say WPA-PSK
            // with id 5, gives LEAVE when isBanned(context) is true and REMOVE otherwise.
            if (entry.configuration.networkId == -1) {
                if (!isAccuRoamAndNotBanned && isAccuRoamDontCareBanned) {
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "Removed: " + entry.configuration.SSID + " (2nd)");
                    }
                    iterator.remove();
                } else {
                    entry.action = ProfileAction.ADD;
                }
            } else {
                if (isAccuRoamAndNotBanned || !isAccuRoamDontCareBanned) {
                    entry.action = ProfileAction.LEAVE;
                } else {
                    if (entry.isBanned(context)) {
                        entry.action = ProfileAction.LEAVE;
                    } else {
                        entry.action = ProfileAction.REMOVE;
                    }
                }
            }
        }
        return hasListAnyBanned;
    }

    // Sorting order: interesting entries last, ordered by priority
    private static final Comparator<? super ConfigEntry> SORT_ORDER =
            new Comparator<ConfigEntry>() {

                // Two interesting entries compare by WifiConfiguration.priority ascending, so
                // priorities 10 and -3 sort -3 first. Because isInteresting is always true here,
                // only the first branch runs.
                public int compare(ConfigEntry entry1, ConfigEntry entry2) {

                    if (entry1.isInteresting && entry2.isInteresting) {
                        return Integer.valueOf(entry1.configuration.priority).compareTo((entry2.configuration.priority));
                    }
                    if (entry1.isInteresting) {
                        return 1;
                    }
                    if (entry2.isInteresting) {
                        return -1;
                    }
                    return -1;
                }
            };

    //-------------------------------------------------------------------------------------------
    // Get all the current configurations as instances of ConfigEntry.
    // To be executed at the time of scanning
    private List<ConfigEntry> getCurrentConfigurations(List<WifiConfiguration> existingConfigurations) {
        // Initialized the configurationList
        List<ConfigEntry> configEntryList = new ArrayList<ConfigEntry>();

        // Read the configurations stored in the profile and create ConfigEntries for them
        if (AppLog.verboseEnabled) {
            // Wraps each saved configuration that has a non-null SSID, in list order, reusing the
            // same configuration objects; a NullPointerException on one item is printed and the
            // loop goes on. The counters only feed the log.
            AppLog.logVerbose(TAG, "getAllCurrentConfigurations: Step 1A: Started - Processing all current Wi-Fi Configurations");
        }

        int counter = 0;
        int skipped = 0;
        for (WifiConfiguration configuration : existingConfigurations) {
            try {
                StringBuilder msg;
                if (configuration.SSID == null) {
                    msg = new StringBuilder();
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, msg.append("getAllCurrentConfigurations: Skipping EXISTING/EMPTY WiFi configuration: ").append(new WifiConfigSnapshot(configuration).toString()).toString());
                    }
                    skipped++;
                    continue;
                }
                msg = new StringBuilder();
                ConfigEntry entry = new ConfigEntry(configuration);
                configEntryList.add(entry);
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, msg.append("getAllCurrentConfigurations: Adding EXISTING WiFi configuration: ")
                            .append(new WifiConfigSnapshot(configuration).toString()).toString());
                }
                counter++;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG,
                    "getAllCurrentConfigurations: Step 1A: Finished - Added " + counter + " existing configurations and skipped " + skipped + " configurations");
        }

        return configEntryList;
    }

    //-------------------------------------------------------------------------------------------
    // Build new configurations for the AccuRoam SSIDs in the scan results that have no compatible configuration yet
    private List<ConfigEntry> getNonHiddenProfiles(List<ScanResult> scanResults, List<WifiConfiguration> currentConfigurations) {
        // Initialized the configurationList
        List<ConfigEntry> configurationList = new ArrayList<>();
        // Ensures each SSID is handled once even when several access points broadcast it.
        Set<String> knownSsids = new HashSet<>();
        Map<String, SecurityType> existingSsidsWithExistingSecurityTypes = new HashMap<>();
        for (WifiConfiguration currentConfiguration : currentConfigurations) {
            // Keyed by the SSID as stored, in quotes; when two saved configurations share an SSID,
            // the later one's security type wins.
            existingSsidsWithExistingSecurityTypes.put(currentConfiguration.SSID,
                    SecurityType.fromWifiConfiguration(currentConfiguration));
        }
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG, "getNewWisprNonHiddenProfiles: Step 1B: Started - Using Scan Results to see what non hidden profiles are required");
        }
        int counter = 0;
        int counterWispr = 0;
        int counterEap = 0;
        int counterWpaPsk = 0;
        int counterWep = 0;
        for (ScanResult scanResult : scanResults) {
            try {
                // Only the first scan result for an SSID is considered, so its security type
                // decides compatibility.
                if (scanResult.SSID == null || knownSsids.contains(scanResult.SSID)) {
                    continue;
                }

                knownSsids.add(scanResult.SSID);
                String quotedSsid = com.talrovel.client.ptesting.WifiUtils.addQuotes(scanResult.SSID);
                SecurityType securityType = SecurityType.fromScanResult(scanResult);

                boolean foundExistingConfiguration = false;
                try {
                    // A missing key makes get return null and the resulting NullPointerException
                    // is caught, so this counts as not found; a saved configuration with an
                    // incompatible security type also counts as not found, and a second
                    // configuration may then be built.
                    foundExistingConfiguration = existingSsidsWithExistingSecurityTypes
                            .get(quotedSsid).isCompatibleWith(securityType);
                } catch (Exception nullPointer) { }

                if (!foundExistingConfiguration) {

                    // Null (never looked up) or true leads to a database read; false skips the
                    // SSID entirely.
                    Boolean isAccuRoamNetwork = accuRoamSsidCache.get(scanResult.SSID);

                    if (isAccuRoamNetwork == null || isAccuRoamNetwork) {
                        if (AppLog.verboseEnabled) {
                            AppLog.logVerbose(TAG, "getNewWisprNonHiddenProfiles: Interesting SSID: " + scanResult.SSID
                                    + " is not in cached list. Checking database...");
                        }
                        // search db for SsidConfig data given scanResult
                        SsidConfig existingSsid =
                                WifiUtils.getSsidByName(context,
                                        scanResult.SSID);
                        // attempt to setup entry if not sure about the isAccuNetwork property
                        if (existingSsid == null) {
                            // No record: cached as false so later passes skip the database for
                            // this SSID until the cache is cleared.
                            accuRoamSsidCache.put(scanResult.SSID, false);
                            if (AppLog.verboseEnabled) {
                                AppLog.logVerbose(TAG,
                                        "getNewWisprNonHiddenProfiles: adding to cached SSID list, setting isAccuROAMNetwork = FALSE");
                            }
                        } else {
                        	int category = existingSsid.getHotspotCategory();
                        	String password = existingSsid.getPassword();
                            // Cached as true even if the SSID is skipped below, so the database is
                            // read again on the next pass.
                            accuRoamSsidCache.put(scanResult.SSID, true);
                            if (AppLog.verboseEnabled) {
                                AppLog.logVerbose(TAG,
                                        "getNewWisprNonHiddenProfiles: adding with category:"
                                        + category
                                        + " to cached SSID list, setting isAccuROAMNetwork = TRUE");
                            }
                            boolean skipProcess = false;
                            // free/open hotspot
                            if (category == 1) {
                                if (!WifiUtils.isAutoConnectOpenHotspots(context)) {
                                    if (AppLog.verboseEnabled) {
                                        AppLog.logVerbose(TAG,
                                                "getNewWisprNonHiddenProfiles: SSID was flagged as free/open, but autoconnect disabled so skipping it");
                                    }
                                    skipProcess = true;
                                }
                            }
                            // Category 2 records are skipped when the connect prompt preference is
                            // DONT_SHOW_DONT_AUTO or SHOW_DONT_AUTO.
                            if (category == 2) {
                                ConnectPromptMode mode = AccuRoamPreferences.getEnumPreference(this.context,
                                        ConnectPromptMode.DEFAULT_MODE);
                                if (mode == ConnectPromptMode.DONT_SHOW_DONT_AUTO
                                        || mode == ConnectPromptMode.SHOW_DONT_AUTO) {
                                    skipProcess = true;
                                }
                            }
                            if (!skipProcess) {
                                SsidConfig existingConfiguration = WifiUtils.getSsidByName(context,
                                        scanResult.SSID);
                                // The four shouldInclude checks are tried in order and the first
                                // that accepts the record picks the configuration type: open, EAP
                                // with the record's SIM, AKA and AKA' flags, WPA-PSK with the
                                // stored password, then WEP. A record none of them accepts yields
                                // no entry.
                                if (NetworkFilter.shouldInclude(
                                		existingConfiguration
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ALWAYS_INCLUDE
                                		)) {

                                    // The false argument builds a non-hidden configuration; hidden
                                    // ones come from getHiddenProfiles.
                                    WifiConfiguration conf = com.talrovel.client.ptesting.WifiUtils.createOpenConfiguration(scanResult.SSID, false);
                                    ConfigEntry entry = new ConfigEntry(conf);
                                    configurationList.add(entry);
                                    if (AppLog.verboseEnabled) {
                                        AppLog.logVerbose(TAG,
                                                "getNewWisprNonHiddenProfiles: Adding NEW Wispr (non hidden) configuration: "
                                                        + new WifiConfigSnapshot(conf).toString());
                                    }
                                    counterWispr++;
                                    counter++;
                                    continue;
                                } else if (NetworkFilter.shouldInclude(
                                		existingConfiguration
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_YES        /* isEap */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO         /* isWpaPsk */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO         /* isWep */
                                		, NetworkFilter.FilterMode.ALWAYS_INCLUDE
                                		)) {
                                    WifiConfiguration conf = WifiUtils.createEapConfiguration( scanResult.SSID, false
                                    		, existingConfiguration.isEapSim()
                                    		, existingConfiguration.isEapAka()
                                    		, existingConfiguration.isEapAkaPrime());
                                    ConfigEntry entry = new ConfigEntry(conf);
                                    configurationList.add(entry);
                                    if (AppLog.verboseEnabled) {
                                        AppLog.logVerbose(TAG,
                                                "getNewWisprNonHiddenProfiles: Adding NEW EAP (non hidden) configuration: "
                                                        + new WifiConfigSnapshot(conf).toString());
                                    }
                                    counterEap++;
                                    counter++;
                                    continue;
                                } else if (NetworkFilter.shouldInclude(
                                		existingConfiguration
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO   /* isEap */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_YES  /* isWpaPsk */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO   /* isWep */
                                		, NetworkFilter.FilterMode.ALWAYS_INCLUDE
                                		)) {
                                    WifiConfiguration conf = WifiUtils.createWpaConfiguration(scanResult.SSID, password);
                                    ConfigEntry entry = new ConfigEntry(conf);
                                    configurationList.add(entry);
                                    if (AppLog.verboseEnabled) {
                                        AppLog.logVerbose(TAG,
                                                "getNewWisprNonHiddenProfiles: Adding NEW WPA-PSK (non hidden) configuration: "
                                                        + new WifiConfigSnapshot(conf).toString());
                                    }
                                    counterWpaPsk++;
                                    counter++;
                                    continue;
                                } else if (NetworkFilter.shouldInclude(
                                		existingConfiguration
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO   /* isEap */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_NO   /* isWpaPsk */
                                		, NetworkFilter.FilterMode.ONLY_INCLUDE_IF_YES  /* isWep */
                                		, NetworkFilter.FilterMode.ALWAYS_INCLUDE
                                		)) {
                                    try {
                                        // An invalid WEP password throws NetworkException, which
                                        // is logged; no entry is added and the counters are
                                        // unchanged.
                                        WifiConfiguration conf = com.talrovel.client.ptesting.WifiUtils.createConfiguration(SecurityType.WEP, scanResult.SSID, password, false);
                                        ConfigEntry entry = new ConfigEntry(conf);
                                        configurationList.add(entry);
                                        if (AppLog.verboseEnabled) {
                                            AppLog.logVerbose(TAG,
                                                    "getNewWisprNonHiddenProfiles: Adding NEW WEP (non hidden) configuration: "
                                                            + new WifiConfigSnapshot(conf).toString());
                                        }
                                        counterWep++;
                                        counter++;
                                    } catch (NetworkException e) {
                                        if (AppLog.errorEnabled) {
                                            AppLog.logError(TAG, "WEP password is not Valid!");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(NullPointerException e) {
                // A NullPointerException on one scan result is printed and the remaining results
                // are still processed.
                e.printStackTrace();
            }
        }

        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG,
                    "getNewWisprNonHiddenProfiles: Step 1B: Finished - Added " + counter
                            + " NON hidden configurations [wispr:" + counterWispr + ",eap:" + counterEap + ",wpa-psk:"
                            + counterWpaPsk + ",wep:" + counterWep + "]");
        }

        return configurationList;
    }

    //-------------------------------------------------------------------------------------------
    private List<ConfigEntry> getHiddenProfiles(List<WifiConfiguration> currentConfigurations) {
        // Initialized the configurationList
        List<ConfigEntry> configurationList = new ArrayList<ConfigEntry>();
        // For each non-null SSID in the hidden list that has no saved configuration, builds a new
        // hidden configuration; the type is chosen in the order Wispr, EAP, WPA-PSK, WEP, with
        // open as the fallback. SSIDs that already have a configuration get their hidden flag from
        // sortAndMark instead.
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG, "prepareConfigurationList: Step 1C: Started - Will create ALL Wispr/EAP/WPA-PSK/WEP hidden configurations that do not exist already");
        }
        List<SsidConfig> listOfSsids = null;

        if (hiddenSsidCache == null) {
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "prepareConfigurationList: No hidden SSID list cached. Searching database...");
            }
            listOfSsids = NetworkFilter.buildNetworkList(context);
            hiddenSsidCache = listOfSsids;
            AccuRoamPreferences.setLong(context, "timeHiddenHotspotsCached", new Date().getTime());
        } else {
            listOfSsids = hiddenSsidCache;
        }

        int counter = 0;
        int counterWispr = 0;
        int counterEap = 0;
        int counterWpaPsk = 0;
        int counterWep = 0;
        for (SsidConfig accuroamSsid : listOfSsids) {

            // If null then this will not be processed
            if (accuroamSsid == null) {
                continue;
            }

            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "prepareConfigurationList: This is AccuROAM SSID: " + accuroamSsid.getSsid());
            }

            // check if the Wi-Fi configuration for hidden Ssid does not exist
            WifiConfiguration currentConfiguration = WifiUtils.findConfigurationForSsid(context, currentConfigurations,
                    accuroamSsid.getSsid());
            // The match is done by WifiUtils.findConfigurationForSsid on the deduplicated saved
            // list.
            if (currentConfiguration == null) {

                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, "prepareConfigurationList: Wifi Configuration Hidden Ssid: "
                            + accuroamSsid.getSsid() + " must be created");
                }
                WifiConfiguration conf;
                if (accuroamSsid.isWispr()) {
                    // Create the WiFi configuration
                    conf = com.talrovel.client.ptesting.WifiUtils.createOpenConfiguration(accuroamSsid.getSsid(), true);
                    counterWispr++;
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "prepareConfigurationList: Adding NEW Hidden WiFi configuration: "
                                + new WifiConfigSnapshot(conf).toString());
                    }
                } else if (accuroamSsid.isEapAuth()) {
                    // Create the EAP configuration
                    conf = WifiUtils.createEapConfiguration( accuroamSsid.getSsid(), true
                    		, accuroamSsid.isEapSim(), accuroamSsid.isEapAka(), accuroamSsid.isEapAkaPrime());
                    counterEap++;
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "prepareConfigurationList: Adding NEW Hidden EAP configuration: "
                                + new WifiConfigSnapshot(conf).toString());
                    }
                } else if (accuroamSsid.isWpaPsk()) {
                    conf = WifiUtils.createWpaConfiguration(accuroamSsid.getSsid(), accuroamSsid.getPassword());
                    counterWpaPsk++;
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "prepareConfigurationList: Adding NEW Hidden WPA-PSK configuration: "
                                + new WifiConfigSnapshot(conf).toString());
                    }
                } else if (accuroamSsid.isWep()) {
                    try {
                        conf = com.talrovel.client.ptesting.WifiUtils.createConfiguration(SecurityType.WEP, accuroamSsid.getSsid(), accuroamSsid.getPassword(), false);
                        counterWep++;
                        if (AppLog.verboseEnabled) {
                            AppLog.logVerbose(TAG, "prepareConfigurationList: Adding NEW Hidden Wep configuration: "
                                    + new WifiConfigSnapshot(conf).toString());
                        }
                    } catch (NetworkException e) {
                        // A failed WEP build leaves conf null instead of skipping the SSID.
                        conf = null;
                        if(AppLog.errorEnabled) {
                        	AppLog.logError(TAG, "WEP password is not Valid!");
                        }
                    }
                } else {
                    // Records that match none of the four types still get an open hidden
                    // configuration and are counted as Wispr.
                    conf = com.talrovel.client.ptesting.WifiUtils.createOpenConfiguration(accuroamSsid.getSsid(), true);
                    counterWispr++;
                    if (AppLog.verboseEnabled) {
                        AppLog.logVerbose(TAG, "prepareConfigurationList: Adding NEW Hidden WiFi configuration: "
                                + new WifiConfigSnapshot(conf).toString());
                    }
                }
                // A NullPointerException while building the entry is ignored so one bad SSID does
                // not stop the rest; the counter only grows when the entry was added.
                try {
                ConfigEntry entry = new ConfigEntry(conf);
                configurationList.add(entry);
                counter++;
                } catch(NullPointerException ignore){}
            } else {
                if (AppLog.verboseEnabled) {
                    AppLog.logVerbose(TAG, "prepareConfigurationList: Wifi Configuration Hidden Ssid: "
                            + accuroamSsid.getSsid() + " already exists");
                }
            }
        }

        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(TAG, "prepareConfigurationList: Step 1C: Finished - Added " + counter
                    + " Hidden configurations [wispr:" + counterWispr + ",eap:" + counterEap + ",wpa-psk:"
                    + counterWpaPsk + ",wep:" + counterWep + "]");
        }
        return configurationList;
    }

    protected List<WifiConfiguration> removeDuplicates(WifiManager wifiManager, List<WifiConfiguration> currentConfigurations) {
        // Changes and returns the same list, and deletes each duplicate from the system by
        // networkId without saving here. A null input returns null.
        if (currentConfigurations == null) {
            return null;
        }
        Collection<WifiConfiguration> duplicates = findDuplicateConfigurations(currentConfigurations);
        if (duplicates == null)
            return null;
        // Finally remove all duplicates from the list and the native profile manager
        for (WifiConfiguration item : duplicates) {
            // The list and the system copy are both updated, so later steps and the device stay in
            // step.
            currentConfigurations.remove(item);
            WifiUtils.removeNetwork(wifiManager, this.context, item.networkId);
        }
        return currentConfigurations;
    }

    // Verifies that the settings are proper
    //-------------------------------------------------------------------------------------------
    private boolean verifySettings(final WifiManager wifiManager) {

        // Checks run in order: pending registration, Wi-Fi state, the "active" preference, then
        // the supplicant state; the first that fails returns false.
        if (AccuRoamPreferences.isRegistrationPending(this.context)) {
            if (AppLog.verboseEnabled) {
                AppLog.logVerbose(TAG, "This build is required to be registered, but registration has not completed");
            }
            return false;
        }

        // Check whether we should proceed
        StringBuilder sb;
        int wifiState = WifiUtils.getWifiState(wifiManager, context);
        // Any state other than WIFI_STATE_ENABLED, including enabling or disabling, skips the
        // pass.
        if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
            sb = new StringBuilder();
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, sb.append("Wifi state is: ").append(wifiState).append(" silently skipping.").toString());
            }
            return false;
        }

        boolean active = AccuRoamPreferences.getBoolean(this.context, "active");
        if (!active) {
            sb = new StringBuilder();
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, sb.append("As ").append("active").append(" is ").append(active).append(" silently skipping.").toString());
            }
            return false;
        }

        WifiInfo connection = WifiUtils.getConnectionInfo2(wifiManager, context);

        // The try only protects this log line from a null connection; the check below tests for
        // null explicitly.
        try {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Supplicant state is [" + connection.getSupplicantState() + "] + ssid [" + connection.getSSID() + "]");
            }
        } catch (NullPointerException e) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "connectionInfo in null while trying to get Supplicant state");
            }
        }
        // Profiles are not changed while the supplicant is associating.
        if (connection != null && connection.getSupplicantState() == SupplicantState.ASSOCIATING) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "We are ASSOCIATING silently skipping.");
            }
            return false;
        }

        sb = new StringBuilder();
        // allowRoaming is only logged and does not affect the result.
        boolean allowRoaming = AccuRoamPreferences.getBoolean(context, "allowRoaming");
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, sb.append("Processing WiFi profiles using with roaming allowed = ").append(allowRoaming).append(".").toString());
        }

        return true;
    }
}
