/*
 * Holds one feedback row: a timestamp, a type code, and an int and a text value, with defaults of
 * 0 and the empty string.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class Feedback  extends BaseRecord {

    private long updatedTimestamp = 0;
    private int feedbackType = 0;
    private int intValue = 0;
    /**
     * Starts as an empty string rather than null, but setTextValue stores null unchanged.
     */
    private String textValue = "";

    /**
     * Column order matches the field order of the class.
     */
    public final static String[] columnNames = {"updated_timestamp", "feedback_type", "int_value", "text_value"};

    // Setters

    public void setUpdatedTimestamp(long updatedTimestamp){
        this.updatedTimestamp = updatedTimestamp;
    }

    public void setFeedbackType(int feedbackType){
        this.feedbackType = feedbackType;
    }

    public void setIntValue(int intValue){
        this.intValue = intValue;
    }

    public void setTextValue(String textValue){
        this.textValue = textValue;
    }

    // Getters

    public long getUpdatedTimestamp(){
        return this.updatedTimestamp;
    }

    public int getFeedbackType(){
        return this.feedbackType;
    }

    public int getIntValue(){
        return this.intValue;
    }

    public String getTextValue(){
        return this.textValue;
    }

    /**
     * Renders the timestamp twice, raw and as a java.util.Date, which reads it as milliseconds
     * since the epoch.
     */
    @Override
    public String toString() {
        return "updateTimestamp: " + getUpdatedTimestamp() +
                "(" + new Date(getUpdatedTimestamp()) + ")" +
                ", feedbackType: " + getFeedbackType() +
                ", intValue: " + getIntValue() +
                ", textValue: " + getTextValue();
    }

}
