/*
 * Name and value pair stored as a record, with the column names used to read it.
 */
package com.talrovel.accuroam.core.protocol;

import com.talrovel.accuroam.core.dao.entity.BaseRecord;

public class PreferenceRecord extends BaseRecord {

    private String name = null;
    private String value = null;

    public PreferenceRecord(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Column order is the row id first, then the name and value that back the two fields.
     */
    public static final String[] COLUMNS = {
        "_id",
        "pref_name",
        "pref_value" };

}
