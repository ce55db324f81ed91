/*
 * Holds descriptive text for one hotspot: display name, venue type, address, city, country, phone
 * and url, keyed by an int id. String fields start as empty strings and the id as 0.
 */
package com.talrovel.accuroam.core.dao.entity;

public class HotspotDetails extends BaseRecord {

    private int hotspotId = 0;
    private String displayName = "";
    private String venueType = "";
    private String address = "";
    private String city = "";
    private String country = "";
    private String phone = "";
    private String url = "";

    /**
     * Lists all eight columns, with phone and url ahead of city and country, which differs from
     * the field order.
     */
    public final static String[] columnNames = {"hotspot_id", "display_name", "venue_type", "address", "phone", "url", "city", "country"};
    /**
     * A five-column subset that names the id column hs_id instead of hotspot_id and leaves out
     * venue type, phone and url.
     */
    public final static String[] briefColumnNames = {"hs_id", "display_name", "address", "city", "country"};

    // Setters

    public void setHotspotId(int hotspotId) {
        this.hotspotId = hotspotId;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public void setVenueType(String venueType){
        this.venueType = venueType;
    }

    public void setAddress(String address){
        this.address = address;
    }

    public void setCity(String city){
        this.city = city;
    }

    public void setCountry(String country){
        this.country = country;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    public void setUrl(String url){
        this.url = url;
    }

    // Getters

    public int getHotspotId(){
        return this.hotspotId;
    }

    public String getDisplayName(){
        return this.displayName;
    }

    public String getVenueType(){
        return this.venueType;
    }

    public String getAddress(){
        return  this.address;
    }

    public String getCity(){
        return this.city;
    }

    public String getCountry(){
        return this.country;
    }

    public String getPhone(){
        return this.phone;
    }

    public String getUrl(){
        return this.url;
    }

    /**
     * Prints every field through its getter, so a null stored through a setter prints as the text
     * null.
     */
    @Override
    public String toString() {
        return "hotSpotId: " + getHotspotId() +
                ", displayName: " + getDisplayName() +
                ", venueType: " + getVenueType() +
                ", address: " + getAddress() +
                ", city: " + getCity() +
                ", country: " + getCountry() +
                ", phone: " + getPhone() +
                ", url: " + getUrl();
    }
}
