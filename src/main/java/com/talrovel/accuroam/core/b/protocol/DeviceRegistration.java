/*
 * Builds the parameters of a device registration request. Each setter stores its value in a field
 * and under a fixed key in the map, and the constructor calls every setter once.
 */
package com.talrovel.accuroam.core.b.protocol;

public class DeviceRegistration extends ParamMap {

    private String deviceType;
    private String dtsId;

    private String mac;
    private String key;
    private String groupId;

    /**
     * Values are stored as given, null included; calling a setter again replaces the value under
     * its key.
     */
    public DeviceRegistration(String deviceType, String groupId, String dtsId, String mac, String key,  String email){
        setDeviceType(deviceType);
        setGroupId(groupId);
        setDtsId(dtsId);
        setMac(mac);
        setKey(key);
        addEmail(email);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        putParam("device_type", deviceType);
    }

    public void setDtsId(String dtsId) {
        this.dtsId = dtsId;
        putParam("dts_id",dtsId);
    }

    public void setMac(String mac) {
        this.mac = mac;
        putParam("mac",mac);
    }

    public void setKey(String key) {
        this.key = key;
        putParam("key",key);
    }

    public void setGroupId(String groupId){
        this.groupId = groupId;
        putParam("group_id",groupId);
    }

    /**
     * The address is kept only in the map; a second call replaces the earlier one under the same
     * key.
     */
    public void addEmail(String email){
        putParam("email",email);
    }

}
