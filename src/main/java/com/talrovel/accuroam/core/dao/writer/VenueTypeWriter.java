/*
 * Upserts venue type id and name pairs into the venuetype table through one compiled statement.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.VenueTypeDao;
import com.talrovel.accuroam.core.dao.entity.VenueType;

import java.util.List;

public class VenueTypeWriter extends DaoWriter {
	private List<VenueType> venueTypes = null;
	private VenueTypeDao venueTypeTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public VenueTypeWriter(List<VenueType> venueTypes, VenueTypeDao venueTypeTable) {
		this.venueTypes = venueTypes;
		this.venueTypeTable = venueTypeTable;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO venuetype (venuetype_id, venuetype) VALUES (?, ?);";
		// Compiled once per call; an empty list writes nothing, and a null list throws at the
		// loop.
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (VenueType item : venueTypes) {
			statement.bindLong(1, item.getVenueTypeId());
			// bindString rejects null, so every venue type needs a name.
			statement.bindString(2, item.getVenueType());
			statement.execute();
			// Each pair is cleared before the next is bound.
			statement.clearBindings();
		}

		return null;
	}
}
