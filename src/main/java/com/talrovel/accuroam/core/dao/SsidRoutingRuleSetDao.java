/*
 * Tracks rule set records in the ssidroutingruleset table, each holding a rule id, an etag string,
 * an integer flag and a long timestamp. Reads either map every row or the rows for one rule_id,
 * and both paths go through fromCursor. Each of the three writes passes a RuleRecord and this DAO
 * to RoutingRuleSetWriter, with a numeric action code, inside runInTransaction. The kind of write
 * is therefore chosen by that code alone, not by separate writer classes.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.RuleRecord;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.RoutingRuleSetWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class SsidRoutingRuleSetDao extends AbstractDao<RuleRecord> {
  private static final String TAG = AccuRoamPreferences.getTag(SsidRoutingRuleSetDao.class);

  public SsidRoutingRuleSetDao(final Context context) {
    super(context);
  }

  @Override
  public final String getTableName() {
    return "ssidroutingruleset";
  }

  @Override
  public final List<RuleRecord> fromCursor(final Cursor cursor) {
    final List<RuleRecord> results = new ArrayList<>();
    if (cursor != null) {
      final int ruleIdIndex = cursor.getColumnIndex("rule_id");
      final int eTagIndex = cursor.getColumnIndex("etag");
      final int flagIndex = cursor.getColumnIndex("flag");
      // timestamp is read with getLong, so values beyond int range survive the round trip with
      // toContentValues. etag is read as text.
      final int timestampIndex = cursor.getColumnIndex("timestamp");

      if (cursor.moveToFirst()) {
        do {
          final RuleRecord routingRuleSet = new RuleRecord();
          routingRuleSet.setRuleId(cursor.getInt(ruleIdIndex));
          routingRuleSet.setEtag(cursor.getString(eTagIndex));
          routingRuleSet.setFlag(cursor.getInt(flagIndex));
          routingRuleSet.setTimestamp(cursor.getLong(timestampIndex));

          results.add(routingRuleSet);
        } while (cursor.moveToNext());
      }
    }
    return results;
  }

  @Override
  public final ContentValues toContentValues(final RuleRecord ruleSet) {
    final ContentValues contentValues = new ContentValues();

    contentValues.put("rule_id", ruleSet.getRuleId());
    contentValues.put("etag", ruleSet.getEtag());
    contentValues.put("flag", ruleSet.getFlag());
    contentValues.put("timestamp", ruleSet.getTimestamp());

    return contentValues;
  }

  public List<RuleRecord> findAll() {
    return runReadOnly(new DaoWriter<List<RuleRecord>>() {
      @Override
      public List<RuleRecord> execute(final SQLiteDatabase database) {
        return queryAll(database);
      }

      private List<RuleRecord> queryAll(final SQLiteDatabase database) {
        // No selection or ordering is given, so every record comes back in no fixed order, and an
        // empty table gives an empty list.
        final Cursor cursor = database.query(getTableName(), null, null, null, null, null, null, null);

        try {
          return fromCursor(cursor);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public void addRuleSet(final RuleRecord ruleSet) {
    if (AppLog.infoEnabled) {
      // Only the log line reads the record's fields here; the record itself is passed unchanged to
      // the writer.
      AppLog.logInfo(TAG, "Adding routing rule set to table where id=" + ruleSet.getRuleId() + ", etag="
          + ruleSet.getEtag() + ", empty = " + ruleSet.getFlag());
    }
    // action 1: insert
    runInTransaction(new RoutingRuleSetWriter(1, ruleSet, this));
  }

  /**
   * The whole record is handed to the writer, although the log line names only its rule id.
   */
  public void deleteRuleSet(final RuleRecord ruleSet) {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(TAG, "Deleting box where id=" + ruleSet.getRuleId());
    }
    // action 2: delete
    runInTransaction(new RoutingRuleSetWriter(2, ruleSet, this));
  }

  /**
   * The update is carried out entirely by the writer under code 3. This method only logs the new
   * etag and the rule id.
   */
  public void updateEtag(final RuleRecord ruleSet) {
    if (AppLog.infoEnabled) {
      AppLog.logInfo(TAG, "Setting etag=" + ruleSet.getEtag() + "  where id=" + ruleSet.getRuleId());
    }
    // action 3: update etag
    runInTransaction(new RoutingRuleSetWriter(3, ruleSet, this));
  }

  public RuleRecord getByRuleId(final int id) {
    return runReadOnly(new DaoWriter<RuleRecord>() {
      @Override
      public RuleRecord execute(final SQLiteDatabase database) {
        return queryByRuleId(database);
      }

      private RuleRecord queryByRuleId(final SQLiteDatabase database) {
        // The id is bound as a string, so 12 is passed as "12". first then chooses from the mapped
        // rows, and the cursor is closed in finally.
        final Cursor cursor = database.query(getTableName(), null, "rule_id"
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
