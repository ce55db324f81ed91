/*
 * Builds the device-token parameters. Each setter writes its field and its map key without a null
 * check, and the constructor sets all five keys.
 */
package com.talrovel.accuroam.core.b.protocol;

public class DeviceTokens extends ParamMap {

    private String deviceType;
    private String etsDeviceId;
    private String installToken;
    private String etsId;
    private String key;

    public DeviceTokens(String deviceType, String etsDeviceId, String installToken, String etsId, String key){
        setDeviceType(deviceType);
        setEtsDeviceId(etsDeviceId);
        setInstallToken(installToken);
        setEtsId(etsId);
        setKey(key);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        putParam("device_type", deviceType);
    }

    public void setEtsDeviceId(String etsDeviceId) {
        this.etsDeviceId = etsDeviceId;
        putParam("ets_device_id", etsDeviceId);
    }

    public void setInstallToken(String installToken) {
        this.installToken = installToken;
        putParam("install_token",installToken);
    }

    public void setEtsId(String etsId) {
        this.etsId = etsId;
        putParam("ets_id", etsId);
    }

    public void setKey(String key) {
        this.key = key;
        putParam("key",key);
    }
}
