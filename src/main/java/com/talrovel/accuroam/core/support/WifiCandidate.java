/*
 * Holds one Wi-Fi network being considered for connection: its SSID, scan result and signal, rank,
 * ban and flag marks, any saved WifiConfiguration with its priority, and a database entry. Sorting
 * through compareTo puts rank-0 candidates last and orders the rest by SSID. The database getters
 * return -1 when no entry is attached, and the signal level uses Integer.MIN_VALUE to mean
 * unknown.
 */
package com.talrovel.accuroam.core.support;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;

public class WifiCandidate implements Comparable {
    private String ssid;
    private int rank = -1;
    private int weight = 1;
    private boolean banned = false;
    private boolean flagged;
    private Integer signalLevel;
    private WifiConfiguration wifiConfig = null;
    /**
     * 0xFFFFFFFF is -1 as an int; the constructor also sets -1 when there is no configuration.
     */
    private int networkId = 0xFFFFFFFF;
    private ScanResult scanResult;
    private SsidConfig dbEntry = null;
    private int priority;

    @Override
    public int compareTo(Object candidate) {
        // An argument that is not a WifiCandidate throws ClassCastException here.
        WifiCandidate cand = (WifiCandidate)candidate;
        return compareCandidates(cand);
    }

    public WifiCandidate(String ssid, ScanResult scanResult, int rank, boolean banned,
                         WifiConfiguration wifiConfig, SsidConfig dbEntry) {
        // Priority starts as PRIORITY_NOT_ASSIGNED and is replaced by the saved configuration's
        // priority when one is given.
        this.priority = WifiProfileManager.ProfilePriority.PRIORITY_NOT_ASSIGNED.getValue();
        this.flagged = false;
        this.scanResult = scanResult;

        // Without a scan result the level is Integer.MIN_VALUE, which getScaledLevel maps to 0.
        this.signalLevel = (scanResult == null) ? Integer.MIN_VALUE : scanResult.level;
        this.rank = rank;
        this.banned = banned;
        this.ssid = ssid;
        this.dbEntry = dbEntry;
        this.wifiConfig = wifiConfig;
        this.networkId = (wifiConfig != null) ? wifiConfig.networkId :  -1;
        if (wifiConfig != null) this.priority = wifiConfig.priority;
    }

    /**
     * Rank 0 goes after every other rank, and two rank-0 candidates compare equal. All other pairs
     * compare by SSID, so other rank values do not affect order: rank 5 "b" sorts after rank 2
     * "a". SSIDs must be non-null when neither rank is 0.
     */
    public int compareCandidates(WifiCandidate wc2) {
        if (this.rank == 0)
            return (wc2.getRank() == 0) ? 0 : 1; // return this object to the end of the list
        if (wc2.getRank() == 0)
            return -1; // return this object to the top of the list
        return this.getSsid().compareTo(wc2.getSsid());
    }

    public int getPriority() {
        return priority;
    }

    public int getDbLevel() {
        // Consecutive EAP failure count from the database entry, or -1 without one.
        return (dbEntry != null) ? dbEntry.getEapConsecutiveFails() : -1;
    }

    public int getDbEapFailedFlag() {
        // Tri-state result: 1 for true, 0 for false, -1 when there is no entry.
        return (dbEntry != null) ? (dbEntry.isEapFailed() ? 1 : 0) : -1;
    }

    public int getDbEapWifiConfigZapFlag() {
        return (dbEntry != null) ? (dbEntry.isEapWifiConfigZap() ? 1 : 0) : -1;
    }

    public WifiConfiguration getWifiConfig() {
        return wifiConfig;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    /**
     * getter for the signal level in dbm or min-int if unknown
     */
    public Integer getSignalLevel() {
        return signalLevel;
    }

    public int getScaledLevel(int divisions) {
        // The unknown marker gives 0, the lowest level.
        if (signalLevel == Integer.MIN_VALUE) {
            return 0;
        } else {
            return WifiCandidate.mapRssiToLevel(signalLevel, divisions);
        }
    }

    /** partner function for getScaledLevel, maps an RSSI to a value 0-(divisions-1)/ */
    public static int mapRssiToLevel(int rssi, int divisions) {
        // calculateSignalLevel yields 0 to divisions-1, and the clamps keep the result in that
        // range; for example, divisions 5 gives 0 to 4.
        int level = WifiManager.calculateSignalLevel(rssi, divisions);
        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "calculateSignalLevel mapped rssi " + rssi + " to level " + level + " (max+1 is " + divisions + ")");
        if(level >= divisions) {
            return divisions - 1;
        }
        if (level <= 0) {
            return 0;
        }
        return level;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRank() {
        return rank;
    }

    public boolean isLinked() {
        // Needs a database entry; hotspot categories 1 and 2 count as linked.
        return (dbEntry.getHotspotCategory() == 1 || dbEntry.getHotspotCategory() == 2) ? true : false;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setSignalLevel(Integer signalLevel) {
        this.signalLevel = signalLevel;
    }

    private static final String logTag = AccuRoamPreferences.getTag(WifiCandidate.class);
}
