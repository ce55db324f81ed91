/*
 * Holds a geohash box row: id, geohash string, etag, an int empty marker and a timestamp, all set
 * and read without checks.
 */
package com.talrovel.accuroam.core.dao.entity;

public class GeohashBox extends BaseRecord {

    private int boxId;
    private String geohash;
    private String etag;
    /**
     * Kept as an int, not a boolean, so any value passes through unchanged.
     */
    private int empty;
    private long timestamp;

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setEmpty(int empty) {
        this.empty = empty;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getBoxId() {
        return boxId;
    }

    public String getGeohash() {
        return geohash;
    }

    public String getEtag() {
        return etag;
    }

    public int getEmpty() {
        return empty;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Lists all five fields as stored, with no date formatting of the timestamp.
     */
    @Override
    public String toString() {
        return "boxId=" + boxId + ", geohash=" + geohash + ", etag=" + etag + ", empty=" + empty + ", timestamp="
                + timestamp;
    }
}
