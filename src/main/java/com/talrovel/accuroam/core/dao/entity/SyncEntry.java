/*
 * Holds a geohash, an etag, an int flag and a timestamp through plain accessors with no checks;
 * unset strings read as null and numbers as 0.
 */
package com.talrovel.accuroam.core.dao.entity;

public class SyncEntry extends BaseRecord {

	private String geohash;

	private String etag;

	private int flag;

	private long timestamp;

	public SyncEntry() {
		super();
	}

	public void setGeohash(String geohash) {
		this.geohash = geohash;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getGeohash() {
		return geohash;
	}

	public String getEtag() {
		return etag;
	}

	public int getFlag() {
		return flag;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
