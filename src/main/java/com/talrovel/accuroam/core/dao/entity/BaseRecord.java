/*
 * Abstract Serializable base that gives each entity record a nullable Long uniqueId, settable here
 * and read directly by subclasses.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.io.Serializable;

public abstract class BaseRecord implements Serializable {

    public void setUniqueId(Long uniqueId){
        this.uniqueId = uniqueId;
    }
    protected Long uniqueId;
}
