/*
 * Upserts a list of hotspot details into hotspotdetails through one compiled INSERT OR REPLACE
 * statement, rebinding its eight placeholders for each hotspot; a row that clashes with an
 * existing one on a unique key is replaced.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;

import java.util.List;

public class HotspotDetailsWriter extends DaoWriter {
	private static final String TAG = AccuRoamPreferences.getTag(HotspotDetailsWriter.class);
	
	private List<HotspotDetails> hotspots = null;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public HotspotDetailsWriter(List<HotspotDetails> hotspots, HotspotDetailsDao table) {
		this.hotspots = hotspots;
	}
	
	public Void write(SQLiteDatabase db) {
		String query = "INSERT OR REPLACE INTO " + "hotspotdetails"
				+ " (hotspot_id, display_name, venue_type, address, phone, url, city, country) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);

		// Every text field goes through bindString, which throws IllegalArgumentException on null,
		// so a hotspot missing, for example, a phone or url stops the batch after the earlier
		// hotspots were written.
		for (HotspotDetails hotspot : hotspots) {
			statement.bindLong(1, hotspot.getHotspotId());
			statement.bindString(2, hotspot.getDisplayName());
			statement.bindString(3, hotspot.getVenueType());
			statement.bindString(4, hotspot.getAddress());
			statement.bindString(5, hotspot.getPhone());
			statement.bindString(6, hotspot.getUrl());
			statement.bindString(7, hotspot.getCity());
			statement.bindString(8, hotspot.getCountry());
			
			// execute is used rather than executeInsert, so failures show up only as exceptions
			// and no row id is checked.
			statement.execute();
			statement.clearBindings();
		}
		return null;
	}
}
