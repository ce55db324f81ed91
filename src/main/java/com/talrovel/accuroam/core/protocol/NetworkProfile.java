/*
 * Holds one Wi-Fi profile's settings. The fields are package-private and not final, so
 * same-package code can change them after construction. The two constructors differ only in
 * profileId.
 */
package com.talrovel.accuroam.core.protocol;

public class NetworkProfile {

    /**
     * Stays null when the six-argument constructor is used.
     */
    String profileId;
    String ssid;
    String identity;
    String password;
    String anonymousIdentity;
    String eapMethod;
    boolean autoConnect;

    /**
     * password and anonymousIdentity come after autoConnect here, unlike the field order, so
     * positional callers must follow this parameter list.
     */
    public NetworkProfile(String ssid, String identity, String eapMethod, boolean autoConnect, String password, String anonymousIdentity) {
        this.ssid = ssid;
        this.identity = identity;
        this.eapMethod = eapMethod;
        this.autoConnect = autoConnect; 
        this.password = password;
        this.anonymousIdentity = anonymousIdentity;
    }

    public NetworkProfile(String profileId, String ssid, String identity, String eapMethod, boolean autoConnect, String password, String anonymousIdentity) {
        this.profileId = profileId;
        this.ssid = ssid;
        this.identity = identity;
        this.eapMethod = eapMethod;
        this.autoConnect = autoConnect; 
        this.password = password;
        this.anonymousIdentity = anonymousIdentity;
    }

    public String getIdentity() {
        return identity;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getEapMethod() {
        return eapMethod;
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

}
