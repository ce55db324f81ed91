/*
 * Upserts links between a numeric id and a box geohash string into ssid_info_box_link, one row per
 * KeyCount.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SsidBoxLinkDao;
import com.talrovel.accuroam.core.dao.entity.KeyCount;

import java.util.List;

public class SsidInfoBoxLinkWriter extends DaoWriter {
	private List<KeyCount> links = null;
	private SsidBoxLinkDao linkTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SsidInfoBoxLinkWriter(List<KeyCount> objs, SsidBoxLinkDao table) {
		this.links = objs;
		this.linkTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO ssid_info_box_link (ssid_info_id, box_geohash) VALUES (?, ?);";
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (KeyCount link : links) {
			// The KeyCount's count supplies the id and its key the geohash string, which
			// bindString requires to be non-null.
			statement.bindLong(1, link.getCount());
			statement.bindString(2, link.getKey());
			statement.execute();
			// Reset so each link starts from unbound parameters.
			statement.clearBindings();
		}

		return null;
	}
}
