/*
 * Stores links between hotspot ids and box ids in the hotspot_box_link table, using IntPair with
 * first as hotspot_id and second as box_id. fromCursor and toContentValues map these two columns
 * in both directions. Lookups by box id map every matching row through fromCursor. Deletes by box
 * id run a compiled statement inside runInTransaction.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.IntPair;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;

import java.util.ArrayList;
import java.util.List;

public final class HotspotBoxLinkDao extends AbstractDao<IntPair> {
  private static final String TAG = AccuRoamPreferences.getTag(HotspotBoxLinkDao.class);

  public HotspotBoxLinkDao(final Context context) {
    super(context);
  }

  @Override
  public final String getTableName() {
    return "hotspot_box_link";
  }

  @Override
  public final List<IntPair> fromCursor(final Cursor cursor) {
    final List<IntPair> results = new ArrayList<>();
    // A null cursor or an empty result gives an empty list. Both column indexes are resolved once,
    // before the loop.
    if (cursor != null) {
      final int hotspotIdIndex = cursor.getColumnIndex("hotspot_id");
      final int boxIdIndex = cursor.getColumnIndex("box_id");
      if (cursor.moveToFirst()) {
        do {
          final IntPair pair = new IntPair();
          pair.setFirst(cursor.getInt(hotspotIdIndex));
          pair.setSecond(cursor.getInt(boxIdIndex));
          results.add(pair);
        } while (cursor.moveToNext());
      }
    }
    return results;
  }

  @Override
  public final ContentValues toContentValues(final IntPair pair) {
    final ContentValues contentValues = new ContentValues();

    contentValues.put("hotspot_id", pair.getFirst());
    contentValues.put("box_id", pair.getSecond());

    return contentValues;
  }

  public List<IntPair> findByBoxId(final int id) {
    return runReadOnly(new DaoWriter<List<IntPair>>() {
      @Override
      public List<IntPair> execute(final SQLiteDatabase database) {
        return queryByBoxId(database);
      }

      private List<IntPair> queryByBoxId(final SQLiteDatabase database) {
        // The id is concatenated into the selection, so id 7 gives "box_id=7". All links for that
        // box are returned, and with no ORDER BY their order is not fixed.
        final Cursor cursor = database.query(getTableName(), null, "box_id" + "=" + id,
            null, null, null, null, null);

        try {
          return fromCursor(cursor);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public int deleteByBoxId(final int id) {
    return runInTransaction(new DaoWriter<Integer>() {
      @Override
      public Integer execute(final SQLiteDatabase database) {
        return executeDelete(database);
      }

      private Integer executeDelete(final SQLiteDatabase database) {
        final String query = "DELETE FROM " + getTableName() + " WHERE " + "box_id"
            + " = ? ;";
        // The statement is compiled, then the id is bound as a long at position 1, so the value
        // never becomes part of the SQL text.
        final SQLiteStatement statement = database.compileStatement(query);
        statement.bindLong(1, id);
        statement.execute();

        statement.clearBindings();
        // The caller receives 0 whatever number of rows matched, because this path does not read
        // an affected-row count.
        return 0;
      }
    });
  }
}
