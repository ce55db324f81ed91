package com.talrovel.accuroam.core.dao.entity;

/**
 * A simple bean to hold two integer values.
 */
public class IntPair extends BaseRecord {
    /**
     * Both values default to 0, so an unset pair reads as (0, 0).
     */
    private int first;
    private int second;

    public void setFirst(int first) { this.first = first; }
    public void setSecond(int second) { this.second = second; }

    public int getFirst() { return first; }
    public int getSecond() { return second; }

}
