/*
 * Maps hotspot network measurements to and from rows of the hotspotmeasurement table and runs the
 * queries that read, flag, delete and trim them. toContentValues and fromCursor are the two
 * directions of that mapping, and the query methods feed their cursors back through fromCursor.
 * Reads run inside runReadOnly and writes inside runInTransaction, each with an anonymous
 * DaoWriter whose execute method receives the SQLiteDatabase. purgeOldMeasurements first finds a
 * cut-off start_timestamp and then passes one less than it to deleteOlderThan.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.NetworkMeasurement;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO interface for (hotspot) network measurements
 */
public final class HotspotMeasurementDao extends AbstractDao<NetworkMeasurement> {

    /**
     * The tag is built from the entity class, not from this DAO class.
     */
    private static final String TAG = AccuRoamPreferences.getTag(NetworkMeasurement.class);

    /**
     * class constructor
     * @param ctx                   context
     */
    public HotspotMeasurementDao (final Context ctx) {
        super(ctx);
    }

    /**
     * Map from the DB entity to the table columns
     * @param obj                   DB entity for this table
     */
    @Override
    public ContentValues toContentValues(final NetworkMeasurement obj) {
        // The keys here are the table's column names, and fromCursor reads back the same names.
        final ContentValues content = new ContentValues();

        // uploaded is put as a boolean, while is_hidden below is put as an explicit 1 or 0; on
        // reading, both are taken as true only when the stored int is exactly 1.
        content.put("uploaded", obj.isUploaded());
        content.put("measurer", obj.getMeasurer());
        content.put("start_timestamp", obj.getStartTimestamp());
        content.put("stop_timestamp", obj.getStopTimestamp());
        content.put("ssid", obj.getSsid());
        content.put("bssid", obj.getBssid());
        content.put("signalstrength", obj.getSignalStrength());
        content.put("packets_tx", obj.getPacketsTx());
        content.put("packets_rx", obj.getPacketsRx());
        content.put("packets_loss_percent", obj.getPacketsLossPercent());
        content.put("latency", obj.getLatency());
        content.put("avg_rtt_time", obj.getAverageRtt());
        content.put("download_rate", obj.getDownloadRate());
        content.put("upload_rate", obj.getUploadRate());
        content.put("latitude", obj.getLatitude());
        content.put("longitude", obj.getLongitude());
        content.put("link_speed", obj.getLinkSpeed());
        content.put("frequency", obj.getFrequency());
        content.put("is_hidden", obj.isHidden() ? 1 : 0);
        content.put("capabilities", obj.getCapabilities());

        return content;
    }

