/*
 * Holds an int that may be absent: setValue boxes it, clear resets it to null, getValue returns
 * null when empty and hasValue tests for that.
 */
package com.talrovel.accuroam.core.support;

public class OptionalInteger {
    private Integer value = null;

    public OptionalInteger() { }

    public Integer getValue() { return value; }

    public void setValue(int value) {
        this.value = value;
    }

    public void clear() { this.value = null; }

    public boolean hasValue() {
        return value != null;
    }
}
