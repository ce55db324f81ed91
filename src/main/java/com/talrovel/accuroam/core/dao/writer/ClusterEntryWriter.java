/*
 * Upserts a list of cluster entries into cluster_entry with one compiled INSERT OR REPLACE
 * statement, binding nineteen values per entry in the same order as the column list. A row that
 * clashes with an existing one on a unique key is replaced, and an insert that returns -1 throws
 * SQLException, which ends the batch.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;

import java.util.List;

public class ClusterEntryWriter extends DaoWriter {
	private List<ClusterEntry> entries = null;
	private ClusterEntryDao table = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public ClusterEntryWriter(List<ClusterEntry> entries, ClusterEntryDao table) {
		this.entries = entries;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		// Each placeholder position is tied to this column order, so adding or moving a column
		// means renumbering every bind call below.
		String query = "INSERT OR REPLACE INTO " + "cluster_entry"
				+ " (cluster_geohash, cluster_id, lat, long, count, ssid_id, priority, venue_type_id, hotspot_category, cluster_radius, cluster_geohash_bitlen, when_seen, when_uploaded, when_tested, seen_at_lat, seen_at_long, tested_at_lat, tested_at_long, tested_accuracy) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);

		for (ClusterEntry clusterEntry : entries) {
			statement.bindString(1, clusterEntry.getGeohash());
			statement.bindLong(2, clusterEntry.getClusterId());
			// An entry with no location gets NULL in lat and long instead of raw coordinates, so
			// readers must allow null in those two columns.
			if (clusterEntry.getLocation() != null) {
				statement.bindLong(3, clusterEntry.getLatitudeRaw());
				statement.bindLong(4, clusterEntry.getLongitudeRaw());	
			} else {
				statement.bindNull(3);
				statement.bindNull(4);
			}
			statement.bindLong(5, clusterEntry.getCount());
			statement.bindLong(6, clusterEntry.getSsidId());
			statement.bindLong(7, clusterEntry.getPriority());
			statement.bindLong(8, clusterEntry.getVenueTypeId());
			statement.bindLong(9, clusterEntry.getHotspotCategory());
			statement.bindLong(10, clusterEntry.getClusterRadius());
			statement.bindLong(11, clusterEntry.getGeohashBitlen());
			
			statement.bindLong(12, clusterEntry.getWhenSeen());
			statement.bindLong(13, clusterEntry.getWhenUploaded());
			statement.bindLong(14, clusterEntry.getWhenTested());
			
			// The seen-at and tested-at coordinates use the raw getters and, unlike lat and long,
			// are bound even when the entry has no location.
			statement.bindLong(15, clusterEntry.getSeenAtLatRaw());
			statement.bindLong(16, clusterEntry.getSeenAtLongRaw());
			statement.bindLong(17, clusterEntry.getTestedAtLatRaw());
			statement.bindLong(18, clusterEntry.getTestedAtLongRaw());
			statement.bindLong(19, clusterEntry.getTestedAccuracy());
			
			long result = statement.executeInsert();
			// clearBindings resets every placeholder to NULL before the next entry, so no value
			// from one entry can carry over into the next.
			statement.clearBindings();
			if(result == -1) throw new SQLException("ACCUROAM: somehow the cluster was not inserted into database.");
		}	
		
		return null;
	}

}
