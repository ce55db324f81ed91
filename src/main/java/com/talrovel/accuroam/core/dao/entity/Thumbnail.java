/*
 * Holds a map thumbnail: a name, a timestamp, north-east and south-west corners in fixed-point
 * form, download progress, a job id, a size and the image bytes. Corners can be set raw or in
 * degrees; degrees pass through HotSpot.encodeCoord and are read back through HotSpot.decodeCoord.
 * The image moves between Bitmap and a PNG byte array, with setThumb(Bitmap) encoding and
 * getThumbBitmap decoding.
 */
package com.talrovel.accuroam.core.dao.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class Thumbnail  extends BaseRecord {
    private String name = "";
    private long timestamp = 0;
    protected long neLatRaw = 0;
    protected long neLongRaw = 0;
    protected long swLatRaw = 0;
    protected long swLongRaw = 0;
    protected int percentDownloaded = 0;
    protected int jobId = 0;
    /**
     * Null until a setThumb call; getThumbBitmap needs it to be set.
     */
    protected byte[] thumb = null;
    protected long size = 0;

    public final static String[] columnNames = {"name", "timestamp", "ne_lat", "ne_long", "sw_lat", "sw_long", "size", "thumb", "percent_downloaded", "job_id"};

    // Setters

    public void setName(String name){
        this.name = name;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    /**
     * Takes an int and widens it into the long field, so raw values beyond int range cannot be set
     * this way; setNeLat covers the full range.
     */
    public void setNeLatRaw(int neLatRaw){
        this.neLatRaw = neLatRaw;
    }

    public void setNeLongRaw(int neLongRaw){
        this.neLongRaw = neLongRaw;
    }

    /**
     * Rounds degrees to raw units, e.g. 1.5 stores 6291456.
     */
    public void setNeLat(double neLat){
        this.neLatRaw = HotSpot.encodeCoord(neLat);
    }

    public void setNeLong(double neLong){
        this.neLongRaw = HotSpot.encodeCoord(neLong);
    }

    /**
     * Like the north-east raw setters, takes an int and widens it into the long field.
     */
    public void setSwLatRaw(int swLatRaw){
        this.swLatRaw = swLatRaw;
    }

    public void setSwLongRaw(int swLongRaw){
        this.swLongRaw = swLongRaw;
    }

    public void setSwLat(double swLat){
        this.swLatRaw = HotSpot.encodeCoord(swLat);
    }

    public void setSwLong(double swLong){
        this.swLongRaw = HotSpot.encodeCoord(swLong);
    }

    public void setPercentDownloaded(int percentDownloaded){
        this.percentDownloaded = percentDownloaded;
    }

    public void setJobId(int jobId){
        this.jobId = jobId;
    }

    /**
     * PNG is lossless, so Android ignores the quality argument 0. A null bitmap stores an empty
     * array rather than null.
     */
    public void setThumb(Bitmap bitmap){
        if(bitmap != null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            this.thumb = stream.toByteArray();
        }else{
            this.thumb = new byte[0];
        }
    }

    public void setThumb(byte[] thumb){
        this.thumb = thumb;
    }

    public void setSize(long size){
        this.size = size;
    }

    // Getters

    public String getName(){
        return this.name;
    }

    public long getTimestamp(){
        return this.timestamp;
    }

    public long getNeLatRaw(){
        return this.neLatRaw;
    }
    public long getNeLongRaw(){
        return this.neLongRaw;
    }

    /**
     * Decodes with HotSpot's scale, e.g. a raw 6291456 reads as 1.5.
     */
    public double getNeLat(){
        return HotSpot.decodeCoord(this.neLatRaw);
    }

    public double getNeLong(){
        return HotSpot.decodeCoord(this.neLongRaw);
    }

    public long getSwLatRaw(){
        return this.swLatRaw;
    }

    public long getSwLongRaw(){
        return this.swLongRaw;
    }

    public double getSwLat(){
        return HotSpot.decodeCoord(this.swLatRaw);
    }

    public double getSwLong(){
        return HotSpot.decodeCoord(this.swLongRaw);
    }

    public int getPercentDownloaded(){
        return this.percentDownloaded;
    }

    public int getJobId(){
        return this.jobId;
    }

    /**
     * Decodes the whole stored array; the empty array left by a null bitmap decodes to null, and a
     * thumb that was never set makes thumb.length throw a NullPointerException.
     */
    public Bitmap getThumbBitmap(){
        return BitmapFactory.decodeByteArray(this.thumb, 0, this.thumb.length);
    }

    public byte[] getThumb(){
        return this.thumb;
    }

    public long getSize(){
        return this.size;
    }

    /**
     * Adds the byte count only when thumb is not null, and prints the corners decoded rather than
     * raw.
     */
    @Override
    public String toString() {
        String extra = "";
        if(getThumb() != null)
            extra = ", thumb size: " + getThumb().length;
        return "name: " + getName() +
                ", ts: " + getTimestamp() +
                ", ne_latitude: " + getNeLat()  +
                ", ne_longitude: " + getNeLong() +
                ", sw_latitude: " + getSwLat() +
                ", sw_longitude: " + getSwLong() +
                ", size: " + getSize() +
                extra +
                ", %: " + getPercentDownloaded() +
                ", job_id:" + getJobId();
    }

}
