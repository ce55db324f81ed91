/*
 * Maps rows of the city table to City objects and back, and splits those rows by the seed column:
 * rows with seed=1 are served when the device is offline, and rows with seed=0 when it is online.
 * The online path first asks CountryDao for the country. If that country's city etag is still
 * null, it calls DataSync.importCities before reading, so a download can run on the caller's
 * thread. Reads go through runReadOnly and writes through runInTransaction, each given a DaoWriter
 * whose execute receives the database. insertAll passes the whole list, together with this DAO, to
 * CityWriter.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.dao.writer.CityWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.WifiUtils;

import java.util.ArrayList;
import java.util.List;

public final class CityDao extends AbstractDao<City> {
  private static final String TAG = AccuRoamPreferences.getTag(CityDao.class);

  public CityDao(final Context context) {
    super(context);
  }

  @Override
  public final String getTableName() {
    return "city";
  }

  @Override
  public final List<City> fromCursor(final Cursor cursor) {
    final List<City> results = new ArrayList<>();
    if (cursor != null) {
      // Column indexes are resolved once per cursor, not once per row. A null cursor, or one with
      // no rows, yields an empty list rather than null.
      final int cityIdIndex = cursor.getColumnIndex("city_id");
      final int nameIndex = cursor.getColumnIndex("name");
      final int latIndex = cursor.getColumnIndex("lat");
      final int lngIndex = cursor.getColumnIndex("long");
      final int countryIdIndex = cursor.getColumnIndex("country_id");
      final int widthIndex = cursor.getColumnIndex("width");
      final int seedIndex = cursor.getColumnIndex("seed");
      if (cursor.moveToFirst()) {
        do {
          final City city = new City();
          city.setCityId(cursor.getInt(cityIdIndex));
          city.setName(cursor.getString(nameIndex));
          city.setLat(cursor.getInt(latIndex));
          city.setLng(cursor.getInt(lngIndex));
          city.setCountryId(cursor.getInt(countryIdIndex));
          city.setWidth(cursor.getInt(widthIndex));
          // The value of the seed column is carried on the entity's radius property, and
          // toContentValues writes getRadius back into seed, so a read-then-write round trip keeps
          // it.
          city.setRadius(cursor.getInt(seedIndex));
          results.add(city);
        } while (cursor.moveToNext());
      }
    }
    return results;
  }

  @Override
  public final ContentValues toContentValues(final City city) {
    final ContentValues contentValues = new ContentValues();

    contentValues.put("city_id", city.getCityId());
    contentValues.put("name", city.getName());
    // lat and long are stored as integers, which matches the getInt reads in fromCursor.
    contentValues.put("lat", city.getLat());
    contentValues.put("long", city.getLng());
    contentValues.put("country_id", city.getCountryId());
    contentValues.put("width", city.getWidth());
    contentValues.put("seed", city.getRadius());

    return contentValues;
  }

  /**
   * The connection check alone picks the source. Online returns downloaded rows (seed=0), possibly
   * after an import; offline returns seed rows (seed=1) with no network call.
   */
  public List<City> findByCountryId(final int countryId) {
    if (WifiUtils.isConnectionOnline(context)) {
      return findDownloadedByCountryId(countryId);
    } else {
      return findSeedByCountryId(countryId);
    }
  }

  public List<City> findDownloadedByCountryId(final int countryId) {
    final CountryDao countryDao = new CountryDao(this.context);
    final CountryEntry country = countryDao.getCountryById(countryId);
    // Any exception from the country lookup or the import is logged and swallowed, so the query
    // below still runs and returns whatever downloaded rows already exist, possibly none. A
    // countryId of 0 never triggers an import, even when the etag is null.
    try {
      // no city etag yet: fetch the cities of this country
      if (country.getCityEtag() == null && countryId != 0) {
        DataSync.importCities(this.context, countryId);
      }
    } catch (final Exception e) {
      if (AppLog.errorEnabled) {
        AppLog.logError(TAG, "Something went wrong with requesting cities for country_id = "
            + countryId);
      }
    }

    return runReadOnly(new DaoWriter<List<City>>() {
      @Override
      public List<City> execute(final SQLiteDatabase database) {
        return queryDownloaded(database);
      }

      private List<City> queryDownloaded(final SQLiteDatabase database) {
        final List<City> cities = new ArrayList<City>();
        // The int is concatenated straight into the clause, so countryId 42 gives "country_id=42
        // AND seed=0". Matching rows come back ordered by name.
        final String countryQuery = "country_id" + '=' + countryId;
        final String boundaryQuery = "seed" + "=" + 0;
        final String whereClause = countryQuery + " AND " + boundaryQuery;
        final Cursor cursor = database.query(getTableName(), null, whereClause, null, null, null,
            "name", null);
        try {
          return fromCursor(cursor);
        } finally {
          // Closing in finally releases the cursor even if mapping a row throws.
          cursor.close();
        }
      }
    });
  }

  public List<City> findSeedByCountryId(final int countryId) {
    return runReadOnly(new DaoWriter<List<City>>() {
      @Override
      public List<City> execute(final SQLiteDatabase database) {
        return querySeed(database);
      }

      private List<City> querySeed(final SQLiteDatabase database) {
        final List<City> cities = new ArrayList<City>();
        final String countryQuery = "country_id" + '=' + countryId;
        // Same shape as the downloaded query but restricted to seed rows, so countryId 42 gives
        // "country_id=42 AND seed=1", ordered by name.
        final String boundaryQuery = "seed" + "=" + 1;
        final String whereClause = countryQuery + " AND " + boundaryQuery;
        final Cursor cursor = database.query(getTableName(), null, whereClause, null, null, null,
            "name", null);
        try {
          return fromCursor(cursor);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public List<String> findSeedCountryIds() {
    return runReadOnly(new DaoWriter<List<String>>() {
      @Override
      public List<String> execute(final SQLiteDatabase database) {
        return querySeedCountryIds(database);
      }

      private List<String> querySeedCountryIds(final SQLiteDatabase database) {
        final List<String> seedCountryIds = new ArrayList<String>();
        // DISTINCT returns each country once even when it has many seed cities. Each id comes back
        // as a decimal string, so 42 becomes "42"; an empty table gives an empty list.
        final Cursor cursor = database.rawQuery("SELECT DISTINCT " + "country_id"
            + " FROM " + getTableName() + " WHERE " + "seed" + '=' + 1, null);
        try {
          if (cursor != null && cursor.moveToFirst()) {
            do {
              seedCountryIds.add(Integer.toString(cursor.getInt(cursor
                  .getColumnIndex("country_id"))));
            } while (cursor.moveToNext());
          }
        } finally {
          cursor.close();
        }
        return seedCountryIds;
      }
    });
  }

  public City getById(final int id) {
    return runReadOnly(new DaoWriter<City>() {
      @Override
      public City execute(final SQLiteDatabase database) {
        return queryById(database);
      }

      private City queryById(final SQLiteDatabase database) {
        // The id is passed as a bound argument. first then picks from the mapped list, which holds
        // every row with that city_id.
        final Cursor cursor = database.query(getTableName(), null, "city_id" + "=?",
            new String[] { Integer.toString(id) }, null, null, null);

        try {
          return first(fromCursor(cursor));
        } finally {
          cursor.close();
        }
      }
    });
  }

  public int deleteByCountryId(final int countryId) {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(TAG, "Deleting cities where country_id=" + countryId);
    }
    return runInTransaction(new DaoWriter<Integer>() {
      @Override
      public Integer execute(final SQLiteDatabase database) {
        return deleteSeedExcluded(database);
      }

      private Integer deleteSeedExcluded(final SQLiteDatabase database) {
        // Only downloaded rows (seed=0) are removed, so the seed rows of the same country stay
        // available for offline use. The number of deleted rows is returned, and it is 0 when none
        // match.
        final String whereClause = "country_id" + "=" + countryId + " AND "
            + "seed" + "=" + 0;

        return database.delete(getTableName(), whereClause, null);
      }
    });
  }

  /**
   * cities must be non-null when info logging is on, because its size is read before CityWriter
   * runs inside a single transaction.
   */
  public void insertAll(final List<City> cities) {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(TAG, "Adding " + cities.size() + " cities  to city table.");
    }
    runInTransaction(new CityWriter(cities, this));
  }

  public Void deleteSeedCities() {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(TAG, "Deleting all seed cities");
    }
    return runInTransaction(new DaoWriter<Void>() {
      @Override
      public Void execute(final SQLiteDatabase database) {
        return deleteSeeds(database);
      }

      private Void deleteSeeds(final SQLiteDatabase database) {
        // Removes seed rows (seed=1) for every country and leaves downloaded rows in place. The
        // delete count is discarded and null is returned to fit the Void writer.
        final String whereClause = "seed" + "=" + 1;

        database.delete(getTableName(), whereClause, null);
        return null;
      }
    });
  }
}
