/*
 * Stores downloaded-area records as Thumbnail entities in the downloadedarea table, converting
 * between entities and rows with toContentValues and fromCursor. getByName and countAreas read
 * through runReadOnly and return null when the read throws. deleteByName and the three write
 * methods run in a locked write transaction, and each write method hands the entity and this DAO
 * to a DownloadedAreaWriter.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.Thumbnail;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.DownloadedAreaWriter;

import java.util.ArrayList;
import java.util.List;

public final class DownloadedAreaDao  extends AbstractDao<Thumbnail>{
	
	public DownloadedAreaDao(Context context){
		super(context);
	}
	@Override
	public final ContentValues toContentValues(Thumbnail downloadedArea) {
		ContentValues values = new ContentValues();
		values.put("name", downloadedArea.getName());
		values.put("timestamp", downloadedArea.getTimestamp());
		values.put("ne_lat", downloadedArea.getNeLatRaw());
		values.put("ne_long", downloadedArea.getNeLongRaw());
		values.put("sw_lat", downloadedArea.getSwLatRaw());
		values.put("sw_long", downloadedArea.getSwLongRaw());
		values.put("thumb", downloadedArea.getThumb());
		values.put("size", downloadedArea.getSize());
		values.put("percent_downloaded", downloadedArea.getPercentDownloaded());
		values.put("job_id", downloadedArea.getJobId());

		return values;
	}

	@Override
	public final List<Thumbnail> fromCursor(Cursor c) {
		List<Thumbnail> downloadedAreas = new ArrayList<Thumbnail>();
		// A null cursor gives an empty list. Column indexes are looked up once by name before the
		// loop, so the cursor's column order does not matter.
		if (c!=null) {		
			int nameColumn = c.getColumnIndex("name");
			int timestampColumn = c.getColumnIndex("timestamp");
			int nelatColumn = c.getColumnIndex("ne_lat");
			int nelongColumn = c.getColumnIndex("ne_long");
			int swlatColumn = c.getColumnIndex("sw_lat");
			int swlongColumn = c.getColumnIndex("sw_long");
			int sizeColumn = c.getColumnIndex("size");
			int thumbColumn = c.getColumnIndex("thumb");
			int percentDownloadedColumn = c.getColumnIndex("percent_downloaded");
			int jobIdColumn = c.getColumnIndex("job_id");
			
			if (c.moveToFirst()) {
				do {
					Thumbnail da = new Thumbnail();
					da.setName(c.getString(nameColumn));
					da.setTimestamp(c.getLong(timestampColumn));
					da.setNeLatRaw(c.getInt(nelatColumn));
					da.setNeLongRaw(c.getInt(nelongColumn));
					da.setSwLatRaw(c.getInt(swlatColumn));
					da.setSwLongRaw(c.getInt(swlongColumn));
					da.setSize(c.getLong(sizeColumn));					
					da.setThumb(c.getBlob(thumbColumn));
					da.setPercentDownloaded(c.getInt(percentDownloadedColumn));
					da.setJobId(c.getInt(jobIdColumn));
					downloadedAreas.add(da);
				} while (c.moveToNext());			
			}
		}
		return downloadedAreas;
 	}

	public List<Thumbnail> getAll() {
		return runReadOnly(new DaoWriter<List<Thumbnail>>() {

			@Override
			public List<Thumbnail> execute(SQLiteDatabase db) {
              return queryAll(db);
			}

			private List<Thumbnail> queryAll(SQLiteDatabase db) {
				Cursor c = null;
				try{
				   // If the query throws, c stays null. fromCursor then returns an empty list and
				   // the failing close in the finally block is caught, so getAll yields an empty
				   // list rather than null.
				   c = db.query(DownloadedAreaDao.this.getTableName(), Thumbnail.columnNames, null,
							null, null, null, null);
				} catch (Exception ex) {
				}			
				try {
					return fromCursor(c);
				} finally {
					try {
						c.close();
					} catch(Exception ex) {
					}
				}
			}
		});   

		
     }

	@Override
	public String getTableName() {
		return "downloadedarea";
	}

	
	public Thumbnail getByName(final String name) {
		return runReadOnly(new DaoWriter<Thumbnail>() {

			@Override
			public Thumbnail execute(SQLiteDatabase db) {
              return findByName(db);
			}

			private Thumbnail findByName(SQLiteDatabase db) {
				Cursor cursor = db.query(getTableName(),
						null, "name=?", new String[]{name}, null, null, null);
				try {
					// first receives the whole list of matching rows. The cursor is closed even if
					// mapping throws, and in that case runReadOnly returns null.
					return first(fromCursor(cursor));
				} finally {
					cursor.close();
				}
			}
		});     
		 
     }
	
    /**
     * Deletes the downloaded areas matching the given name
     * @param name  the downloadedarea name to delete
     * @return the number of rows deleted
     */
	public int deleteByName(final String name){
		 Integer rowsDeleted = 0;
		 rowsDeleted = runInTransaction(new DaoWriter<Integer>() {

				@Override
				public Integer execute(SQLiteDatabase db) {

					return deleteMatching(db);          
				}

				private Integer deleteMatching(SQLiteDatabase db) {            	
					
						// The name column has no unique constraint, so every row with that name is
						// removed and the count can exceed one; a name with no rows returns 0.
						String where =  "name=?";
														
						int rowsDeleted = 0;
						rowsDeleted += db.delete(getTableName(), 
								where, new String[]{name});
							
						return rowsDeleted;
						 
				}
			});     
			
					
		return rowsDeleted;

	}

	public void insert(Thumbnail downloadedArea){

		// insert, update and markComplete differ only in the number they pass to
		// DownloadedAreaWriter (1, 2 or 3). Each runs in its own write transaction, and the writer
		// also receives this DAO.
		runInTransaction(new DownloadedAreaWriter(1, downloadedArea, this));        
	}

	public void update(Thumbnail downloadedArea){
		runInTransaction(new DownloadedAreaWriter(2, downloadedArea, this));        
	}
	public void markComplete(Thumbnail downloadedArea){
		runInTransaction(new DownloadedAreaWriter(3, downloadedArea, this));        
	}
	public Long countAreas() {
		return runReadOnly(new DaoWriter<Long>() {

			@Override
			public Long execute(SQLiteDatabase db) {
              return countEntries(db);
			}

			private Long countEntries(SQLiteDatabase db) {

				// queryNumEntries counts every row in the table. Because runReadOnly turns a
				// failure into null, callers must handle a null Long.
				return DatabaseUtils.queryNumEntries(db, DownloadedAreaDao.this.getTableName());
			}
		});     
		

	}

}
