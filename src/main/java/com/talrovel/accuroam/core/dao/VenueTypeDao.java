/*
 * Maps venue types, each an integer id and a text name, between the venuetype table and VenueType
 * objects. insertAll hands a whole list to VenueTypeWriter in one runInTransaction call. getById
 * reads the rows matching one venuetype_id through runReadOnly and reduces them with the shared
 * first helper.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.VenueType;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.VenueTypeWriter;

import java.util.ArrayList;
import java.util.List;

public final class VenueTypeDao extends AbstractDao<VenueType> {
  public VenueTypeDao(final Context context) {
    super(context);
  }

  @Override
  public String getTableName() {
    return "venuetype";
  }

  @Override
  public List<VenueType> fromCursor(final Cursor cursor) {
    final List<VenueType> results = new ArrayList<>();
    // A null cursor or an empty result gives an empty list rather than null. Indexes are resolved
    // once, before the loop.
    if (cursor != null) {
      final int venueTypeIdIndex = cursor.getColumnIndex("venuetype_id");
      final int venueTypeIndex = cursor.getColumnIndex("venuetype");
      if (cursor.moveToFirst()) {
        do {
          final VenueType venueType = new VenueType();
          venueType.setVenueTypeId(cursor.getInt(venueTypeIdIndex));
          venueType.setVenueType(cursor.getString(venueTypeIndex));
          results.add(venueType);
        } while (cursor.moveToNext());
      }
    }
    return results;
  }

  @Override
  public ContentValues toContentValues(final VenueType venueType) {
    final ContentValues contentValues = new ContentValues();

    contentValues.put("venuetype_id", venueType.getVenueTypeId());
    contentValues.put("venuetype", venueType.getVenueType());

    return contentValues;
  }

  public void insertAll(final List<VenueType> venueTypes) {
    runInTransaction(new VenueTypeWriter(venueTypes, this));
  }

  public VenueType getById(final int id) {
    return runReadOnly(new DaoWriter<VenueType>() {
      @Override
      public VenueType execute(final SQLiteDatabase database) {
        return queryById(database);
      }

      private VenueType queryById(final SQLiteDatabase database) {
        // The id is bound as a string argument, so 3 is passed as "3". The cursor is closed in
        // finally even if mapping fails.
        final Cursor cursor = database.query(getTableName(), null, "venuetype_id"
            + "=?", new String[] { Integer.toString(id) }, null, null, null);

        try {
          return first(fromCursor(cursor));
        } finally {
          cursor.close();
        }
      }
    });
  }
}
