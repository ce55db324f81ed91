/*
 * Orders candidates for sorting: null candidates first, then rank 0 ones, then those with a
 * WifiConfiguration ahead of those without, then higher configuration priority first; remaining
 * ties compare equal.
 */
package com.talrovel.accuroam.core.support;

import android.net.wifi.WifiConfiguration;

import java.util.Comparator;

public class WifiPriorityComparator implements Comparator {
    public WifiPriorityComparator() {
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Both arguments must be WifiCandidate or null; any other type throws ClassCastException.
        return compareCandidates((WifiCandidate) obj1, (WifiCandidate) obj2);
    }

    public int compareCandidates(WifiCandidate c1, WifiCandidate c2) {

        if (c1 == null || c2 == null) {
            if (c1 != null) return 1;
            if (c2 != null) return -1; else return 0;
        }

        // rank == 0 takes precedence
        if (c1.getRank() == 0) return c2.getRank() == 0 ? 0 : -1;
        if (c2.getRank() == 0) return 1;

        WifiConfiguration wc1 = c1.getWifiConfig();
        WifiConfiguration wc2 = c2.getWifiConfig();

        if (wc1 == null || wc2 == null) {
            if (wc1 != null) return -1;
            if (wc2 != null) return 1; else return 0;
        }

        if (wc1.priority > wc2.priority) return -1;
        if (wc1.priority < wc2.priority) return 1;

        return 0;
    }
}
