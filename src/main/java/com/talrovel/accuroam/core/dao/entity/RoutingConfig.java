/*
 * Holds one routing configuration: id, routing prefix, realm, user agent and an ignore-redirects
 * flag. The id starts at 0, the strings start null and the flag false.
 */
package com.talrovel.accuroam.core.dao.entity;

public class RoutingConfig extends BaseRecord{

	private int routingId = 0;
    private String routingPrefix = null;
    private String realm = null;
    private String userAgent = null;
    private boolean ignoreRedirects = false;

    /**
     * Names five columns in field order, using ssid_routing_id for routingId and ua for the user
     * agent.
     */
    public final static String[] columnNames = {"ssid_routing_id", "routing_prefix", "realm", "ua", "ignore_redirects"};

	public void setRoutingPrefix(String routingPrefix) {
		this.routingPrefix = routingPrefix;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public void setUserAgent(String userAgent){
		this.userAgent = userAgent;
	}
    
	public void setRoutingId(int routingId) {
        this.routingId = routingId;
    }

    public void setIgnoreRedirects(boolean ignore){
		this.ignoreRedirects = ignore;
	}
    // Getters
	
    public int getRoutingId() {
		return routingId;
	}
    
	public String getRoutingPrefix() {
		return routingPrefix;
	}

	public String getRealm() {
		return realm;
	}
	
	public String getUserAgent(){
		return userAgent;
	}

    public boolean isIgnoreRedirects(){
		return ignoreRedirects;
	}

	/**
	 * Labels the flag ignore_wisp_in_redirect and prints null strings as the text null.
	 */
	@Override
	public String toString() {
		return ("routing_id: " + routingId + ", ignore_wisp_in_redirect: " + ignoreRedirects + "routing_prefix: " + routingPrefix + ", realm: " + realm + ", user_agent: " + userAgent);
	}
	
}
