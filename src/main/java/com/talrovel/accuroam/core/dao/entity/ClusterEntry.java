/*
 * Holds one cluster row: a fixed-point position, a count, priority, category and geohash, plus
 * when it was seen, uploaded and tested and where it was seen and tested. Positions are stored as
 * raw longs and decoded on read through decodeCoord, which, like encodeCoord, uses HotSpot's
 * coordinate scale, so raw values here and in HotSpot share one encoding. Paired setters accept
 * either raw longs or degrees, the latter rounded through encodeCoord. hashCode keys on the
 * inherited uniqueId and falls back to identity hashing until one is set.
 */
package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.protocol.LocationFix;

public class ClusterEntry extends BaseRecord {

    protected int clusterId;
    protected String geohash;
    protected int geohashBitlen = 0;
    protected int count;

    /**
     * Raw coordinates are degrees times HotSpot.getCoordinateScale(); 0 doubles as the not-set
     * marker checked by getLocation.
     */
    protected long latitudeRaw = 0;
    protected long longitudeRaw = 0;
    protected long priority = 0;
    protected int ssidId;
    protected int venueTypeId;
    protected long clusterRadius;
    protected int hotspotCategory;

    /**
     * Timestamps default to 0 and are only stored and returned here, never derived.
     */
    protected long whenSeen = 0;
    protected long whenUploaded = 0;
    protected long whenTested = 0;

    protected long seenAtLatRaw = 0;
    protected long seenAtLongRaw = 0;
    protected long testedAtLatRaw = 0;
    protected long testedAtLongRaw = 0;
    protected int testedAccuracy = 0;

    /**
     * Names nine columns; the geohash, its bit length, the timestamps and the seen and tested
     * positions are not among them.
     */
    public final static String[] columnNames = {"cluster_id", "lat", "long", "count", "ssid_id", "priority", "venue_type_id", "hotspot_category", "cluster_radius"};

    /**
     * Returns null when either raw coordinate is 0, so a cluster lying exactly on latitude 0 or
     * longitude 0 also yields null. Otherwise it builds a fix from the decoded degrees with 0 for
     * the two remaining arguments.
     */
    public LocationFix getLocation() {
        if(this.latitudeRaw == 0 || this.longitudeRaw == 0)
            return null;

        return new LocationFix(getLatitude(), getLongitude(), 0f, 0);
    }

    public long getLatitudeRaw(){
        return latitudeRaw;
    }

    public long getLongitudeRaw(){
        return longitudeRaw;
    }

    public double getLatitude(){
        return decodeCoord(latitudeRaw);
    }

    public double getLongitude(){
        return decodeCoord(longitudeRaw);
    }

    public long getPriority(){
        return priority;
    }

    public int getSsidId(){
        return ssidId;
    }

    public int getCount() { return count; }

    public int getClusterId(){
        return clusterId;
    }

    public String getGeohash() { return geohash; }

    public int getGeohashBitlen() { return geohashBitlen; }

    public int getVenueTypeId() { return venueTypeId; }

    public int getHotspotCategory() { return hotspotCategory; }

    public long getClusterRadius() { return clusterRadius; }

    // Get raw seen at lat - these can be 0n!
    public long getSeenAtLatRaw() { return seenAtLatRaw; }
    public long getSeenAtLongRaw() { return seenAtLongRaw; }

    /**
     * Decoding a raw 0 gives 0.0, so callers cannot tell an unset position from one at latitude or
     * longitude 0 without checking the raw getter.
     */
    public double getSeenAtLat() { return decodeCoord(this.seenAtLatRaw); }
    public double getSeenAtLong() { return decodeCoord(this.seenAtLongRaw); }

    public long getTestedAtLatRaw() { return testedAtLatRaw; }
    public long getTestedAtLongRaw() { return testedAtLongRaw; }
    public int getTestedAccuracy() { return testedAccuracy; }

    public double getTestedAtLat() { return decodeCoord(this.testedAtLatRaw); }
    public double getTestedAtLong() { return decodeCoord(this.testedAtLongRaw); }

    public long getWhenSeen() { return whenSeen; }
    public long getWhenUploaded() { return whenUploaded; }
    public long getWhenTested() { return whenTested; }

    /**
     * True only for categories 1 and 2; every other value, including the default 0, is not
     * special.
     */
    public boolean isSpecialHotspot(){
        return this.hotspotCategory == 1 || this.hotspotCategory == 2;
    }

