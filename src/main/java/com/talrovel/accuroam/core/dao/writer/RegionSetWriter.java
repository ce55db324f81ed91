/*
 * Writes region-set sync records into the regionset table, one operation per writer object. The
 * single-record constructor takes a caller-chosen mode and one record, while the list constructor
 * fixes mode 4 for a batch. execute passes the database straight to writeRows, which switches on
 * the mode. Each single-record mode throws SQLException when its helper reports that no row
 * changed, and the batch upserts every record with its etag cleared.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.RegionSetDao;
import com.talrovel.accuroam.core.dao.entity.SyncRecord;

import java.util.Date;
import java.util.List;

public class RegionSetWriter extends DaoWriter {
	private SyncRecord regionSet = null;
	private RegionSetDao regionSetTable = null;
	/**
	 * Set only by the list constructor; mode 4 iterates it.
	 */
	private List<SyncRecord> regionSets = null;
	private int mode;

	@Override
	public Object execute(SQLiteDatabase db) {
		// writeRows either returns null or throws, so callers learn of a failure only through
		// SQLException.
		return writeRows(db);
	}

	public RegionSetWriter(int mode, SyncRecord regionSet, RegionSetDao table) {
		this.mode = mode;
		this.regionSet = regionSet;
		this.regionSetTable = table;
	}

	public RegionSetWriter(List<SyncRecord> regionSets, RegionSetDao table) {
		this.mode = 4;
		this.regionSets = regionSets;
		this.regionSetTable = table;
	}

	/**
	 * Mode 0 clears the etag and stamps the current time, 1 inserts the record, 2 deletes the row, 3 stores the record's
	 * etag and 4 upserts a list; any other mode writes nothing and returns null.
	 */
	public Void writeRows(SQLiteDatabase mDb) {
		switch (mode) {
		case 0:
			if (!expireRegionSet(mDb, regionSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the region set was not inserted into database.");
			}
			break;
		case 1:
			if (!insert(mDb, regionSetTable, regionSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the region set was not inserted into database.");
			}
			break;
		case 2:
			if (!deleteRegionSet(mDb, regionSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the region set was not inserted into database.");
			}
			break;
		case 3:
			if (!updateRegionSetEtag(mDb, regionSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the region set was not inserted into database.");
			}
			break;
		case 4:
			String sql = "INSERT OR REPLACE INTO regionset (region_id, etag, flag, timestamp) VALUES (?, ?, ?, ?);";
			// One compiled statement serves every record; clearBindings after each execute resets
			// all parameters to NULL before the next row.
			SQLiteStatement statement = mDb.compileStatement(sql);

			for (SyncRecord regionSet : regionSets) {
				statement.bindLong(1, regionSet.getRegionId());
				// Under INSERT OR REPLACE a conflicting row is deleted before the new one is
				// inserted, so this batch leaves every written row with a NULL etag.
				statement.bindNull(2);
				statement.bindLong(3, regionSet.getFlag());
				statement.bindLong(4, regionSet.getTimestamp());
				statement.execute();
				statement.clearBindings();
			}
		}

		return null;
	}

	private boolean expireRegionSet(SQLiteDatabase db, SyncRecord aSet) {
		// For id 42 the clause is region_id=42, with the id concatenated into the text rather than
		// bound.
		String where = "region_id=" + aSet.getRegionId();
		ContentValues cv = new ContentValues();
		cv.putNull("etag");
		cv.put("timestamp", new Date().getTime());
		long count = db.update(regionSetTable.getTableName(), cv, where, null);
		// update returns the number of changed rows, so a region id absent from the table gives
		// false and makes writeRows throw.
		return (count > 0) ? true : false;
	}

	private boolean deleteRegionSet(SQLiteDatabase db, SyncRecord aSet) {
		String where = "region_id=" + aSet.getRegionId();
		long count = db
				.delete(regionSetTable.getTableName(), where, null);
		return (count > 0) ? true : false;
	}

	private boolean updateRegionSetEtag(SQLiteDatabase db, SyncRecord aSet) {
		String where = "region_id=" + aSet.getRegionId();
		ContentValues cv = new ContentValues();
		cv.put("etag", aSet.getEtag());
		long count = db.update(regionSetTable.getTableName(), cv, where, null);
		return (count > 0) ? true : false;
	}
}
