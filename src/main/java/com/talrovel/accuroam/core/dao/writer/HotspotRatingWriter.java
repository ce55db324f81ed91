/*
 * Upserts a list of hotspot ratings into hotspotrating with one compiled INSERT OR REPLACE
 * statement, six values per rating; a row that clashes with an existing one on a unique key is
 * replaced, and an empty list writes nothing.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.HotspotRatingDao;
import com.talrovel.accuroam.core.dao.entity.HotspotFeedback;

import java.util.List;

public class HotspotRatingWriter extends DaoWriter {
	private static final String TAG = AccuRoamPreferences.getTag(HotspotRatingWriter.class);
	
	private List<HotspotFeedback> ratings = null;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public HotspotRatingWriter(List<HotspotFeedback> ratings, HotspotRatingDao table) {
		this.ratings = ratings;
	}
	
	public Void write(SQLiteDatabase db) {
		String query = "INSERT OR REPLACE INTO " + "hotspotrating"
				+ " (hotspot_id, updated_timestamp, uploaded, rating, reason_int, reason_string) VALUES "
				+ "(?, ?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);

		for (HotspotFeedback rating : ratings) {
			statement.bindLong(1, rating.getHsid());
			statement.bindLong(2, rating.getUpdateTimestamp());
			// The uploaded flag is stored as 1 or 0.
			statement.bindLong(3, rating.isUploaded() ? 1:0);
			statement.bindLong(4, rating.getRating());
			statement.bindLong(5, rating.getReasonInt());
			// reason_string goes through bindString, so a null reason string throws
			// IllegalArgumentException and halts the remaining ratings.
			statement.bindString(6, rating.getReasonString());
			
			statement.execute();
			statement.clearBindings();
		}
		return null;
	}

}
