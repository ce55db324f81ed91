package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.CountryDao;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;

import java.util.List;

/**
 * Operation 0 sets each country's city etag, 1 clears it, and 2 inserts or replaces countries with
 * a NULL etag.
 */
public class CountryWriter extends DaoWriter {
	private List<CountryEntry> countries = null;
	private CountryDao table = null;
	private int operation;

	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public CountryWriter(int operation, List<CountryEntry> countries, CountryDao table) {
		this.operation = operation;
		this.countries = countries;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		switch (operation) {
		case 0:
			// Stops at the first country with no matching row; earlier updates stay unless an
			// enclosing transaction is rolled back.
			for (CountryEntry country : countries) {
				if(!updateEtag(db, country)) throw new SQLException("ACCUROAM: somehow the etag was not changed");
			}
			break;
		case 1:
			for (CountryEntry country : countries) {
				if(!clearEtag(db, country)) throw new SQLException("ACCUROAM: somehow the etag was not set to null");
			}
			break;
			
		case 2:
			String query = "INSERT OR REPLACE INTO " + "country"
					+ " (country_id, name, city_etag) VALUES "
					+ "(?, ?, ?);";
			SQLiteStatement statement = db.compileStatement(query);

			for (CountryEntry country : countries) {
				statement.bindLong(1, country.getCountryId());
				// bindString throws on a null name.
				statement.bindString(2, country.getName());
				// Inserted or replaced rows always start with a NULL city_etag, so replacing a
				// country drops its stored etag.
				statement.bindNull(3);
				
				statement.execute();
				statement.clearBindings();
			}
			break;
		}
		return null;
	}

	/**
	 * Update the city etag of a given country id in the database.
	 * 
	 * @param db Database to write to.
	 * @param country CountryEntry object to take the etag from.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean updateEtag (SQLiteDatabase db, CountryEntry country) {
		// If no row has this country_id, the update count is 0 and the method returns false.
		String where = "country_id" + "=\"" + country.getCountryId() + "\"";
		ContentValues values = new ContentValues();
		values.put("city_etag", country.getCityEtag());
		
		int count = db.update(table.getTableName(), values, where, null);
		return count > 0;
	}
	
	/**
	 * Remove the city etag from a given country id
	 * 
	 * @param db Database to write to.
	 * @param country CountryEntry object to clear the etag from.
	 * @return Return a boolean based on success or failure.
	 */
	private boolean clearEtag (SQLiteDatabase db, CountryEntry country) {
		String where = "country_id" + "=\"" + country.getCountryId() + "\"";
		ContentValues values = new ContentValues();
		values.putNull("city_etag");
		
		int count = db.update(table.getTableName(), values, where, null);
		return count > 0;
	}
	
	
}
