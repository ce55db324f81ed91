/*
 * Upserts seed hotspot entries from a list into the seedhotspot table, binding ten parameters per
 * entry through one reused statement.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SeedHotspotDao;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails2;

import java.util.List;

public class SeedHotspotWriter extends DaoWriter {
	private List<HotspotDetails2> hotspots = null;
	private SeedHotspotDao hotspotTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SeedHotspotWriter(List<HotspotDetails2> hotspots, SeedHotspotDao table) {
		this.hotspots = hotspots;
		this.hotspotTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO seedhotspot (seedhotspot_id, ssid_id, city_id, display_name, venue_type_id, address, lat, long, phone, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		// Compiled once per call, so an empty list compiles the statement but writes nothing.
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (HotspotDetails2 item : hotspots) {
			statement.bindLong(1, item.getSeedhotspotIdValue());
			statement.bindLong(2, item.getSsidId());
			statement.bindLong(3, item.getSeedhotspotId());
			statement.bindString(4, item.getSsid());
			statement.bindLong(5, item.getVenueTypeId());
			statement.bindString(6, item.getDisplayName());
			// Coordinates are written only when the entry has a location; without one, both
			// columns are stored as NULL rather than as a default number.
			if (item.getLocation() != null) {
				// Latitude and longitude go in as integers, as bindLong requires.
				statement.bindLong(7, item.getLatitude());
				statement.bindLong(8, item.getLongitude());
			} else {
				statement.bindNull(7);
				statement.bindNull(8);
			}
			// bindString rejects null, so each string getter used here must return a value for
			// every entry.
			statement.bindString(9, item.getVenueType());
			statement.bindString(10, item.getAddress());
			statement.execute();
			statement.clearBindings();
		}

		return null;
	}
}
