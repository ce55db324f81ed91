/*
 * Builds registration request parameters that are kept only in the map. Its putParam override
 * drops empty strings, so any setter, including those the constructor calls, leaves its key out
 * when given "". The constructor always sets ssid_list_rev to "1".
 */
package com.talrovel.accuroam.core.b.protocol;

public class RegistrationRequest   extends ParamMap {


    public RegistrationRequest(String deviceType, String groupId, String uuid, String mac, String key, String pin, String registrationId){
        setDeviceType(deviceType);
        setGroupId(groupId);
        setUuid(uuid);
        setMac(mac);
        setKey(key);
        setPin(pin);
        setRegistrationId(registrationId);
        setSsidListRev("1");
    }

    public void setUuid(String uuid){
        putParam("uuid", uuid);
    }

    public void setPin(String pin){
        putParam("pin",pin);
    }

    public void setSsidListRev(String ssid_list_rev){
        putParam("ssid_list_rev", ssid_list_rev);
    }

    public void setRegistrationId(String registrationId){
        putParam("registration_id",registrationId);
    }

    public void setDeviceType(String deviceType) {
        putParam("device_type", deviceType);
    }

    public void setMac(String mac) {
        putParam("mac",mac);
    }

    public void setKey(String key) {
        putParam("key",key);
    }

    public void setGroupId(String groupId){
        putParam("group_id",groupId);
    }

    @Override
    public void putParam(String key, String value) {
        // empty values are skipped
        if(!(value == null) && value.isEmpty()) return;
        super.putParam(key, value);
    }
}
