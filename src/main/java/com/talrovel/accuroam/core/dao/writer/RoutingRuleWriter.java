/*
 * Upserts routing rules, each a rule id, priority, region and SSID routing value, into
 * routing_rule in one pass over the list.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.RoutingRuleDao;
import com.talrovel.accuroam.core.dao.entity.RoutingRule;

import java.util.List;

public class RoutingRuleWriter extends DaoWriter {
	private List<RoutingRule> rules = null;
	private RoutingRuleDao ruleTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public RoutingRuleWriter(List<RoutingRule> objs, RoutingRuleDao table) {
		this.rules = objs;
		this.ruleTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO routing_rule (routing_rule_id, priority, region, ssid_routing) VALUES (?, ?, ?, ?);";
		// The statement is compiled once and reused; a null list fails at the loop, and an empty
		// one writes nothing.
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (RoutingRule rule : rules) {
			statement.bindLong(1, rule.getRoutingRuleId());
			statement.bindLong(2, rule.getPriority());
			statement.bindLong(3, rule.getRegion());
			statement.bindLong(4, rule.getSsidRouting());
			statement.execute();
			// Clearing every binding before the next rule keeps the reused statement from holding
			// the previous rule's values.
			statement.clearBindings();
		}

		return null;
	}
}
