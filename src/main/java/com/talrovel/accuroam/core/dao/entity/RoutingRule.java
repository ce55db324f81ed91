/*
 * Holds one routing rule: a long id, a priority, a region and an ssid routing value.
 */
package com.talrovel.accuroam.core.dao.entity;

public class RoutingRule extends BaseRecord{

    private long routingRuleId = 0;
	/**
	 * Priority and region default to -1 until set, while the id and ssidRouting default to 0.
	 */
	private int priority = -1;
    private int region = -1;
    private int ssidRouting = 0;
    
    /**
     * Three columns only; routingRuleId has no entry here.
     */
    public final static String[] columnNames = {"priority", "region", "ssid_routing"};
	
	public void setRoutingRuleId(long routingRuleId){
		this.routingRuleId = routingRuleId;
	}
	public long getRoutingRuleId(){
		return routingRuleId;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	public int getPriority(){
		return priority;
	}
	
	public void setRegion(int region){
		this.region = region;
	}
	public int getRegion(){
		return region;
	}
	
	public void setSsidRouting(int ssidRouting){
		this.ssidRouting = ssidRouting;
	}
	public int getSsidRouting(){
		return ssidRouting;
	}

	@Override
	public String toString() {
		return "routing_rule_id: " + routingRuleId 
		+ ", priority: " + priority
		+ ", region: " + region
		+ ", ssid_routing: " + ssidRouting;
	}
}
