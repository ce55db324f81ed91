/*
 * Builds the parameters of a device request. Every setter except the one for ets_device_id skips
 * the map when given null, so those values are left out of the request instead of being sent
 * empty.
 */
package com.talrovel.accuroam.core.b.protocol;

public class DeviceRequest extends ParamMap {

    private String deviceType;
    private String uuid;
    private String imsi;

    private String udid;
    private String etsDeviceId;
    private String groupId;
    private String key;
    private String opSubId;

    /**
     * isUsingUdid is unboxed, so it must not be null. When it is true, uuid is sent twice, as udid
     * and as uuid, and imsi is not sent. When it is false, imsi is sent in place of udid.
     */
    public DeviceRequest(String deviceType, String imsi, String uuid, String key, String groupId, Boolean isUsingUdid, String opSubId, String etsDeviceId){
        setDeviceType(deviceType);
        if(isUsingUdid){
            setUdid(uuid);
        }else {
            setImsi(imsi);
        }
        setUuid(uuid);
        setOpSubId(opSubId);
        setEtsDeviceId(etsDeviceId);
        setKey(key);
        setGroupId(groupId);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        // On null only the field changes; a value put earlier under this key stays in the map, and
        // the same holds for the other guarded setters.
        if(deviceType != null)
            putParam("device_type",deviceType);
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
        if(imsi != null)
            putParam("imsi",imsi);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        if(uuid != null)
            putParam("uuid",uuid);
    }

    public void setUdid(String udid) {
        this.udid = udid;
        if(udid != null)
            putParam("udid",udid);
    }

    public void setOpSubId(String opSubId) {
        this.opSubId = opSubId;
        if(opSubId != null)
            putParam("op_sub_id",opSubId);
    }

    public void setEtsDeviceId(String etsDeviceId) {
        this.etsDeviceId = etsDeviceId;
        // Unlike the other setters, this one stores null in the map.
        putParam("ets_device_id", etsDeviceId);
    }

    public void setKey(String key) {
        this.key = key;
        if(key != null)
            putParam("key",key);
    }

    public void setGroupId(String groupId){
        this.groupId = groupId;
        if(groupId != null)
            putParam("group_id",groupId);
    }
}
