/*
 * Keeps per-SSID connection state: SSID and id, ban time, EAP failure count and flags, priority
 * and a transitory flag, plus handlingId and routingRule as int keys to other records. copy builds
 * a new instance field by field from its argument through the setters, and toString prints each
 * field on one line.
 */
package com.talrovel.accuroam.core.dao.entity;

import com.talrovel.accuroam.core.support.WifiProfileManager;

import java.util.Date;

/**
 * Connection settings for an SSID, linked to an ssid_handling record and an ssid_routing_rule record.
 */
public class SsidSetting extends BaseRecord {

	/**
	 * Four names, matching ssidId, ssid, handlingId and routingRule.
	 */
	public static final String[] COLUMN_NAMES = new String[] {
		"ssid_id",
		"ssid",
		"ssid_handling_id",
		"ssid_routing_rule_id"};

	private int ssidId = 0;
	private String ssid = "";

	protected Date bannedTill = null;

	private int eapConsecutiveFails = 0;

	/**
	 * Starts at the PRIORITY_NOT_ASSIGNED value until setSsidPriority is called.
	 */
	private int ssidPriority = WifiProfileManager.ProfilePriority.PRIORITY_NOT_ASSIGNED.getValue();
	private boolean eapWifiConfigZap = false;

	private boolean eapFailed = false;

	/**
	 * False unless set; copy carries it over to the new object.
	 */
	private boolean transitory = false;

	/** Foreign key to the ssid_handling record */
	private int handlingId;

	/** Foreign key to the ssid_routing_rule record */
	private int routingRule;

	/**
	 * Unlike the other records, no super() appears here, but Java still runs the superclass
	 * no-argument constructor implicitly.
	 */
	public SsidSetting() {
	}

	/**
	 * Reads only the argument and never this, so the result does not depend on the instance it is
	 * called on; a null argument returns null instead of throwing. All ten fields declared here
	 * are copied, so a new field must also be added here. bannedTill is passed by reference, so
	 * both objects share one Date and a later setTime on it shows in both.
	 */
	public SsidSetting copy(SsidSetting ssidSetting) {
		if (ssidSetting == null) {
			return null;
		}

		SsidSetting newsSetting = new SsidSetting();
		newsSetting.setSsidId(ssidSetting.getSsidId());
		newsSetting.setSsid(ssidSetting.getSsid());
		newsSetting.setBannedTill(ssidSetting.getBannedTill());
		newsSetting.setEapConsecutiveFails(ssidSetting.getEapConsecutiveFails());
		newsSetting.setSsidPriority(ssidSetting.getSsidPriority());
		newsSetting.setEapWifiConfigZap(ssidSetting.isEapWifiConfigZap());
		newsSetting.setEapFailed(ssidSetting.isEapFailed());
		newsSetting.setHandlingId(ssidSetting.getHandlingId());
		newsSetting.setRoutingRule(ssidSetting.getRoutingRule());
		newsSetting.setTransitory(ssidSetting.isTransitory());
		return newsSetting;
	}

	public void setSsidId(int ssidId) {
		this.ssidId = ssidId;
	}

	public void setEapWifiConfigZap(boolean b) {
		this.eapWifiConfigZap = b;
	}

	public void setEapFailed(boolean eapFailed) {
		this.eapFailed = eapFailed;
	}

	public void setTransitory(boolean transitory) {
		this.transitory = transitory;
	}

	public void setSsidPriority(int ssidPriority) {
		this.ssidPriority = ssidPriority;
	}

	public void setEapConsecutiveFails(int eapConsecutiveFails) {
		this.eapConsecutiveFails = eapConsecutiveFails;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setHandlingId(int handlingId) {
		this.handlingId = handlingId;
	}

	public void setRoutingRule(int routingRule) {
		this.routingRule = routingRule;
	}

	public void setBannedTill(Date bannedTill) {
		this.bannedTill = bannedTill;
	}

	public int getEapConsecutiveFails() {
		return eapConsecutiveFails;
	}

	public int getSsidPriority() {
		return ssidPriority;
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

	public int getHandlingId() {
		return handlingId;
	}

	public int getRoutingRule() {
		return routingRule;
	}

	public boolean isEapWifiConfigZap() {
		return eapWifiConfigZap;
	}

	public boolean isEapFailed() {
		return eapFailed;
	}

	public boolean isTransitory() {
		return transitory;
	}

	@Override
	public String toString() {
		// Prints all ten fields in a fixed order; an unset bannedTill shows as null.
		return "" +
				"ssid: " + ssid + ", " +
				"ssid_id: " + ssidId + ", " +
				"bannedTill: " + bannedTill + ", " +
				"eap_consecative_fails: " + eapConsecutiveFails + ", " +
				"eap_wifi_config_zap: " + eapWifiConfigZap + ", " +
				"eap_failed: " + eapFailed + ", " +
				"ssid_priority: " + ssidPriority + ", " +
				"handling_id: " + handlingId + ", " +
				"routing_rule: " + routingRule + ", " +
				"transitory: " + transitory;
	}
}
