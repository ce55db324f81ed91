/*
 * Holds a country row with id, name and a city etag; the two-argument constructor sets only the id
 * and etag, leaving the name null.
 */
package com.talrovel.accuroam.core.dao.entity;

public class CountryEntry extends BaseRecord {

    private String name;
    /**
     * Null until set through the constructor or setCityEtag.
     */
    private String cityEtag = null;
    private int countryId;

    public final static String[] columnNames = {"country_id", "name", "city_etag"};

    public CountryEntry(){

    }

    public CountryEntry(int countryId, String cityEtag){
        this.countryId = countryId;
        this.cityEtag = cityEtag;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCityEtag(String cityEtag){
        this.cityEtag = cityEtag;
    }

    public String getName() {
        return name;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCityEtag(){
        return cityEtag;
    }
}
