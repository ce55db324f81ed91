/*
 * Maps rows of the clusterbox table to GeohashEntry objects and back, and looks entries up by
 * oldest timestamp, exact geohash, a list of geohashes or a range of geohash strings. Each read
 * runs a DaoWriter callback through runReadOnly that opens a cursor, converts it with fromCursor
 * and closes it. Writes are handed to ClusterBoxWriter inside runInTransaction. The empty and
 * has_quads flags are stored as the integers 1 and 0.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.b.reports.GeoHash;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry;
import com.talrovel.accuroam.core.dao.writer.ClusterBoxWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * fromCursor and toContentValues use the same four column names, so renaming a column means
 * changing both.
 */
public final class ClusterBoxDao extends AbstractDao<GeohashEntry> {

	private static final String TAG = AccuRoamPreferences.getTag(ClusterBoxDao.class);

	public ClusterBoxDao(final Context context) {
		super(context);
	}

	@Override
	public List<GeohashEntry> fromCursor(final Cursor c) {
		final List<GeohashEntry> result = new ArrayList<GeohashEntry>();

		// A null cursor gives an empty list rather than an exception, which findLatestByGeohashes
		// depends on when its query fails.
		if (c != null) {
			final int geohashIdx = c.getColumnIndex("geohash");
			final int emptyIdx = c.getColumnIndex("empty");
			final int hasQuadsIdx = c.getColumnIndex("has_quads");
			final int timestampIdx = c.getColumnIndex("timestamp");

			if (c.moveToFirst()) {
				do {
					final GeohashEntry geohashEntry = new GeohashEntry();
					geohashEntry.setGeohash(c.getString(geohashIdx));
					// Any stored value other than 1 reads back as false, matching the 1 or 0 that
					// toContentValues writes.
					geohashEntry.setEmpty(c.getInt(emptyIdx) == 1);
					geohashEntry.setHasQuads(c.getInt(hasQuadsIdx) == 1);
					geohashEntry.setTimestamp(c.getLong(timestampIdx));

					result.add(geohashEntry);
				} while (c.moveToNext());
			}
		}

		return result;
	}

	@Override
	public ContentValues toContentValues(final GeohashEntry e) {
		final ContentValues values = new ContentValues();
		values.put("geohash", e.getGeohash());
		values.put("empty", e.isEmpty() ? 1 : 0);
		values.put("has_quads", e.isHasQuads() ? 1 : 0);
		values.put("timestamp", e.getTimestamp());

		return values;
	}

	public GeohashEntry getOldest() {
		return runReadOnly(new DaoWriter<GeohashEntry>() {
			@Override
			public GeohashEntry execute(final SQLiteDatabase db) {
				// Ascending timestamp with LIMIT 1 selects only the row with the smallest
				// timestamp.
				final String rawQuery = "SELECT * FROM " + getTableName() +
						" ORDER BY timestamp ASC LIMIT 1";

				final Cursor c = db.rawQuery(rawQuery, null);
				try {
					return first(fromCursor(c));
				} finally {
					c.close();
				}
			}
		});
	}

	/**
	 * Finds the entry whose geohash is one of the given hashes; of several matches the greatest geohash is taken.
	 */
	public GeohashEntry findLatestByGeohashes(final List<String> hashes) {
		return runReadOnly(new DaoWriter<GeohashEntry>() {
			@Override
			public GeohashEntry execute(final SQLiteDatabase db) {
				// One bound argument per hash, with placeholders giving the same number of
				// markers; for example, three hashes give three markers and three arguments.
				final String[] selectionArgs = hashes.toArray(new String[hashes.size()]);

				Cursor c = null;
				try {
					// If rawQuery throws, the exception is dropped and c stays null, so fromCursor
					// yields an empty list and the close below fails inside its own catch.
					c = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE geohash IN ("
									+ placeholders(selectionArgs.length) + ") ORDER BY geohash DESC LIMIT 1",
							selectionArgs);
				} catch (Exception e) {
				}

				try {
					return first(fromCursor(c));
				} finally {
					try {
						c.close();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	public GeohashEntry findByGeohash(final String hash) {
		return runReadOnly(new DaoWriter<GeohashEntry>() {
			@Override
			public GeohashEntry execute(final SQLiteDatabase db) {
				final Cursor c = db.query(getTableName(), null, "geohash=?",
						new String[] { hash }, null, null, null);
				try {
					return first(fromCursor(c));
				} finally {
					try {
						c.close();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	public List<GeohashEntry> findInRange(final GeoHash startHash) {
		return runReadOnly(new DaoWriter<List<GeohashEntry>>() {
			@Override
			public List<GeohashEntry> execute(final SQLiteDatabase db) {

				final String[] selectionArgs = new String[2];
				selectionArgs[0] = startHash.getHashPrefix();
				selectionArgs[1] = startHash.getAdjacentHash();

				// Half-open string range: rows whose geohash is at least the prefix and strictly
				// below the adjacent hash, compared as text by SQLite.
				final Cursor c = db.query(getTableName(), null, "geohash>= ? AND geohash < ? ", selectionArgs,
						null, null, null);
				try {
					return fromCursor(c);
				} finally {
					c.close();
				}
			}
		});
	}

	public void insert(final GeohashEntry entity) {
		// insert and delete both use ClusterBoxWriter in a transaction and differ only in the
		// integer passed, 0 here and 1 in delete.
		runInTransaction(new ClusterBoxWriter(0, entity, this));
	}

	public void delete(final GeohashEntry entity) {
		runInTransaction(new ClusterBoxWriter(1, entity, this));
	}

	@Override
	public String getTableName() {
		return "clusterbox";
	}
}
