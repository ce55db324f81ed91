/*
 * Applies rule-set sync changes to the ssidroutingruleset table, keyed by rule id. The constructor
 * used decides the work: either one record with a caller-supplied mode, or a list that always runs
 * mode 4. writeRows switches on the mode. Modes 0 to 3 each call one helper or the inherited
 * insert and turn a false result into SQLException, while mode 4 upserts the list through a single
 * reused statement.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SsidRoutingRuleSetDao;
import com.talrovel.accuroam.core.dao.entity.RuleRecord;

import java.util.Date;
import java.util.List;

public class RoutingRuleSetWriter extends DaoWriter {
	private RuleRecord ruleSet = null;
	private SsidRoutingRuleSetDao ruleSetTable = null;
	/**
	 * Only the list constructor assigns this, and only mode 4 reads it.
	 */
	private List<RuleRecord> ruleSets = null;
	private int mode;

	@Override
	public Object execute(SQLiteDatabase db) {
		// The returned Object is always null.
		return writeRows(db);
	}

	public RoutingRuleSetWriter(int mode, RuleRecord ruleSet, SsidRoutingRuleSetDao table) {
		this.mode = mode;
		this.ruleSet = ruleSet;
		this.ruleSetTable = table;
	}

	public RoutingRuleSetWriter(List<RuleRecord> ruleSets, SsidRoutingRuleSetDao table) {
		this.mode = 4;
		this.ruleSets = ruleSets;
		this.ruleSetTable = table;
	}

	/**
	 * Mode 0 clears the etag and stamps the current time, 1 inserts the record, 2 deletes the row, 3 stores the record's
	 * etag and 4 upserts a list; any other mode writes nothing and returns null.
	 */
	public Void writeRows(SQLiteDatabase mDb) {
		switch (mode) {
		case 0:
			if (!expireRuleSet(mDb, ruleSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the rule set was not inserted into database.");
			}
			break;
		case 1:
			if (!insert(mDb, ruleSetTable, ruleSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the rule set was not inserted into database.");
			}
			break;
		case 2:
			if (!deleteRuleSet(mDb, ruleSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the rule set was not inserted into database.");
			}
			break;
		case 3:
			if (!updateRuleSetEtag(mDb, ruleSet)) {
				throw new SQLException(
						"ACCUROAM: somehow the rule set was not inserted into database.");
			}
			break;
		case 4:
			String sql = "INSERT OR REPLACE INTO ssidroutingruleset (rule_id, etag, flag, timestamp) VALUES (?, ?, ?, ?);";
			SQLiteStatement statement = mDb.compileStatement(sql);

			for (RuleRecord ruleSet : ruleSets) {
				statement.bindLong(1, ruleSet.getRuleId());
				// The etag is bound as NULL for every row, and because INSERT OR REPLACE swaps out
				// a conflicting row whole, an upsert discards any etag already stored.
				statement.bindNull(2);
				statement.bindLong(3, ruleSet.getFlag());
				statement.bindLong(4, ruleSet.getTimestamp());
				statement.execute();
				// Reset here so the compiled statement can be executed again for the next rule
				// set.
				statement.clearBindings();
			}
		}

		return null;
	}

	private boolean expireRuleSet(SQLiteDatabase db, RuleRecord aSet) {
		// Rule id 7 gives the clause rule_id=7; the value goes straight into the SQL text.
		String where = "rule_id=" + aSet.getRuleId();
		ContentValues cv = new ContentValues();
		cv.putNull("etag");
		// Milliseconds since the epoch, taken at the moment of expiry rather than from the record.
		cv.put("timestamp", new Date().getTime());
		long count = db.update(ruleSetTable.getTableName(), cv, where, null);
		return (count > 0) ? true : false;
	}

	private boolean deleteRuleSet(SQLiteDatabase db, RuleRecord aSet) {
		String where = "rule_id=" + aSet.getRuleId();
		long count = db
				.delete(ruleSetTable.getTableName(), where, null);
		// Zero deleted rows means the rule set was not present, which writeRows reports as
		// SQLException.
		return (count > 0) ? true : false;
	}

	private boolean updateRuleSetEtag(SQLiteDatabase db, RuleRecord aSet) {
		String where = "rule_id=" + aSet.getRuleId();
		ContentValues cv = new ContentValues();
		cv.put("etag", aSet.getEtag());
		long count = db.update(ruleSetTable.getTableName(), cv, where, null);
		return (count > 0) ? true : false;
	}
}
