/*
 * Holds one network scan record: start and stop times, ssid, bssid, signal, position, accuracy,
 * link speed, frequency, a hidden flag, capabilities, an uploaded flag and a WisprResult. Unlike
 * the fixed-point records, latitude and longitude are plain doubles stored as given. Setters store
 * values without checks except setBssid, which turns null into an empty string.
 */
package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.support.WisprResult;

import java.util.Date;

public class ScanRecord extends BaseRecord {
    /**
     * Timestamps default to 0; toString reads them as epoch milliseconds.
     */
    private long startTimestamp = 0;
    private long stopTimestamp = 0;
    private boolean uploaded = false;
    /**
     * Starts empty, but setSsid stores null as given.
     */
    private String ssid = "";
    private String bssid = "";
    private double rssi = 0.0;
    /**
     * Degrees kept as doubles, so no rounding to raw units happens here.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double accuracy = 0.0;
	private int linkSpeed = 0;
    private int frequency = 0;
    private boolean hidden = false;
    private String capabilities = "";

    /**
     * Defaults to SUCCESS_WITHOUT_WISPR until setResult is called.
     */
    private WisprResult result = WisprResult.SUCCESS_WITHOUT_WISPR;

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Null becomes the empty string, so getBssid does not return null after this setter runs;
     * setSsid and setCapabilities keep null as given.
     */
    public void setBssid(String bssid) {
    	if(bssid == null)
    		this.bssid = "";
    	else
    		this.bssid = bssid;
    }

    public void setRssi(double rssi) {
        this.rssi = rssi;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setLinkSpeed(int linkSpeed){
        this.linkSpeed = linkSpeed;
    }
    
    public void setFrequency(int frequency){
        this.frequency = frequency;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setResult(WisprResult result) {
        this.result = result;
    }


    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public double getRssi() {
        return rssi;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getLinkSpeed(){
        return linkSpeed;
    }
    
    public int getFrequency(){
        return frequency;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public WisprResult getResult() {
        return result;
    }

    /**
     * Each timestamp prints raw and as a java.util.Date, so a 0 timestamp shows the start of the
     * epoch.
     */
    @Override
    public String toString() {
        return "startTimestamp: " + getStartTimestamp() + "(" + new Date(getStartTimestamp()) +  
        		"), stopTimestamp: " + getStopTimestamp() + "(" + new Date(getStopTimestamp()) + 
	        	"), ssid: " + getSsid() +
	        	", bssid: " + getBssid() + 
	        	", uploaded: " + isUploaded() +
	        	", rssi: " + getRssi() + 
	        	", latitude: " + getLatitude() + 
	        	", longitude: " + getLongitude() + 
	        	", accuracy: " + getAccuracy() + 
	        	", linkSpeed: " + getLinkSpeed() +
	        	", frequency: " + getFrequency() + 
	      		", isHidden: " + isHidden() + 
	      		", capabilities: " + getCapabilities() + 
	      		", result: " + getResult();
    }

}
