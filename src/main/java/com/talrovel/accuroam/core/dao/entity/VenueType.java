/*
 * Holds a venue type id and its name, matching the two columns in columnNames.
 */
package com.talrovel.accuroam.core.dao.entity;

public class VenueType extends BaseRecord {

    private int venueTypeId;
    /**
     * Null until setVenueType runs.
     */
    private String venueType;

    public final static String[] columnNames = {"venuetype_id", "venuetype"};

    public void setVenueTypeId(int venueTypeId) {
        this.venueTypeId = venueTypeId;
    }

    public void setVenueType(String venueType) {
        this.venueType = venueType;
    }

    public String getVenueType() {
        return venueType;
    }

    public int getVenueTypeId() {
        return venueTypeId;
    }
}
