/*
 * Maps rows of the ssid_info_box_link table, which pair an ssid info id with a box geohash, to
 * KeyCount objects and back, and offers a lookup, a count, a bulk insert and a delete by geohash.
 * Reads go through runReadOnly with a DaoWriter callback that queries and hands the cursor to
 * fromCursor, while the insert and the delete go through runInTransaction. KeyCount is reused as
 * the link holder: its key carries the geohash and its count carries the ssid info id.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.KeyCount;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SsidInfoBoxLinkWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class SsidBoxLinkDao extends AbstractDao<KeyCount> {
  private static final String TAG = AccuRoamPreferences.getTag(SsidBoxLinkDao.class);

  public SsidBoxLinkDao(Context context) {
    super(context);
  }

  @Override
  public final List<KeyCount> fromCursor(Cursor cursor) {
    List<KeyCount> links = new ArrayList<KeyCount>();

    if (cursor != null) {
      // Column indexes are looked up once before the loop; the ssid info id lands in the count
      // field and the geohash in the key field, mirroring toContentValues.
      final int ssidInfoIdIndex = cursor.getColumnIndex("ssid_info_id");
      final int boxIdIndex = cursor.getColumnIndex("box_geohash");

      // moveToFirst is false on an empty result, so an empty or null cursor gives an empty list
      // rather than null.
      if (cursor.moveToFirst()) {
        do {
          KeyCount link = new KeyCount();
          link.setCount(cursor.getInt(ssidInfoIdIndex));
          link.setKey(cursor.getString(boxIdIndex));

          links.add(link);
        } while (cursor.moveToNext());
      }
    }

    return links;
  }

  @Override
  public final ContentValues toContentValues(KeyCount link) {
    ContentValues values = new ContentValues();

    values.put("ssid_info_id", link.getCount());
    values.put("box_geohash", link.getKey());

    return values;
  }

  public List<KeyCount> findByGeohash(final String boxId) {
    return runReadOnly(new DaoWriter<List<KeyCount>>() {
      @Override
      public List<KeyCount> execute(SQLiteDatabase db) {
        String where = "box_geohash=?";
        // The geohash is bound as a parameter rather than concatenated, and the cursor is closed
        // in finally even if reading rows throws.
        Cursor cursor = db.query(getTableName(), null, where, new String[] {String.valueOf(boxId)}, null, null, null, null);
        
        try {
          return fromCursor(cursor);
        } finally {
          cursor.close();
        }
      }
    });
  }
  
  public int countBySsidInfoId(final int ssidInfoId) {
    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
    // Counts rows directly with queryNumEntries using an inlined numeric where clause, then
    // narrows the long result to int.
    long ret = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), getTableName(), "ssid_info_id=" + ssidInfoId);
    dbHelper.close();
    
    return (int) ret;
  }

  public void insertLinks(List<SsidSetting> ssidSettings, String geohash) {
    if (AppLog.infoEnabled) AppLog.logInfo(TAG, "Adding " + ssidSettings.size() + " ssids " +
        " to ssid_box_link table where geohash is " + geohash);
    
    List<KeyCount> links = new ArrayList<KeyCount>();
    // Each setting becomes one link to the same geohash, e.g. three settings and geohash "u4pr"
    // give three rows that share box_geohash "u4pr".
    for(SsidSetting ssidInfo : ssidSettings) {
      links.add(new KeyCount(geohash, ssidInfo.getSsidId()));
    }

    runInTransaction(new SsidInfoBoxLinkWriter(links, this));
  }

  public int deleteByGeohash(final String geohash) { //NOSONAR
    return (Integer) runInTransaction(new DaoWriter<Integer>() {
      @Override
      public Integer execute(SQLiteDatabase db) {
        // Deletes every link row for the geohash through a compiled statement with one bound
        // argument; the returned Integer is 0 and does not reflect how many rows were removed.
        String sql = "DELETE FROM ssid_info_box_link WHERE box_geohash = ? ;";
        
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, geohash);
        stmt.execute();
        stmt.clearBindings();
        
        return 0;
      }
    });
  }

  @Override
  public final String getTableName() {
    return "ssid_info_box_link";
  }
}
