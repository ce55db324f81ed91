/*
 * Persists cluster entries in the cluster_entry table and answers lookups on them: entries inside
 * a latitude/longitude box around a point, entries closest in geohash bit length, entries by id,
 * and entries tested after their last upload. fromCursor and toContentValues map the same column
 * names in both directions, with lat and long held as encoded longs that may be null. Box searches
 * go through geohashBounds, which turns a point and spans into encoded bounds. searchNear chooses
 * between a radius-derived box and the given spans, and both paths end in searchInBox. Reads run
 * through runReadOnly and writes through runInTransaction with DaoWriter callbacks.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotSpot;
import com.talrovel.accuroam.core.dao.writer.ClusterEntryWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConfigFlags;

import java.util.ArrayList;
import java.util.List;

public final class ClusterEntryDao extends AbstractDao<ClusterEntry> {

	private static final String TAG = AccuRoamPreferences.getTag(ClusterEntryDao.class);

	private Context context2;

	/**
	 * Instantiates a new cluster entry dao.
	 *
	 * @param context
	 *            the context
	 */
	public ClusterEntryDao(final Context context) {
		super(context);
		context2 = context;
	}

	@Override
	public List<ClusterEntry> fromCursor(final Cursor clusterEntryCursor) {
		final List<ClusterEntry> result = new ArrayList<ClusterEntry>();
		if (clusterEntryCursor != null) {
			// Column indexes are looked up once per cursor before the loop, so each row only does
			// positional reads.
			final int clusterIdIdx = clusterEntryCursor.getColumnIndex("cluster_id");
			final int clusterGeohashIdx = clusterEntryCursor.getColumnIndex("cluster_geohash");
			final int clusterGeohashBitlen = clusterEntryCursor
					.getColumnIndex("cluster_geohash_bitlen");
			final int latIdx = clusterEntryCursor.getColumnIndex("lat");
			final int lonIdx = clusterEntryCursor.getColumnIndex("long");
			final int countIdx = clusterEntryCursor.getColumnIndex("count");
			final int ssidIdIdx = clusterEntryCursor.getColumnIndex("ssid_id");
			final int priorityIdx = clusterEntryCursor.getColumnIndex("priority");
			final int venueTypeIdx = clusterEntryCursor.getColumnIndex("venue_type_id");
			final int hotspotCategoryIdx = clusterEntryCursor.getColumnIndex("hotspot_category");
			final int clusterRadiusIdx = clusterEntryCursor.getColumnIndex("cluster_radius");

			final int whenSeenIdx = clusterEntryCursor.getColumnIndex("when_seen");
			final int whenUploadedIdx = clusterEntryCursor.getColumnIndex("when_uploaded");
			final int whenTestedIdx = clusterEntryCursor.getColumnIndex("when_tested");

			final int seenAtLatIdx = clusterEntryCursor.getColumnIndex("seen_at_lat");
			final int seenAtLongIdx = clusterEntryCursor.getColumnIndex("seen_at_long");
			final int testedAtLatIdx = clusterEntryCursor.getColumnIndex("tested_at_lat");
			final int testedAtLongIdx = clusterEntryCursor.getColumnIndex("tested_at_long");

			final int testedAccuracy = clusterEntryCursor.getColumnIndex("tested_accuracy");

			if (clusterEntryCursor.moveToFirst()) {
				do {
					final ClusterEntry snp = new ClusterEntry();
					snp.setGeohash(clusterEntryCursor.getString(clusterGeohashIdx));
					snp.setGeohashBitlen(clusterEntryCursor.getInt(clusterGeohashBitlen));
					snp.setClusterId(clusterEntryCursor.getInt(clusterIdIdx));
					// lat and long can be null because toContentValues writes null when the entry
					// has no location; null in either column loads both raw values as 0.
					if (!clusterEntryCursor.isNull(latIdx) && !clusterEntryCursor.isNull(lonIdx)) {
						snp.setLatitudeRaw(clusterEntryCursor.getLong(latIdx));
						snp.setLongitudeRaw(clusterEntryCursor.getLong(lonIdx));
					} else {
						snp.setLatitudeRaw(0);
						snp.setLongitudeRaw(0);
					}
					snp.setCount(clusterEntryCursor.getInt(countIdx));
					snp.setPriority(clusterEntryCursor.getLong(priorityIdx));
					snp.setSsidId(clusterEntryCursor.getInt(ssidIdIdx));
					snp.setVenueTypeId(clusterEntryCursor.getInt(venueTypeIdx));
					snp.setHotspotCategory(clusterEntryCursor.getInt(hotspotCategoryIdx));
					snp.setClusterRadius(clusterEntryCursor.getLong(clusterRadiusIdx));

					snp.setWhenSeen(clusterEntryCursor.getLong(whenSeenIdx));
					snp.setWhenUploaded(clusterEntryCursor.getLong(whenUploadedIdx));
					snp.setWhenTested(clusterEntryCursor.getLong(whenTestedIdx));

					snp.setSeenAtLatRaw(clusterEntryCursor.getLong(seenAtLatIdx));
					snp.setSeenAtLongRaw(clusterEntryCursor.getLong(seenAtLongIdx));
					snp.setTestedAtLatRaw(clusterEntryCursor.getLong(testedAtLatIdx));
					snp.setTestedAtLongRaw(clusterEntryCursor.getLong(testedAtLongIdx));

					snp.setTestedAccuracy(clusterEntryCursor.getInt(testedAccuracy));
					result.add(snp);
				} while (clusterEntryCursor.moveToNext());
			}
		}

		return result;
	}

	@Override
	public ContentValues toContentValues(final ClusterEntry e) {
		final ContentValues values = new ContentValues();
		values.put("cluster_geohash", e.getGeohash());
		values.put("cluster_geohash_bitlen", e.getGeohashBitlen());
		values.put("cluster_id", e.getClusterId());
		values.put("ssid_id", e.getSsidId());
		// Mirrors fromCursor: an entry without a location stores null in both coordinate columns
		// instead of raw numbers.
		if (e.getLocation() != null) {
			values.put("lat", e.getLatitudeRaw());
			values.put("long", e.getLongitudeRaw());
		} else {
			values.put("lat", (String) null);
			values.put("long", (String) null);
		}
		values.put("count", e.getCount());
		values.put("priority", e.getPriority());
		values.put("ssid_id", e.getSsidId());
		values.put("venue_type_id", e.getVenueTypeId());
		values.put("hotspot_category", e.getHotspotCategory());
		values.put("cluster_radius", e.getClusterRadius());

		values.put("when_seen", e.getWhenSeen());
		values.put("when_uploaded", e.getWhenUploaded());
		values.put("when_tested", e.getWhenTested());

		values.put("seen_at_lat", e.getSeenAtLatRaw());
		values.put("seen_at_long", e.getSeenAtLongRaw());
		values.put("tested_at_lat", e.getTestedAtLatRaw());
		values.put("tested_at_long", e.getTestedAtLongRaw());

		values.put("tested_accuracy", e.getTestedAccuracy());

		return values;
	}

	/**
	 * Searches around the given point in a box whose size is derived from the radius in meters.
	 */
	private List<ClusterEntry> searchByRadiusMeters(final LatLng2 here, final int radiusMeters,
			final int maxResults, final boolean skipNDAs) {
		final double latitude = here.latitude;
		final double N = radiusMeters; // meters
		// The radius is converted from meters to kilometres for the LocationFix helpers; for
		// example, 500 m becomes 0.5 km. The longitude conversion also takes the latitude, since a
		// kilometre spans a different number of longitude degrees at different latitudes.
		final double N1 = N / 1000.0; // kilometres
		final double distanceInDegreesLat = LocationFix.kmToLatitudeDegrees(N1);
		final double distanceInDegreesLon = LocationFix.kmToLongitudeDegrees(latitude, N1);

		// The degree distances are radii. geohashBounds halves the spans it gets (and scales them by
		// 0.9 without full map span), so they are widened here to make the box reach ±distance.
		final double spanFactor = ConfigFlags.useFullMapSpan() ? 2D : 2D / 0.9D;
		// Worked case without full map span: a distance d becomes a span of d×2/0.9, and
		// geohashBounds computes d×2/0.9×0.9/2 = d. With the flag set, d×2/2 = d. The radius path
		// reaches the intended distance only when both reads of ConfigFlags.useFullMapSpan return
		// the same value.
		return searchInBox(here, distanceInDegreesLat * spanFactor, distanceInDegreesLon * spanFactor,
				maxResults, skipNDAs);
	}

	/**
	 * Searches near the given point: by radius when radiusMeters is positive, otherwise within the given box.
	 */
	public List<ClusterEntry> searchNear(final LatLng2 here, final double deltaLat, final double deltaLng,
			final int radiusMeters, final int maxResults, final boolean skipNDAs) {
		// A null point returns an empty list before any database access.
		if (here == null) {
			return new ArrayList<ClusterEntry>();
		}
		// A radius of zero or less falls back to the explicit deltaLat/deltaLng spans.
		if (radiusMeters > 0) {
			return searchByRadiusMeters(here, radiusMeters, maxResults, skipNDAs);
		} else {
			return searchInBox(here, deltaLat, deltaLng, maxResults, skipNDAs);
		}
	}

	/**
	 * Returns the encoded bounds of the box around the given point as latmin, latmax, lngmin, lngmax.
	 */
	private String[] geohashBounds(final LatLng2 here, final double deltaLat, final double deltaLng) {
		final String[] args;
		final double latitude = here.latitude;
		final double longitude = here.longitude;

		double dlat;
		double dlng;

		// The flag decides whether the whole span is used or only 90% of it. For example, deltaLat
		// 0.02 gives dlat 0.01 with the flag and 0.009 without.
		if (ConfigFlags.useFullMapSpan()) {
			dlat = deltaLat / 2D;
			dlng = deltaLng / 2D;
		} else {
			dlat = deltaLat * 0.9D / 2D;
			dlng = deltaLng * 0.9D / 2D;
		}

		// Bounds are encoded with HotSpot.encodeCoord so they compare against the raw longs in the
		// lat and long columns. The array order latmin, latmax, lngmin, lngmax matches the
		// placeholder order in searchInBox and the concatenation in findNearestByBitlen.
		final long latmin = HotSpot.encodeCoord(latitude - dlat);
		final long latmax = HotSpot.encodeCoord(latitude + dlat);
		final long lngmin = HotSpot.encodeCoord(longitude - dlng);
		final long lngmax = HotSpot.encodeCoord(longitude + dlng);
		args = new String[] { String.valueOf(latmin), String.valueOf(latmax), String.valueOf(lngmin),
				String.valueOf(lngmax) };
		return args;
	}

	/**
	 * Returns cluster entries within the given box, ordered first by how close their geohash bit length is to
	 * bitLen.
	 */
	public List<ClusterEntry> findNearestByBitlen(final int bitLen, final LatLng2 here, final double deltaLat,
			final double deltaLng, final int maxResults) {
		if (here == null) {
			return new ArrayList<ClusterEntry>();
		}
		return runReadOnly(new DaoWriter<List<ClusterEntry>>() {
			@Override
			public List<ClusterEntry> execute(final SQLiteDatabase db) {
				List<ClusterEntry> result = new ArrayList<ClusterEntry>();

				final String whereGeoBox;
				final String sortString;

				// maxResults of zero or less adds no LIMIT clause.
				final String limitString = maxResults > 0 ? " LIMIT " + maxResults : "";

				final String[] geohashBounds = geohashBounds(here, deltaLat, deltaLng);

				// The bounds are concatenated into the SQL text rather than bound; they come from
				// String.valueOf on longs, so they are plain integers.
				whereGeoBox = "lat BETWEEN " + geohashBounds[0] + " AND "
						+ geohashBounds[1] + " AND long BETWEEN "
						+ geohashBounds[2] + " AND " + geohashBounds[3];

				// DELTA is abs(cluster_geohash_bitlen - bitLen). For example, with bitLen 20, rows
				// of bit length 20, 22 and 17 get DELTA 0, 2 and 3 and sort in that order. Ties go
				// to higher count, then larger radius, then lower category, then higher priority.
				sortString = " ORDER BY DELTA asc,count desc,cluster_radius desc,hotspot_category asc,priority desc";

				// Columns are listed explicitly so DELTA can be added. fromCursor looks columns up
				// by name, so the extra DELTA column is never read into the entries.
				final String rawQuery = "SELECT cluster_id,cluster_geohash,lat,long,count,ssid_id,priority,venue_type_id,"
						+ "hotspot_category,cluster_geohash_bitlen,cluster_radius,when_seen,when_uploaded,when_tested,"
						+ "seen_at_lat,seen_at_long,tested_at_lat,tested_at_long,tested_accuracy, abs(cluster_geohash_bitlen-"
						+ bitLen + ") AS DELTA FROM " + getTableName() + " WHERE " + whereGeoBox;

				final Cursor c = db.rawQuery(rawQuery + sortString + limitString, null);
				try {
					if (c != null) {
						result = fromCursor(c);
					}
				} finally {
					c.close();
				}
				return result;
			}
		});
	}

	/**
	 * Searches within the box around the given point.
	 */
	private List<ClusterEntry> searchInBox(final LatLng2 here, final double deltaLat, final double deltaLng,
			final int maxResults, final boolean skipNDAs) {
		return runReadOnly(new DaoWriter<List<ClusterEntry>>() {
			@Override
			public List<ClusterEntry> execute(final SQLiteDatabase db) {
				final List<ClusterEntry> result = new ArrayList<ClusterEntry>();

				String whereString;
				final String orderby;

				if (maxResults > 0) {
					// The limit is appended to the orderBy text, which query places at the end of
					// the statement; for example, maxResults 5 gives "count desc ,priority desc
					// limit 5".
					orderby = "count desc " + ",priority desc limit " + maxResults;
				} else {
					orderby = "count desc " + ",priority desc";
				}

				whereString = "lat between ? and ? and long between ? and ? ";

				// skipNDAs keeps only rows whose count is 1; findByIds applies the same filter
				// optionally, and findById applies it always.
				if (skipNDAs) {
					whereString += " AND count=1";
				}

				final String[] args = geohashBounds(here, deltaLat, deltaLng);

				final Cursor c = db.query(getTableName(), null, whereString, args, null, null, orderby);
				try {
					return fromCursor(c);
				} finally {
					c.close();
				}
			}
		});
	}

	public List<ClusterEntry> findByIds(final List<Integer> clusterIds, final int maxResults, final boolean skipNDAs) {
		return runReadOnly(new DaoWriter<List<ClusterEntry>>() {
			@Override
			public List<ClusterEntry> execute(final SQLiteDatabase db) {
				final List<ClusterEntry> result = new ArrayList<ClusterEntry>();
				final String[] possibleExceptionCastObject = new String[clusterIds.size()];

				// Each id becomes one string argument, matching the number of markers from
				// placeholders.
				for (int i = 0; i < clusterIds.size(); i++) {
					possibleExceptionCastObject[i] = Integer.toString((clusterIds.get(i)).intValue());
				}

				Cursor c = null;
				List<ClusterEntry> found;
				try {
					String whereString = "cluster_id IN ("
							+ placeholders(possibleExceptionCastObject.length) + ")";

					if (skipNDAs) { // add skipNDA clause
						whereString += " AND count=1";
					}

					if (maxResults > 0) {
						// Here the limit goes through the query overload's limit argument, unlike
						// searchInBox, which appends it to orderBy.
						c = db.query(getTableName(), null, whereString, possibleExceptionCastObject, null, null,
								"priority desc", "" + maxResults);
					} else {
						c = db.query(getTableName(), null, whereString, possibleExceptionCastObject, null, null,
								"priority desc");
					}

					// If reading fails, the cursor is closed before rethrowing. The outer catch
					// then turns any Exception from the query or the read into an empty list.
					try {
						found = fromCursor(c);
					} catch (Throwable t) {
						c.close();
						throw t;
					}
				} catch (Exception e) {
					return result;
				}
				try {
					c.close();
				} catch (Exception e) {
				}
				return found;
			}
		});
	}

	public ClusterEntry findById(final int id) {
		return runReadOnly(new DaoWriter<ClusterEntry>() {
			@Override
			public ClusterEntry execute(final SQLiteDatabase db) {
				// Unlike findByIds, count=1 is always required here, so an id whose row has any
				// other count is not found.
				final Cursor c = db.query(getTableName(), null, "cluster_id=? AND count=1",
						new String[] { Integer.toString(id) }, null, null, null);
				try {
					return first(fromCursor(c));
				} finally {
					c.close();
				}
			}
		});
	}

	public void insertAll(final List<ClusterEntry> entities) {
		// Runs on the inherited context before the log line and the write.
		AccuRoamPreferences.enablePerformCountriesUpdate(context);
		if (AppLog.infoEnabled) {
			AppLog.logInfo(TAG, "Adding " + entities.size() + " clusters to cluster table.");
		}

		// All entities go to a single ClusterEntryWriter, run inside one transaction.
		runInTransaction(new ClusterEntryWriter(entities, this));
	}

	/**
	 * Sets when_uploaded on every entry tested after its last upload.
	 */
	public int markUploaded(final long whenUploaded) {
		return (Integer) runInTransaction(new DaoWriter<Integer>() {
			@Override
			public Integer execute(final SQLiteDatabase db) {
				final ContentValues values = new ContentValues();
				values.put("when_uploaded", whenUploaded);

				// Example: a row tested at 200 and uploaded at 100 qualifies. Marking with 300
				// sets when_uploaded to 300, so the row drops out of findUnuploaded. Marking with
				// 150 leaves it pending, since 200 > 150. Returns the number of rows update
				// changed.
				return db.update(getTableName(), values, "when_tested > when_uploaded", null);
			}
		});
	}

	/**
	 * Returns the entries tested after their last upload.
	 */
	public List<ClusterEntry> findUnuploaded() {
		return runReadOnly(new DaoWriter<List<ClusterEntry>>() {
			@Override
			public List<ClusterEntry> execute(final SQLiteDatabase db) {
				final List<ClusterEntry> result = new ArrayList<ClusterEntry>();
				Cursor c = null;
				List<ClusterEntry> found;
				try {
					// Uses the same condition as markUploaded. Any Exception from the query or the
					// read gives an empty list, and a cursor that fails while reading is closed
					// before the rethrow.
					c = db.query(getTableName(), null,
							"when_tested > when_uploaded", null, null, null, null);
					try {
						found = fromCursor(c);
					} catch (Throwable t) {
						c.close();
						throw t;
					}
				} catch (Exception e) {
					return result;
				}
				try {
					c.close();
				} catch (Exception e) {
				}
				return found;
			}
		});
	}

	public int deleteByGeohash(final String geohash) {
		return (Integer) runInTransaction(new DaoWriter<Integer>() {
			@Override
			public Integer execute(final SQLiteDatabase db) {
				// Returns the number of rows delete removed, which is 0 when no row has that
				// geohash.
				return db.delete(getTableName(), "cluster_geohash=?", new String[] { String.valueOf(geohash) });
			}
		});
	}

	/**
	 * Deletes every row of the table and returns 0.
	 */
	@Override
	public int deleteAll() {
		return (Integer) runInTransaction(new DaoWriter<Integer>() {
			@Override
			public Integer execute(SQLiteDatabase db) {
				// execSQL gives no affected-row count, so the value returned says nothing about
				// how many rows were removed.
				db.execSQL("delete from " + getTableName());
				return 0;
			}
		});
	}

	public long countEntries() {
		// Reads through the shared helper's readable database outside runReadOnly and closes the
		// helper afterwards, so this path opens and releases its own connection.
		AbstractDao.DatabaseHelper dbHelper = AbstractDao.DatabaseHelper.getInstance(context);
		long numRows = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), getTableName());
		dbHelper.close();
		return numRows;
	}

	public Long countRows() {
		return runReadOnly(new DaoWriter<Long>() {
			@Override
			public Long execute(SQLiteDatabase db) {
				// Same count as countEntries, but run through runReadOnly.
				return Long.valueOf(DatabaseUtils.queryNumEntries(db, getTableName()));
			}
		});
	}

	@Override
	public String getTableName() {
		return "cluster_entry";
	}
}
