/*
 * Defines the shared SQLite schema and a base class for entity DAOs: subclasses name their table
 * and map rows to entities through fromCursor and toContentValues. runInTransaction and
 * runReadOnly hand a DaoWriter a database from one process-wide DatabaseHelper. Writes run inside
 * a transaction under a static lock, so transactional writers run one at a time; reads take no
 * lock. DatabaseHelper builds every table and index from the statement arrays and seeds one Etag
 * row. On a version change or reset it drops the listed tables and rebuilds them, and across an
 * upgrade it carries preference rows over through pendingPreferences.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.BaseRecord;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.protocol.PreferenceRecord;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * AbstractDao implements methods which are common to multiple DAOs.
 * @param <T> the type of entity that this DAO does CRUD operations on
 */
public abstract class AbstractDao<T extends BaseRecord> {   

	private static final String logTag = AccuRoamPreferences.getTag(AbstractDao.class);
	/**
	 * Tables dropped by onUpgrade and reset before onCreate runs again. Every table in
	 * CREATE_STATEMENTS must also be listed here: the CREATE TABLE statements have no IF NOT
	 * EXISTS, so a table left in place would make the rebuild throw. Order does not matter because
	 * each drop uses IF EXISTS.
	 */
	private static final String[] TABLE_NAMES = new String[] {

		"preferences",
		"box",
		"hotspot_box_link",
		"city",
		"clusterbox",
		"cluster_entry",
		"country",
		"connectionattempt",
		"downloadedarea",
		"Etag",
		"feedback",
		"hotspot",
		"package",
		"ssid",
		"seedhotspot",
		"venuetype",
		"hotspotdetails",
		"hotspotmeasurement",
		"hotspotrating",
		"ssidbox",
		"ssid_box_link",
		"ssid_info",
		"ssid_handling",
		"ssid_routing",
		"routing_rule",
		"ssidroutingruleset",
		"ssidinfobox",
		"ssid_info_box_link",
		"region",
		"regionset"};

