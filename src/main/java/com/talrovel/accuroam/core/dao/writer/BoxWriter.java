package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.BoxDao;
import com.talrovel.accuroam.core.dao.entity.GeohashBox;

import java.util.Date;
import java.util.List;

/**
 * Runs one box operation chosen by the entry point: 0 clears the etag and touches, 1 inserts, 2
 * deletes, 3 updates the etag, 4 bulk-inserts into box and 5 into temp_box.
 */
public class BoxWriter extends DaoWriter {
	private GeohashBox box = null;
	private BoxDao table = null;
	private List<GeohashBox> boxes = null;
	private int operation = 0;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	/**
	 * Single-box constructor for operations 0 to 3, which read both box and table.
	 */
	public BoxWriter(int entryPoint, GeohashBox box, BoxDao table) {
		this.operation = entryPoint;
		this.box = box;
		this.table = table;

	}
	
	/**
	 * List constructor for operations 4 and 5; box and table stay null here.
	 */
	public BoxWriter(int entryPoint, List<GeohashBox> boxes) {
		this.operation = entryPoint;
		this.boxes = boxes;
	}
	
	public Void write(SQLiteDatabase db) {
		// An unknown operation code writes nothing and returns null.
		switch (operation) {
		case 0:
			// A false result, meaning no row matched the box id, is raised as an SQLException.
			if(!clearEtagAndTouch(db, box)) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
			break;
		case 1:
			if(!insert(db, table, box)) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
			break;
		case 2:
			if(!deleteBox(db, box)) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
			break;
		case 3:
			if(!updateEtag(db, box)) throw new SQLException("ACCUROAM: somehow the box was not updated in database.");
			break;
		case 4:
			insertBoxes(db, "box");
			break;
		case 5:
			insertBoxes(db, "temp_box");
			break;
		}
		return null;
	}
	
	private void insertBoxes(SQLiteDatabase db, String tableName) {
		// One compiled statement is reused for every row, and etag is always written as NULL.
		String query = "INSERT INTO " + tableName + " (box_id, geohash, etag, empty, timestamp) VALUES "+"(?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);
		for (GeohashBox geohashBox : boxes) {
			statement.bindLong(1, geohashBox.getBoxId());
			statement.bindString(2, geohashBox.getGeohash());
			statement.bindNull(3);
			statement.bindLong(4, geohashBox.getEmpty());
			statement.bindLong(5, geohashBox.getTimestamp());
			
			long result = statement.executeInsert();
			// Bindings are cleared after each row, and all five parameters are bound again for the
			// next one.
			statement.clearBindings();
			// Rows inserted earlier in the loop stay written unless an enclosing transaction is
			// rolled back.
			if(result == -1) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
		}	
	}

	/**
	 * Clear the etag of a given box and set its timestamp to the current time.
	 * 
	 * @param db Database to write to.
	 * @param box GeohashBox object to clear the etag from.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean clearEtagAndTouch (SQLiteDatabase db, GeohashBox box) {
		// If no row has this box_id, the update count is 0 and the method returns false.
		String where = "box_id" + "=\"" + box.getBoxId() + "\"";
		ContentValues values = new ContentValues();
		values.putNull("etag");
		// Milliseconds since the epoch, from Date.getTime.
		Long rightNow = new Date().getTime();
		values.put("timestamp", rightNow);
		
		int count = db.update(table.getTableName(), values, where, null);
		return count > 0;
	}
	
	/**
	 * Remove a given box from the local database.
	 * 
	 * @param db Database to write to.
	 * @param box GeohashBox object to remove from local database.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean deleteBox(SQLiteDatabase db, GeohashBox box) {
		String where = "box_id" + "=\"" + box.getBoxId() + "\"";
		
		int count = db.delete(table.getTableName(), where, null);
		return count > 0;
	}

	/**
	 * Update the etag of a given box.
	 * 
	 * @param db Database to write to.
	 * @param box GeohashBox object to take the etag from.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean updateEtag(SQLiteDatabase db, GeohashBox box) {
		String where = "box_id" + "=\"" + box.getBoxId() + "\"";
		ContentValues values = new ContentValues();
		values.put("etag", box.getEtag());
		
		int count = db.update(table.getTableName(), values, where, null);
		return count > 0;
	}
}
