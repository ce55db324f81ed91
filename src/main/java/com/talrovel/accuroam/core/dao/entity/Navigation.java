package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.protocol.LocationFix;

/**
 * Base of the seed hotspot record: its id, its ssid id and its raw coordinates (fixed point, see
 * HotSpot.getCoordinateScale). The coordinates stay null until set.
 */
public abstract class Navigation extends BaseRecord {

	private int seedhotspotIdValue;
	private int ssidId;
	private Long latitude;
	private Long longitude;

	public abstract int getVenueTypeId();

	public int getSeedhotspotIdValue() {
		return seedhotspotIdValue;
	}

	public void setSeedhotspotIdValue(int seedhotspotIdValue) {
		this.seedhotspotIdValue = seedhotspotIdValue;
	}

	public int getSsidId() {
		return ssidId;
	}

	public void setSsidId(int ssidId) {
		this.ssidId = ssidId;
	}

	public Long getLatitudeOrNull() {
		return latitude;
	}

	public long getLatitude() {
		return latitude;
	}

	public long getLongitude() {
		return longitude;
	}

	public void setLatitude(long latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(long longitude) {
		this.longitude = longitude;
	}

	/**
	 * Null while either coordinate is unset.
	 */
	public LocationFix getLocation() {
		if (latitude == null || longitude == null)
			return null;

		return new LocationFix(HotSpot.decodeCoord(latitude), HotSpot.decodeCoord(longitude), 0f, 0);
	}
}
