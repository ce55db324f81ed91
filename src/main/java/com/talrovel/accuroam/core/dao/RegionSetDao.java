/*
 * Keeps sync records for regions in the "regionset" table, each holding a region id, etag, flag
 * and timestamp. insert, delete and updateEtag each log at info level when AppLog allows it. Each
 * then runs a RegionSetWriter inside runInTransaction, with an integer code telling the writer
 * which action to take. getAll and getByRegionId read under runReadOnly and map rows through
 * fromCursor.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SyncRecord;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.RegionSetWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class RegionSetDao extends AbstractDao<SyncRecord> {

    private static final String TAG = AccuRoamPreferences.getTag(RegionSetDao.class);

    public RegionSetDao(final Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "regionset";
    }

    @Override
    public List<SyncRecord> fromCursor(final Cursor cur) {
        // Empty list when the cursor is null or has no rows.
        List<SyncRecord> res = new ArrayList<>();
        if (cur != null) {
            int regionIdIdx = cur.getColumnIndex("region_id");
            int etagIdx = cur.getColumnIndex("etag");
            int flagIdx = cur.getColumnIndex("flag");
            // timestamp is read as a long, matching the long written by toContentValues.
            int tsIdx = cur.getColumnIndex("timestamp");

            if (cur.moveToFirst()) {
                do {
                    SyncRecord entry = new SyncRecord();

                    // Each row is copied into a new SyncRecord using the same four columns
                    // toContentValues writes.
                    entry.setRegionId(cur.getInt(regionIdIdx));
                    entry.setEtag(cur.getString(etagIdx));
                    entry.setFlag(cur.getInt(flagIdx));
                    entry.setTimestamp(cur.getLong(tsIdx));

                    res.add(entry);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    @Override
    public ContentValues toContentValues(final SyncRecord item) {
        ContentValues res = new ContentValues();
        res.put("region_id", item.getRegionId());
        res.put("etag", item.getEtag());
        res.put("flag", item.getFlag());
        res.put("timestamp", item.getTimestamp());
        return res;
    }

    public List<SyncRecord> getAll() {
        return runReadOnly(new DaoWriter<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> execute(final SQLiteDatabase db) {
                // This overload takes an eighth null for the row limit, so no limit applies and
                // every column of every row is returned.
                Cursor cursor = db.query(getTableName(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

                try {
                    return fromCursor(cursor);
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public void insert(SyncRecord entity) {
        // The log string is built only when info logging is on, so disabled logging skips the
        // concatenation.
        if (AppLog.infoEnabled) {
            AppLog.logInfo(TAG, "Adding routing rule set to table where id=" + entity.getRegionId() +
                    ", etag=" + entity.getEtag() +
                    ", empty = " + entity.getFlag());
        }
        // operation 1: insert
        runInTransaction(new RegionSetWriter(1, entity, this));
    }

    public void delete(final SyncRecord entry) {
        if (AppLog.infoEnabled) {
            AppLog.logInfo(TAG, "Deleting box where id=" + entry.getRegionId());
        }
        // operation 2: delete
        runInTransaction(new RegionSetWriter(2, entry, this));
    }

    public void updateEtag(final SyncRecord entry) {
        if (AppLog.infoEnabled) {
            AppLog.logInfo(TAG, "Setting etag=" + entry.getEtag() + "  where id=" + entry.getRegionId());
        }
        // operation 3: update etag
        runInTransaction(new RegionSetWriter(3, entry, this));
    }

    /**
     * The mapped list is passed to first, so the caller gets a single SyncRecord even if several
     * rows share the region_id.
     */
    public SyncRecord getByRegionId(final int regionId) {
        return runReadOnly(new DaoWriter<SyncRecord>() {
            @Override
            public SyncRecord execute(SQLiteDatabase db) {
                // The region id is bound as a string argument, for example 5 becomes "5".
                Cursor cursor = db.query(getTableName(),
                        null,
                        "region_id=?",
                        new String[]{Integer.toString(regionId)},
                        null, null, null);

                try {
                    return first(fromCursor(cursor));
                } finally {
                    // The cursor is closed after fromCursor has copied the rows and first has
                    // picked its result.
                    cursor.close();
                }

            }
        });

    }
}
