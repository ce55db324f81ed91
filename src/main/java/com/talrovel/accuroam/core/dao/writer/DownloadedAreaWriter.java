package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.DownloadedAreaDao;
import com.talrovel.accuroam.core.dao.entity.Thumbnail;

/**
 * Writes downloaded areas to the database.
 */
public class DownloadedAreaWriter extends DaoWriter {
	private static final String TAG = AccuRoamPreferences.getTag(DownloadedAreaWriter.class);
	
	private Thumbnail area = null;
	private DownloadedAreaDao table = null;
	private int operation;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public DownloadedAreaWriter(int operation, Thumbnail area, DownloadedAreaDao table) {
		this.operation = operation;
		this.area = area;
		this.table = table;
	}
	
	/**
	 * Operation 1 inserts, 2 updates the percentage, and 3 marks the area complete; any other code
	 * writes nothing.
	 */
	public Void write(SQLiteDatabase db) {
		switch (operation) {
		case 1:
			if(!insert(db, table, area)) throw new SQLException("ACCUROAM: somehow the DownloadedArea was not inserted into database.");
			break;
			
		case 2:
			// The boolean result is ignored, so an area name with no matching row passes without
			// error.
			updatePercent(db, area, table);
			break;
		case 3:
			markComplete(db, area, table);
			break;
		}
		return null;
	}
	
	/**
	 * Update the download percentage of a given area.
	 * 
	 * @param db Database to write to.
	 * @param area Area to take the percentage from.
	 * @param table DAO of the downloaded areas.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean updatePercent(SQLiteDatabase db, Thumbnail area, DownloadedAreaDao table) {			
		// Rows are matched by name, so every row with that name is updated.
		String where = "name" + "=?";
		ContentValues values = new ContentValues();
		values.put("percent_downloaded", area.getPercentDownloaded());
		
		// String.valueOf turns a null name into the text "null".
		int count = db.update(table.getTableName(), values, where, new String[] { String.valueOf(area.getName()) });
		return count > 0;
	}
	
	/**
	 * Marks a download finished by setting percent_downloaded to 100 and job_id to -1.
	 */
	private boolean markComplete(SQLiteDatabase db, Thumbnail area, DownloadedAreaDao table) {			
		String where = "name" + "=?";
		ContentValues values = new ContentValues();
		values.put("percent_downloaded", 100);
		values.put("job_id", -1);
		
		int count = db.update(table.getTableName(), values, where, new String[] { String.valueOf(area.getName()) });
		return count > 0;
	}
}
