/*
 * Maps hotspot feedback entries (a hotspot id, a rating, an int reason and a string reason) to and
 * from rows of the hotspotrating table. It also provides the lookups, upload flagging, deletion
 * and trimming used on that table. Every query turns its cursor into entities through fromCursor.
 * Reads run inside runReadOnly and writes inside runInTransaction, each with a DaoWriter.
 * purgeOldRatings finds a cut-off updated_timestamp and hands one less than it to deleteOlderThan,
 * and saveAll gives the whole list to a HotspotRatingWriter in a single transaction.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.HotspotFeedback;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.HotspotRatingWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for hotspot feedback (ratings)
 */
public final class HotspotRatingDao extends AbstractDao<HotspotFeedback> {

    private static final String TAG = AccuRoamPreferences.getTag(HotspotRatingDao.class);

    /**
     * class constructor
     * @param ctx       context
     */
    public HotspotRatingDao (final Context ctx) {
        super(ctx);
    }

    /**
     * Map to the DB
     * @param obj       DB entity for this table
     */
    @Override
    public final ContentValues toContentValues(final HotspotFeedback obj) {
        final ContentValues content = new ContentValues();
        // The entity's hsid is stored in the hotspot_id column, which getByHotspotId filters on.
        content.put("hotspot_id", obj.getHsid());
        content.put("updated_timestamp", obj.getUpdateTimestamp());
        content.put("uploaded", obj.isUploaded());
        content.put("rating", obj.getRating());
        content.put("reason_int", obj.getReasonInt());
        content.put("reason_string", obj.getReasonString());

        return content;
    }

