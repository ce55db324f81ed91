/*
 * Holds a rule id, etag and flag with the time the record was made; both filled constructors stamp
 * the current time in epoch milliseconds.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class RuleRecord extends BaseRecord {

    private long timestamp;

    private int ruleId;
    private String etag;
    private int flag;

    public final static String[] columnNames = {"rule_id", "etag", "flag", "timestamp"};

    /**
     * Leaves the id and flag at 0, the etag null and the timestamp 0.
     */
    public RuleRecord(){

    }

    /**
     * Copies the id, etag and flag from the metadata, converting the id through Integer.valueOf,
     * then stamps the current time.
     */
    public RuleRecord(SyncMetadata syncMetadata){
        setRuleId(Integer.valueOf(syncMetadata.getId()).intValue());
        setEtag(syncMetadata.getEtag());
        setFlag(syncMetadata.getFlag());
        setTimestamp(new Date().getTime());

    }

    public RuleRecord(int ruleId, String etag, int flag){
        this.ruleId = ruleId;
        this.etag = etag;
        this.flag = flag;
        setTimestamp(new Date().getTime());
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFlag(int flag){
        this.flag = flag;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getEtag() {
        return etag;
    }

    public int getFlag(){
        return flag;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
