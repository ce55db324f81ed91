/*
 * Wraps a single entry identifier as the only parameter, named "id".
 */
package com.talrovel.accuroam.core.b.protocol;

public class IdRequest extends ParamMap {

    private String entryId;

    public IdRequest(String entryId){
        setEntryId(entryId);
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
        putParam("id",entryId);
    }

}
