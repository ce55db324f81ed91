/*
 * Describes one Wi-Fi network entry: its SSID and id, hidden flag, auth type, priority, EAP
 * failure state, password, routing prefix, realm, hotspot category, user agent and an optional ban
 * time. SsidAuthType gives each auth method a fixed int code, and a SparseArray built once at
 * class load turns a code back into the constant. The is... helpers compare authType with one or
 * more constants, isBanned compares bannedTill with the current clock, and addRealm grows a lazily
 * created list of RealmEntry objects. toString leaves the password out.
 */
package com.talrovel.accuroam.core.dao.entity;

import android.util.SparseArray;

import com.talrovel.accuroam.core.support.WifiProfileManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Ssid configuration, with the information required for EAP connections.
 */
public class SsidConfig extends BaseRecord {

	public static final String[] COLUMN_NAMES = new String[]{"ssid_id", "ssid", "hidden", "authtype", "ssid_priority", "eap_consecutive_fails",
			"eap_wifi_config_zap", "eap_failed", "password", "routing_prefix", "realm", "hotspot_category", "ua", "ignore_wisp_in_redirect"};

	public int getEapConsecutiveFails() {
		return eapConsecutiveFails;
	}

	public int getSsidPriority() {
		return ssidPriority;
	}

	/**
	 * The codes 0 to 5 are what AUTH_TYPES_BY_CODE is keyed by; they equal the declaration order
	 * but are stored separately, so reordering the constants keeps each code while editing a
	 * number changes the lookup.
	 */
	public static enum SsidAuthType {
		WISPR(0),
		EAP_SIM(1),
		WPA_PSK(2),
		EAP_AKA(3),
		WEP(4),
		EAP_AKA_PRIME(5);

		private final int code;

