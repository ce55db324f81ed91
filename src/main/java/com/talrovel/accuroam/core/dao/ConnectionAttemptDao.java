/*
 * Stores connection-attempt records in the "connectionattempt" table. toContentValues turns a
 * record into a row for writes, and fromCursor turns cursor rows back into records for reads.
 * Inserts, deletes, updates and purges run through runInTransaction with a writer object, while
 * queries and the count run through runReadOnly. The "uploaded" column tracks upload state:
 * getMeasurements can select unuploaded rows, markUploadedUpTo sets the flag by start timestamp,
 * and deleteOlderThan can limit deletion to flagged rows. purgeOldMeasurements computes a cutoff
 * timestamp and then delegates the deletion to deleteOlderThan.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.ScanRecord;
import com.talrovel.accuroam.core.dao.writer.ConnectionAttemptWriter;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WisprResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about connection attempts
 * 
 */
public final class ConnectionAttemptDao extends AbstractDao<ScanRecord> {

  private static final String tag = AccuRoamPreferences.getTag(ScanRecord.class);

  /**
   * @param context A valid context.
   */
  public ConnectionAttemptDao(Context context) {
    super(context);
  }

  @Override
  public ContentValues toContentValues(ScanRecord record) {
    ContentValues values = new ContentValues();
    values.put("uploaded", record.isUploaded());
    values.put("start_timestamp", record.getStartTimestamp());
    values.put("stop_timestamp", record.getStopTimestamp());
    values.put("ssid", record.getSsid());
    values.put("bssid", record.getBssid());
    values.put("signalstrength", record.getRssi());
    values.put("latitude", record.getLatitude());
    values.put("longitude", record.getLongitude());
    values.put("accuracy", record.getAccuracy());
    values.put("link_speed", record.getLinkSpeed());
    values.put("frequency", record.getFrequency());
    // The hidden flag is stored as the integer 1 or 0, and fromCursor treats only 1 as true.
    values.put("is_hidden", record.isHidden() ? 1 : 0);
    values.put("capabilities", record.getCapabilities());
    // The result is stored as its enum ordinal, and fromCursor maps it back by position in
    // WisprResult.values(). Reordering or inserting WisprResult constants therefore changes the
    // meaning of rows already stored.
    values.put("result", record.getResult().ordinal());
    return values;
  }

  @Override
  public List<ScanRecord> fromCursor(Cursor cursor) {
    List<ScanRecord> records = new ArrayList<ScanRecord>();
    if (cursor != null) {
      // Column indexes are looked up once by name before the loop, so this works with any column
      // order in the query, such as the explicit list in getMeasurements.
      int uploadedIndex = cursor.getColumnIndex("uploaded");
      int startTimestampIndex = cursor.getColumnIndex("start_timestamp");
      int stopTimestampIndex = cursor.getColumnIndex("stop_timestamp");
      int ssidIndex = cursor.getColumnIndex("ssid");
      int bssidIndex = cursor.getColumnIndex("bssid");
      int rssIndex = cursor.getColumnIndex("signalstrength");
      int latitudeIndex = cursor.getColumnIndex("latitude");
      int longitudeIndex = cursor.getColumnIndex("longitude");
      int accuracyIndex = cursor.getColumnIndex("accuracy");
      int linkSpeedIndex = cursor.getColumnIndex("link_speed");
      int frequencyIndex = cursor.getColumnIndex("frequency");
      int isHiddenIndex = cursor.getColumnIndex("is_hidden");
      int capabilitiesIndex = cursor.getColumnIndex("capabilities");
      int resultIndex = cursor.getColumnIndex("result");
      // An empty cursor fails moveToFirst and a null cursor skips this block, so both cases return
      // an empty list rather than null.
      if (cursor.moveToFirst()) {
        do {
          ScanRecord record = new ScanRecord();
          int uploaded = cursor.getInt(uploadedIndex);
          record.setUploaded(uploaded == 1);
          record.setStartTimestamp(cursor.getLong(startTimestampIndex));
          record.setStopTimestamp(cursor.getLong(stopTimestampIndex));
          record.setSsid(cursor.getString(ssidIndex));
          record.setBssid(cursor.getString(bssidIndex));
          record.setRssi((double) cursor.getInt(rssIndex));
          record.setLatitude(cursor.getDouble(latitudeIndex));
          record.setLongitude(cursor.getDouble(longitudeIndex));
          record.setAccuracy(cursor.getDouble(accuracyIndex));
          record.setLinkSpeed(cursor.getInt(linkSpeedIndex));
          record.setFrequency(cursor.getInt(frequencyIndex));
          record.setHidden(cursor.getInt(isHiddenIndex) == 1 ? true : false);
          record.setCapabilities(cursor.getString(capabilitiesIndex));
          // An ordinal outside the range of WisprResult.values() throws
          // ArrayIndexOutOfBoundsException and aborts the whole conversion.
          record.setResult(WisprResult.values()[cursor.getInt(resultIndex)]);
          records.add(record);
        } while (cursor.moveToNext());
      }
    }
    return records;
  }

