/*
 * Records one connection attempt in the connectionattempt table. write acts only for operation
 * code 0: it binds fourteen fields of the ScanRecord into a single INSERT and throws SQLException
 * when the insert returns -1. Any other code writes nothing and returns null.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.ConnectionAttemptDao;
import com.talrovel.accuroam.core.dao.entity.ScanRecord;

public class ConnectionAttemptWriter extends DaoWriter {

	private ScanRecord attempt = null;
	private ConnectionAttemptDao table = null;
	private int operation;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public ConnectionAttemptWriter(int entryPoint, ScanRecord attempt, ConnectionAttemptDao table) {
		this.operation = entryPoint;
		this.attempt = attempt;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		switch (operation) {
		case 0:
			String query = "INSERT INTO " + "connectionattempt" +
					" (start_timestamp, stop_timestamp, uploaded, ssid, bssid, signalstrength, latitude, longitude, link_speed, frequency, is_hidden, capabilities, accuracy, result) VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

			SQLiteStatement statement = db.compileStatement(query);

			statement.bindLong(1, attempt.getStartTimestamp());
			statement.bindLong(2, attempt.getStopTimestamp());
			// Booleans are stored as 1 or 0, while signal strength, coordinates and accuracy are
			// bound as doubles.
			statement.bindLong(3, attempt.isUploaded() ? 1:0);
			// bindString throws IllegalArgumentException on null, so ssid, bssid and capabilities
			// must be non-null.
			statement.bindString(4, attempt.getSsid());
			statement.bindString(5, attempt.getBssid());
			statement.bindDouble(6, attempt.getRssi());
			statement.bindDouble(7, attempt.getLatitude());
			statement.bindDouble(8, attempt.getLongitude());
			statement.bindLong(9, attempt.getLinkSpeed());
			statement.bindLong(10, attempt.getFrequency());
			statement.bindLong(11, attempt.isHidden() ? 1:0);
			statement.bindString(12, attempt.getCapabilities());
			statement.bindDouble(13, attempt.getAccuracy());
			// The result enum is stored by its ordinal, so reordering or inserting constants
			// changes what the numbers in rows already saved stand for.
			statement.bindLong(14, attempt.getResult().ordinal());
			
			long result = statement.executeInsert();
			statement.clearBindings();
			if(result == -1) throw new SQLException("ACCUROAM: somehow the ConnectionAttempt was not inserted into database.");
			break;
		}
		return null;
	}
}