	/**
	 * Run in array order by onCreate. Under SQLite type affinity a column declared long gets
	 * NUMERIC affinity and one declared double gets REAL. A "long primary key" column is not the
	 * rowid alias that "integer primary key" is, so its values are not assigned automatically.
	 */
	public static final String[] CREATE_STATEMENTS = {					
			"CREATE TABLE preferences (_id integer primary key autoincrement, pref_name text not null unique, pref_value text)"
			, "CREATE TABLE box (box_id integer primary key, geohash text, etag text, empty integer, timestamp long);"
			, "CREATE TABLE hotspot_box_link (hotspot_id integer, box_id integer);"
			, "CREATE TABLE city (city_id integer primary key, name text not null, lat integer, long integer, country_id integer, width integer, seed integer);"
			, "CREATE TABLE country (country_id integer primary key, name text not null, city_etag text);"
			, "CREATE TABLE Etag (master_etag text, seed_etag text,seedcity_etag text, ssid_etag text, venuetype_etag text, help_etag text, eula_etag text, passport_bundle_etag text, country_etag text, ssidbox_etag text, ssid_info_etag text, ssid_handling_etag text, ssid_info_box_etag text, ssid_routing_rule_etag text, ssid_routing_rule_set_etag text, ssid_routing_etag text, region_set_etag text, region_etag text, package_list_etag text);"
			, "CREATE TABLE hotspot( hs_id integer primary key, ssid_id integer, lat integer, long integer, priority integer, venue_type_id integer, hotspot_category integer);"
			, "CREATE TABLE ssid (ssid_id integer primary key, ssid text not null, banned_till integer, hidden integer, authtype integer, ssid_priority integer, eap_consecutive_fails integer, eap_wifi_config_zap integer, eap_failed integer, password text, routing_prefix text, realm text, hotspot_category integer, ua text, ignore_wisp_in_redirect integer);"
			, "CREATE TABLE seedhotspot( seedhotspot_id integer primary key, ssid_id integer, city_id integer, display_name text, venue_type_id integer, address text, lat integer, long integer, phone text, url text);"
			, "CREATE TABLE venuetype (venuetype_id integer primary key, venuetype text not null);"
			, "CREATE TABLE hotspotdetails( hotspot_id integer primary key, display_name text, venue_type text, address text, phone text, url text, city text, country text);"
			, "CREATE TABLE hotspotmeasurement( measurer integer, start_timestamp long, stop_timestamp long, uploaded integer, ssid text, bssid text, signalstrength real, packets_tx int, packets_rx int, packets_loss_percent int, latency real, avg_rtt_time real, download_rate real, upload_rate real, latitude real, longitude real, link_speed real, frequency real, is_hidden integer, capabilities text);"
			, "CREATE TABLE hotspotrating( hotspot_id integer primary key, updated_timestamp long, uploaded integer, rating integer, reason_int integer, reason_string text);"
			, "CREATE TABLE ssidbox (id text, etag text, flag integer, timestamp long);"
			, "CREATE TABLE ssid_box_link (ssid_id integer primary key, box_geohash text);"
			, "CREATE TABLE ssid_info (ssid_id integer primary key, ssid text not null, ssid_priority integer, eap_consecutive_fails integer, eap_wifi_config_zap integer, eap_failed integer, banned_till integer, ssid_handling_id integer, ssid_routing_rule_id integer,transitory integer);"
			, "CREATE TABLE ssid_handling (ssid_handling_id integer primary key, hidden integer, authtype integer, password text, hotspot_category integer);"
			, "CREATE TABLE ssid_routing (ssid_routing_id integer primary key, routing_prefix text, realm text, ua text, ignore_redirects integer);"
			, "CREATE TABLE routing_rule (routing_rule_id long primary key, priority integer, region integer, ssid_routing integer not null);"
			, "CREATE TABLE ssidroutingruleset (rule_id long primary key, etag text, flag integer, timestamp long);"
			, "CREATE TABLE ssidinfobox (id text, etag text, flag integer, timestamp long);"
			, "CREATE TABLE ssid_info_box_link (ssid_info_id integer primary key, box_geohash text);"
			, "CREATE TABLE region (region_id integer primary key, nw_bound_lat double, nw_bound_lng double, sw_bound_lat double, sw_bound_lng double, polygon text not null);"
			, "CREATE TABLE regionset (region_id long primary key, etag text, flag integer, timestamp long);"
			, "CREATE TABLE downloadedarea( name text, timestamp integer, ne_lat integer, ne_long integer, sw_lat integer, sw_long integer, percent_downloaded integer, job_id integer, size integer, thumb blob );"
			, "CREATE TABLE connectionattempt( start_timestamp long, stop_timestamp long, uploaded integer, ssid text, bssid text, signalstrength real, latitude real, longitude real, accuracy real, link_speed real, frequency real, is_hidden integer, capabilities text, result integer);"
			, "CREATE TABLE cluster_entry( cluster_id integer, cluster_geohash text, lat integer, long integer, count integer, ssid_id integer, priority integer, venue_type_id integer, hotspot_category integer,cluster_geohash_bitlen integer,cluster_radius integer,when_seen integer, when_uploaded integer, when_tested integer, seen_at_lat integer, seen_at_long integer, tested_at_lat integer, tested_at_long integer, tested_accuracy integer, PRIMARY KEY (cluster_id,cluster_geohash));"
			, "CREATE TABLE clusterbox (geohash text primary key, empty integer, has_quads integer, timestamp long);"
			, "CREATE TABLE feedback( updated_timestamp long, feedback_type integer, int_value integer, text_value text);"
			, "CREATE TABLE package (package_id text primary key, package_name text not null,package_description text,package_description_subtext text,currency_code text not null,displayed_currency text,amount text not null);"
	};

