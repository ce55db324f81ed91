/*
 * Stores string preferences as name/value rows in the SQLite "preferences" table through an
 * AbstractDao. Typed getters parse the stored string and fall back to a default when the row or
 * its value is missing. Typed setters convert with String.valueOf and go through savePreference.
 * savePreference replaces the row inside a transaction, then notifies each listener whose
 * watchesKey accepts the key.
 */
package com.talrovel.accuroam.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.protocol.PreferenceRecord;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

class PreferenceStore {
	private static final String TAG = AccuRoamPreferences.getTag(PreferenceStore.class);

	/**
	 * Listeners run synchronously on the writing thread, after the transaction call returns, and
	 * receive the raw stored string.
	 */
	interface PreferenceListener {
		public boolean watchesKey(String key);
		public void onPreferenceChanged(Context context, String key, String value);
	}

	private AbstractDao<PreferenceRecord> dao;
	public Context context;
	/**
	 * Fixed at construction from the varargs; with no listeners passed it is empty and writes
	 * notify nobody.
	 */
	private final PreferenceListener[] listeners;

	PreferenceStore(Context context, PreferenceListener... listeners) {
		this.context = context;
		this.listeners = listeners;
		this.dao = new AbstractDao<PreferenceRecord>(context) {

			@Override
			public List<PreferenceRecord> fromCursor(Cursor cursor) {
				// Reads by column index 0 (id), 1 (name) and 2 (value), so these indexes must
				// match the order of PreferenceRecord.COLUMNS used in findPreference; a NULL value
				// stays null.
				List<PreferenceRecord> prefs = new ArrayList<PreferenceRecord>();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						PreferenceRecord pref = new PreferenceRecord(cursor.getString(1), cursor.isNull(2) ? null : cursor.getString(2));
						pref.setUniqueId(cursor.getLong(0));
						prefs.add(pref);
					} while (cursor.moveToNext());
				}

				return prefs;
			}

			@Override
			public ContentValues toContentValues(PreferenceRecord pr) {
				// Only name and value are written; the id comes from the database on insert.
				ContentValues values = new ContentValues();
				values.put("pref_name", pr.getName());
				values.put("pref_value", pr.getValue());
				return values;
			}

			@Override
			public String getTableName() {
				return "preferences";
			}
		};
	}

	/**
	 * Boolean.valueOf yields true only for "true", ignoring case; any other stored text, such as
	 * "yes", gives false rather than the default.
	 */
	boolean getBoolean(String key, boolean defaultValue) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Boolean.valueOf(record.getValue());
		}
		return defaultValue;
	}

	/**
	 * A stored value that is not a valid long throws NumberFormatException instead of returning
	 * the default; getDouble, getInt and the OrNull variants behave the same way.
	 */
	long getLong(String key, long defaultValue) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Long.valueOf(record.getValue());
		}
		return defaultValue;
	}

	public Long getLongOrNull(String key) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Long.valueOf(record.getValue());
		}
		return null;
	}

	double getDouble(String key, double defaultValue) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Double.valueOf(record.getValue());
		}
		return defaultValue;
	}

	int getInt(String key, int defaultValue) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Integer.valueOf(record.getValue());
		}
		return defaultValue;
	}

	public Integer getIntOrNull(String key) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return Integer.valueOf(record.getValue());
		}
		return null;
	}

	/**
	 * Returns the first mapped row for the name, so if duplicate rows existed, only the first
	 * would be read; the cursor is closed in finally even when mapping throws.
	 */
	private PreferenceRecord findPreference(final String key) {
		return this.dao.runReadOnly(new DaoWriter<PreferenceRecord>() {

			@Override
			public PreferenceRecord execute(SQLiteDatabase db) {
				Cursor c = db.query("preferences", PreferenceRecord.COLUMNS, "pref_name =  ? ", new String[] {key}, null, null, null);
				try {
					return first(dao.fromCursor(c));
				} finally {
					c.close();
				}
			}
		});
	}

	String getString(String key, String defaultValue) {
		PreferenceRecord record = findPreference(key);
		if (record != null && record.getValue() != null) {
			return record.getValue();
		}
		return defaultValue;
	}

	void putBoolean(String key, boolean value) {
		savePreference(key, String.valueOf(value));
	}

	void putLong(String key, long value) {
		savePreference(key, String.valueOf(value));
	}

	void putDouble(String key, double value) {
		savePreference(key, String.valueOf(value));
	}

	void putInt(String key, int value) {
		savePreference(key, String.valueOf(value));
	}

	/**
	 * Delete and insert run in one transaction, so writes made here leave one row per name.
	 * Listeners are notified outside the transaction, so an exception from a listener propagates
	 * after the value is already saved.
	 */
	private void savePreference(final String key, final String value) {
		this.dao.runInTransaction(new DaoWriter() {

			@Override
			public Object execute(SQLiteDatabase db) {
				db.delete("preferences", "pref_name = ?", new String[] { key });

				PreferenceRecord pr = new PreferenceRecord(key, value);
				db.insertOrThrow("preferences", null, dao.toContentValues(pr));

				if (AppLog.verboseEnabled) {
					AppLog.logVerbose(TAG, "Inserting Preference " + key + " = " + AppLog.sanitize(value));
				}

				return null;
			}
		});

		for (PreferenceListener listener : listeners) {
			if (listener.watchesKey(key)) {
				listener.onPreferenceChanged(context, key, value);
			}
		}
	}

	/**
	 * A null value is stored as SQL NULL; later reads treat it as absent and return the caller's
	 * default.
	 */
	void putString(String key, String value) {
		savePreference(key, value);
	}
}
