/*
 * Holds one geohash cell's record: the geohash string, an etag, an integer flag and a long
 * timestamp, all set and read through plain accessors with no checks.
 */
package com.talrovel.accuroam.core.dao.entity;

public class GeohashEntry2 extends BaseRecord {

	private String geohash;

	private String etag;

	private int flag;

	private long timestamp;

	public GeohashEntry2() {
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

	/**
	 * Only a flag of exactly 1 counts as empty, so the default 0 gives false and so does 2.
	 */
	public boolean isEmpty() {
		return flag == 1;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "geohash: " + getGeohash() + ", etag: " + getEtag() + ", isEmpty: " + isEmpty() + ", timestamp: "
		       + getTimestamp();
	}

}
