/*
 * Holds a geohash with empty and hasQuads flags and a timestamp; the two-argument constructor
 * stamps the current time.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class GeohashEntry extends BaseRecord{
	private String geohash;
	private boolean empty;
	private boolean hasQuads;
	private long timestamp;
	
	/**
	 * Leaves the geohash null, both flags false and the timestamp 0.
	 */
	public GeohashEntry(){
		
	}
	
	/**
	 * hasQuads always starts false here, and the timestamp is the current time in epoch
	 * milliseconds from java.util.Date.
	 */
	public GeohashEntry(String geohash, boolean empty){
		this.geohash = geohash;
		this.empty = empty;
		this.hasQuads = false;
		this.timestamp = new Date().getTime();
	}
	
	public void setGeohash(String geohash){
		this.geohash = geohash;
	}
	
	public void setEmpty(boolean empty){
		this.empty = empty;
	}
	
	public void setHasQuads(boolean hasQuads){
		this.hasQuads = hasQuads;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	// Getters
	public String getGeohash(){
		return geohash;
	}
	
	public boolean isEmpty(){
		return empty;
	}
	
	public boolean isHasQuads(){
		return hasQuads;
	}
	
	public long getTimestamp(){
		return timestamp;
	}

	@Override
	public String toString() {
		return "geohash=" + geohash
				+ ", empty=" + empty
				+ ", hasQuads=" + hasQuads
				+ ", timestamp=" + timestamp;
	}
}