	/**
	 * Run after all CREATE_STATEMENTS, since each index names a table that must already exist.
	 * Index names share one namespace in an SQLite database, so a new entry needs a name not used
	 * here.
	 */
	public static final String [] INDEX_STATEMENTS = {   
			"CREATE INDEX geohash_index on box(geohash);"
			, "CREATE INDEX etag_index on box(etag);"
			, "CREATE INDEX box_link_id_index on hotspot_box_link(box_id);"
			, "CREATE INDEX country_city_id_index on city(country_id);"
			, "CREATE INDEX city_id_index on city(city_id);"
			, "CREATE INDEX country_id_index on country(country_id);"
			, "CREATE INDEX hotspot_id_index on hotspot(hs_id);"
			, "CREATE INDEX ssid_id_hotspot_index on hotspot(ssid_id);"
			, "CREATE INDEX ssid_id_index on ssid(ssid_id);"
			, "CREATE INDEX ssid_index on ssid(ssid);"
			, "CREATE INDEX seedhotspot_id_index on seedhotspot(seedhotspot_id);"
			, "CREATE INDEX city_id_seed_index on seedhotspot(city_id);"
			, "CREATE INDEX venuetype_id_index on venuetype(venuetype_id);"
			, "CREATE INDEX detailshotspot_id_index on hotspotdetails(hotspot_id);"
			, "CREATE INDEX hotspotmeasurement_ts_index on hotspotmeasurement(start_timestamp);"
			, "CREATE INDEX hotspotmeasurement_ul_index on hotspotmeasurement(uploaded);"
			, "CREATE INDEX hotspotrating_ts_index on hotspotrating(updated_timestamp);"
			, "CREATE INDEX hotspotrating_ul_index on hotspotrating(uploaded);"
			, "CREATE INDEX hotspot_latitude_index on hotspot(lat);"
			, "CREATE INDEX hotspot_longitude_index on hotspot(long);"
			, "CREATE INDEX ssid_geohash_index on ssidbox(id);"
			, "CREATE INDEX ssid_box_link_id_index on ssid_box_link(box_geohash);"
			, "CREATE INDEX ssid_info_id_index on ssid_info(ssid_id);"
			, "CREATE INDEX ssid_info_index on ssid_info(ssid);"
			, "CREATE INDEX ssid_handling_id_index on ssid_handling(ssid_handling_id);"
			, "CREATE INDEX ssid_routing_id_index on ssid_routing(ssid_routing_id);"
			, "CREATE INDEX routing_rule_id_index on routing_rule(routing_rule_id);"
			, "CREATE INDEX ssid_routing_rule_set_index on ssidroutingruleset(rule_id);"
			, "CREATE INDEX ssid_info_geohash_index on ssidinfobox(id);"
			, "CREATE INDEX ssid_info_box_link_id_index on ssid_info_box_link(box_geohash);"
			, "CREATE INDEX region_id_index on region(region_id);"
			, "CREATE INDEX region_set_index on regionset(region_id);"
			, "CREATE INDEX downloadedarea__index on downloadedarea(name);"
			, "CREATE INDEX jobid__index on downloadedarea(job_id);"
			, "CREATE INDEX connectionattempt_ts_index on connectionattempt(start_timestamp);"
			, "CREATE INDEX connectionattempt_ul_index on connectionattempt(uploaded);"
			, "CREATE INDEX cluster_entry_geohash_index on cluster_entry(cluster_geohash);"
			, "CREATE INDEX cluster_entry_geohash_bitlen_index on cluster_entry(cluster_geohash_bitlen);"
			, "CREATE INDEX cluster_entry_ssid_id_index on cluster_entry(ssid_id);"
			, "CREATE INDEX cluster_entry_latitude_index on cluster_entry(lat);"
			, "CREATE INDEX cluster_entry_longitude_index on cluster_entry(long);"
			, "CREATE INDEX cluster_entry_priority_index on cluster_entry(priority);"
			, "CREATE INDEX cluster_entry_count_index on cluster_entry(count);"
			, "CREATE INDEX hotspot_last_update_of_seen_state_index on cluster_entry(when_tested);"
			, "CREATE INDEX hotspot_when_seen_index on cluster_entry(when_seen);"
			, "CREATE INDEX hotspot_when_uploaded_index on cluster_entry(when_uploaded);"
			, "CREATE INDEX cluster_entry_id_index on cluster_entry(cluster_id);"
			, "CREATE INDEX clusterbox_timestamp_index on clusterbox(timestamp);"};

	/**
	 * Passed to DatabaseHelper.getInstance on every run, but only the call that creates the shared
	 * helper decides which context it keeps.
	 */
	protected final Context context;
	/**
	 * Static, so one monitor serializes runInTransaction across all DAO instances and subclasses
	 * in the process; runReadOnly never takes it.
	 */
	private static final Object lock = new Object();

	public AbstractDao(Context context) {
		this.context = context;
	}

	public abstract List<T> fromCursor(Cursor c);

	public abstract ContentValues toContentValues(T t);

