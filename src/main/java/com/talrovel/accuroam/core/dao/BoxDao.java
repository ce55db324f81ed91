/*
 * Stores geohash boxes, each with an id, geohash, etag, empty flag and timestamp, in the box table
 * and reconciles that table against a temp_box table. Each operation wraps its SQL in a DaoWriter
 * that AbstractDao runs through runReadOnly or runInTransaction. Rows are mapped to and from
 * GeohashBox by toContentValues and fromCursor. commitTempTable selects from temp_box in its first
 * statement, so that table has to exist when it is called. It then deletes stale boxes and
 * whatever hangs only on them, inserts the new boxes and drops temp_box.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.GeohashBox;
import com.talrovel.accuroam.core.dao.writer.BoxWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class BoxDao extends AbstractDao<GeohashBox> {
    private static final String LOG_TAG = 
        AccuRoamPreferences.getTag(BoxDao.class);
    
    public BoxDao(Context context) {
        super(context);
    }
    
    /**
     * Returns the box with a non-null etag and the smallest timestamp; LIMIT 1 leaves fromCursor
     * at most one element, and first(list) turns that list into the result.
     */
    public GeohashBox getOldestBoxWithEtag() {
        DaoWriter query = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                String sql = "SELECT * FROM " + getTableName()
                    + " WHERE etag NOT NULL ORDER BY timestamp ASC LIMIT 1";
                Cursor cursor = db.rawQuery(sql, null);
                List<GeohashBox> list;
                try {
                    list = fromCursor(cursor);
                } finally {
                    cursor.close();
                }
                return first(list);
            }
        };
        return (GeohashBox) runReadOnly(query);
    }
    
    /**
     * Makes box match temp_box inside one runInTransaction call. Example: box holds ids 1 and 3,
     * temp_box holds 1 and 2, and box 1's geohash differs. Then 3 goes in the first delete and 1
     * in the second, their links and newly unlinked hotspots follow, and 1 and 2 are inserted from
     * temp_box.
     */
    public void commitTempTable() {
        DaoWriter writer = new DaoWriter() {
            private Void commit(SQLiteDatabase db) {
                // remove from the real box table all boxes which
                // are not in the temp table
                String sql = "DELETE FROM box" +
                        " WHERE box_id NOT IN " + 
                            "(SELECT box_id FROM temp_box);";
                db.execSQL(sql);

                // Removes boxes whose temp_box row differs in empty, geohash or etag, so the
                // insert at the end brings them back with the new values. A != comparison with
                // NULL on either side is not true in SQL, so a NULL on only one side does not by
                // itself remove the box.
                sql = "DELETE FROM box" +
                        " WHERE EXISTS ( SELECT NULL FROM temp_box" +
                            " WHERE box.box_id = temp_box.box_id" +
                            " AND (temp_box.empty != box.empty" +
                                " OR temp_box.geohash != box.geohash" +
                                " OR temp_box.etag != box.etag));";
                db.execSQL(sql);
                
                // delete all box hotspot links which are not needed anymore
                sql = "DELETE FROM hotspot_box_link" +
                        " WHERE box_id NOT IN" +
                            " (SELECT box_id FROM box);"; 
                db.execSQL(sql);
                
                // remove from hotspotdetails
                sql = "DELETE FROM hotspotdetails" +
                        " WHERE hotspotdetails.hotspot_id IN (" +
                         "  SELECT H.hs_id FROM hotspot H" +
                         "\n  LEFT JOIN hotspot_box_link L" +
                         "  ON L.hotspot_id = H.hs_id" +
                         "  WHERE L.hotspot_id IS NULL);"; 
                db.execSQL(sql);
                
                // delete hotspots which are not referenced by
                // any box hotspot links
                sql = "DELETE FROM hotspot" +
                        " WHERE hotspot.hs_id IN (" +
                         "  SELECT H.hs_id FROM hotspot H" +
                         "\n  LEFT JOIN hotspot_box_link L" +
                         "  ON L.hotspot_id = H.hs_id" +
                         "  WHERE L.hotspot_id IS NULL);"; 
                db.execSQL(sql);
                
                // finally add the boxes in the temp-table
                // which are not already in box
                sql = "INSERT INTO box" +
                        " (box_id, geohash, empty)" +
                        "SELECT box_id, geohash, empty" +
                        " FROM temp_box" + 
                        "   WHERE temp_box.box_id NOT IN" +
                        "     (SELECT box_id from box);";
                db.execSQL(sql);
                
                // drop the temp-table
                sql = "DROP TABLE IF EXISTS temp_box;";
                db.execSQL(sql);
                
                return null;
            }

            @Override
            public Object execute(SQLiteDatabase db) {
                return commit(db);
            }            
        };
        runInTransaction(writer);
    }

    public void clearEtag(GeohashBox dbox) {
        // The check keeps the log string from being built when verbose logging is off.
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(LOG_TAG, 
                "Setting etag=null where box_id=" + dbox.getBoxId() +
                ", geohash=" + dbox.getGeohash());
        }
        runInTransaction(new BoxWriter(0, dbox, this));
    }
    
    public void addToTempTable(List<GeohashBox> boxList) {
        if (AppLog.verboseEnabled) {
            AppLog.logVerbose(LOG_TAG, "Addings boxes to temporary table");
        }
        runInTransaction(new BoxWriter(5, boxList));
    }

    @Override
    public ContentValues toContentValues(GeohashBox dbox) {
        // All five columns are put, so a write built from these values sets etag and timestamp as
        // well as id, geohash and empty.
        ContentValues values = new ContentValues();
        values.put("box_id", dbox.getBoxId());
        values.put("geohash", dbox.getGeohash());
        values.put("etag", dbox.getEtag());
        values.put("empty", dbox.getEmpty());
        values.put("timestamp", dbox.getTimestamp());
        return values;
    }

    @Override
    public List<GeohashBox> fromCursor(Cursor cursor) {
        List <GeohashBox> boxes = new ArrayList<GeohashBox>();
        // Column indexes are looked up by name, so SELECT * works whatever the table's column
        // order; a null or empty cursor yields an empty list.
        if (cursor != null) {
            int idxId = cursor.getColumnIndex("box_id");
            int idxGh = cursor.getColumnIndex("geohash");
            int idxEt = cursor.getColumnIndex("etag");
            int idxEm = cursor.getColumnIndex("empty");
            int idxTs = cursor.getColumnIndex("timestamp");
            if (cursor.moveToFirst()) {
                do {
                    GeohashBox dbox = new GeohashBox();
                    dbox.setBoxId(cursor.getInt(idxId));
                    dbox.setGeohash(cursor.getString(idxGh));
                    dbox.setEtag(cursor.getString(idxEt));
                    dbox.setEmpty(cursor.getInt(idxEm));
                    dbox.setTimestamp(cursor.getLong(idxTs));
                    boxes.add(dbox);
                } while (cursor.moveToNext());
            }
        }
        return boxes;
    }

    @Override
    public String getTableName() {
        return "box";
    }
}
