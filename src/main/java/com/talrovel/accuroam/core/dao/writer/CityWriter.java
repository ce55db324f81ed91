/*
 * Upserts a list of cities into the city table in one pass: write compiles a single INSERT OR
 * REPLACE statement and rebinds its seven placeholders for each city, so a row that clashes with
 * an existing one on a unique key is replaced instead of failing.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.CityDao;
import com.talrovel.accuroam.core.dao.entity.City;

import java.util.List;

public class CityWriter extends DaoWriter{
	private List<City> cities = null;
	private CityDao table = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public CityWriter(List<City> cities, CityDao table) {
		this.cities = cities;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		String query = "INSERT OR REPLACE INTO " + "city" + " (city_id, name, lat, long, country_id, width, seed) VALUES (?, ?, ?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);

		// An empty list leaves the table untouched, and a null name makes bindString throw
		// IllegalArgumentException, which stops the loop after the earlier cities were already
		// written.
		for (City city : cities) {
			statement.bindLong(1, city.getCityId());
			statement.bindString(2, city.getName());
			statement.bindLong(3, city.getLat());
			statement.bindLong(4, city.getLng());
			statement.bindLong(5, city.getCountryId());
			statement.bindLong(6, city.getWidth());
			statement.bindLong(7, city.getRadius());
			
			statement.execute();
			statement.clearBindings();
		}
		return null;
	}

}
