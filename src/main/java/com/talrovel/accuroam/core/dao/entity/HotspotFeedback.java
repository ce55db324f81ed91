/*
 * Holds one feedback entry for the hotspot identified by hsid: a rating, a reason given both as an
 * int code and as text, the time of the last update and whether it has been uploaded, all read and
 * written through plain accessors.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class HotspotFeedback extends BaseRecord {

	/**
	 * Each field starts at a set default (0, false or the empty string), so getReasonString never
	 * returns null unless null is set explicitly.
	 */
	private int hsid = 0;
	private long updateTimestamp = 0;
	private boolean uploaded = false;
	private int rating = 0;
	private int reasonInt = 0;
	private String reasonString = "";

	public HotspotFeedback() {
		super();
	}

	public void setHsid(int hsid) {
		this.hsid = hsid;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setReasonInt(int reasonInt) {
		this.reasonInt = reasonInt;
	}

	public void setReasonString(String reasonString) {
		this.reasonString = reasonString;
	}

	public int getHsid() {
		return hsid;
	}

	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public int getRating() {
		return rating;
	}

	public int getReasonInt() {
		return reasonInt;
	}

	public String getReasonString() {
		return reasonString;
	}

	@Override
	public String toString() {
		// The update time is printed twice, as raw milliseconds and as a Date in the default time
		// zone; the default 0 prints as the start of the epoch.
		return "hsid: " + getHsid() + ", uploaded: " + isUploaded() + ", updateTimestamp: " + getUpdateTimestamp() + "("
				+ new Date(getUpdateTimestamp()) + ")" + ", rating: " + getRating() + ", reasonInt: " + getReasonInt()
				+ ", reasonString: " + getReasonString();
	}

}