    /**
     * From the cursor from the database, generate the DB entity for this table
     * @param cursor            db cursor
     */
    @Override
    public final List<HotspotFeedback> fromCursor(final Cursor cursor) {
        // A null cursor or an empty result gives an empty list.
        final List<HotspotFeedback> entries = new ArrayList<>();

        if (cursor != null) {
            final int hsid_col = cursor.getColumnIndex("hotspot_id");
            final int update_col = cursor.getColumnIndex("updated_timestamp");
            final int uploaded_col = cursor.getColumnIndex("uploaded");
            final int rating_col = cursor.getColumnIndex("rating");
            final int reason_int_col = cursor.getColumnIndex("reason_int");
            final int reason_string_col = cursor.getColumnIndex("reason_string");

            if (cursor.moveToFirst()) {
                do {
                    final HotspotFeedback entry = new HotspotFeedback();
                    entry.setHsid(cursor.getInt(hsid_col));
                    entry.setUpdateTimestamp(cursor.getLong(update_col));
                    // Only a stored value of exactly 1 counts as uploaded.
                    entry.setUploaded(cursor.getInt(uploaded_col)==1);
                    entry.setRating(cursor.getInt(rating_col));
                    entry.setReasonInt(cursor.getInt(reason_int_col));
                    entry.setReasonString(cursor.getString(reason_string_col));

                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        }

        return entries;
    }

    /**
     * Reads with a null column list, so all columns come back, and filters on hotspot_id. The
     * resulting list is passed to the helper first from the parent DAO.
     */
    public HotspotFeedback getByHotspotId(final Integer hotspotId) {
        return runReadOnly(new DaoWriter<HotspotFeedback>() {
            @Override
        public HotspotFeedback execute(SQLiteDatabase db) {
                // Integer.toString(hotspotId) unboxes the argument.
                final Cursor cursor = db.query(getTableName(),
                        null,
                        "hotspot_id=?",
                        new String[]{Integer.toString(hotspotId)},null,null,null);

                try {
                    return first(fromCursor(cursor));
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Flags every rating whose updated_timestamp is at or before time as uploaded, inclusive, and
     * returns the number of rows updated, including rows that were already flagged.
     */
    public int markUploadedBefore(final long time){
        return runInTransaction(new DaoWriter<Integer>() {
            @Override
        public Integer execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("uploaded",1);

                String[] whereArgs = {Long.toString(time)};
                String whereClause = "updated_timestamp<=?";

                return db.update(getTableName(), values, whereClause, whereArgs);
            }
        });
    }

    /**
     * Keeps about the newest maxEntriesToKeep ratings by updated_timestamp. For example, with
     * maxEntriesToKeep 2 and timestamps 5, 7 and 9, the cut-off is 7, deleteOlderThan(6) removes
     * only the rating at 5, and the method returns 1.
     */
    public int purgeOldRatings(final long maxEntriesToKeep) {
        return runInTransaction(new DaoWriter<Integer>(){
    @Override
    public Integer execute(SQLiteDatabase db){

                Cursor cursor = null;

                try{
                    // Same cut-off as in the measurement DAO, but by updated_timestamp. MIN of the
                    // maxEntriesToKeep newest timestamps is the oldest one kept.
                    String sql = "SELECT MIN(ts) FROM ( SELECT updated_timestamp AS ts FROM "+getTableName()+" ORDER BY updated_timestamp DESC LIMIT "+maxEntriesToKeep+");";

                    cursor = db.rawQuery(sql,null);
                }catch(Exception e){
                    if (AppLog.errorEnabled)
                        AppLog.logError(TAG, "Exception in purgeOldMeasurements", e);

                }

                // Remains 0 if the query failed or gave no row, and in that case nothing is
                // deleted.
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

                // Subtracting 1 before the inclusive delete keeps the ratings at the cut-off
                // timestamp itself.
                if(olderThanDate >0){
                    return deleteOlderThan(olderThanDate - 1, false);
                }else{
                    return 0;
                }

            }
        });
    }


    /**
     * Deletes all ratings older than given date
     * @param maxAgeTimestamp  max time stamp of the entries to delete (inclusive)
    */
    public int deleteOlderThan(final long maxAgeTimestamp, final boolean skipUnsent /* do not delete rows that have never been sent */) {
        return runInTransaction(new DaoWriter<Integer>(){
            @Override
            public Integer execute(SQLiteDatabase db){
                int deleted=0;

                // The bound is inclusive, and the timestamp is bound as a string argument.
                String whereClause = "updated_timestamp<=?";
                String[] whereArgs = {Long.toString(maxAgeTimestamp)};

                // With skipUnsent set, only rows already flagged uploaded=1 can be deleted.
                if(skipUnsent) {
                    whereClause += "AND uploaded=1";
                }

                // The returned count is the number of rows the delete removed.
                int rows = db.delete(getTableName(), whereClause, whereArgs);
                deleted+=rows;

                return deleted;
            }
        });
    }

    /**
     * Get all ratings, optionally only those that have yet to be uploaded
     */
    public List<HotspotFeedback> getAllRatings(final boolean only_not_uploaded) {
        // Passing false returns every rating, and passing true restricts the result to uploaded =
        // 0.
        return runReadOnly(new DaoWriter<List<HotspotFeedback>>() {
            @Override
        public List<HotspotFeedback> execute(SQLiteDatabase db) {
                Cursor cursor = null;

                try {
                    String sql = "SELECT hotspot_id,updated_timestamp,uploaded,rating,reason_int,reason_string FROM " +
                            getTableName();

                    if (only_not_uploaded) {
                        sql += " WHERE uploaded = 0";
                    }

                    sql += ";";

                    // A failing query is logged and leaves cursor null, so fromCursor returns an
                    // empty list.
                    cursor = db.rawQuery(sql, null);

                } catch (Exception e) {
                    if (AppLog.errorEnabled)
                        AppLog.logError(TAG, "Exception in getAllRatings", e);

                }

                try {
                    return fromCursor(cursor);
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e2) {
                    }
                }
            }
        });
    }

    /**
     * Save all hotspot feedback to the DB.
     * @param feedback
     */
    public void saveAll(final List<HotspotFeedback> feedback) {
        // The writer receives this DAO along with the list, and the whole save runs inside one
        // transaction.
        runInTransaction(new HotspotRatingWriter(feedback, this));
    }

    @Override
    public String getTableName() {
        return "hotspotrating";
    }
}
