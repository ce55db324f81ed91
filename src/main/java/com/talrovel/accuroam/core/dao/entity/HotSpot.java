/*
 * Holds one hotspot row with fixed-point coordinates and owns the coordinate scale that the other
 * records use through its static encodeCoord, decodeCoord and getCoordinateScale. Identity rests
 * on the inherited uniqueId: equals also compares ssidId, while hashCode uses uniqueId alone, so
 * equal objects still hash alike.
 */
package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.protocol.LocationFix;

public class HotSpot extends BaseRecord {

    protected int hsId;
    protected int ssidId;
    protected int venueTypeId;
    protected int hotspotCategory;

    protected long latitudeRaw = 0;
    protected long longitudeRaw = 0;
    protected long priority = 0;

    /**
     * Names seven columns, in a different order from the fields.
     */
    public final static String[] columnNames = {"hs_id", "ssid_id", "lat", "long", "priority", "venue_type_id", "hotspot_category"};

    @Override
    public boolean equals(Object o){
        if(o == null || this.uniqueId == null)
            return false;

        return this.uniqueId.equals(((HotSpot)o).uniqueId) && this.ssidId == ((HotSpot)o).ssidId;
    }

    /**
     * A raw 0 in either axis is read as no location and gives null; otherwise a fix is built from
     * the decoded degrees with 0 for the other two arguments.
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

    public int getHsId(){
        return hsId;
    }

    public int getVenueTypeId() { return venueTypeId; }

    public int getHotspotCategory() { return hotspotCategory; }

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

    public void setHsId(int hsId){
        this.hsId = hsId;
    }

    public void setVenueTypeId(int venueTypeId){
        this.venueTypeId = venueTypeId;
    }

    public void setHotspotCategory(int hotspotCategory){
        this.hotspotCategory = hotspotCategory;
    }

    /**
     * Rounds half up after scaling, e.g. 1.5 degrees gives floor(6291456.5) = 6291456.
     */
    public static long encodeCoord(double coord){
        return (long)Math.floor(coord * HotSpot.getCoordinateScale() + 0.5);
    }

    /**
     * Multiplying by 1.0 makes the division floating-point, so 6291456 decodes back to exactly
     * 1.5.
     */
    public static double decodeCoord(long coord){
        return (1.0 * coord) / HotSpot.getCoordinateScale();
    }

    @Override
    public String toString() {
        return "HotSpot [uniqueId=" + hsId + ", ssid=" + ssidId + ", priority=" + priority +
                ", venue_type_id=" + venueTypeId +  ", hotspot_category=" + hotspotCategory +
                ", latitude=" + latitudeRaw + ", longitude=" + longitudeRaw +  "]";
    }
    
    // Fixed-point scale used to store coordinates as integers.
    public static final double getCoordinateScale() {
     // One raw unit is 1/4194304 of a degree, a resolution of about 2.4e-7 degrees.
     return 4194304;
  }
}
