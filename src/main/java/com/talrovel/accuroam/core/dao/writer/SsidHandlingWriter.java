/*
 * Upserts SSID handling rows (visibility, auth type code, hotspot key and category) into
 * ssid_handling from a list in one pass.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SsidHandlingDao;
import com.talrovel.accuroam.core.dao.entity.SsidHandling;

import java.util.List;

public class SsidHandlingWriter extends DaoWriter {
	private List<SsidHandling> handlings = null;
	private SsidHandlingDao handlingTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SsidHandlingWriter(List<SsidHandling> objs, SsidHandlingDao table) {
		this.handlings = objs;
		this.handlingTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO ssid_handling (ssid_handling_id, hidden, authtype, password, hotspot_category) VALUES (?, ?, ?, ?, ?);";
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (SsidHandling handling : handlings) {
			statement.bindLong(1, handling.getHandlingId());
			// SQLite has no boolean type, so hidden is stored as 1 or 0.
			statement.bindLong(2, (handling.isHidden() ? 1 : 0));
			// The auth type is stored by its numeric code; a null auth type would throw before the
			// row is written.
			statement.bindLong(3, handling.getAuthType().getCode());
			// bindString refuses null, so every handling needs a non-null hotspot key.
			statement.bindString(4, handling.getHotspotKey());
			statement.bindLong(5, handling.getHotspotCategory());
			statement.execute();
			statement.clearBindings();
		}

		return null;
	}
}
