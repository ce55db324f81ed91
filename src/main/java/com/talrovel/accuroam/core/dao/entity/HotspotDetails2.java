/*
 * Carries descriptive data for one hotspot (seed id, SSID, city id, display name, venue type as
 * text and address) through plain setters and getters, next to a fixed list of column names.
 */
package com.talrovel.accuroam.core.dao.entity;

public class HotspotDetails2 extends Navigation {
	/**
	 * One shared public array seen by every caller, so changing a name or the order changes it for
	 * all users of the list.
	 */
	public static final String[] COLUMN_NAMES = new String[]{"seedhotspot_id", "ssid_id", "city_id", "display_name", "venue_type_id", "address", "lat",
			"long", "phone", "url"};

	/**
	 * No field here has an initializer, so an unset int reads as 0 and an unset string as null.
	 */
	private int seedhotspotId;
	private String ssid;
	private int cityId;
	private String displayName;
	private String venueType;
	private String address;

	public HotspotDetails2() {
		super();
	}

	public int getSeedhotspotId() {
		return seedhotspotId;
	}

	public String getSsid() {
		return ssid;
	}

	/*
	 * (non-Javadoc)
	 * @see com.talrovel.accuroam.core.dao.entity.Navigation#getVenueTypeId()
	 */
	@Override
	public int getVenueTypeId() {
		return cityId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getVenueType() {
		return venueType;
	}

	public String getAddress() {
		return address;
	}

	public void setSeedhotspotId(int seedhotspotId) {
		this.seedhotspotId = seedhotspotId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setVenueType(String venueType) {
		this.venueType = venueType;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
