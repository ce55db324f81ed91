/*
 * Holds one balance entry's values as public final fields, set once in the constructor and read
 * directly.
 */
package com.talrovel.client.model;

/**
 * One voucher or package of the account balance, as listed by VoucherChecker and BalanceChecker.
 * Sizes are in bytes and times in seconds; a null value means the server sent none.
 */
public class BalanceEntry {

    public final String voucherId;
    public final String voucherCode;
    public final String sku;
    public final String startDate;
    public final String expires;
    public final Long dataTotal;
    public final Long dataRemaining;
    public final Long timeRemaining;
    public final String packName;

    /**
     * Values are stored as given, in parameter order, and dates stay unparsed strings. A null Long
     * unboxed into a long throws, so readers must check the size and time fields first.
     */
    public BalanceEntry(String voucherId, String voucherCode, String sku,
                        String startDate, String expires, Long dataTotal, Long dataRemaining,
                        Long timeRemaining, String packName) {
        this.voucherId = voucherId;
        this.voucherCode = voucherCode;
        this.sku = sku;
        this.startDate = startDate;
        this.expires = expires;
        this.dataTotal = dataTotal;
        this.dataRemaining = dataRemaining;
        this.timeRemaining = timeRemaining;
        this.packName = packName;
    }
}
