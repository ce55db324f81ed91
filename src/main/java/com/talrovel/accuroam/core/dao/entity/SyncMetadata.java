/*
 * Describes one synced item by datatype and string id, with an etag and an int flag; the four
 * COLUMN_NAMES entries follow the four fields in order.
 */
package com.talrovel.accuroam.core.dao.entity;

public class SyncMetadata extends BaseRecord {

	public static final String[] COLUMN_NAMES = new String[]{"datatype", "id", "etag", "flag"};

	private String datatype;

	/**
	 * Kept as a String; SyncRecord turns it into an int region id with Integer.valueOf.
	 */
	private String id;

	private String etag;

	private int flag;

	public SyncMetadata() {
		super();
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getDatatype() {
		return datatype;
	}

	public String getId() {
		return id;
	}

	public String getEtag() {
		return etag;
	}

	public int getFlag() {
		return flag;
	}

}
