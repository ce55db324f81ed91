/*
 * Stores routing configurations in the ssid_routing table, each with an id, realm, user agent,
 * routing prefix and an ignore-redirects flag. insertAll hands a whole list to SsidRoutingWriter
 * inside one runInTransaction call. getBySsidRoutingId reads a single row through runReadOnly,
 * with fromCursor and toContentValues mapping between rows and RoutingConfig.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.RoutingConfig;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SsidRoutingWriter;

import java.util.ArrayList;
import java.util.List;

public final class SsidRoutingDao extends AbstractDao<RoutingConfig> {
    public SsidRoutingDao(Context context) {
        super(context);
    }

    public void insertAll(List<RoutingConfig> ssidRoutings) {
        runInTransaction(new SsidRoutingWriter(ssidRoutings, this));
    }

    /**
     * The id is bound as a string argument against ssid_routing_id. fromCursor maps the matching
     * rows, and first picks the result from that list.
     */
    public RoutingConfig getBySsidRoutingId(final int ssidRoutingId) {
        DaoWriter query = new DaoWriter() {
            private RoutingConfig queryBySsidRoutingId(SQLiteDatabase db) {
                String[] columns = null; // all
                String selection = "ssid_routing_id"
                    + "=?";
                String[] selectionArgs = new String[] {
                    Integer.toString(ssidRoutingId)
                };
                String groupBy = null;
                String having = null;
                String orderBy = null;
                Cursor cursor = db.query(getTableName(), columns, selection,
                        selectionArgs, groupBy, having, orderBy);
                List<RoutingConfig> ssids;
                try {
                    ssids = fromCursor(cursor);
                } finally {
                    cursor.close();
                }
                return (RoutingConfig) first(ssids);
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryBySsidRoutingId(db);
            }
        };
        return (RoutingConfig) runReadOnly(query);
    }

    @Override
    public ContentValues toContentValues(RoutingConfig ssidRouting) {
        ContentValues values = new ContentValues();
        values.put("ssid_routing_id", 
                ssidRouting.getRoutingId());
        // ignore_redirects is stored as 1 or 0, and fromCursor reads it back as true only for
        // exactly 1.
        values.put("ignore_redirects", 
                ssidRouting.isIgnoreRedirects() ? 1 : 0);
        values.put("realm", 
                ssidRouting.getRealm());
        values.put("ua", 
                ssidRouting.getUserAgent());
        values.put("routing_prefix", 
                ssidRouting.getRoutingPrefix());
        return values;
    }
    
    @Override
    public List<RoutingConfig> fromCursor(Cursor cursor) {
        List<RoutingConfig> ssidRoutings = new ArrayList<RoutingConfig>();
        // Indexes are looked up by name once, before the loop, so the all-column query in
        // getBySsidRoutingId works in any column order; a null or empty cursor gives an empty
        // list.
        if (cursor != null) {
            int idxSrid = cursor.getColumnIndex("ssid_routing_id");
            int idxRea = cursor.getColumnIndex("realm");
            int idxRot = cursor.getColumnIndex("routing_prefix");
            int idxUa = cursor.getColumnIndex("ua");
            int idxIr = cursor.getColumnIndex("ignore_redirects");
            if (cursor.moveToFirst()) {
                do {
                    RoutingConfig ssidRouting = new RoutingConfig();
                    ssidRouting.setRoutingId(cursor.getInt(idxSrid));
                    ssidRouting.setRoutingPrefix(cursor.getString(idxRot));
                    ssidRouting.setRealm(cursor.getString(idxRea));
                    ssidRouting.setUserAgent(cursor.getString(idxUa));
                    ssidRouting.setIgnoreRedirects(cursor.getInt(idxIr) == 1);
                    ssidRoutings.add(ssidRouting);
                } while (cursor.moveToNext());
            }
        }
        return ssidRoutings;
    }

    @Override
    public String getTableName() {
        return "ssid_routing";
    }
}
