/*
 * Writes geohash box sync entries into the box table, which is keyed by the geohash string in
 * column id. One constructor takes a mode and a single box, and the other takes a list and fixes
 * mode 4. writeRows dispatches on the mode and turns any helper result of false into SQLException.
 * Unlike the region and rule set writers, updates and deletes bind the key as a where argument,
 * and the batch uses a plain INSERT that checks each returned row id.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SsidInfoBoxDao;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry2;

import java.util.Date;
import java.util.List;

public class SsidInfoBoxWriter extends DaoWriter {
	private GeohashEntry2 box = null;
	private SsidInfoBoxDao boxTable = null;
	private List<GeohashEntry2> boxes = null;
	/**
	 * Fixed to 4 by the list constructor; otherwise it holds the caller's value.
	 */
	private int mode;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SsidInfoBoxWriter(int mode, GeohashEntry2 box, SsidInfoBoxDao table) {
		this.mode = mode;
		this.box = box;
		this.boxTable = table;
	}

	public SsidInfoBoxWriter(List<GeohashEntry2> boxes, SsidInfoBoxDao table) {
		this.mode = 4;
		this.boxes = boxes;
		this.boxTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		// Mode 0 clears the etag and stamps the current time, 1 inserts it, 2 deletes, 3 stores the etag and
		// refreshes the time, 4 inserts a list; other modes write nothing.
		switch (mode) {
		case 0:
			if (!expireBox(mDb, box)) {
				throw new SQLException(
						"ACCUROAM: somehow the box was not inserted into database.");
			}
			break;
		case 1:
			if (!insert(mDb, boxTable, box)) {
				throw new SQLException(
						"ACCUROAM: somehow the box was not inserted into database.");
			}
			break;
		case 2:
			if (!deleteBox(mDb, box)) {
				throw new SQLException(
						"ACCUROAM: somehow the box was not inserted into database.");
			}
			break;
		case 3:
			if (!updateBoxEtag(mDb, box)) {
				throw new SQLException(
						"ACCUROAM: somehow the box was not inserted into database.");
			}
			break;
		case 4:
			// Plain INSERT does not replace a row whose id already exists, unlike the other batch
			// writers.
			String sql = "INSERT INTO ssidinfobox (id, etag, flag, timestamp) VALUES (?, ?, ?, ?);";
			SQLiteStatement statement = mDb.compileStatement(sql);

			for (GeohashEntry2 box : boxes) {
				statement.bindString(1, box.getGeohash());
				statement.bindNull(2);
				statement.bindLong(3, box.getFlag());
				statement.bindLong(4, box.getTimestamp());
				// executeInsert returns the new row id, or -1 when nothing was inserted.
				long id = statement.executeInsert();
				statement.clearBindings();
				// The check follows clearBindings, so the statement is reset even when the loop
				// stops with an exception at this box.
				if (id == -1) {
					throw new SQLException(
							"ACCUROAM: somehow the box was not inserted into database.");
				}
			}
		}

		return null;
	}

	private boolean expireBox(SQLiteDatabase db, GeohashEntry2 aBox) {
		String where = "id=?";
		// A null geohash becomes the text null through String.valueOf, which matches no ordinary
		// id, so the helper returns false.
		String[] whereArgs = new String[] { String.valueOf(aBox.getGeohash()) };
		ContentValues cv = new ContentValues();
		cv.putNull("etag");
		cv.put("timestamp", new Date().getTime());
		long count = db.update(boxTable.getTableName(), cv, where, whereArgs);
		return (count > 0) ? true : false;
	}

	private boolean deleteBox(SQLiteDatabase db, GeohashEntry2 aBox) {
		String where = "id=?";
		String[] whereArgs = new String[] { String.valueOf(aBox.getGeohash()) };
		long count = db
				.delete(boxTable.getTableName(), where, whereArgs);
		return (count > 0) ? true : false;
	}

	private boolean updateBoxEtag(SQLiteDatabase db, GeohashEntry2 aBox) {
		String where = "id=?";
		String[] whereArgs = new String[] { String.valueOf(aBox.getGeohash()) };
		ContentValues cv = new ContentValues();
		cv.put("etag", aBox.getEtag());
		cv.put("timestamp", new Date().getTime());
		long count = db.update(boxTable.getTableName(), cv, where, whereArgs);
		// Zero changed rows, such as for a geohash not in the table, gives false.
		return (count > 0) ? true : false;
	}
}
