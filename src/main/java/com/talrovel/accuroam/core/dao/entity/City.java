/*
 * Holds one city row: ids, name, fixed-point lat and lng ints, a width and a radius, with helpers
 * that turn these into decoded degrees and box sizes. Coordinates decode through
 * HotSpot.decodeCoord. The width feeds a chain: getWidthScaled, then getHalfWidth, then
 * getSpanDegrees or getCornerOffset, which hand the result to LocationFix.
 */
package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationFix;

public class City extends BaseRecord {

    private int cityId;
    private String name;
    private int lat;
    private int lng;
    private int countryId;
    private int width;
    private int radius;

    public final static String[] columnNames = {"city_id", "name", "country_id", "lat", "long", "width"};

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public void setLng(int lng) {
        this.lng = lng;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    /**
     * A width of 0 is replaced by 10, so this setter never stores 0; negative values pass through
     * unchanged.
     */
    public void setWidth(int width) {
        if(width == 0){
            this.width = 10;
        }else{
            this.width = width;
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getName() {
        return name;
    }

    public int getLat() {
        return lat;
    }

    public int getLng() {
        return lng;
    }

    /**
     * The int lat widens to long and is divided by HotSpot's coordinate scale, e.g. 6291456
     * decodes to 1.5.
     */
    public double getLatitude() {
        return HotSpot.decodeCoord(lat);
    }

    public double getLongitude() {
        return HotSpot.decodeCoord(lng);
    }

    public int getCityId() {
        return cityId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Multiplies in int arithmetic, e.g. width 10 gives 10000.
     */
    public int getWidthScaled(){
        return this.width * 1000;
    }

    /**
     * Dividing the scaled width by 2000.0 yields half the stored width as a double, e.g. width 10
     * gives 10000 / 2000.0 = 5.0.
     */
    public double getHalfWidth(){
        return getWidthScaled() / 2000.0;
    }

    public LatLng2 getLatLng(){
        return new LatLng2(getLatitude(), getLongitude());
    }

    /**
     * Converts the half width to latitude degrees through LocationFix, without using the city's
     * position.
     */
    public double getSpanDegrees(){
        return LocationFix.kmToLatitudeDegrees(getHalfWidth());
    }

    /**
     * Passes a quarter of the width (half of getHalfWidth) together with the city's decoded
     * latitude as the first argument.
     */
    public double getCornerOffset(){
        return LocationFix.kmToLongitudeDegrees(getLatLng().latitude, getHalfWidth() * 0.5);
    }

    public int getRadius() {
        return radius;
    }
}
