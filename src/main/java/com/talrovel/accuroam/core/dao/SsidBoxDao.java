/*
 * Maps SSID box sync entries between the "ssidbox" table and SyncEntry objects. The "id" column
 * holds the entry's geohash string, stored alongside an etag, a flag and a timestamp.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SyncEntry;

import java.util.ArrayList;
import java.util.List;

public final class SsidBoxDao extends AbstractDao<SyncEntry> {

    private static final String TAG = AccuRoamPreferences.getTag(SsidBoxDao.class);

    public SsidBoxDao(final Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "ssidbox";
    }

    @Override
    public List<SyncEntry> fromCursor(final Cursor cur) {
        // Empty list when the cursor is null or has no rows.
        List<SyncEntry> res = new ArrayList<>();

        if (cur != null) {
            int boxIdx = cur.getColumnIndex("id");
            int etagIdx = cur.getColumnIndex("etag");
            int flagIdx = cur.getColumnIndex("flag");
            int timestampIdx = cur.getColumnIndex("timestamp");

            if (cur.moveToFirst()) {
                do {
                    SyncEntry row = new SyncEntry();
                    // The id column is read as a string into geohash, mirroring how
                    // toContentValues writes it.
                    row.setGeohash(cur.getString(boxIdx));
                    row.setEtag(cur.getString(etagIdx));
                    row.setFlag(cur.getInt(flagIdx));
                    // timestamp is read as a long, matching the long written by toContentValues.
                    row.setTimestamp(cur.getLong(timestampIdx));
                    res.add(row);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    @Override
    public ContentValues toContentValues(final SyncEntry item) {
        ContentValues res = new ContentValues();

        // The geohash goes into the id column, which fromCursor reads back as a string.
        res.put("id", item.getGeohash());
        res.put("etag", item.getEtag());
        res.put("flag", item.getFlag());
        res.put("timestamp", item.getTimestamp());

        return res;
    }
}
