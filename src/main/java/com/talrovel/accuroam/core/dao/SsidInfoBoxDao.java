/*
 * Maps rows of the ssidinfobox table, one per geohash box with an etag, a flag and a timestamp, to
 * GeohashEntry2 objects and back. findOldestWithEtag reads the least recent box that still has an
 * etag inside runReadOnly. clearEtag logs the box and hands it to SsidInfoBoxWriter under
 * runInTransaction.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry2;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SsidInfoBoxWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class SsidInfoBoxDao extends AbstractDao<GeohashEntry2> {
  private static final String TAG = AccuRoamPreferences.getTag(SsidInfoBoxDao.class);

  public SsidInfoBoxDao(Context context) {
    super(context);
  }
  
  @Override
  public final List<GeohashEntry2> fromCursor(Cursor cursor) {
    List<GeohashEntry2> ssidInfoBoxes = new ArrayList<GeohashEntry2>();
    
    if(cursor != null) {
      // The id column holds the box's geohash, as toContentValues writes it.
      final int idIndex = cursor.getColumnIndex("id");
      final int etagIndex = cursor.getColumnIndex("etag");
      final int flagIndex = cursor.getColumnIndex("flag");
      final int timestampIndex = cursor.getColumnIndex("timestamp");
      
      if(cursor.moveToFirst()) {
        do {
          GeohashEntry2 ssidInfoBox = new GeohashEntry2();
          
          ssidInfoBox.setGeohash(cursor.getString(idIndex));
          ssidInfoBox.setEtag(cursor.getString(etagIndex));
          ssidInfoBox.setFlag(cursor.getInt(flagIndex));
          ssidInfoBox.setTimestamp(cursor.getLong(timestampIndex));
          
          ssidInfoBoxes.add(ssidInfoBox);
        } while(cursor.moveToNext());
      }
    }
    
    return ssidInfoBoxes;
  }

  @Override
  public final ContentValues toContentValues(GeohashEntry2 ssidInfoBox) {
    ContentValues values = new ContentValues();
    
    values.put("id", ssidInfoBox.getGeohash());
    values.put("etag", ssidInfoBox.getEtag());
    values.put("flag", ssidInfoBox.getFlag());
    values.put("timestamp", ssidInfoBox.getTimestamp());
    
    return values;
  }

  public GeohashEntry2 findOldestWithEtag() {
    return runReadOnly(new DaoWriter<GeohashEntry2>() {
      @Override
      public GeohashEntry2 execute(SQLiteDatabase db) {
        // Rows with a null etag are skipped, then ascending timestamp with LIMIT 1 keeps only the
        // oldest; e.g. two rows with etags set and timestamps 500 and 200 yield the 200 row.
        String sql = "SELECT * FROM " + getTableName() + " WHERE etag NOT NULL" +
            " ORDER BY timestamp ASC LIMIT 1";
        
        Cursor cursor = db.rawQuery(sql, null);
        try {
          List<GeohashEntry2> ssidInfoBoxes = fromCursor(cursor);
          // The cursor holds at most one row because of LIMIT 1, and it is closed in finally even
          // if mapping throws.
          return first(ssidInfoBoxes);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public void clearEtag(final GeohashEntry2 ssidInfoBox) {
    // The log is written before the transaction runs; the write itself is done by
    // SsidInfoBoxWriter, given the argument 0, the box and this dao.
    if (AppLog.infoEnabled) AppLog.logInfo(TAG, "Setting etag=null where box_id=" + ssidInfoBox.getGeohash());
    runInTransaction(new SsidInfoBoxWriter(0, ssidInfoBox, this));
  }

  @Override
  public final String getTableName() {
    return "ssidinfobox";
  }
}
