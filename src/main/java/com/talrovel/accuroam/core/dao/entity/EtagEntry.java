package com.talrovel.accuroam.core.dao.entity;

/**
 * The etags of the single Etag row; each stays null until set.
 */
public class EtagEntry extends BaseRecord {

    private String masterEtag;
    private String seedEtag;
    private String ssidEtag;
    private String venuetypeEtag;
    private String countryEtag;
    private String seedcityEtag;
    private String packageListEtag;
    private String helpEtag;
    private String eulaEtag;
    private String passportBundleEtag;

    public String getMasterEtag() {
        return masterEtag;
    }

    public void setMasterEtag(String masterEtag) {
        this.masterEtag = masterEtag;
    }

    public String getSeedEtag() {
        return seedEtag;
    }

    public void setSeedEtag(String seedEtag) {
        this.seedEtag = seedEtag;
    }

    public String getSsidEtag() {
        return ssidEtag;
    }

    public void setSsidEtag(String ssidEtag) {
        this.ssidEtag = ssidEtag;
    }

    public String getVenuetypeEtag() {
        return venuetypeEtag;
    }

    public void setVenuetypeEtag(String venuetypeEtag) {
        this.venuetypeEtag = venuetypeEtag;
    }

    public String getCountryEtag() {
        return countryEtag;
    }

    public void setCountryEtag(String countryEtag) {
        this.countryEtag = countryEtag;
    }

    public String getSeedcityEtag() {
        return seedcityEtag;
    }

    public void setSeedcityEtag(String seedcityEtag) {
        this.seedcityEtag = seedcityEtag;
    }

    public String getPackageListEtag() {
        return packageListEtag;
    }

    public void setPackageListEtag(String packageListEtag) {
        this.packageListEtag = packageListEtag;
    }

    public String getHelpEtag() {
        return helpEtag;
    }

    public void setHelpEtag(String helpEtag) {
        this.helpEtag = helpEtag;
    }

    public String getEulaEtag() {
        return eulaEtag;
    }

    public void setEulaEtag(String eulaEtag) {
        this.eulaEtag = eulaEtag;
    }

    public String getPassportBundleEtag() {
        return passportBundleEtag;
    }

    public void setPassportBundleEtag(String passportBundleEtag) {
        this.passportBundleEtag = passportBundleEtag;
    }
}
