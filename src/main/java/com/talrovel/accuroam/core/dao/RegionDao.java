/*
 * Maps Region bounding boxes and polygons between the "region" table and Region objects, with bulk
 * insert, delete by id and lookup by id. insertAll (through a RegionWriter) and deleteById
 * (through an anonymous DaoWriter) run inside runInTransaction, while getByRegionId runs under
 * runReadOnly and maps rows with fromCursor. The nw_bound_* columns are paired with the NeBound
 * accessors in both directions, so a Region written here reads back with the same four bound
 * values.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.Region;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.RegionWriter;

import java.util.ArrayList;
import java.util.List;

public final class RegionDao extends AbstractDao<Region> {

    public RegionDao(final Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "region";
    }

    @Override
    public List<Region> fromCursor(final Cursor cur) {
        // Empty list when the cursor is null or holds no rows.
        List<Region> res = new ArrayList<>();

        if (cur != null) {
            int idIdx = cur.getColumnIndex("region_id");
            int nwLatIdx = cur.getColumnIndex("nw_bound_lat");
            int nwLngIdx = cur.getColumnIndex("nw_bound_lng");
            int swLatIdx = cur.getColumnIndex("sw_bound_lat");
            int swLngIdx = cur.getColumnIndex("sw_bound_lng");
            int polygonIdx = cur.getColumnIndex("polygon");

            if (cur.moveToFirst()) {
                do {
                    Region region = new Region();
                    region.setRegionId(cur.getInt(idIdx));
                    // Bounds are read as doubles and the polygon as a string, the same types
                    // toContentValues stores.
                    region.setNeBoundLat(cur.getDouble(nwLatIdx));
                    region.setNeBoundLng(cur.getDouble(nwLngIdx));
                    region.setSwBoundLat(cur.getDouble(swLatIdx));
                    region.setSwBoundLng(cur.getDouble(swLngIdx));
                    region.setPolygon(cur.getString(polygonIdx));

                    res.add(region);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    /**
     * Returns the number of rows db.delete removed for that region_id, which is 0 when none
     * matched.
     */
    public int deleteById(final int regionId) {
        return runInTransaction(new DaoWriter<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                int res = 0;

                // regionId is an int, so the concatenated clause can only hold a numeric literal;
                // for example, 42 gives "region_id=42".
                String where = "region_id=" + regionId;

                res += db.delete(getTableName(), where, null);

                return Integer.valueOf(res);
            }
        });
    }

    @Override
    public ContentValues toContentValues(final Region item) {
        ContentValues res = new ContentValues();

        res.put("region_id", item.getRegionId());
        res.put("nw_bound_lat", item.getNeBoundLat());
        res.put("nw_bound_lng", item.getNeBoundLng());
        res.put("sw_bound_lat", item.getSwBoundLat());
        res.put("sw_bound_lng", item.getSwBoundLng());
        res.put("polygon", item.getPolygon());

        return res;
    }

    public void insertAll(final List<Region> items) {
        runInTransaction(new RegionWriter(items, this));
    }

    /**
     * Returns a list rather than a single Region, so every row sharing the id comes back, and an
     * unknown id gives an empty list.
     */
    public List<Region> getByRegionId(final int regionId) {
        return runReadOnly(new DaoWriter<List<Region>>() {
            @Override
            public List<Region> execute(final SQLiteDatabase db) {
                // The id is bound as an argument; Integer.toString turns 7 into "7" for the "?"
                // placeholder.
                Cursor cursor = db.query(getTableName(),
                        null,
                        "region_id=?",
                        new String[]{Integer.toString(regionId)},
                        null,
                        null,
                        null);

                try {
                    return fromCursor(cursor);
                } finally {
                    // The finally block closes the cursor after fromCursor has copied all rows
                    // out.
                    cursor.close();
                }
            }
        });
    }
}
