/*
 * Base for the table writers: each subclass implements execute against a given database and can
 * reuse these helpers for a single-row insert, deleting all rows and looking up the first element
 * of a list.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.dao.entity.BaseRecord;

import java.util.List;

public abstract class DaoWriter<S>{
	
	protected <T extends BaseRecord> boolean insert(SQLiteDatabase db, AbstractDao<T> table, T entry) {
		long result = db.insertOrThrow(table.getTableName(), null, table.toContentValues(entry));
		entry.setUniqueId(result);
		return result>-1;
	}
	
	protected <T extends BaseRecord> int delete(SQLiteDatabase db, AbstractDao<T> table) {
		// A where clause of "1" matches every row and makes delete return the count of rows
		// removed.
		String deleteQuery = "1";
		return db.delete(table.getTableName(), deleteQuery, null);
	}
	
	protected <T extends BaseRecord> T first(List<T> list) {
		try {
			// Null is returned both for an empty list and, through the caught exception, for a
			// null list.
			return list.size() > 0 ? list.get(0) : null;
		} catch (NullPointerException e) {
			return null;
		}

	}
	
	public abstract S execute(SQLiteDatabase db);
}
