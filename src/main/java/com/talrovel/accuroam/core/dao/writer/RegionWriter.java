/*
 * Upserts a batch of region rows, bounding-box coordinates plus a polygon string, into the region
 * table through one reused compiled statement.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.RegionDao;
import com.talrovel.accuroam.core.dao.entity.Region;

import java.util.List;

public class RegionWriter extends DaoWriter {
	private List<Region> regions = null;
	private RegionDao regionTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public RegionWriter(List<Region> regions, RegionDao table) {
		this.regions = regions;
		this.regionTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO region (region_id, nw_bound_lat, nw_bound_lng, sw_bound_lat, sw_bound_lng, polygon) VALUES (?, ?, ?, ?, ?, ?);";
		// Compiled once per call; an empty list compiles it and writes nothing.
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (Region r : regions) {
			statement.bindLong(1, r.getRegionId());
			statement.bindDouble(2, r.getNeBoundLat());
			statement.bindDouble(3, r.getNeBoundLng());
			statement.bindDouble(4, r.getSwBoundLat());
			statement.bindDouble(5, r.getSwBoundLng());
			// bindString rejects null, so every region needs a non-null polygon.
			statement.bindString(6, r.getPolygon());
			statement.execute();
			// Clearing after execute keeps one row's values from carrying into the next.
			statement.clearBindings();
		}

		return null;
	}
}
