/*
 * Writes geohash cluster boxes, with the action chosen by the operation code set at construction:
 * 0 inserts one entry through DaoWriter.insert, 1 deletes the rows matching one entry's geohash,
 * and 2, which the list constructor always sets, bulk-inserts a list into clusterbox. Any other
 * code does nothing, and write still returns null. A false result from either single-row helper is
 * turned into an SQLException.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.ClusterBoxDao;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry;

import java.util.List;

public class ClusterBoxWriter extends DaoWriter {
	private GeohashEntry box = null;
	private ClusterBoxDao table = null;
	
	private List<GeohashEntry> boxes = null;
	private int operation;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public ClusterBoxWriter(int operation, GeohashEntry box, ClusterBoxDao table) {
		this.operation = operation;
		this.box = box;
		this.table = table;
	}

	public ClusterBoxWriter(List<GeohashEntry> boxes, ClusterBoxDao table) {
		this.operation = 2;
		this.boxes = boxes;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		switch (operation) {
		case 0:
			if(!insert(db, table, box)) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
			break;
		case 1:
			if(!deleteByGeohash(db, box)) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
			break;
		case 2:
			insertClusterBoxes(db, "clusterbox");
			break;
		}
		return null;
	}

	private void insertClusterBoxes(SQLiteDatabase db, String tableName) {
		String query = "INSERT INTO " + tableName + " (geohash, empty, has_quads, timestamp) VALUES "+"(?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);
		for (GeohashEntry geohashBox : boxes) {
			statement.bindString(1, geohashBox.getGeohash());
			// SQLite has no boolean type, so isEmpty and isHasQuads are stored as 1 or 0.
			statement.bindLong(2, geohashBox.isEmpty() ? 1:0);
			statement.bindLong(3, geohashBox.isHasQuads() ? 1:0);
			statement.bindLong(4, geohashBox.getTimestamp());
			
			long result = statement.executeInsert();
			statement.clearBindings();
			// A failed row aborts the loop with the rows before it already inserted, unless the
			// caller's transaction rolls them back.
			if(result == -1) throw new SQLException("ACCUROAM: somehow the box was not inserted into database.");
		}	
	}
	
	/**
	 * Remove a given geohash from the local database.
	 * 
	 * @param db Database to write to.
	 * @param box GeohashEntry object to remove from local database.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean deleteByGeohash(SQLiteDatabase db, GeohashEntry box) {
		String where = "geohash" + "=?";
		
		// The geohash is passed as a bound argument, and String.valueOf turns a null geohash into
		// the text "null", so no row matches unless one holds that text; zero deleted rows makes
		// write throw.
		int count = db.delete(table.getTableName(), where, new String[] { String.valueOf(box.getGeohash()) });
		return count > 0;
	}

}