	/**
	 * Runs the inherited delete with this DAO as its argument inside a write transaction, and
	 * returns its count as an int.
	 */
	public int deleteAll() {
		return runInTransaction(new DaoWriter<Integer>() {

			@Override
			public Integer execute(SQLiteDatabase db) {
				return deleteRows(db);
			}

			private Integer deleteRows(SQLiteDatabase db) {

				return delete(db, AbstractDao.this);
			}
		}).intValue();
	}

	/**
	 * Returns the contents of the first column of the passed Cursor in a list.
	 */
	protected static List<String> readFirstColumn(Cursor c) {
		List<String> firstColumn = new ArrayList<String>();
		// A null cursor or one without rows yields an empty list. Rows whose first column is SQL
		// NULL are skipped, so the list can be shorter than the row count. The cursor is left open
		// for the caller.
		if (c != null && c.moveToFirst()) {
			do {
				if (c.getString(0) != null) {
					firstColumn.add(c.getString(0));  
				}
			} while (c.moveToNext());
		}
		return firstColumn;
	}



	public abstract String getTableName();
	 /**
	  * Builds a comma-separated run of len bind markers. For example, len 3 gives "?,?,?", and the
	  * builder's capacity len*2-1 equals that length, 5. A len below 1 throws, since an empty
	  * marker list is not valid SQL.
	  */
	 String placeholders(int len) throws Exception{
        if (len <1){
        	throw new Exception("No placeholders");
        }
        
        StringBuilder sb = new StringBuilder(len*2-1);
        sb.append("?");
        for (int i=1;i<len;i++){
        	sb.append(",?");
        }
        
        return sb.toString();
    }
	/**
	 * Gets the writable database, then under the static lock begins a transaction and runs the
	 * writer. setTransactionSuccessful is reached only when execute returns normally. If execute
	 * throws, endTransaction rolls back everything the writer did and the exception reaches the
	 * caller. helper.close() is a no-op, so the shared connection stays open for the next call.
	 */
	public <S> S runInTransaction(DaoWriter<S> writer) {
		S result = null;
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.setLockingEnabled(true);

		synchronized (AbstractDao.lock) {
			db.beginTransaction();
			try {	            	
				result = writer.execute(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				helper.close();
			}
		}
		return result;
	}

	/**
	 * Runs the writer on the readable database with no transaction and no lock. Any exception from
	 * execute is swallowed and null is returned, so a failed read and a writer that returned null
	 * look the same to callers.
	 */
	public <S> S runReadOnly(DaoWriter<S> writer) {		
		S result = null;
		DatabaseHelper helper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		try {	            	
			result = writer.execute(db);
		} catch(Exception e){
			// Failed reads yield a null result

		} finally {			
			helper.close();
		}          

		return result;
	}

	/**
	 * A single instance, handed out by getInstance, owns the database file named accuredb.
	 * SQLiteOpenHelper calls onCreate when that file has no schema yet, and onUpgrade when its
	 * stored version is lower than the one given to super.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		private static DatabaseHelper instance;
		private Context context = null;

		private DatabaseHelper(Context context) {
			// Raising this version number makes the next open of an existing database call
			// onUpgrade, which drops and rebuilds every table.
			super(context, "accuredb", null, 44);
			this.context = context;                                        
		}


		@Override
		public void onCreate(SQLiteDatabase db) {

			// Tables come before indexes because each index statement needs its table to exist.
			for (String s: CREATE_STATEMENTS) {
				db.execSQL(s);
			}
			for(String s: INDEX_STATEMENTS){
				db.execSQL(s);
			}

			// Seeds the Etag table with one row. The listed columns are set to NULL, and the
			// unlisted ones default to NULL, so the row starts empty.
			db.execSQL("INSERT INTO Etag(master_etag"
					+ ", seed_etag"
					+ ", ssid_etag"
					+ ", seedcity_etag"
					+ ", country_etag"
					+ ", venuetype_etag"
					+ ", ssidbox_etag"
					+ ", ssid_info_etag"
					+ ", ssid_handling_etag"
					+ ", ssid_routing_etag"
					+ ", ssid_routing_rule_set_etag"
					+ ", region_etag"
					+ ", region_set_etag"
					+") "
					+ "VALUES (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");

			// pendingPreferences is given a list only by onUpgrade; on a first install it is null
			// and nothing is restored.
			if(pendingPreferences != null){
				//e.g., Reinstalling over old app version with preferences
				writePreferences(db, pendingPreferences);
			}
		}

		/**
		 * Preference rows saved by onUpgrade so the onCreate that follows can write them back.
		 * reset sets it to null so a reset database starts without them.
		 */
		Vector<PreferenceRecord> pendingPreferences;

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Order matters here. Preferences are read while the old table still exists, then
			// every listed table is dropped, and onCreate rebuilds the schema and restores them.
			// All other stored data is lost, whatever the two version numbers are.
			if(AppLog.warnEnabled) AppLog.logWarn(logTag, "Upgrading database from version "
					+ oldVersion + " to " + newVersion + ", which will destroy all old data");                           

			pendingPreferences = readPreferences(db);

			for(String tableName: TABLE_NAMES){
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}

			onCreate(db);
		}