    /**
     * Hashes by uniqueId alone; until setUniqueId is called, the identity hash from Object is
     * used, so the hash changes once an id is assigned, which matters for records already placed
     * in a hash-based collection.
     */
    @Override
    public int hashCode() {
        if (uniqueId == null)
            return super.hashCode();

        return uniqueId.hashCode();
    }

    public void setLatitudeRaw(long latitudeRaw) {
        this.latitudeRaw = latitudeRaw;
    }

    public void setLongitudeRaw(long longitudeRaw) {
        this.longitudeRaw = longitudeRaw;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public void setSsidId(int ssidId){
        this.ssidId = ssidId;
    }

    public void setGeohash(String geohash){
        this.geohash = geohash;
    }

    public void setGeohashBitlen(int geohashBitlen){
        this.geohashBitlen = geohashBitlen;
    }

    public void setClusterId(int clusterId){
        this.clusterId = clusterId;
    }

    public void setCount(int count){
        this.count = count;
    }

    public void setClusterRadius(long clusterRadius){
        this.clusterRadius = clusterRadius;
    }

    public void setVenueTypeId(int venueTypeId){
        this.venueTypeId = venueTypeId;
    }

    public void setHotspotCategory(int hotspotCategory){
        this.hotspotCategory = hotspotCategory;
    }

    /**
     * Converts degrees to raw form on the way in, while the Raw variants below store the value
     * unchanged.
     */
    public void setSeenAtLat(double seenAtLat) { this.seenAtLatRaw = encodeCoord(seenAtLat); }
    public void setSeenAtLong(double seenAtLong) { this.seenAtLongRaw = encodeCoord(seenAtLong); }

    public void setSeenAtLatRaw(long seenAtLatRaw) { this.seenAtLatRaw = seenAtLatRaw; }
    public void setSeenAtLongRaw(long seenAtLongRaw) { this.seenAtLongRaw = seenAtLongRaw; }

    public void setTestedAtLat(double testedAtLat) { this.testedAtLatRaw = encodeCoord(testedAtLat); }
    public void setTestedAtLong(double testedAtLong) { this.testedAtLongRaw = encodeCoord(testedAtLong); }

    public void setTestedAtLatRaw(long testedAtLatRaw) { this.testedAtLatRaw = testedAtLatRaw; }
    public void setTestedAtLongRaw(long testedAtLongRaw) { this.testedAtLongRaw = testedAtLongRaw; }
    public void setTestedAccuracy(int testedAccuracy) { this.testedAccuracy = testedAccuracy; }

    public void setWhenSeen(long whenSeen) { this.whenSeen = whenSeen; }
    public void setWhenUploaded(long whenUploaded) { this.whenUploaded = whenUploaded; }
    public void setWhenTested(long whenTested) { this.whenTested = whenTested; }

    /**
     * Rounds to the nearest raw unit by adding 0.5 before flooring, e.g. 51.5 gives 216006656 and
     * -0.1 gives floor(-419429.9) = -419430.
     */
    public static long encodeCoord(double coord){
        return (long)Math.floor(coord * HotSpot.getCoordinateScale() + 0.5);
    }

    /**
     * Multiplying by 1.0 forces floating-point division, e.g. 216006656 decodes back to 51.5.
     */
    public static double decodeCoord(long coord){
        return (1.0 * coord) / HotSpot.getCoordinateScale();
    }

    /**
     * Shows the main coordinates both as stored longs and as decoded degrees, while the seen and
     * tested positions appear only raw.
     */
    @Override
    public String toString() {
        return "ClusterEntry [uniqueId=" + clusterId + ", geohash=" + geohash + ", geohash_bitlen=" + geohashBitlen + ", count="+ count +
                 ", priority=" + priority + ", ssid=" + ssidId + ", venue_type_id=" + venueTypeId +
                 ", cluster_radius=" + clusterRadius + ", hotspot_category=" + hotspotCategory + ", latitude="
                + latitudeRaw + ", longitude=" + longitudeRaw + ", (lat,lng): (" +
               decodeCoord(latitudeRaw) + "," + decodeCoord(longitudeRaw) + "), when_seen=" + whenSeen + ", when_uploaded="
                + whenUploaded + ", when_tested=" + whenTested + ", seen_at_lat=" + seenAtLatRaw + ", seen_at_long=" + seenAtLongRaw +
                ", tested_at_lat=" + testedAtLatRaw + ", tested_at_long=" + testedAtLongRaw + ", tested_accuracy=" + testedAccuracy + "]";
    }
}
