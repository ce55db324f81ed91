/*
 * Maps rows of the Etag table to EtagEntry objects and back, and reads or overwrites a single etag
 * column by name. fromCursor and toContentValues convert between cursor rows and ContentValues
 * using fixed column names. getEtag and setEtag wrap a QueryValueTask or an UpdateValueTask and
 * hand it to the inherited runReadOnly or runInTransaction, which call the task's execute with a
 * database. Neither single-column task filters by row, so reads take the first row and writes
 * change every row.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.EtagEntry;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the Etag table in the database.
 *
 */
public final class EtagDao extends AbstractDao<EtagEntry>
{
    /**
     * Log tag used by setEtag.
     */
    private static final String logTag2 = AccuRoamPreferences.getTag(EtagDao.class);
	
	public EtagDao(Context context)
	{
		super(context);
	}	
		
	@Override
	public final List<EtagEntry> fromCursor(Cursor cursor)
	{
		List<EtagEntry> destination = new ArrayList<EtagEntry>();
		int masterEtag, seedEtag, ssidEtag, venuetypeEtag, countryEtag, seedcityEtag, helpEtag, packageListEtag, passportBundleEtag, eulaEtag;
		
		if (cursor != null)
		{
			// getColumnIndex yields -1 for an absent column; only the help, eula and passport
			// bundle indexes are checked for that below, so the other seven columns must exist in
			// the cursor.
			masterEtag = cursor.getColumnIndex("master_etag");
			seedEtag = cursor.getColumnIndex("seed_etag");
			ssidEtag = cursor.getColumnIndex("ssid_etag");
			venuetypeEtag = cursor.getColumnIndex("venuetype_etag");
			countryEtag = cursor.getColumnIndex("country_etag");
			seedcityEtag = cursor.getColumnIndex("seedcity_etag");
			helpEtag = cursor.getColumnIndex("help_etag");
			eulaEtag = cursor.getColumnIndex("eula_etag");
			passportBundleEtag = cursor.getColumnIndex("passport_bundle_etag");
			packageListEtag = cursor.getColumnIndex("package_list_etag");
			
			// An empty cursor makes moveToFirst false, so the result is an empty list, as it is
			// for a null cursor.
			if (cursor.moveToFirst())
			{
				do
				{
					EtagEntry e = new EtagEntry();
					e.setMasterEtag(cursor.getString(masterEtag));
					e.setSeedEtag(cursor.getString(seedEtag));
					e.setSsidEtag(cursor.getString(ssidEtag));
					e.setVenuetypeEtag(cursor.getString(venuetypeEtag));
					e.setCountryEtag(cursor.getString(countryEtag));
					e.setSeedcityEtag(cursor.getString(seedcityEtag));
					e.setPackageListEtag(cursor.getString(packageListEtag));
					
					// Optional columns may be missing from older tables.
					if(helpEtag != -1)
					{
						e.setHelpEtag(cursor.getString(helpEtag));
					}
					
					if(eulaEtag != -1)
					{
						e.setEulaEtag(cursor.getString(eulaEtag));
					}
					
					if(passportBundleEtag != -1)
					{
						e.setPassportBundleEtag(cursor.getString(passportBundleEtag));
					}
					
					// One entry per row, in cursor order; a two-row cursor gives a two-entry list.
					destination.add(e);
					
				} while (cursor.moveToNext());
			}
		}

		return destination;
	}
	
	@Override
	public final ContentValues toContentValues(EtagEntry e)
	{
		// All ten columns are written, including the three that fromCursor treats as optional, so
		// these values suit only a table that has every one of them.
		ContentValues cv = new ContentValues();
		cv.put("master_etag", e.getMasterEtag());
		cv.put("seed_etag", e.getSeedEtag());
		cv.put("ssid_etag", e.getSsidEtag());
		cv.put("venuetype_etag", e.getVenuetypeEtag());
		cv.put("country_etag", e.getCountryEtag());
		cv.put("seedcity_etag", e.getSeedcityEtag());
		cv.put("package_list_etag", e.getPackageListEtag());
		cv.put("passport_bundle_etag", e.getPassportBundleEtag());
		cv.put("help_etag", e.getHelpEtag());
		cv.put("eula_etag", e.getEulaEtag());
		return cv;
	}
	
	@Override
	public final String getTableName()
	{
		return "Etag";
	}
	
	/**
	 * Get the etag with the specified column name
	 * @param columnName the column to get the etag from
	 * @return null or etag
	 */
	public String getEtag(String columnName)
	{
		// The column name goes straight into the query's projection; an empty table yields null.
		return (String) runReadOnly(new QueryValueTask(columnName));
	}
	
	/**
	 * Sets the value of an etag.
	 * 
	 * @param columnName name of column to update
	 * @param etag value to store (maybe null)
	 * @return the number of rows updated
	 */
	public int setEtag(String columnName, String etag)
	{
		if (AppLog.infoEnabled) AppLog.logInfo(logTag2, "Setting "+columnName+" to "+etag);
		// The Integer comes from UpdateValueTask.update; with an empty table it is 0 and nothing
		// is stored, because an update changes existing rows and inserts none.
		return (Integer) runInTransaction(new UpdateValueTask(columnName, etag));
	}
	
	/**
	 * Writer that sets one named column to one value; setEtag runs it through runInTransaction.
	 */
	public class UpdateValueTask extends DaoWriter
	{
		public String column;
		public String value;
		
		public UpdateValueTask(String column, String value)
		{
			this.column = column;
			this.value = value;
		}

		@Override
		public Object execute(SQLiteDatabase db)
		{
			return update(db);
		}

		public final Integer update(SQLiteDatabase db)
		{
			ContentValues values = new ContentValues();
			values.put(column, value);
			// A null where clause and null arguments mean every row is updated; the result is the
			// number of rows changed.
			return db.update(getTableName(), values, null, null);
		}
	}
	
	/**
	 * Reader for one named column; getEtag runs it through runReadOnly.
	 */
	public class QueryValueTask extends DaoWriter
	{
		public String column;

		public QueryValueTask(String column)
		{
			this.column = column;
		}

		@Override
		public Object execute(SQLiteDatabase db)
		{
			return query(db);
		}

		public final String query(SQLiteDatabase db)
		{
			// Projects only the requested column, with no selection, grouping, ordering or limit.
			Cursor cursor = db.query(getTableName(), new String[] { column }, null, null, null, null, null, null);
			try
			{
				List<String> results = readFirstColumn(cursor);
				// Only the first element of readFirstColumn's list is returned, so with several
				// rows the rest are ignored.
				return results.isEmpty() ? null : results.get(0);
			}
			finally
			{
				// Closing in finally releases the cursor even if reading throws.
				cursor.close();
			}
		}
	}	
}
