/*
 * Holds how an SSID is handled: an id, a hidden flag, an auth type, a hotspot key and a hotspot
 * category. HandlingAuthType has the same six names and codes as SsidConfig.SsidAuthType but is a
 * separate enum, so a value of one cannot be assigned to the other. A SparseArray filled at class
 * load maps each code back to its constant, and toString leaves the hotspot key out.
 */
package com.talrovel.accuroam.core.dao.entity;

import android.util.SparseArray;

public class SsidHandling extends BaseRecord {

	public static final String[] COLUMN_NAMES = new String[]{"ssid_handling_id", "hidden", "authtype", "password", "hotspot_category"};

	public static enum HandlingAuthType {
		WISPR(0),
		EAP_SIM(1),
		WPA_PSK(2),
		EAP_AKA(3),
		WEP(4),
		EAP_AKA_PRIME(5);

		private final int code;

		HandlingAuthType(int n) {
			code = n;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Built once in the static block below and handed out as the same instance by
	 * getAuthTypesByCode; a code outside 0 to 5 returns null.
	 */
	private static final SparseArray<HandlingAuthType> AUTH_TYPES_BY_CODE = new SparseArray<HandlingAuthType>();

	static {
		for (HandlingAuthType hat : HandlingAuthType.values()) {
			AUTH_TYPES_BY_CODE.put(hat.getCode(), hat);
		}
	}

	public static SparseArray<HandlingAuthType> getAuthTypesByCode() {
		return AUTH_TYPES_BY_CODE;
	}

	private String hotspotKey = null;
	private int handlingId = 0;
	private boolean hidden = false;
	/**
	 * Null until setAuthType is called, in which case toString prints "authtype: null".
	 */
	private HandlingAuthType authType = null;
	private int hotspotCategory;

	public SsidHandling() {
		super();
	}

	public void setHotspotKey(String password) {
		this.hotspotKey = password;
	}

	public void setHandlingId(int handlingId) {
		this.handlingId = handlingId;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setAuthType(HandlingAuthType t) {
		this.authType = t;
	}

	public void setHotspotCategory(int hotspotType) {
		this.hotspotCategory = hotspotType;
	}

	public int getHandlingId() {
		return handlingId;
	}

	public String getHotspotKey() {
		return hotspotKey;
	}

	public int getHotspotCategory() {
		return hotspotCategory;
	}

	public boolean isHidden() {
		return hidden;
	}

	public HandlingAuthType getAuthType() {
		return authType;
	}

	@Override
	public String toString() {
		return "" + "handling_id: " + handlingId + ", " + "hidden: " + hidden + ", " + "authtype: " + authType + ", " + "hotspotKey: <not printed>"
				+ ", hotspot_category: " + hotspotCategory;
	}
}
