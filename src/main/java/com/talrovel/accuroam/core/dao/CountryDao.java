package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.dao.writer.CountryWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and retrieves countries.
 * 
 */
public final class CountryDao extends AbstractDao<CountryEntry> {

  private static final String tag = AccuRoamPreferences.getTag(CityDao.class);

  /**
   * Constructor.
   * 
   * @param context Any context.
   */
  public CountryDao(Context context) {
    super(context);
  }

  @Override
  public final List<CountryEntry> fromCursor(Cursor cursor) {
    List<CountryEntry> countries = new ArrayList<CountryEntry>();
    if (cursor != null) {
      int countryIdIndex = cursor.getColumnIndex("country_id");
      int nameIndex = cursor.getColumnIndex("name");
      int cityEtagIndex = cursor.getColumnIndex("city_etag");
      if (cursor.moveToFirst()) {
        do {
          CountryEntry country = new CountryEntry();
          country.setCountryId(cursor.getInt(countryIdIndex));
          country.setName(cursor.getString(nameIndex));
          country.setCityEtag(cursor.getString(cityEtagIndex));
          countries.add(country);
        } while (cursor.moveToNext());
      }
    }
    return countries;
  }

  @Override
  public final ContentValues toContentValues(CountryEntry country) {
    ContentValues values = new ContentValues();
    values.put("country_id", country.getCountryId());
    values.put("name", country.getName());
    values.put("city_etag", country.getCityEtag());
    return values;
  }

  /**
   * Get all of the countries.
   * 
   * @return All of the countries in an AccuRoam database.
   */
  public List<CountryEntry> getCountries() {
    // Online, every stored country is returned. Offline, only the countries whose ids the city DAO
    // reports as seed countries are returned.
    List<CountryEntry> theAlright =
        ((WifiUtils.isConnectionOnline(context)) ? getAllCountries() : getCountriesFromSource());
    return theAlright;
  }

  /**
   * Get all of the possible countries from the database
   * 
   * @return A list of all countries, ordered by name
   */
  public List<CountryEntry> getAllCountries() {
    return (List<CountryEntry>) runReadOnly(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return queryAll(database);
      }

      public final List<CountryEntry> queryAll(SQLiteDatabase database) {
        // fetch results from the database, ordered by name
        Cursor query =
            database.query(getTableName(), null, null, null, null, null, "name", null);
        try {
          return fromCursor(query);
        } finally { // close in finally
          // The cursor is closed in finally so it is released even if fromCursor throws.
          query.close();
        }
      }

    });
  }

  /**
   * Get the countries whose ids are found by the city DAO.
   * 
   * @return A list of the matching countries
   */
  public List<CountryEntry> getCountriesFromSource() {
    CityDao cds = new CityDao(context);
    List<String> countryIds = cds.findSeedCountryIds();
    return getCountriesByIds(countryIds);
  }

  /**
   * Get countries by their ids
   * 
   * @param ids The ids to look up
   * @return A list of countries that match the ids
   */
  public List<CountryEntry> getCountriesByIds(final List<String> ids) {
    return (List<CountryEntry>) runReadOnly(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return queryByIds(database);
      }

      public final List<CountryEntry> queryByIds(SQLiteDatabase db) {
        try {
          // rawQuery binds arguments by position, so the array length must equal the number of
          // placeholders in the IN list.
          String[] idsArr = new String[ids.size()];
          idsArr = ids.toArray(idsArr);
          String sql =
              "SELECT * FROM " + getTableName() + " WHERE country_id IN ("
                  + placeholders(idsArr.length) + ") ORDER BY name;";
          Cursor cursor = db.rawQuery(sql, idsArr);
          try {
            return fromCursor(cursor);
          } finally {
            cursor.close();
          }
        } catch (Exception e) {
          return new ArrayList<CountryEntry>();
        }
      }

    });
  }

  /**
   * Pull a country record from the database for a given ID.
   * 
   * @param countryId The country id.
   * @return The country or null if not found.
   */
  public CountryEntry getCountryById(final int countryId) {
    return (CountryEntry) runReadOnly(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return queryById(database);
      }

      public final CountryEntry queryById(SQLiteDatabase db) {
        // fetch results from the database
        Cursor query =
            db.query(getTableName(), null, "country_id=?", new String[] {Integer
                .toString(countryId)}, null, null, null);
        try {
          // At most the first matching row is used, even if several rows share the id.
          return (CountryEntry) first(fromCursor(query));
        } finally { // close in finally
          query.close();
        }
      }

    });
  }

  /**
   * Set the etag for a given country.
   * 
   * @param country The country.
   */
  public void setEtag(CountryEntry country) {
    // The message is only built when info logging is on, which avoids string concatenation
    // otherwise.
    if (AppLog.infoEnabled) {
      AppLog.logInfo(tag, "Setting etag=" + country.getCityEtag() + " for country_name="
          + country.getName() + " and country_id=" + country.getCountryId());
    }
    // CountryWriter takes a list, so the single country is wrapped in a one-element list.
    List<CountryEntry> countries = new ArrayList<CountryEntry>();
    countries.add(country);
    runInTransaction(new CountryWriter(0, countries, this));
  }

  /**
   * Clear the etag for a given country.
   * 
   * @param country The country.
   */
  public void clearEtag(CountryEntry country) {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(tag, "Setting etag=null for country_name=" + country.getName()
          + " and country_id=" + country.getCountryId());
    }
    // This uses the same writer as setEtag with a different mode value. The entry passed in is
    // stored as given.
    List<CountryEntry> countries = new ArrayList<CountryEntry>();
    countries.add(country);
    runInTransaction(new CountryWriter(1, countries, this));
  }

  /**
   * Add countries in bulk.
   * 
   * @param countries The countries to add.
   */
  public void insertCountries(List<CountryEntry> countries) {
    // countries must not be null, because size() is called before the writer runs.
    if (AppLog.infoEnabled) {
      AppLog.logInfo(tag, "Adding " + countries.size() + " countries to " + getTableName()
          + " table.");
    }
    runInTransaction(new CountryWriter(2, countries, this));
  }

  @Override
  public final String getTableName() {
    return "country";
  }
}
