package com.talrovel.accuroam.core.dao.entity;

/**
 * One purchasable package of the "package" table. The text fields stay null until set.
 */
public class PackageEntity extends BaseRecord {

    private int packageId;
    private String name;
    private String description;
    private String descriptionSubtext;
    private String currencyCode;
    private String displayedCurrency;
    private String amount;

    public final static String[] columnNames = {"package_id", "package_name", "package_description", "package_description_subtext", "currency_code", "displayed_currency", "amount"};

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionSubtext() {
        return descriptionSubtext;
    }

    public void setDescriptionSubtext(String descriptionSubtext) {
        this.descriptionSubtext = descriptionSubtext;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getDisplayedCurrency() {
        return displayedCurrency;
    }

    public void setDisplayedCurrency(String displayedCurrency) {
        this.displayedCurrency = displayedCurrency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