		/**
		 * Clears pendingPreferences first so onCreate cannot restore preferences kept from an
		 * earlier upgrade. It then drops and rebuilds every table, leaving only the seeded Etag
		 * row.
		 */
		public void reset(SQLiteDatabase db) {
			pendingPreferences = null;

			for(String tableName: TABLE_NAMES){
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}

			onCreate(db);
		}

		/**
		 * Copies each name/value pair from the preferences table. If at least one row exists and
		 * none is named have_to_set_library_properties, that name is added with the value "true";
		 * for example, rows a=1 and b=2 give a=1, b=2 and have_to_set_library_properties=true. An
		 * empty table yields an empty list with no added entry. On any failure the cursor is
		 * closed and the error propagates out of onUpgrade.
		 */
		private Vector<PreferenceRecord> readPreferences(SQLiteDatabase db) {
			String sql = "SELECT * FROM preferences";
            Vector<PreferenceRecord> preferenceList = new Vector<PreferenceRecord>();;
			
            Cursor cursor = db.rawQuery(sql, null);
			boolean hadLibraryPropagationPref = false;
			if(cursor!=null){
				try {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {                                             
							String prefName = cursor.getString(cursor.getColumnIndex("pref_name"));
							String prefValue = cursor.getString(cursor.getColumnIndex("pref_value"));
							if(AppLog.infoEnabled) AppLog.logInfo("Preference",prefName+" = "+prefValue);
							if (prefName.equals("have_to_set_library_properties")){
								if(AppLog.infoEnabled) AppLog.logInfo("Preference",prefName+"exists");
								hadLibraryPropagationPref = true;
							}
							if(AppLog.infoEnabled) AppLog.logInfo("Preference",prefName+" = "+prefValue);
							preferenceList.add(new PreferenceRecord(prefName,prefValue));
							cursor.moveToNext();

						}
						if(!hadLibraryPropagationPref){
							if(AppLog.debugEnabled) AppLog.logDebug("Setting", "have_to_set_library_properties"+String.valueOf(true));
							preferenceList.add(new PreferenceRecord("have_to_set_library_properties",String.valueOf(true)));
						}	
					}
				}
				catch (Throwable e) {
					cursor.close();
					throw e;
				}
			}
			cursor.close();
			return  preferenceList;
		}
		/**
		 * pref_name is unique, so each pair first deletes any row with that name and then inserts;
		 * this keeps insertOrThrow from hitting the constraint. If the list repeats a name, the
		 * last value wins.
		 */
		void writePreferences(SQLiteDatabase db, Vector<PreferenceRecord> preferenceList){
            PreferenceRecord pr;
			String key;
			String value;
			
			for(int i = 0; i < preferenceList.size(); i++){
				pr = preferenceList.get(i);
				key = pr.getName();
				value = pr.getValue();	
				db.delete("preferences", "pref_name = ?", new String[] {key});
				ContentValues values = new ContentValues();
				values.put("pref_name", key );
				values.put("pref_value", value );
				db.insertOrThrow("preferences", null, values);
				if(AppLog.infoEnabled) AppLog.logInfo("Inserting Preference",key+" = "+value);

			}

		}

		/**
		 * Left empty so that the helper.close() calls in runInTransaction and runReadOnly keep the
		 * shared database open; this helper never closes the connection.
		 */
		@Override
		public synchronized void close() {               
			// The shared instance stays open
		}

		/**
		 * Synchronized lazy creation of the single helper. The context from the first call is kept
		 * for the life of the process, and contexts passed later are ignored.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			if (instance == null) {
				instance = new DatabaseHelper(context);
			}                
			return instance;
		}

	}


}
