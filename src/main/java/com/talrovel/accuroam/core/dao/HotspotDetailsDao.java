package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.dao.entity.IntPair;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.HotspotDetailsWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class provides access to the HotspotDetails table in the database.
 *
 */
public final class HotspotDetailsDao extends AbstractDao<HotspotDetails>
{

	/**
	 * Constructor
	 */
	public HotspotDetailsDao(Context context)
	{
		super(context);
	}
		
	@Override
	public final List<HotspotDetails> fromCursor(Cursor cursor) {
		List<HotspotDetails> destination = new ArrayList<HotspotDetails>();
		int hotspotId, displayName, venueType, address, phone, url, city, country;
		
		if (cursor != null)
		{
			hotspotId = cursor.getColumnIndex("hotspot_id");
			displayName = cursor.getColumnIndex("display_name");
			venueType = cursor.getColumnIndex("venue_type");
			address = cursor.getColumnIndex("address");
			phone = cursor.getColumnIndex("phone");
			url = cursor.getColumnIndex("url");
			city = cursor.getColumnIndex("city");
			country = cursor.getColumnIndex("country");
			
			if (cursor.moveToFirst())
			{
				do
				{
					HotspotDetails h = new HotspotDetails();
					h.setHotspotId(cursor.getInt(hotspotId));
					h.setDisplayName(cursor.getString(displayName));
					h.setVenueType(cursor.getString(venueType));
					h.setAddress(cursor.getString(address));
					h.setPhone(cursor.getString(phone));
					h.setUrl(cursor.getString(url));
					h.setCity(cursor.getString(city));
					h.setCountry(cursor.getString(country));
					
					destination.add(h);
				} while (cursor.moveToNext());
			}
		}

		return destination;
	}
	
	/**
	 * Stores the contents of a HotspotDetails object in a ContentValues object.
	 * @param object	The HotspotDetails object.
	 * @return	ContentValues object.
	 */
	@Override
	public final ContentValues toContentValues(HotspotDetails object)
	{
		ContentValues cv = new ContentValues();
		cv.put("hotspot_id", object.getHotspotId());
		cv.put("display_name", object.getDisplayName());
		cv.put("venue_type", object.getVenueType());
		cv.put("address", object.getAddress());
		cv.put("phone", object.getPhone());
		cv.put("url", object.getUrl());
		cv.put("city", object.getCity());
		cv.put("country", object.getCountry());
		return cv;
	}
	
	/**
	 * Get a list of hotspot details by their IDs.
	 * @param ids the hotspot IDs
	 * @return the matching hotspot details
	 */
	public List<HotspotDetails> getByIds(final Set<Integer> ids)
	{
		return (List<HotspotDetails>) runReadOnly(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				// Each id becomes one string bind argument in the set's iteration order. The
				// placeholder count and the argument count both come from variables.length.
				String[] variables = new String[ids.size()];
				int idx = 0;
				for(Integer c : ids){
					variables[idx] = Integer.toString(c);
					idx++;
				}

				Cursor cursor = null;
				try{
					cursor = db.rawQuery("SELECT * FROM "+ getTableName() + " WHERE hotspot_id IN (" +
							placeholders(variables.length) + ");", variables);
				}catch(Exception ex){
					// Ignore
				}				

				try
				{
					// Read the result set.
					List<HotspotDetails> results = fromCursor(cursor);
					return results;
				}
				finally
				{
					try
					{
						cursor.close();
					}
					catch(Exception ex)
					{
						// Ignore
					}
				}
			}
		});	
	}
	
	/**
	 * Get the hotspot details with the given ID.
	 * @param id the hotspot ID
	 * @return the first matching hotspot details
	 */
	public HotspotDetails getById(final Integer id)
	{
		return (HotspotDetails) runReadOnly(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				// id is unboxed by Integer.toString(int), so a null id throws here.
				Cursor cursor = db.query(getTableName(), null, "hotspot_id=?", new String[]{Integer.toString(id)},
						null, null, null);
				try
				{
					// Read the result set.
					List<HotspotDetails> results = fromCursor(cursor);
					return first(results);
				}
				finally
				{
					cursor.close();
				}
			}
		});	
	}	
	
	/**
	 * Delete a list of hotspots from the database.
	 * @param hotspotIds	The list of hotspots to delete.
	 * @return	The number of hotspots deleted.
	 */
	public int deleteByHotspotIds(final List<IntPair> hotspotIds)
	{
		return (Integer) runInTransaction(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{			
				int count = 0;
				for(IntPair c : hotspotIds){
					// Rows are deleted one pair at a time, matching only the pair's first value.
					// The returned count is the sum of rows removed across all pairs.
					String sql = "hotspot_id=" + "\"" + c.getFirst() + "\"";
					count += db.delete(getTableName(), sql, null);
				}
				
				return count;
			}
		});	
	}
	
	public int deleteInBox(final double latMax, final double lngMax, final double latMin, final double lngMin)
	{
		// The returned count totals the rows removed from all three tables.
		return (Integer) runInTransaction(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{			
				int count = 0;
				// The box bounds go through ClusterEntry.encodeCoord so they match how lat and
				// long are stored. BETWEEN includes the bounds. If a min is greater than its max,
				// no cluster entries match.
				count += db.delete("cluster_entry", "lat BETWEEN "+ ClusterEntry.encodeCoord(latMin) + " AND " +
						ClusterEntry.encodeCoord(latMax) + " AND long BETWEEN " + ClusterEntry.encodeCoord(lngMin) + " AND " + 
						ClusterEntry.encodeCoord(lngMax), null);
												
				// This must run after the cluster_entry delete. It removes details whose
				// hotspot_id no longer appears as any remaining cluster_id, including rows outside
				// the box that were already unreferenced.
				count += db.delete("hotspotdetails", "hotspot_id NOT IN (SELECT DISTINCT cluster_id FROM cluster_entry)", null);
				
				// Box links are pruned by the same rule, so they stay consistent with the details
				// deleted above.
				count += db.delete("hotspot_box_link", "hotspot_id NOT IN (SELECT DISTINCT cluster_id FROM cluster_entry)", null);
				
				return count;
			}
		});
	}	
	
	/**
	 * Saves all HotspotDetails objects stored in detailsList to the hotspotDetails table in the database.
	 * @param detailsList the details to save
	 */
	public void saveAll(List<HotspotDetails> detailsList)
	{
		// The writer is handed this DAO, so it saves through this class's table and mappings.
		runInTransaction(new HotspotDetailsWriter(detailsList, this));
	}		
	
	/**
	 * Count the number of HotspotDetails objects in the hotspotDetails table of the script database.
	 * @return	The number of HotspotDetails objects in the hotspotDetails table.
	 */
	public Long countEntries()
	{
		return (Long) runReadOnly(new DaoWriter()
		{
			@Override
			public Object execute(SQLiteDatabase db)
			{
				// queryNumEntries returns a long, which is boxed to the Long result.
				return DatabaseUtils.queryNumEntries(db, getTableName());
			}
		});
	}
	
	@Override
	public String getTableName()
	{
		return "hotspotdetails";
	}
}
