package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.HotSpot;
import com.talrovel.accuroam.core.dao.entity.IntPair;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the hotspot table in the database.
 */
@Deprecated
public final class HotspotDao extends AbstractDao<HotSpot>
{
    private static final String logTag4 = AccuRoamPreferences.getTag(HotspotDao.class);
	private Context context3;
	
	public HotspotDao(Context context)
	{
		super(context);
		context3 = context;
	}
	
	/**
	 * Stores the contents of a HotSpot object in a ContentValues object.
	 */
	@Override
	public final ContentValues toContentValues(HotSpot object)
	{
		ContentValues cv = new ContentValues();
		cv.put("hs_id", object.getHsId());
		cv.put("ssid_id", object.getSsidId());
		// A hotspot without a location is stored with SQL NULL in both lat and long.
		if (object.getLocation() != null) {
			cv.put("lat", object.getLatitudeRaw());
			cv.put("long", object.getLongitudeRaw());
		} else {
			cv.put("lat", (String)null);
			cv.put("long", (String)null);
		}
		cv.put("priority", object.getPriority());
		cv.put("venue_type_id", object.getVenueTypeId());
		cv.put("hotspot_category", object.getHotspotCategory());
		return cv;
	}
	
	/**
	 * Creates a list of HotSpot objects from the contents of a Cursor.
	 * @param c	The cursor.
	 * @return	List of HotSpot objects.
	 */
	@Override
	public final List<HotSpot> fromCursor(Cursor c)
	{
		List<HotSpot> destination = new ArrayList<HotSpot>();
		int hsId, ssidId, priority, latitude, longitude, venuetypeId, hotspotCategory;
		
		if (c != null)
		{
			hsId = c.getColumnIndex("hs_id");
			ssidId = c.getColumnIndex("ssid_id");
			priority = c.getColumnIndex("priority");
			latitude = c.getColumnIndex("lat");
			longitude = c.getColumnIndex("long");
			venuetypeId = c.getColumnIndex("venue_type_id");			
			hotspotCategory = c.getColumnIndex("hotspot_category");		
			
			if (c.moveToFirst())
			{
				do
				{
					HotSpot h = new HotSpot();
					h.setHsId(c.getInt(hsId));
					// If either coordinate is NULL, both come back as 0. A hotspot saved without a
					// location therefore reads back with raw coordinates 0,0.
					if(c.isNull(latitude) || c.isNull(longitude)){
						h.setLatitudeRaw(0);
						h.setLongitudeRaw(0);
					}else{
						h.setLatitudeRaw(c.getInt(latitude));
						h.setLongitudeRaw(c.getInt(longitude));						
					}
					// priority is read as a long.
					h.setPriority(c.getLong(priority));
					h.setSsidId(c.getInt(ssidId));
					h.setVenueTypeId(c.getInt(venuetypeId));
					h.setHotspotCategory(c.getInt(hotspotCategory));
					destination.add(h);
				} while (c.moveToNext());
			}
		}
		
		return destination;
	}
	
	/**
	 * Delete a list of hotspots from the database.
	 * @param hotspots	The list of hotspots to delete.
	 * @return	Always 0.
	 */
	public int deleteHotspots(final List<IntPair> hotspots)
	{
		
		return (Integer) runInTransaction(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				int count = 0;
				// The statement is compiled once and reused for every id in the list.
				SQLiteStatement stmt = db.compileStatement("DELETE FROM hotspot WHERE hs_id = ? ;");
				
				for(IntPair c : hotspots){
					// Only the first value of each pair is used as hs_id.
					stmt.bindLong(1, c.getFirst());					
					stmt.execute();
					// Bindings are cleared so the next pass starts without the previous id.
					stmt.clearBindings();
				}
				return count;
			}
		});		
	}

	/**
	 * Count the number of HotSpot objects in the hotspot table of the script database.
	 * @return	The number of HotSpot objects in the hotspot table.
	 */
	public long countEntries()
	{
		long count = 0;
		// This opens the shared helper directly, outside runReadOnly, and closes it before
		// returning.
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		count = DatabaseUtils.queryNumEntries(db, getTableName());
		dbHelper.close();
		return count;
	}

	@Override
	public String getTableName()
	{
		return "hotspot";
	}
}
