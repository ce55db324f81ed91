/*
 * Persists RoutingRule entries in the routing_rule table across four integer columns:
 * routing_rule_id, priority, region and ssid_routing. fromCursor and toContentValues map the same
 * columns in both directions. insertAll hands the list to RoutingRuleWriter within one
 * transaction. findByRuleId returns every row with a given routing_rule_id, lowest priority first,
 * and deleteByRuleId removes all rows with that id.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.RoutingRule;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.RoutingRuleWriter;

import java.util.ArrayList;
import java.util.List;

public final class RoutingRuleDao extends AbstractDao<RoutingRule> {
  public RoutingRuleDao(final Context context) {
    super(context);
  }

  @Override
  public final String getTableName() {
    return "routing_rule";
  }

  @Override
  public final List<RoutingRule> fromCursor(final Cursor cursor) {
    final List<RoutingRule> results = new ArrayList<>();
    // A null cursor or one with no rows gives an empty list. Column indexes are resolved once per
    // cursor.
    if (cursor != null) {
      final int routingRuleIdIndex = cursor.getColumnIndex("routing_rule_id");
      final int priorityIndex = cursor.getColumnIndex("priority");
      final int regionIndex = cursor.getColumnIndex("region");
      final int ssidRoutingIndex = cursor.getColumnIndex("ssid_routing");
      if (cursor.moveToFirst()) {
        do {
          final RoutingRule priorityItem = new RoutingRule();
          priorityItem.setRoutingRuleId(cursor.getInt(routingRuleIdIndex));
          priorityItem.setPriority(cursor.getInt(priorityIndex));
          priorityItem.setRegion(cursor.getInt(regionIndex));
          priorityItem.setSsidRouting(cursor.getInt(ssidRoutingIndex));
          results.add(priorityItem);
        } while (cursor.moveToNext());
      }
    }
    return results;
  }

  @Override
  public final ContentValues toContentValues(final RoutingRule rule) {
    final ContentValues contentValues = new ContentValues();

    contentValues.put("routing_rule_id", rule.getRoutingRuleId());
    contentValues.put("priority", rule.getPriority());
    contentValues.put("region", rule.getRegion());
    contentValues.put("ssid_routing", rule.getSsidRouting());

    return contentValues;
  }

  public void insertAll(final List<RoutingRule> rules) {
    runInTransaction(new RoutingRuleWriter(rules, this));
  }

  public List<RoutingRule> findByRuleId(final int id) {
    return runReadOnly(new DaoWriter<List<RoutingRule>>() {
      @Override
      public List<RoutingRule> execute(final SQLiteDatabase database) {
        return queryByRuleId(database);
      }

      private List<RoutingRule> queryByRuleId(final SQLiteDatabase database) {
        // The id is bound as a string argument, and rows are sorted ascending by priority, so
        // stored priorities 3, 1, 2 come back as 1, 2, 3.
        final Cursor cursor = database.query(getTableName(), null, "routing_rule_id"
            + "=?", new String[] { Integer.toString(id) }, null, null,
            "priority" + " ASC");

        try {
          return fromCursor(cursor);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public int deleteByRuleId(final int id) {
    return runInTransaction(new DaoWriter<Integer>() {
      @Override
      public Integer execute(final SQLiteDatabase database) {
        return deleteRows(database);
      }

      private Integer deleteRows(final SQLiteDatabase database) {
        int rowCount = 0;
        // The id is concatenated into the clause, for example "routing_rule_id=5". rowCount ends
        // as the number of deleted rows, or 0 when nothing matched.
        final String whereClause = "routing_rule_id" + "=" + id;

        rowCount += database.delete(getTableName(), whereClause, null);

        return rowCount;
      }
    });
  }
}