		SsidAuthType(int n) {
			code = n;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Filled by the static block below; looking up a code with no constant, such as 6, returns
	 * null from SparseArray.get.
	 */
	private static final SparseArray<SsidAuthType> AUTH_TYPES_BY_CODE = new SparseArray<SsidConfig.SsidAuthType>();

	static {
		// Each constant is put under its own code, so if two constants shared a code the later one
		// would replace the earlier; with the distinct codes above the map holds six entries.
		for (SsidAuthType sat : SsidAuthType.values()) {
			AUTH_TYPES_BY_CODE.put(sat.getCode(), sat);
		}
	}

	/**
	 * Returns the shared map itself, so a put or remove by any caller changes lookups for every
	 * user of this class.
	 */
	public static SparseArray<SsidAuthType> getAuthTypesByCode() {
		return AUTH_TYPES_BY_CODE;
	}

	/** Wall-clock time until ssid can be tried again. */
	protected Date bannedTill = null;

	private String password = null;
	private String routingPrefix = null;
	private String realm = null;
	private int hotspotCategory;

	private String userAgent = null;

	private int ssidId = 0;
	private boolean hidden = false;
	private String ssid = "";
	private int eapConsecutiveFails = 0;
	/**
	 * Starts at the PRIORITY_NOT_ASSIGNED value until setSsidPriority is called.
	 */
	private int ssidPriority = WifiProfileManager.ProfilePriority.PRIORITY_NOT_ASSIGNED.getValue();
	private boolean eapWifiConfigZap = false;
	private boolean eapFailed = false;
	/**
	 * Stays null until setAuthType is called; while it is null every is... auth check returns
	 * false, because each calls equals on a constant with null.
	 */
	private SsidAuthType authType = null;
	private boolean ignoreWispInRedirect = false;

	/**
	 * Remains null until the first addRealm call.
	 */
	private List<RealmEntry> realms = null;

	/**
	 * A non-static inner class, so each entry is bound to an SsidConfig instance; it only has
	 * getters, and its private fields are written directly by addRealm.
	 */
	public class RealmEntry {
		private String realm = null;
		private String identity = null;
		private String routingPrefix = null;
		private boolean preferred = false;

		public String getIdentity() {
			return identity;
		}

		public String getRealm() {
			return realm;
		}

		public String getRoutingPrefix() {
			return routingPrefix;
		}

		public boolean isPreferred() {
			return preferred;
		}
	}

	public SsidConfig() {
		super();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRoutingPrefix(String routingPrefix) {
		this.routingPrefix = routingPrefix;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setSsidId(int ssidId) {
		this.ssidId = ssidId;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setEapWifiConfigZap(boolean b) {
		this.eapWifiConfigZap = b;
	}

	public void setEapFailed(boolean eapFailed) {
		this.eapFailed = eapFailed;
	}

	public void setIgnoreWispInRedirect(boolean b) {
		this.ignoreWispInRedirect = b;
	}

	public void setSsidPriority(int ssidPriority) {
		this.ssidPriority = ssidPriority;
	}

	public void setEapConsecutiveFails(int eapConsecutiveFails) {
		this.eapConsecutiveFails = eapConsecutiveFails;
	}

	public void setAuthType(SsidAuthType t) {
		this.authType = t;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setHotspotCategory(int hotspotType) {
		this.hotspotCategory = hotspotType;
	}

	public List<RealmEntry> getRealms() {
		return realms;
	}

	/**
	 * A null bannedTill means not banned. Date.after is strict, so a ban time equal to the current
	 * millisecond counts as over; a bannedTill one second ahead gives true, one second past gives
	 * false.
	 */
	public boolean isBanned() {
		if (null == bannedTill)
			return false;

		Date now = new Date();
		return bannedTill.after(now);
	}

	public void setBannedTill(Date bannedTill) {
		this.bannedTill = bannedTill;
	}

	public Date getBannedTill() {
		return bannedTill;
	}

	public String getSsid() {
		return ssid;
	}

	public int getSsidId() {
		return ssidId;
	}

	public String getPassword() {
		return password;
	}

	public String getRoutingPrefix() {
		return routingPrefix;
	}

	public String getRealm() {
		return realm;
	}

	public int getHotspotCategory() {
		return hotspotCategory;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isIgnoreWispInRedirect() {
		return ignoreWispInRedirect;
	}

	public boolean isEapWifiConfigZap() {
		return eapWifiConfigZap;
	}

	public boolean isEapFailed() {
		return eapFailed;
	}

	public SsidAuthType getAuthType() {
		return authType;
	}

	/**
	 * True for EAP_SIM, EAP_AKA and EAP_AKA_PRIME; false for WISPR, WPA_PSK, WEP and a null
	 * authType.
	 */
	public boolean isEapAuth() {
		return SsidAuthType.EAP_SIM.equals(authType) || SsidAuthType.EAP_AKA.equals(authType) || SsidAuthType.EAP_AKA_PRIME.equals(authType);
	}

	public boolean isEapSim() {
		return SsidAuthType.EAP_SIM.equals(authType);
	}

	public boolean isEapAka() {
		return SsidAuthType.EAP_AKA.equals(authType);
	}

	public boolean isEapAkaPrime() {
		return SsidAuthType.EAP_AKA_PRIME.equals(authType);
	}

	public boolean isWpaPsk() {
		return SsidAuthType.WPA_PSK.equals(authType);
	}

	public boolean isWispr() {
		return SsidAuthType.WISPR.equals(authType);
	}

	public boolean isWep() {
		return SsidAuthType.WEP.equals(authType);
	}

	/**
	 * Appends after any earlier entries with no duplicate check, and stores preferred as given, so
	 * more than one entry can be marked preferred.
	 */
	public void addRealm(String realm, String identity, String routing, boolean preferred) {
		RealmEntry r = new RealmEntry();
		r.realm = realm;
		r.identity = identity;
		r.routingPrefix = routing;
		r.preferred = preferred;
		// Creating the list only here means getRealms returns null, not an empty list, for a
		// config that never had a realm added; the list returned is this live one.
		if (null == realms)
			realms = new ArrayList<SsidConfig.RealmEntry>();
		realms.add(r);
	}

	@Override
	public String toString() {
		// The password and the realms list are not part of this string; bannedTill prints through
		// Date.toString, or as null when no ban is set.
		return  "ssid: " + ssid + ", "
				+ "ssid_id: " + ssidId + ", "
				+ "hidden: " + hidden + ", "
				+ "ignore_wisp_in_redirect: " + ignoreWispInRedirect + ", "
				+ "authtype: " + authType + ", "
				+ "bannedTill: " + bannedTill + ", "
				+ "routing_prefix: " + routingPrefix + ", "
				+ "realm: " + realm + ", "
				+ "user_agent: " + userAgent + ", "
				+ "hotspot_key: <not printed>"  // the hotspot key is never printed
				+ ", eap_consecative_fails: " + eapConsecutiveFails
				+ ", eap_wifi_config_zap: " + eapWifiConfigZap
				+ ", eap_failed: " + eapFailed
				+ ", ssid_priority: " + ssidPriority
				+ ", hotspot_category: " + hotspotCategory;
	}
}
