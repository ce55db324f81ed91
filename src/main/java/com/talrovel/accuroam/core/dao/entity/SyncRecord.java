/*
 * Holds a region id, an etag, a flag and a timestamp in epoch milliseconds. Both constructors that
 * take data set the timestamp from the current clock, so it records when the object was built, not
 * any time carried by the source.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class SyncRecord extends BaseRecord {

	public static final String[] COLUMN_NAMES = new String[]{"region_id", "etag", "flag", "timestamp"};

	private int regionId;

	private String etag;

	private int flag;

	private long timestamp;

	public SyncRecord() {
		super();
	}

	public SyncRecord(SyncMetadata metadata) {
		super();
		// Integer.valueOf parses the id as a decimal int: "12" gives 12, while "r12" or a null id
		// throws NumberFormatException; a null metadata throws NullPointerException.
		setRegionId(Integer.valueOf(metadata.getId()));
		setEtag(metadata.getEtag());
		setFlag(metadata.getFlag());
		// The metadata's datatype is not kept in this record.
		setTimestamp(new Date().getTime());
	}

	public SyncRecord(int regionId, String etag, int flag) {
		super();
		this.regionId = regionId;
		this.etag = etag;
		this.flag = flag;
		setTimestamp(new Date().getTime());
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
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

	public int getRegionId() {
		return regionId;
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