  @Override
  public String getTableName() {
    return "connectionattempt";
  }

  /**
   * Insert a record into the database
   * 
   * @param record A connectionAttemptRecord
   */
  public void insert(final ScanRecord record) {
    runInTransaction(new ConnectionAttemptWriter(0, record, this));
  }

  /**
   * Get a list of measurements from the database
   * 
   * @param markUploaded true to return only the measurements not yet uploaded
   * @param upToCount the maximum number to return, newest first; 0 or less for all
   * @return a list of measurements
   */
  public List<ScanRecord> getMeasurements(boolean markUploaded, int upToCount) {
    // markUploaded only filters the rows and changes nothing; flagging is done separately by
    // markUploadedUpTo. For example, true with upToCount 50 builds "... WHERE uploaded = 0 ORDER
    // BY stop_timestamp DESC LIMIT 50;".
    return (List<ScanRecord>) runReadOnly(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return queryMeasurements(database);
      }

      public final List<ScanRecord> queryMeasurements(SQLiteDatabase db) {
        Cursor cursor;
        try {
          String query = "SELECT start_timestamp,stop_timestamp,uploaded,ssid,bssid,signalstrength,latitude,longitude,"
              + "accuracy,link_speed,frequency,is_hidden,capabilities,result FROM " + getTableName();

          if (markUploaded) {
            query = query + " WHERE uploaded = 0";
          }

          // ORDER BY is added only together with LIMIT, so when all rows are requested the query
          // imposes no order.
          if (upToCount > 0) {
            query += " ORDER BY stop_timestamp DESC LIMIT " + upToCount;
          }
          query += ";";

          cursor = db.rawQuery(query, null);
        } catch (Exception e) {
          if (AppLog.errorEnabled) {
            AppLog.logError(tag, "Exception in get", e);
          }
          // On a query failure the cursor is null and fromCursor returns an empty list. The close
          // below then fails, and its empty catch swallows that failure.
          cursor = null;
        }
        try {
          return fromCursor(cursor);
        } finally {
          try {
            cursor.close();
          } catch (Exception e) {
          }
        }
      }

    });
  }

  /**
   * Delete rows older than the supplied timestamp
   * 
   * @param time The timestamp
   * @param uploadedOnly Should only uploaded results be deleted?
   * @return Number of rows deleted
   */
  public int deleteOlderThan(final long time, final boolean uploadedOnly) {
    Integer rows = (Integer) runInTransaction(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return deleteRows(database);
      }

      public final Integer deleteRows(SQLiteDatabase database) {
        // The bound is inclusive: rows whose start_timestamp equals time are deleted too.
        String whereClause = "start_timestamp" + "<=?";
        String[] whereArgs = {Long.toString(time)};
        // With uploadedOnly set, rows not yet flagged as uploaded survive even when they are older
        // than time.
        if (uploadedOnly) {
          whereClause += "AND uploaded=1";
        }
        int rows = 0;
        rows += database.delete(getTableName(), whereClause, whereArgs);
        return rows;
      }

    });
    return rows;
  }

  /**
   * Mark rows as uploaded up to the time
   * 
   * @param time The timestamp
   * @return the number of records affected
   */
  public int markUploadedUpTo(final long time) {
    Integer rows = (Integer) runInTransaction(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return updateRows(database);
      }

      public final Integer updateRows(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        String[] whereArgs = {Long.toString(time)};
        // The update flags every row with start_timestamp <= time, including rows already flagged,
        // so the returned count can include rows that were already marked uploaded.
        int rows = database.update(getTableName(), values, "start_timestamp" + "<=?", whereArgs);
        return rows;
      }

    });
    return rows;
  }

  /**
   * Purge old measurements, keeping only the newest ones
   * 
   * @param rowsToKeep The number of rows to keep
   * @return Number of rows deleted
   */
  public int purgeOldMeasurements(final long rowsToKeep) {
    Integer rows = (Integer) runInTransaction(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return purge(database);
      }

      public final Integer purge(SQLiteDatabase database) {
        long deleteBefore = 0;
        Cursor cursor = null;
        try {
          // The inner query takes the newest rowsToKeep start timestamps, and MIN picks the oldest
          // of them as the cutoff. For example, with rowsToKeep 3 and timestamps 10, 20, 30, 40
          // and 50, the kept values are 50, 40 and 30, so the cutoff is 30.
          cursor =
              database.rawQuery("SELECT MIN(ts) FROM ( SELECT start_timestamp AS ts FROM "
                  + getTableName() + " ORDER BY start_timestamp DESC LIMIT " + rowsToKeep + ");",
                  null);
        } catch (Exception e) {
          if (AppLog.errorEnabled) {
            AppLog.logError(tag, "Exception in purgeOldMeasurements", e);
          }
        } finally {
          try {
            if (cursor != null && cursor.moveToFirst()) {
              deleteBefore = cursor.getLong(0);
            }
          } finally {
            try {
              cursor.close();
            } catch (Exception e) {
            }
          }
        }

        // Deleting at or before cutoff minus 1 keeps every row sharing the cutoff timestamp, so
        // more than rowsToKeep rows can remain when timestamps tie. In the example,
        // deleteOlderThan(29, false) removes the rows at 10 and 20. If the query failed or
        // returned no row, deleteBefore stays 0 and nothing is deleted.
        if (deleteBefore > 0) {
          // The count returned by deleteOlderThan becomes the purge's result.
          return deleteOlderThan(deleteBefore - 1, false);
        } else {
          return 0;
        }
      }

    });
    return rows;
  }

  public Integer countNotUploaded() {
    return (Integer) runReadOnly(new DaoWriter() {
      @Override
      public Object execute(SQLiteDatabase database) {
        return countRows(database);
      }

      // The count covers only rows with uploaded = 0, matching the filter getMeasurements uses
      // when markUploaded is true.
      public final Integer countRows(SQLiteDatabase db) {
        Integer res = 0;
        Cursor cursor = null;
        try {
          // A failing query is swallowed here and leaves the cursor null, so the method then
          // returns 0 rather than throwing.
          cursor = db.rawQuery("SELECT COUNT(*) AS res FROM " + getTableName()
                  + " WHERE uploaded = 0;",
              null);
        } catch (Exception e) {
        }
        try {
          if (cursor != null && cursor.moveToFirst()) {
            res = cursor.getInt(0);
            if (AppLog.verboseEnabled) {
              AppLog.logVerbose(tag, "getCountNotUploaded" + res);
            }
          }
        } catch (Exception e) {
          if (AppLog.errorEnabled) {
            AppLog.logError(tag, "Exception", e);
          }
        } finally {
          try {
            // For a null cursor this call throws, and the empty catch ignores it, so cleanup never
            // changes the returned count.
            cursor.close();
          } catch (Exception e) {
          }
        }
        return res;
      }

    });
  }

}
