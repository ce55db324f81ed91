/*
 * Builds phone-number registration parameters that are kept only in the inherited map, with no
 * backing fields. The constructor sets device_type, msisdn, uuid and locale_information, and each
 * setter replaces its key.
 */
package com.talrovel.accuroam.core.b.protocol;

public class MsisdnRegistration extends ParamMap {


    public MsisdnRegistration(String msisdn, String uuid, String deviceType, String localeInformation){
        setDeviceType(deviceType);
        setMsisdn(msisdn);
        setUuid(uuid);
        setLocaleInformation(localeInformation);
    }

    public void setMsisdn(String msisdn) {
        putParam("msisdn",msisdn);
    }

    public void setUuid(String uuid) {
        putParam("uuid",uuid);
    }

    public void setDeviceType(String deviceType){
        putParam("device_type",deviceType);
    }

    public void setLocaleInformation(String locale){
        putParam("locale_information",locale);
    }
}
