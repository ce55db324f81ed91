/*
 * Pairs a cluster entry and its hotspot details with the kilometre distance from lastLocation to
 * record. The distance is computed once, in the constructor, by the haversine formula.
 */
package com.talrovel.accuroam.core.protocol;

import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;

public class LocationDistance {

    private ClusterEntry networkRecord = null;
    private HotspotDetails locationRecord = null;
    private Double distance = null;

    public LocationDistance(ClusterEntry networkRecord, HotspotDetails locationRecord, LocationFix record, LocationFix lastLocation) {
        this.networkRecord = networkRecord;
        this.locationRecord = locationRecord;
        // Any exception, such as a null fix, sets distance to 0.0 instead of failing construction.
        // A zero distance can therefore mean either the same point or missing input.
        try {
            distance = LocationFix.haversineKm(
                lastLocation.getLatitude(), lastLocation.getLongitude(), 
                record.getLatitude(), record.getLongitude());
        } catch(Exception e) {
            distance = 0.0d;
        }
    }

    public ClusterEntry getNetworkRecord() {
        return networkRecord;
    }

    public HotspotDetails getLocationRecord() {
        return locationRecord;
    }

    public Double getDistance() {
        return distance;
    }

}
