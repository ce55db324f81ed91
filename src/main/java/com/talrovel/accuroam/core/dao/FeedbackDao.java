/*
 * Stores feedback records (timestamp, type, an integer value and a text value) in the feedback
 * table, and reads back those updated at or before a given time. toContentValues and fromCursor
 * convert between Feedback objects and rows by column name. insertRating runs an insert through
 * runInTransaction. getRatingsSince runs a filtered query through runReadOnly and reuses
 * fromCursor to build its list.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.Feedback;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the Feedback table in the database.
 *
 */
public final class FeedbackDao extends AbstractDao<Feedback>
{
    /**
     * Log tag used when the rating query throws.
     */
    private static final String logTag3 = AccuRoamPreferences.getTag(FeedbackDao.class);
	
	public FeedbackDao(Context context)
	{
		super(context);
	}

	@Override
	public final ContentValues toContentValues(Feedback object)
	{
		ContentValues cv = new ContentValues();
		// Keys match the names fromCursor reads, so a row written here reads back through
		// getRatingsSince.
		cv.put("updated_timestamp", object.getUpdatedTimestamp());
		cv.put("feedback_type", object.getFeedbackType());
		cv.put("int_value", object.getIntValue());
		cv.put("text_value", object.getTextValue());
		return cv;
	}
	
	@Override
	public final List<Feedback> fromCursor(Cursor c)
	{
		List<Feedback> destination = new ArrayList<Feedback>();
		int updatedTimestampIndex, feedbackTypeIndex, intValueIndex, textValueIndex;
		
		// A null cursor, which getRatingsSince passes when its query throws, gives an empty list.
		if (c != null)
		{
			updatedTimestampIndex = c.getColumnIndex("updated_timestamp");
			feedbackTypeIndex = c.getColumnIndex("feedback_type");
			intValueIndex = c.getColumnIndex("int_value");
			textValueIndex = c.getColumnIndex("text_value");
			
			// Rows are added in cursor order; an empty cursor leaves the list empty.
			if (c.moveToFirst())
			{
				do
				{					
					Feedback feedback = new Feedback();
					feedback.setUpdatedTimestamp(c.getLong(updatedTimestampIndex));
					feedback.setFeedbackType(c.getInt(feedbackTypeIndex));
					feedback.setIntValue(c.getInt(intValueIndex));
					feedback.setTextValue(c.getString(textValueIndex));

					destination.add(feedback);
				} while (c.moveToNext());
			}
		}
		
		return destination;
	}
	
	/**
	 * Gets all ratings updated at or before the given timestamp
	 * @param since the latest update timestamp to include
	 * @return List<Feedback>	All matching ratings in storage
	 */
	public List<Feedback> getRatingsSince(final long since)
	{
		// The anonymous writer builds the list inside runReadOnly; the returned Object is cast
		// back to the list type.
		return (List<Feedback>) runReadOnly(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				Cursor cursor = null;
				try{
					String query = "SELECT " + Feedback.columnNames + " FROM " + 
							getTableName();
					String rawQuery = query + ";";
					
					// Keeps rows whose updated_timestamp is at or before since, bound as a string
					// argument: for since = 1000, a row stamped 1000 is included and one stamped
					// 1001 is not.
					cursor = db.query(getTableName(), Feedback.columnNames, "updated_timestamp<=?",
							new String[]{Long.toString(since)}, null, null, null);
				}catch(Exception e){
					// A query failure is logged and turned into a null cursor, so the caller gets
					// an empty list instead of an exception.
					if (AppLog.errorEnabled) AppLog.logError(logTag3, "Exception in getAllRatings", e);
					cursor = null;
				}
				
				try{
					// Read the result set.
					List<Feedback> results = fromCursor(cursor);
					return results;
				}finally{
					try{
						// With a null cursor this close throws and is swallowed, so the empty list
						// is still returned.
						cursor.close();
					}catch(Exception ex){
						// Ignored exception.
					}
				}
			}
		});		
	}
	
	/**
	 * Add a rating to the feedback table
	 * @param rating the rating to add
	 */	
	public void insertRating(final Feedback rating)
	{
			
		// The insert runs inside a transaction; its returned row id is discarded and the task
		// returns null.
		runInTransaction(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				db.insert(getTableName(), null, toContentValues(rating));
				return null;
			}
		});
	}

	@Override
	public String getTableName()
	{
		// Lower-case table name, used by both the query and the insert.
		return "feedback";
	}
}