    /**
     * Map from the cursor to the DB entities
     * @param cursor                cursor from the db
     */
    @Override
    public List<NetworkMeasurement> fromCursor(final Cursor cursor) {
        // A null cursor yields an empty list rather than null.
        final List<NetworkMeasurement> entries = new ArrayList<>();

        if (cursor != null) {
            // Column indices are looked up once by name before the loop, so the column order in
            // the query's select list does not matter.
            final int measurer_col = cursor.getColumnIndex("measurer");
            final int is_uploaded = cursor.getColumnIndex("uploaded");
            final int start_timestamp_col = cursor.getColumnIndex("start_timestamp");
            final int stop_timestamp_col = cursor.getColumnIndex("stop_timestamp");
            final int ssid_col = cursor.getColumnIndex("ssid");
            final int bssid_col = cursor.getColumnIndex("bssid");

            final int signalstrength = cursor.getColumnIndex("signalstrength");
            final int packets_tx_col = cursor.getColumnIndex("packets_tx");
            final int packets_rx_col = cursor.getColumnIndex("packets_rx");
            final int packets_loss_pct_col = cursor.getColumnIndex("packets_loss_percent");

            final int latency_col = cursor.getColumnIndex("latency");
            final int avg_rtt_time_col = cursor.getColumnIndex("avg_rtt_time");

            final int download_rate = cursor.getColumnIndex("download_rate");
            final int upload_rate = cursor.getColumnIndex("upload_rate");

            final int latitude = cursor.getColumnIndex("latitude");
            final int longitude = cursor.getColumnIndex("longitude");

            final int link_speed = cursor.getColumnIndex("link_speed");
            final int frequency = cursor.getColumnIndex("frequency");
            final int is_hidden = cursor.getColumnIndex("is_hidden");
            final int capabilities = cursor.getColumnIndex("capabilities");


            // moveToFirst returns false for an empty result, so no entity is built and the list
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    final NetworkMeasurement meas = new NetworkMeasurement();
                    // Any stored value other than 1 reads as not uploaded.
                    meas.setUploaded(cursor.getInt(is_uploaded)==1);
                    meas.setMeasurer(cursor.getInt(measurer_col));
                    meas.setStartTimestamp(cursor.getLong(start_timestamp_col));
                    meas.setStopTimestamp(cursor.getLong(stop_timestamp_col));
                    meas.setSsid(cursor.getString(ssid_col));
                    meas.setBssid(cursor.getString(bssid_col));
                    meas.setSignalStrength(cursor.getInt(signalstrength));
                    meas.setPacketsTx(cursor.getInt(packets_tx_col));
                    meas.setPacketsRx(cursor.getInt(packets_rx_col));
                    meas.setPacketsLossPercent(cursor.getInt(packets_loss_pct_col));
                    meas.setLatency(cursor.getDouble(latency_col));
                    meas.setAverageRtt(cursor.getDouble(avg_rtt_time_col));
                    meas.setDownloadRate(cursor.getDouble(download_rate));
                    meas.setUploadRate(cursor.getDouble(upload_rate));
                    meas.setLatitude(cursor.getDouble(latitude));
                    meas.setLongitude(cursor.getDouble(longitude));

                    meas.setLinkSpeed(cursor.getInt(link_speed));
                    meas.setFrequency(cursor.getInt(frequency));
                    meas.setHidden(cursor.getInt(is_hidden) == 1);
                    meas.setCapabilities(cursor.getString(capabilities));

                    entries.add(meas);
                } while (cursor.moveToNext());
            }
        }

        return entries;
    }

    /**
     * Get the tablename for this DAO.
     */
    @Override
    public String getTableName() {
        return "hotspotmeasurement";
    }

    /**
     * Get the measurements, optionally only those not yet uploaded.
     */
    public List<NetworkMeasurement> getNotUploaded(final boolean only_not_uploaded) {
        // If only_not_uploaded is false, every row is returned.
        return runReadOnly(new DaoWriter<List<NetworkMeasurement>>() {
            @Override
            public List<NetworkMeasurement> execute(
                    final SQLiteDatabase db) {
                Cursor cursor = null;

                try {
                    // The select list names all twenty columns that fromCursor looks up, so every
                    // index it finds is valid.
                    String sql =
                            "SELECT measurer,start_timestamp,stop_timestamp,uploaded,ssid,bssid,signalstrength,packets_tx,packets_rx,packets_loss_percent,latency,avg_rtt_time,download_rate,upload_rate,latitude,longitude,link_speed,frequency,is_hidden,capabilities FROM " +
                            getTableName();

                    if (only_not_uploaded) {
                        sql += " WHERE uploaded = 0;";
                    }

                    sql += ";";

                    // If building or running the query throws, the error is logged and cursor
                    // stays null, which fromCursor turns into an empty list.
                    cursor = db.rawQuery(sql, null);

                } catch (Exception e) {
                    if (AppLog.errorEnabled)
                        AppLog.logError(TAG, "Exception in getMeasurementsNotUploaded", e);

                }

                try {
                    return fromCursor(cursor);
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e2) {}
                }
            }
        });
    }

    /**
     * Deletes rows whose start_timestamp is at or before maxAgeTimestamp, so the bound is
     * inclusive, and returns how many rows were removed.
     */
    public int deleteOlderThan(final long maxAgeTimestamp, final boolean skipUnsent) {
        return runInTransaction(new DaoWriter<Integer>(){
            @Override
            public Integer execute(SQLiteDatabase db){
                int deleted=0;

                String whereClause = "start_timestamp<=?";
                // The timestamp is bound as a string argument to the single placeholder instead of
                // being concatenated into the clause.
                String[] whereArgs = {Long.toString(maxAgeTimestamp)};

                // When skipUnsent is set, an extra condition on uploaded=1 is appended so that
                // rows never sent are not deleted.
                if(skipUnsent) {
                    whereClause += "AND uploaded=1";
                }

                int rows = db.delete(getTableName(), whereClause, whereArgs);
                deleted+=rows;

                return deleted;
            }
        });
    }

    /**
     * Flags every row whose start_timestamp is at or before the given time as uploaded, inclusive;
     * the count returned also includes rows that were already flagged.
     */
    public int markUploadedBefore(final long maxAgeTimestamp) {
        return runInTransaction(new DaoWriter<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("uploaded",1);
                String[] whereArgs = {Long.toString(maxAgeTimestamp)};
                String whereClause = "start_timestamp<=?";

                return db.update(getTableName(), values, whereClause, whereArgs);
            }
        });
    }

    /**
     * Keeps roughly the newest maxEntriesToKeep rows by start_timestamp and deletes the older
     * ones.
     */
    public int purgeOldMeasurements(final long maxEntriesToKeep) {
        return runInTransaction(new DaoWriter<Integer>(){
            @Override
        public Integer execute(SQLiteDatabase db){

                Cursor cursor = null;

                try{
                    // The inner query takes the maxEntriesToKeep newest timestamps, and MIN picks
                    // the oldest of them, which is the oldest timestamp that will be kept. For
                    // example, with timestamps 10, 20, 30, 40 and 50 and maxEntriesToKeep 3, the
                    // inner query yields 50, 40 and 30, and MIN is 30.
                    String sql = "SELECT MIN(ts) FROM ( SELECT start_timestamp AS ts FROM "+getTableName()+" ORDER BY start_timestamp DESC LIMIT "+maxEntriesToKeep+");";

                    cursor = db.rawQuery(sql,null);
                }catch(Exception e){
                    if (AppLog.errorEnabled)
                        AppLog.logError(TAG, "Exception in purgeOldMeasurements", e);

                }

                // Stays 0 when the query failed or returned no row, and then nothing is deleted.
                long olderThanDate=0;

                try{
                    if (cursor != null && cursor.moveToFirst()) {
                        olderThanDate=cursor.getLong(0);
                    }
                }finally{
                     try{
                         cursor.close();
                     }catch(Exception e){
                         // nop
                     }
                }

                // Passing olderThanDate minus 1 to the inclusive delete keeps every row that has
                // the cut-off timestamp itself. In the example, deleteOlderThan(29) removes 10 and
                // 20 and returns 2. Rows that share the cut-off timestamp beyond the limit are
                // kept as well.
                if(olderThanDate >0){
                    return deleteOlderThan(olderThanDate - 1, false);
                }else{
                    return 0;
                }

            }
        });
    }

}
