/*
 * Keeps the app's local database in step with a data server. Each import method opens a tabular
 * response with openDataStream and parses it with ResponseParser, mostly in batches of 2500 rows.
 * It then replaces or extends the matching DAO tables and stores the response etag, so a later run
 * can skip unchanged data. processMasterList drives a full sync: it reads the master list of data
 * types and etags, calls the matching import or archive download for each changed entry, deletes
 * rule and region sets no longer listed, and saves the master etag only when no step failed.
 * downloadClusters fetches map clusters per geohash on parallel threads, and the reduce methods
 * trim tables above 100000 rows; static fields carry SSID counts, the profile-scan state and the
 * last master etag between calls.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.BoxDao;
import com.talrovel.accuroam.core.dao.CityDao;
import com.talrovel.accuroam.core.dao.ClusterBoxDao;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.CountryDao;
import com.talrovel.accuroam.core.dao.EtagDao;
import com.talrovel.accuroam.core.dao.HotspotBoxLinkDao;
import com.talrovel.accuroam.core.dao.HotspotDao;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.PackageDao;
import com.talrovel.accuroam.core.dao.RegionDao;
import com.talrovel.accuroam.core.dao.RegionSetDao;
import com.talrovel.accuroam.core.dao.RoutingRuleDao;
import com.talrovel.accuroam.core.dao.SeedHotspotDao;
import com.talrovel.accuroam.core.dao.SsidBoxDao;
import com.talrovel.accuroam.core.dao.SsidBoxLinkDao;
import com.talrovel.accuroam.core.dao.SsidDao;
import com.talrovel.accuroam.core.dao.SsidHandlingDao;
import com.talrovel.accuroam.core.dao.SsidInfoBoxDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.SsidRoutingDao;
import com.talrovel.accuroam.core.dao.SsidRoutingRuleSetDao;
import com.talrovel.accuroam.core.dao.VenueTypeDao;
import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.dao.entity.GeohashBox;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.dao.entity.IntPair;
import com.talrovel.accuroam.core.dao.entity.KeyCount;
import com.talrovel.accuroam.core.dao.entity.PackageEntity;
import com.talrovel.accuroam.core.dao.entity.Region;
import com.talrovel.accuroam.core.dao.entity.RoutingConfig;
import com.talrovel.accuroam.core.dao.entity.RoutingRule;
import com.talrovel.accuroam.core.dao.entity.RuleRecord;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails2;
import com.talrovel.accuroam.core.dao.entity.SsidHandling;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry2;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.entity.SyncMetadata;
import com.talrovel.accuroam.core.dao.entity.SyncRecord;
import com.talrovel.accuroam.core.dao.entity.VenueType;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.SettingsDefaults;
import com.talrovel.accuroam.core.b.reports.GeoHash;
import com.talrovel.accuroam.core.service.WakefulIntentService;
import com.talrovel.accuroam.core.service.WifiProfilesManagingWakefulService;
import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Interface for requesting information from the server.
 */
public class DataSync {
	private static final String LOG_TAG = AccuRoamPreferences.getTag(DataSync.class);
	
	/**
	 * Number of rows in the last full ssid_info import. It is -1 until importSsidInfo runs and 0
	 * while that method is still counting. processMasterList rescans Wi-Fi profiles only when it
	 * is above 0.
	 */
	private static int totalCount = -1;
	/**
	 * Cached count of hidden SSIDs, with -1 meaning not counted yet; only getHiddenCount assigns
	 * it.
	 */
	private static int hiddenCount = -1;
	private static int eapCount = -1;
	/**
	 * True once a Wi-Fi profile scan has been triggered during a master-list run. The finally
	 * block of processMasterList starts WifiProfilesManagingWakefulService only while this is
	 * false, so the profile work is not done twice.
	 */
	private static boolean eapCountersReset = false;
	/**
	 * Etag of the master list most recently read by readMasterList. processMasterList writes it
	 * under master_etag only at the end of a run in which no data type failed.
	 */
	private static String masterEtag = "";

	public static int getHiddenCount(Context context) {
		// Counts once and caches the result. Nothing in this class sets hiddenCount back to -1, so
		// rows imported later do not change the value returned for the rest of the process.
		if (hiddenCount == -1) {
			hiddenCount = new SsidInfoDao(context).countHidden();
		}
		
		return hiddenCount;
	}
	
	/**
	 * Downloads the cities of one country and appends them in batches. The etag is stored on the
	 * country row afterwards, which is what checkCityEtag compares against. Existing cities of the
	 * country are not deleted here; checkCityEtag removes them when the country's city etag
	 * changes.
	 */
	public static void importCities(Context context, int countryId) {
		
		String baseUrl = getBaseUrl(context);		
		InputStream in = openDataStream(context, baseUrl + "city/" + Integer.toString(countryId));
		
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(City.columnNames);
        
        CityDao dao = new CityDao(context);
        		
		List<String[]> rows;
		
		if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing cities...");
		
		City city;
		String[] row;
		int rowNum = 0;
	    // readRows returns null once the response is exhausted. Each pass therefore parses at most
	    // 2500 rows and inserts them as one batch, so memory stays bounded for large countries.
	    while ( (rows = parser.readRows(2500)) != null) {
			List<City> cities = new ArrayList<City>(); 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum++;
				try {			
					city = new City();
					
					// Column index 2 (the country column) is skipped because the country comes
					// from the argument, which makes every row belong to the requested country.
					int cityId = Integer.valueOf(row[tokens[0]]);
					String name = row[tokens[1]].trim();
					int lat = Integer.valueOf(row[tokens[3]]);
					int lng = Integer.valueOf(row[tokens[4]]);
					int width = Integer.valueOf(row[tokens[5]]);
					
					city.setCityId(cityId);
					city.setName(name);
					city.setLat(lat);
					city.setLng(lng);
					city.setCountryId(countryId);
					city.setWidth(width);
					// Rows from this method get radius 0, while importSeedCities stores radius 1,
					// so the two sources can be told apart in the same city table.
					city.setRadius(0);
					
					cities.add(city);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					// Only a short row is caught, and it skips just that line. A non-numeric id,
					// coordinate or width throws NumberFormatException, which is not caught here,
					// so it ends the import before the etag is written.
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading city file, line " + Integer.toString(rowNum));
				}
			}
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished parsing cities. Adding to city table...");
			dao.insertAll(cities);
		}

		// The etag is taken only after every row has been read and inserted, so it matches the
		// data that was actually stored.
		String etag = parser.getEtag();
		CountryDao countryDao = new CountryDao(context);
		CountryEntry entry = new CountryEntry(countryId,etag);
		// The row built from countryId and the etag is handed to setEtag; importCountries later
		// carries this city etag over when it rebuilds the country table.
		countryDao.setEtag(entry);
	}
	
	/**
	 * Replaces all seed cities. deleteSeedCities runs before any row is parsed, so a failure
	 * part-way leaves only the batches inserted so far. The etag is written last under
	 * seedcity_etag.
	 */
	public static void importSeedCities(Context context) throws Exception {
		
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "seedcity");
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(City.columnNames);
        
        CityDao dao = new CityDao(context);
        dao.deleteSeedCities();
        List<String[]> rows;
        while ( (rows = parser.readRows(2500)) != null) {
		
			City city;
			String[] row;

			List<City> cities = new ArrayList<City>(); 
			
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing seed cities...");
			
			int rowNum = 0;
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum++;				
				try {			
					city = new City();
					
					int cityId = Integer.valueOf(row[tokens[0]]);
					String name = row[tokens[1]].trim();
					// Unlike importCities, the country id is read from the row, because one seed
					// list covers many countries.
					int countryId = Integer.valueOf(row[tokens[2]]);
					int lat = Integer.valueOf(row[tokens[3]]);
					int lng = Integer.valueOf(row[tokens[4]]);
					int width = Integer.valueOf(row[tokens[5]]);
					
					city.setCityId(cityId);
					city.setName(name);
					city.setLat(lat);
					city.setLng(lng);
					city.setCountryId(countryId);
					city.setWidth(width);
					// Radius 1 separates seed cities from the per-country rows that importCities
					// stores with radius 0.
					city.setRadius(1);
					
					cities.add(city);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading seed city file, line " + Integer.toString(rowNum));
				}
			}		
			dao.insertAll(cities);
		}
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
		// setEtag returns how many rows it wrote. Below 1 is turned into an exception, so
		// checkSeedCityEtag reports the step as failed and the master etag is not saved.
		if (etagDao.setEtag("seedcity_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
	/**
	 * Rebuilds the full SSID list. It notes which SSIDs were listed before, clears ssid_info and
	 * the links filed under the fixed key "========", then inserts the new rows in blocks of 2500
	 * with progress broadcasts. Next, removeStaleProfiles compares Wi-Fi profiles with the old and
	 * new lists, and the etag is written last.
	 */
	public static void importSsidInfo(Context context, int progressStartPercent, int progressEndPercent) throws Exception {
		int ssidCount;
		
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "ssid_info");
		
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(SsidSetting.COLUMN_NAMES);
		
		SsidSetting ssidSetting;
		SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
		
		//Create set of currently configured SSIDs
		Set<String> oldSsids = new HashSet<String>();
		// Blank SSIDs are left out, so oldSsids holds only names that can match a configured
		// profile.
		List<SsidSetting> currSettings = ssidInfoDao.getAll();
		for (SsidSetting currSetting : currSettings) {
			String ssid = currSetting.getSsid();
			if (!StringUtils.isBlank(ssid)) {
				oldSsids.add(ssid);
			}
		}
		
		// totalCount reads -1 while the old rows are deleted and counts upward once parsing
		// starts. If the import throws, it keeps the partial count reached so far.
		totalCount=-1;
		ssidInfoDao.deleteAll();
		
		SsidBoxLinkDao linkDao = new SsidBoxLinkDao(context);
		// The full import files all its links under this one key. Deleting by it removes the
		// previous full import's links and leaves the links stored under real geohashes by
		// requestClusterSsids.
		linkDao.deleteByGeohash("========");
		
		totalCount = 0;
		if(AppLog.infoEnabled) {AppLog.logInfo(LOG_TAG, "requestSsidInfoListFromServer: Beginning parsing ssid_infos...");};
		
		String[] row;
		//Create a Set of all the new ssids that will be configured
		Set<String> newSsids = new HashSet<String>();
		// All rows are read into one list up front, so rowCount is known before the loop and can
		// be used as the denominator of the progress fraction.
		List<String[]> rows = parser.readRow();
		int rowCount = rows.size();
		
		// With no rows the tables stay empty, but removeStaleProfiles and the etag write still
		// run. An empty server list therefore clears the SSID data and is recorded as current.
		if(rowCount > 0) {
			List<SsidSetting> ssidSettings = new ArrayList<SsidSetting>();
			int rowNum = 0;
			int block = 0;
			
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum++;
				block++;
				// parseSsidSetting throws on a short row or a non-numeric id, and nothing here
				// catches it. One bad row ends the import before the etag is saved, and
				// checkSsidInfoEtag then reports failure.
				ssidSetting = parseSsidSetting(row, tokens, ssidInfoDao);
				newSsids.add(ssidSetting.getSsid());
				
				ssidSettings.add(ssidSetting);
				totalCount++;
				// Every 2500 rows the block is flushed and progress is sent as start + rowNum *
				// (end - start) / rowCount in integer arithmetic. For example, start 10, end 20,
				// rowNum 2500 of 10000 gives 10 + 25000 / 10000 = 12.
				if (block == 2500) { 
					ssidInfoDao.insertAll(ssidSettings);
					linkDao.insertLinks(ssidSettings, "========");
					ssidSettings = new ArrayList<SsidSetting>();
					
					broadcastResumeProgress(progressStartPercent + rowNum * (progressEndPercent - progressStartPercent) / rowCount);
					block = 0;
				}
			} 
				
			// Flushes the last partial block. When rowCount is an exact multiple of 2500, this
			// inserts an empty list.
			ssidInfoDao.insertAll(ssidSettings);
			linkDao.insertLinks(ssidSettings, "========");
		}
		
		// This runs only after the whole new list is parsed, because the decision needs both the
		// previous and the new SSID sets.
		removeStaleProfiles(context, newSsids, oldSsids);
		
		// The etag is saved under ssid_info_etag. Fewer than one written row raises an exception,
		// so the step counts as failed.
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
		ssidCount = etagDao.setEtag("ssid_info_etag", etag);
		if (ssidCount < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
	/**
	 * Replaces the rules of one routing rule set. Its rows are deleted first and the new rows are
	 * inserted in batches. The set's record is then created or updated with the response etag and
	 * a flag of 1 when the server sent no rows, 0 otherwise.
	 */
	public static void importRoutingRules(Context context, int id) {
		
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "ssid_routing_rule/" + Integer.toString(id));
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(RoutingRule.columnNames);
        
        RoutingRule rule;
        new RoutingRule();
        List<String[]> rows;
		RoutingRuleDao ruleDao = new RoutingRuleDao(context);
		String[] row;
		
		// Deleting before parsing means a failed download leaves the set with no rules and an
		// unchanged record. The next run then sees the old etag and decides again whether to
		// resync.
		ruleDao.deleteByRuleId(id);
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing routing rules...");
		
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<RoutingRule> rules = new ArrayList<RoutingRule>(); 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {			
					rule = new RoutingRule();
					
					rule.setRoutingRuleId((long)id);
					
					// Priority and region are optional. A missing or non-numeric value is
					// swallowed, and the rule keeps whatever value the RoutingRule constructor
					// gave it.
					try {
						rule.setPriority(Integer.valueOf(row[tokens[0]]).intValue());
					}
					catch (Exception e) {
					}
					
					try {
						rule.setRegion(Integer.valueOf(row[tokens[1]]).intValue());
					}
					catch (Exception e) {
					}
					
					// The routing id is required. A missing column goes to the catch below and
					// skips the row, while a non-numeric value throws NumberFormatException out of
					// the method.
					int routingId = Integer.valueOf(row[tokens[2]]);
					
					rule.setSsidRouting(routingId);
					
					rules.add(rule);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading rule file, line " + Integer.toString(rowNum));
				}
			}
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished parsing rules. Adding to table...");
			ruleDao.insertAll(rules);
		}
		
		String etag = parser.getEtag();
		SsidRoutingRuleSetDao dao = new SsidRoutingRuleSetDao(context);
		RuleRecord rs = dao.getByRuleId(id);
		// A response with only a header leaves rowNum at 0, so the record gets flag 1. A single
		// data row gives flag 0.
		int hadNoRows = (rowNum > 0) ? 0 : 1;
		// The record is created on the first import of this id. Later imports update the etag and
		// flag in place, so processMasterList finds exactly one record per set.
		if (rs == null) {
			dao.addRuleSet(new RuleRecord(id, etag, hadNoRows));
		}
		else {
			rs.setEtag(etag);
			rs.setFlag(hadNoRows);
			dao.updateEtag(rs);
		}
	}
	
	/**
	 * Replaces the polygons of one region set. The etag and the empty flag are recorded in a
	 * SyncRecord, the same way importRoutingRules records rule sets.
	 */
	public static void importRegions(Context context, int id) {
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "region/" + Integer.toString(id));
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(Region.POLYGON_NAMES);
        
        Region region;
        
        List<String[]> rows;
		RegionDao regionDao = new RegionDao(context);
		String[] row;
		
		regionDao.deleteById(id);
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing regions...");
		
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<Region> regions = new ArrayList<Region>(); 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum++;
				try {			
					region = new Region();
					String polygon = row[tokens[0]];
					region.setRegionId(id);
					region.setPolygon(polygon);
					
					// parseBounds returns the south-west corner at index 0 and the north-east
					// corner at index 1. They are stored as four separate bound columns next to
					// the raw polygon text.
					List<LatLng2> pp = PolygonParser.parseBounds(polygon);
					region.setSwBoundLat(pp.get(0).latitude);
					region.setSwBoundLng(pp.get(0).longitude);
					region.setNeBoundLat(pp.get(1).latitude);
					region.setNeBoundLng(pp.get(1).longitude);
					regions.add(region);
					
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading region file, line " + Integer.toString(rowNum));
				}
			}
			
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished parsing regions. Adding to table...");
			regionDao.insertAll(regions);
		}
		
		String etag = parser.getEtag();
		RegionSetDao dao = new RegionSetDao(context);
		SyncRecord rr = dao.getByRegionId(id);
		// The flag is 1 when the response had no rows, matching the convention used for rule sets.
		int hadNoRows = (rowNum > 0) ? 0 : 1;
		if (rr == null) {
			dao.insert(new SyncRecord(id, etag, hadNoRows));
		}
		else {
			rr.setEtag(etag);
			rr.setFlag(hadNoRows);
			dao.updateEtag(rr);
		}
	}
	
	/**
	 * Chooses which configured Wi-Fi profiles to remove after a full SSID import. The connected
	 * network is removed only if it was in the old list and is missing from the new one. Any other
	 * network found in either list is removed, and networks in neither list stay.
	 */
	private static void removeStaleProfiles(Context ctx, Set<String> newSsids, Set<String> oldSsids) {
		
		Set<String> ssidsToDelete = new HashSet<String>();
		
		//Create set of currently configured SSIDs
		Set<String> currentSsids = WifiUtils.getConfiguredSsids(ctx);		
		if(AppLog.debugEnabled) {
			ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: There are " + currentSsids.size() + " wifi profiles");				
			for (String ssid : currentSsids) {
				ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: wifi profile for " + ssid + " exists before any cleanup"); 
			}
		}
		
		//Determine which currently configured SSIDs need to be deleted
		String currentConnectedSsid = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(ctx);
		// Example: connected "A" listed only in the old set is removed; connected "A" listed in
		// both sets is kept. Unconnected "B" in the new set is removed, and "C" in neither set is
		// kept.
		for (String currentSsid : currentSsids) {
			
			// Determine the new fate of the currently connected SSID.
			if (currentSsid.equals(currentConnectedSsid)) {
				// A connected SSID that stays listed, or that was never part of the lists, keeps
				// its live profile. The continue then stops it from reaching the general rule
				// below.
				if (!newSsids.contains(currentSsid) && oldSsids.contains(currentSsid)) {
					ssidsToDelete.add(currentSsid);
				}
				continue;
			}
			
			// Delete any other SSID that is in the new or the old list
			if (newSsids.contains(currentSsid)  || oldSsids.contains(currentSsid)) {
				ssidsToDelete.add(currentSsid);
				continue;
			}		
		}
		
		if(AppLog.debugEnabled) {
			ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: Wifi profile count for removal:" + ssidsToDelete.size());
			for (String ssid : ssidsToDelete) { 
				ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: wifi profile for " + ssid + " removed in master"); 
			}
		}
		
		// Delete the stale SSIDs
		WifiUtils.removeNetworks(ctx, ssidsToDelete);

		// The profiles are read again after removal only to log what remains.
		Set<String> ssids = WifiUtils.getConfiguredSsids(ctx);
		if(AppLog.debugEnabled) {
			ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: Remaining Wifi profiles: " + ssids.size());
			for (String ssid : ssids) {
				ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: wifi profile for " + ssid + " exists after cleanup");
			}
		}
		if(AppLog.debugEnabled) {ContextLog.logDebug(ctx, LOG_TAG, "removeExistingProfiles: Finished parsing ssids (TotalCount: " + totalCount + ", EapCount: " + eapCount + ", HiddenCount: " + hiddenCount + ")");}
	}
	
	/**
	 * Replaces the whole ssid_routing table with the server list and saves ssid_routing_etag. The
	 * table is emptied before parsing starts, so a failed download leaves it partly filled and the
	 * etag unchanged.
	 */
	public static void importSsidRouting(Context context)throws Exception {
		
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "ssid_routing");
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(RoutingConfig.columnNames);
        
        RoutingConfig routing;
        List<String[]> rows;
        SsidRoutingDao routingDao = new SsidRoutingDao(context);
		String[] row;
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing ssid_routing...");
		
		routingDao.deleteAll();
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<RoutingConfig> routings = new ArrayList<RoutingConfig>();
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {
					routing = new RoutingConfig();
					
					int id = Integer.valueOf(row[tokens[0]]);
					String prefix = row[tokens[1]].trim();
					String realm = row[tokens[2]].trim();
					String userAgent = row[tokens[3]].trim();
					
					// The ignore-redirects flag is true only for the exact value 1. Any other
					// number, a non-numeric value or a missing column gives false.
					boolean ignored;
					try {
						int value = Integer.valueOf(row[tokens[4]]);
						ignored = value == 1 ? true : false;
					}
					catch (Exception e){
						ignored = false;
					}
					
					routing.setRoutingId(id);
					routing.setRoutingPrefix(prefix);
					routing.setRealm(realm);
					routing.setUserAgent(userAgent);
					routing.setIgnoreRedirects(ignored);
							
					routings.add(routing);
					
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading ssid_routing file, line " + Integer.toString(rowNum));
				}
			}
			routingDao.insertAll(routings);
		}
		
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("ssid_routing_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
	/**
	 * Replaces the whole ssid_handling table and saves ssid_handling_etag. Every field except the
	 * handling id has a fallback, so rows with missing trailing columns are still stored.
	 */
	public static void importSsidHandling(Context context)throws Exception {
		
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "ssid_handling");
        ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(SsidHandling.COLUMN_NAMES);
        
        SsidHandling handling;
        List<String[]> rows;
        SsidHandlingDao handlingDao = new SsidHandlingDao(context);
		String[] row;
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing ssid_handling...");
		
		handlingDao.deleteAll();
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<SsidHandling> handlings = new ArrayList<SsidHandling>();
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {
					handling = new SsidHandling();
					
					int id = Integer.valueOf(row[tokens[0]]);
					boolean hidden;
					try {
						int value = Integer.valueOf(row[tokens[1]]);
						hidden = value == 1 ? true : false;
					}
					catch (Exception e){
						hidden = false;
					}
					// WISPR stays the type when the code column is missing or non-numeric. A
					// numeric code replaces it with whatever getAuthTypesByCode maps that code to.
					SsidHandling.HandlingAuthType type = SsidHandling.HandlingAuthType.WISPR; //Default type
					try {
						int typeCode = Integer.valueOf(row[tokens[2]]);
						type = SsidHandling.getAuthTypesByCode().get(typeCode);
					}
					catch (Exception e){
					}
					
					// A missing hotspot key becomes the empty string and a missing category
					// becomes 0, so only a short row without the id column is dropped.
					String hotspotKey = "";
					try {
						hotspotKey = row[tokens[3]].trim();
					}
					catch (Exception e){
					}
					
					int hotspotCategory;
					try {
						hotspotCategory = Integer.valueOf(row[tokens[4]]);
					}
					catch (Exception e){
						hotspotCategory = 0;
					}
					
					handling.setHandlingId(id);
					handling.setHidden(hidden);
					handling.setAuthType(type);
					handling.setHotspotKey(hotspotKey);
					handling.setHotspotCategory(hotspotCategory);
							
					handlings.add(handling);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading ssid_handling file, line " + Integer.toString(rowNum));
				}
			}	
			handlingDao.insertAll(handlings);
		}
		
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("ssid_handling_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}	
		
	/**
	 * Rebuilds the country table from the country list. It keeps each country's existing city
	 * etag, sets a preference flag, broadcasts that the country and city list changed, and saves
	 * country_etag.
	 */
	public static void importCountries(Context context)throws Exception {
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "country");
		ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(CountryEntry.columnNames);
        CountryEntry country;
        
        List<String[]> rows;
        CountryDao countryDao = new CountryDao(context);
		String[] row;
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing countries...");
		
		int rowNum = 0;
		while ( (rows = parser.readRows(2500)) != null) {
			List<CountryEntry> countries = new ArrayList<CountryEntry>();
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {
					country = new CountryEntry();
					
					int countryId = Integer.valueOf(row[tokens[0]]);
					String name = row[tokens[1]].trim();
					
					country.setCountryId(countryId);
					country.setName(name);
					
					//Do not clobber previous etag
					CountryEntry old = countryDao.getCountryById(countryId);
					if (old != null && old.getCityEtag() != null) country.setCityEtag(old.getCityEtag());
					
					countries.add(country);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading country file, line " + Integer.toString(rowNum));
				}
			}

			countryDao.deleteAll();
			countryDao.insertCountries(countries);
		}
		
		// Listeners get the change through a local broadcast only after the table has been
		// written. The etag is saved after that.
		AccuRoamPreferences.enablePerformCountriesUpdate(context); 
				
		Intent updateIntent = new Intent("com.talrovel.accuroam.core.service.ACTION_UPDATE_COUNTRY_CITY_LIST");
		LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
		
        String etag = parser.getEtag();
        EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("country_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
	/**
	 * Replaces the venue type table and saves venuetype_etag. Both the id and the name columns are
	 * required.
	 */
	public static void importVenueTypes(Context context)throws Exception {
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "venue");
		ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(VenueType.columnNames); 
        
        VenueType venueType;
        List<String[]> rows;
        VenueTypeDao venueTypeDao = new VenueTypeDao(context);
		String[] row;
		
		venueTypeDao.deleteAll();
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing venue types...");
		
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<VenueType> venueTypes = new ArrayList<VenueType>(); 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {
					venueType = new VenueType();
					
					// loadClusterForGeohash and loadHotspotInfo turn venue type ids into names
					// through this table, so details parsed before an import find no names.
					int venueTypeId = Integer.valueOf(row[tokens[0]]);
					String venueTypeName = row[tokens[1]].trim();
										
					venueType.setVenueTypeId(venueTypeId);
					venueType.setVenueType(venueTypeName);
					venueTypes.add(venueType);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading venue_type file, line " + Integer.toString(rowNum));
				}
			}
			
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished parsing venue types. Adding to venue_type table...");
			venueTypeDao.insertAll(venueTypes);
		}
				
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("venuetype_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
	/**
	 * Replaces the package table and saves package_list_etag. All seven columns are required, and
	 * each value goes to its setter in column order 0 to 6.
	 */
	public static void importPackageList(Context context)throws Exception {
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "package_list");
		ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(PackageEntity.columnNames); 
        
        PackageEntity packageEntity;
        List<String[]> rows;
        PackageDao packageDao = new PackageDao(context);
		String[] row;
		
		packageDao.deleteAll();
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing package list...");
		
		int rowNum = 0;
		
		while ( (rows = parser.readRows(2500)) != null) {
			List<PackageEntity> packages = new ArrayList<PackageEntity>(); 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				try {
					packageEntity = new PackageEntity();
					
					// Only column 0 is parsed as a number. A non-numeric value there throws out of
					// the method, because the catch covers only short rows.
					int flag = Integer.valueOf(row[tokens[0]]);
					String datatype = row[tokens[1]].trim();
					String id = row[tokens[2]].trim();
					String etag = row[tokens[3]].trim();
					String cityEtag = row[tokens[4]].trim();
					String name = row[tokens[5]].trim();
					String url = row[tokens[6]].trim();					
										
					packageEntity.setPackageId(flag);
					packageEntity.setName(datatype);
					packageEntity.setDescription(id);
					packageEntity.setDescriptionSubtext(etag);
					packageEntity.setCurrencyCode(cityEtag);
					packageEntity.setDisplayedCurrency(name);
					packageEntity.setAmount(url);

					packages.add(packageEntity);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading package file, line " + Integer.toString(rowNum));
				}
			}
			
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished parsing venue types. Adding to venue_type table...");
			packageDao.insertAll(packages);
		}
				
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("package_list_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}

	/**
	 * Makes sure the cluster entries of one geohash area are stored and returns a code for the
	 * caller. Codes 4 and 3 mean the area was already stored and details were not asked for (4
	 * when it has quads). Code 2 means the server has no file for the area, which is then recorded
	 * as an empty box. Codes 1 and 0 follow a fresh download, with 1 when the response meta
	 * contains hasQuad.
	 */
	public static int loadClusterForGeohash(Context context, String geohash, boolean loadDetails) {
	
		ClusterEntryDao clusterDao = new ClusterEntryDao(context);
		ClusterBoxDao boxDao = new ClusterBoxDao(context);
		
		GeohashEntry entry = boxDao.findByGeohash(geohash);
		
		if (entry != null) {
			// Without loadDetails a stored area is reused as it is. With loadDetails its entries
			// and box row are deleted, so the fresh download and its details replace them.
			if (!loadDetails) {
				if (entry.isHasQuads()) {
					if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Had geohash=" + geohash + ", and it has quads");
					return 4;
				}
				else {
					if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Had geohash=" + geohash);
					return 3;
				}
			}
			else {
				if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Had geohash=" + geohash + " - will purge and fetch again");
				clusterDao.deleteByGeohash(geohash);
				boxDao.delete(entry);				
			}
		}
		
		String baseUrl = getBaseUrl(context);
		String url = baseUrl + "cluster/" + geohash;
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Downloading cluster with geohash="+geohash);		
		
		ResponseParser parser;
		try{
			// HttpURLConnection reports a missing file (HTTP 404) as FileNotFoundException. That
			// is how an area with no clusters reaches the handler below.
			InputStream in = openDataStream(context, url);
		    parser = new ResponseParser(in, true);
		}
		catch (Exception e) {
			// openDataStream passes I/O errors on unchecked; only a missing file is handled here
			if (!(e instanceof FileNotFoundException)) {
				throw sneakyThrow(e);
			}
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "File with geohash "+geohash+" does not exist - lets remember that that area is empty");		
			// The true flag records the area as empty. The next call without loadDetails finds the
			// box and returns early instead of requesting the file again.
			boxDao.insert(new GeohashEntry(geohash, true));
			return 2;
		}
		
        int[] mm = parser.columnIndexes(ClusterEntry.columnNames);
        
		ClusterEntry ce;
		List<String[]> ll;
		String[] row;
		
		// The box row is inserted before its entries are parsed. A failure while parsing leaves
		// the box stored with only the batches inserted so far, and later calls without
		// loadDetails reuse it.
		entry = new GeohashEntry(geohash, false);
		entry.setHasQuads(false);
		// The quad flag comes only from the response meta, not from the rows, so an area can have
		// quads even when it has no entries.
		if (parser.getMeta().contains("hasQuad")) {
			entry.setHasQuads(true);
		}
		boxDao.insert(entry);

		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing clusters...");	
		
		int rowNum = 0;
		
		while ((ll = parser.readRows(2500)) != (null)) {
			List<ClusterEntry> ces = new ArrayList<ClusterEntry>();

			for (int i = 0; i < ll.size(); i++) {
				row = ll.get(i);
				rowNum += 1;
				try {
					ce = new ClusterEntry();
					
					// Id, coordinates and count are required. Columns 4 to 8 are optional and fall
					// back to 0 when missing or non-numeric.
					int clusterId = Integer.valueOf(row[mm[0]]);
					long latitudeRaw = Long.valueOf(row[mm[1]]);
					long longitudeRaw = Long.valueOf(row[mm[2]]);
					int count = Integer.valueOf(row[mm[3]]);
					int ssidId;
					try {
						ssidId = Integer.valueOf(row[mm[4]]);
					}
					catch (Exception e) {
						ssidId = 0;
					}		
					
					int priority;
					try {
						priority = Integer.valueOf(row[mm[5]]);
					}
					catch (Exception e) {
						priority = 0;
					}
					
					int venueTypeId;
					try {
						venueTypeId = Integer.valueOf(row[mm[6]]);
					}
					catch (Exception e) {
						venueTypeId = 0;
					}
					
					int hotspotCategory;
					try {
						hotspotCategory = Integer.valueOf(row[mm[7]]);
					}
					catch (Exception e) {
						hotspotCategory = 0;
					}
					
					int radius;
					try{
						radius = Integer.valueOf(row[mm[8]]);
					}
					catch (Exception e) {
						radius = 0;
					}
										
					ce.setGeohash(geohash);
					// The bit length depends only on the geohash string, so every row of the area
					// gets the same value.
					GeoHash geoHash = new GeoHash(geohash);
					int geohash_bitlen = geoHash.getTotalBits();
					ce.setGeohashBitlen(geohash_bitlen);
					ce.setClusterId(clusterId);
					ce.setLatitudeRaw(latitudeRaw);
					ce.setLongitudeRaw(longitudeRaw);
					ce.setCount(count);
					ce.setSsidId(ssidId);
					ce.setPriority((long) priority);
					ce.setVenueTypeId(venueTypeId);
					ce.setHotspotCategory(hotspotCategory);
					ce.setClusterRadius((long) radius);
					ces.add(ce);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading hotspots file, line " + Integer.toString(rowNum));
				}
			}
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Parsed " + ces.size() + " clusterEntries for geohash=" + geohash);
			clusterDao.insertAll(ces);
		}
				
		//Load details if needed
		if (loadDetails) {
			// Details use the same path with the _d suffix. Unlike the main file, a missing
			// details file is not handled here and propagates to the caller.
			String detailsUrl = baseUrl + "cluster/" + geohash + "_d";
		    parser = new ResponseParser(openDataStream(context, detailsUrl), true);
	        
	        int[] tokens = parser.columnIndexes(HotspotDetails.briefColumnNames);
	        HotspotDetails hotspotDetails;
			HotspotDetailsDao hdDao = new HotspotDetailsDao(context);
			VenueTypeDao vtDao = new VenueTypeDao(context);
	
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning parsing hotspot details...");	
			
			int rowToken = 0;
			while ((ll = parser.readRows(2500)) != (null)) {
				List<HotspotDetails> hds = new ArrayList<HotspotDetails>();
	
				for (int i = 0; i < ll.size(); i++) {
					row = ll.get(i);
					rowToken++;
					try {
						hotspotDetails = new HotspotDetails();
						
						int hotspotId = Integer.valueOf(row[tokens[0]]);
						String displayName = row[tokens[1]];
						String address = row[tokens[2]];
						// City and country are optional and default to the empty string. Id, name
						// and address are required.
						String city = "";
						try {
							city = row[tokens[3]];
						}
						catch (Exception e) {
						}
						
						String country = "";
						try {
							country = row[tokens[4]];
						}
						catch (Exception e) {
						}
		
						hotspotDetails.setHotspotId(hotspotId);
						hotspotDetails.setDisplayName(displayName);
						hotspotDetails.setAddress(address);
						
						// The venue type name is found through the cluster entry just stored with
						// the same id, so details must be parsed after the entries. A missing
						// entry or an unknown type leaves the venue type null.
						ClusterEntry entries = clusterDao.findById(hotspotId);
						VenueType venueType = entries == null ? null : vtDao.getById(entries.getVenueTypeId());
						String venueTypeStr = venueType == null ? null : venueType.getVenueType();
						
						hotspotDetails.setVenueType(venueTypeStr);
						hotspotDetails.setCity(city);
						hotspotDetails.setCountry(country);
						
						hds.add(hotspotDetails);
					}
					catch(ArrayIndexOutOfBoundsException e) {
						if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading hotspots details file, line " + Integer.toString(rowToken), e);
					}
				}
				
				if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Parsed " + hds.size() + " hotspots details for geohash=" + geohash);
				hdDao.saveAll(hds);
			}
		}
		// entry is the box inserted above, so the return code reflects the response just parsed.
		if (entry.isHasQuads())
			return 1;
		else
			return 0;
	}
	
	/**
	 * Builds an SsidSetting from one row. Id and SSID are required, and a short row or a
	 * non-numeric id throws. Handling id and routing rule are optional and keep the SsidSetting
	 * defaults when they are absent or not numeric.
	 */
	private static SsidSetting parseSsidSetting(String[] row, int[] tokens, SsidInfoDao dao){
		SsidSetting ssidSetting = new SsidSetting();
		
		ssidSetting.setSsidId(Integer.valueOf(row[tokens[0]]).intValue());
		ssidSetting.setSsid(row[tokens[1]]);
		try {
			ssidSetting.setHandlingId(Integer.valueOf(row[tokens[2]]).intValue());
		}
		catch (Exception e) {
		}
		try {
			ssidSetting.setRoutingRule(Integer.valueOf(row[tokens[3]]).intValue());
		}
		catch (Exception e) {
		}
		
		return ssidSetting;
	}
	
	/**
	 * Starts one thread per geohash, each running loadClusterForGeohash through a
	 * ClusterDownloader, then waits for all of them and trims the cluster tables. It returns true
	 * if at least one area ended with code 1 or 4. Cancelling the task stops new threads from
	 * starting but does not stop threads already running.
	 */
	public static boolean downloadClusters(Context context, AsyncTask task, List<GeoHash> geos, boolean loadDetails) {
		
		int clusterCount = geos.size();
		
		Thread clusterThreads[] = new Thread[clusterCount];
		ClusterDownloader clusterDownloaders[] = new ClusterDownloader[clusterCount];
		
		// i ends as the index of the last started thread. It stays -1 if the task was cancelled
		// before the first thread, and then the join loop does nothing.
		int i =-1;
		for (GeoHash hash : geos) {
			if (task != null && task.isCancelled()) {
				if(AppLog.warnEnabled) AppLog.logWarn(LOG_TAG, "downloadClusters was cancelled");
				break;
			}
			i++;
			String geohash = hash.getHash();
			clusterDownloaders[i] = new ClusterDownloader(context, geohash, loadDetails);
			clusterThreads[i] = new Thread(clusterDownloaders[i]);
			clusterThreads[i].start();
			if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "downloadClusters: starting thread: " + i + " for geohash " + geohash);
		}
		
		boolean didDownloadCluster = false;
		// only the threads that were started are joined
		for (int j = 0; j <= i;j++) {
			try {
				// join waits for the thread to finish, so isSuccessful is read only after run has
				// set it, and join also makes that write visible here. An interrupt skips this
				// thread's result and moves on to the next one.
				clusterThreads[j].join();
				if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "downloadClusters: thread joined: " + j);
				if (clusterDownloaders[j].isSuccessful()) {
					didDownloadCluster = true;
				}
			} 
			catch (InterruptedException e) {} 
		}
		
		// Trimming runs once, after every started thread has finished, so it does not delete rows
		// that a download is still inserting.
		DataSync.reduceClustersTable(context);
		return didDownloadCluster;
	}
	
	/**
	 * Runs loadClusterForGeohash for one geohash on its own thread. The enabled field records
	 * whether the area ended with quads, and downloadClusters reads it only after join.
	 */
	static class ClusterDownloader implements Runnable{	
		private final Context context;
		private final String geohash;
		private final boolean loadDetails;
		private boolean enabled;
		
		ClusterDownloader(Context context, String geohash, boolean loadDetails ) {
			this.context = context;
			this.geohash = geohash;
			this.loadDetails = loadDetails;
			this.enabled = false;
		}
		
		public boolean isSuccessful() {
			return enabled;
		}
		
		@Override
		public void run() {
			try {
				// now, put any new clusters into the app's table in the database.
				int ret = loadClusterForGeohash(this.context, this.geohash, this.loadDetails);
				
				if (ret != (2)) {   // 2 means the area is empty
					// Codes 1 and 0 come from a fresh download, so the area's SSID file is fetched
					// as well. Areas that were already stored (3 or 4) skip that request.
					if (ret == 1 || ret == 0) {
						requestClusterSsids(this.context, this.geohash);
					}
					// Success means the area has quads, whether newly downloaded (1) or already
					// stored (4).
					if (ret == 1 || ret == 4) {
						this.enabled = true;
					}
				}
			} catch (Exception e) {
				// Any failure is only logged and leaves enabled false, so one area cannot stop the
				// other threads. This includes a missing details or SSID file.
				if (AppLog.errorEnabled) {
					AppLog.logError(LOG_TAG, "Error parsing or downloading clusters: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads the _s file of one geohash. Every SSID row is stored as transitory and linked to that
	 * geohash, then reduceSsidInfoTable trims ssid_info if it holds more than 100000 rows. Unlike
	 * importSsidInfo, nothing is deleted first and no etag is stored.
	 */
	public static void requestClusterSsids(Context context, String geohash) {
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "requestClusterSsidsFromServer: Downloading ssid box with geohash=" + geohash);
		//Get parser
		String baseUrl = getBaseUrl(context);
		String url = baseUrl + "cluster/" + geohash + "_s";
		InputStream in = openDataStream(context, url);
		ResponseParser parser = new ResponseParser(in, true);
		
		//Tokenize columns
		int[] tokens = parser.columnIndexes(SsidSetting.COLUMN_NAMES);
		
		//Init dao
		SsidBoxLinkDao linkDao = new SsidBoxLinkDao(context);
		SsidInfoDao ssidDao = new SsidInfoDao(context);
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "requestClusterSsidsFromServer: Beginning parsing ssids...");
		
		//Parse servers response and format to DB 
		String[] row;
		
		//Create a Set of all the new ssids that will be configured
		Set<String> newSsids = new HashSet<String>();
		List<String[]> rows = parser.readRow();
		int rowCount = rows.size();
		List<SsidSetting> ssidSettings = new ArrayList<SsidSetting>();
		
		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "requestClusterSsidsFromServer: Going to process " + rowCount + " rows");
		
		// One bad row throws out of parseSsidSetting before anything is inserted. The whole area's
		// SSIDs are then skipped, and ClusterDownloader logs the failure.
		for (int i = 0; i < rowCount; i++) {
			row = rows.get(i);
			SsidSetting ssidSetting = parseSsidSetting(row, tokens, ssidDao);
			// Transitory rows are the ones purgeClusterRecords and reduceClustersTable delete.
			// Rows from the full ssid_info import are not marked this way.
			ssidSetting.setTransitory(true);
			ssidSettings.add(ssidSetting);
			newSsids.add(ssidSetting.getSsid());
		}
		
		ssidDao.insertAll(ssidSettings);
		linkDao.insertLinks(ssidSettings, geohash);
		
		reduceSsidInfoTable(context);
	
	}
	
	/**
	 * Replaces the seed hotspot table from the seed list. All rows are read up front so progress
	 * can be reported as a fraction of the total. Rows are inserted in blocks of 2500, and
	 * seed_etag is written last.
	 */
	public static void importSeedHotspots(Context context, int progressStartPercent, int progressEndPercent)throws Exception {
		String baseUrl = getBaseUrl(context);
		InputStream in = openDataStream(context, baseUrl + "seed");
		ResponseParser parser = new ResponseParser(in, true);
        int[] tokens = parser.columnIndexes(HotspotDetails2.COLUMN_NAMES);
        HotspotDetails2 hotspotDetails;
        SeedHotspotDao seedHotspotDao = new SeedHotspotDao(context);
		
		seedHotspotDao.deleteAll();
		
		String[] row;
		List<String[]> rows = parser.readRow();
		int rowCount = rows.size();
		
		if(rowCount > 0) {
			List<HotspotDetails2> hotspotDetailsList = new ArrayList<HotspotDetails2>();
			int rowNum = 0;
			int block = 0;
			int addedCount = 0;
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				rowNum += 1;
				block ++;
	
				// All ten columns are required. A short row is logged and skipped but still counts
				// toward the block and the progress, while addedCount counts only rows that were
				// kept.
				try {
					hotspotDetails = new HotspotDetails2();
					
					int hotspotId = Integer.valueOf(row[tokens[0]]);
					int venueTypeId = Integer.valueOf(row[tokens[1]]);
					int seedhotspotId = Integer.valueOf(row[tokens[2]]);
					String ssid = row[tokens[3]].trim();
					int cityId = Integer.valueOf(row[tokens[4]]);
					String displayName = row[tokens[5]].trim();
					int firstSeen = Integer.valueOf(row[tokens[6]]);
					int lastSeen = Integer.valueOf(row[tokens[7]]);
					String venueType = row[tokens[8]].trim();
					String address = row[tokens[9]].trim();					
									
					hotspotDetails.setSeedhotspotIdValue(hotspotId);
					hotspotDetails.setSsidId(venueTypeId);
					hotspotDetails.setSeedhotspotId(seedhotspotId);
					hotspotDetails.setSsid(ssid);
					hotspotDetails.setCityId(cityId);
					hotspotDetails.setDisplayName(displayName);
					hotspotDetails.setLatitude((long) firstSeen);
					hotspotDetails.setLongitude((long) lastSeen);
					hotspotDetails.setVenueType(venueType);
					hotspotDetails.setAddress(address);
				
					hotspotDetailsList.add(hotspotDetails);
					addedCount += 1;
				}
				catch(ArrayIndexOutOfBoundsException e) {
					if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading seed hotspot file, line " + Integer.toString(rowNum));
				}
				
				// The flush check sits outside the try, so a skipped row can still be the 2500th
				// of a block. The progress formula is the same as in importSsidInfo.
				if (block == 2500) {
					if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, Integer.toString(addedCount) + " hotspots added");
					seedHotspotDao.insertAll(hotspotDetailsList);
					hotspotDetailsList = new ArrayList<HotspotDetails2>();
					
					broadcastResumeProgress(progressStartPercent + rowNum * (progressEndPercent - progressStartPercent) / rowCount);
					block = 0;
				}
	
			}
						
			// The final partial block is always flushed. It may be empty when rowCount is an exact
			// multiple of 2500.
			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, Integer.toString(addedCount) + " hotspots added");
			seedHotspotDao.insertAll(hotspotDetailsList);
		}
		
		String etag = parser.getEtag();
		EtagDao etagDao = new EtagDao(context);
			
		if (etagDao.setEtag("seed_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
	}
	
    /**
     * Reads the master list from the server.
     * @param context The context.
     * @param oldEtag Etag of the previously processed master list, or null.
     * @return The entries of the master list, or null if its etag equals {@code oldEtag}.
     */
    public static List<SyncMetadata> readMasterList(Context context, String oldEtag) {
		String baseUrl = getBaseUrl(context);    	
        List<SyncMetadata> masterMeta = new ArrayList<SyncMetadata>();
        InputStream in = openDataStream(context, baseUrl + "master");
        ResponseParser parser = new ResponseParser(in, true);
        // The parser's etag is stored in masterEtag before the comparison, so it is updated even
        // when the list is then skipped as unchanged.
        masterEtag = parser.etag;
        if (oldEtag != null) {
        	if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Will only process file if file etag " + masterEtag  + " != previous etag " + oldEtag);
        	if (oldEtag.equals(masterEtag)) return null;
        }
        
        int[] tokens = parser.columnIndexes(SyncMetadata.COLUMN_NAMES);
        List<String[]> rows;
        String[] row;
        
        int rowNum = 0;
		while ( (rows = parser.readRows(2500)) != null) { 
			for (int i = 0; i < rows.size(); i++) {
				row = rows.get(i);
				SyncMetadata meta;
				rowNum++;
	            try {
	                meta = new SyncMetadata();
	                String datatype = row[tokens[0]].trim();
	                String id = row[tokens[1]].trim();
	                String etag = row[tokens[2]].trim();
	                int flag;
	                try {
	                	// A non-numeric flag becomes 0 and only logs. Datatype, id and etag are
	                	// required, and a short row is skipped.
	                	flag = Integer.valueOf(row[tokens[3]]);
	                }
	                catch(Exception e) {
	                	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Flag column not number in master list.");
	                	flag = 0;
	                }
	                
	                meta.setDatatype(datatype);
	                meta.setId(id);
	                meta.setEtag(etag);
	                meta.setFlag(flag);
	                
	                masterMeta.add(meta);
	            } catch (ArrayIndexOutOfBoundsException e) {
	                if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading master file, line " + Integer.toString(rowNum));
	            }
	        }
		}
        return masterMeta;
    }
	
	/**
	 * Reads key-value rows from the config file and stores four known keys as integer preferences;
	 * any other key is ignored. Columns are taken by position 0 and 1, not by name. Any failure is
	 * logged and swallowed, so config problems never stop the master sync, and keys stored before
	 * the failure remain.
	 */
	public static void importConfig(Context context) {
		String baseUrl = getBaseUrl(context);
		
		try {	        
	        InputStream in = openDataStream(context, baseUrl + "config");
	        ResponseParser parser = new ResponseParser(in, true);
	        
	        List<String[]> rows = parser.readRow();
	        if (rows.size() > 0) {
		        String key, value;
		        String[] row;
		        for (int i = 0; i < rows.size(); i++) {
		        	row = rows.get(i);
		        	
		        	key = row[0];
		        	value = row[1];
		        	
		        	if (key.equals("normalMaxGeohashPrecision")) {
		        		AccuRoamPreferences.setInt(context, "normalMaxGeohashPrecision", Integer.valueOf(value));
		        	}
		        	else if (key.equals("ultimateMaxGeohashPrecision")) {
		        		AccuRoamPreferences.setInt(context, "ultimateMaxGeohashPrecision", Integer.valueOf(value));
		        	}
		        	else if (key.equals("maxPinsOnMap")) {
		        		AccuRoamPreferences.setInt(context, "maxPinsOnMap", Integer.valueOf(value));
		        	}
		        	else if (key.equals("maxPinsOnMapWhenCluster")) {
		        		AccuRoamPreferences.setInt(context, "maxPinsOnMapWhenCluster", Integer.valueOf(value));
		        	}
		        		        	
		        }
	        }
        } catch (Exception e) {
        	if(AppLog.errorEnabled) {AppLog.logError(LOG_TAG, "Problem parsing config", e);};
        }
	}
	
	/**
	 * Returns details for the given ids, taking seed hotspots first and the remaining ids from
	 * loadHotspotInfo. If that second step fails, the failure is logged and only the seed results
	 * are returned. An empty id list returns an empty list without touching the database.
	 */
	public static List<HotspotDetails> fetchHotspotInfo(Context context, List<Integer> hotspotIds) {
		List<HotspotDetails> hotspotDetailsList = new ArrayList<HotspotDetails>();
		// The copy lets ids be removed as they are found without changing the caller's list.
		List<Integer> remainingIds = new ArrayList<Integer>(hotspotIds); //copy hotspotIds
		if (!remainingIds.isEmpty()) {
			// Try static details first
			SeedHotspotDao seedHotspotDao = new SeedHotspotDao(context);
			hotspotDetailsList = seedHotspotDao.getInfoByIds(remainingIds);
			
			// Remove hotspot details already found
			for (HotspotDetails hotspotDetails : hotspotDetailsList) {
				// Integer.valueOf makes this call List.remove(Object) and remove the matching id.
				// A plain int would select remove(int index) and drop by position instead.
				remainingIds.remove(Integer.valueOf(hotspotDetails.getHotspotId()));
			}
				
			// Try dynamic details next
			List<HotspotDetails> dynamicDetailsList = new ArrayList<HotspotDetails>();
			try {
			    dynamicDetailsList = DataSync.loadHotspotInfo(context, remainingIds);
		    } catch (Exception e) {
		    	AppLog.logError(LOG_TAG, "Failed to get hotspot info: " + e.getMessage());
		    }
			
			hotspotDetailsList.addAll(dynamicDetailsList);
		}
		
		return hotspotDetailsList;
		
	}
	
	/**
	 * Returns details from the hotspot details table and fetches any missing ids from the details
	 * server when the device is online, saving them for later calls. The method is synchronized on
	 * the class, so a second caller waits and then finds the first caller's saved rows in the
	 * table.
	 */
	public static synchronized List<HotspotDetails> loadHotspotInfo(Context context, List<Integer> hotspotIds) {
		
		Set<Integer> toLoadIds = new HashSet<Integer>(hotspotIds);
		
		//Get from db
		HotspotDetailsDao dao = new HotspotDetailsDao(context);
		
		List<HotspotDetails> hotspotsFromDb = dao.getByIds(toLoadIds);
		
		Set<Integer> toFetchIds = new HashSet<Integer>(hotspotIds);
		
		for (HotspotDetails hotspotDetails : hotspotsFromDb) {
			toFetchIds.remove(hotspotDetails.getHotspotId());
		}
		
		List<HotspotDetails> remoteHotspots = new ArrayList<HotspotDetails>();
		
		// When offline, or when every id is already stored, no request is made and only the stored
		// rows are returned.
		if (!toFetchIds.isEmpty() && WifiUtils.isConnectionOnline(context)) {
			
			// The ids go into one query parameter. For ids {3, 7}, the request ends in "/?hs_id="
			// followed by "3,7,", in HashSet iteration order.
			String baseUrl = getHotspotDetailsUrl(context) + "/?hs_id=";	
			
			String hotspotIdsArgument = joinIds(toFetchIds);
			InputStream in = openDataStream(context, baseUrl + hotspotIdsArgument);
			ResponseParser parser = new ResponseParser(in, false);
			
	        int[] tokens = parser.columnIndexes(HotspotDetails.columnNames);

	        HotspotDetails hotspot;
	        List<String[]> rows;
	        String[] row;
	        int rowNo = 0;
	        while ( (rows = parser.readRows(2500)) != null) {
		        for (int i = 0; i < rows.size(); i++) {
		        	row = rows.get(i);
		        	rowNo++;
		        	
		        	try{
		        		hotspot = new HotspotDetails();
		        		
		        		// Every column is required; a short row is skipped. The venue type id
		        		// becomes a name through VenueTypeDao, and an unknown id leaves the venue
		        		// type unset.
		        		int hotspotId = Integer.valueOf(row[tokens[0]]);
		        		String displayName = row[tokens[1]].trim();
		        		int venueTypeId = Integer.valueOf(row[tokens[2]]);
		        		String address = row[tokens[3]].trim();
		        		String url = row[tokens[5]].trim();
		        		String phone = row[tokens[4]].trim();
		        		String city = row[tokens[6]].trim();
		        		String country = row[tokens[7]].trim();
		        		
		        		VenueTypeDao vtDao = new VenueTypeDao(context);
		        		VenueType vt = vtDao.getById(venueTypeId);
		        		
		        		hotspot.setHotspotId(hotspotId);
		        		hotspot.setDisplayName(displayName);
		        		if (vt != null) {
		        			hotspot.setVenueType(vt.getVenueType());
		        		}
		        		hotspot.setAddress(address);
		        		hotspot.setCity(city);
		        		hotspot.setCountry(country);
		        		hotspot.setUrl(url);
		        		hotspot.setPhone(phone);
		        		
		        		remoteHotspots.add(hotspot);		        		
		        	}
		        	catch(ArrayIndexOutOfBoundsException e) {
		        		if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "ArrayIndexOutOfBoundsException reading hotspot file, line " + Integer.toString(rowNo));
		        	}
		        }
	        }
        
	        dao.saveAll(remoteHotspots);
		}
				
		// Remote rows come first and stored rows follow. Rows are not sorted by the requested id
		// order.
		List<HotspotDetails> info = new ArrayList<HotspotDetails>(remoteHotspots);
		info.addAll(hotspotsFromDb);

		if(AppLog.debugEnabled && DebugFlags.isDetailLoggingEnabled(context)) {
			for (HotspotDetails hotspot : info) {
				ContextLog.logDebug(context, LOG_TAG, "INFO LIST: " + hotspot.toString());
			}
		}
		
		return info;
	}
	
	/**
	 * Returns the URL saved by setHotspotDetailsUrl if one exists, otherwise the configured server
	 * URL.
	 */
	public static String getHotspotDetailsUrl(Context context) {
		String url = AccuRoamPreferences.getString(context, "hotspot_details_url", null);
		if (url == null) {
			url = AccuRoamPreferences.getStringOrNull(context, "config_hotspot_details_server_url");
		}
		
		return url;
	}
	
	public static void setHotspotDetailsUrl(Context context, String url) {
		AccuRoamPreferences.setString(context, "hotspot_details_url", url);
	}
	
	public static void resetHotspotDetailsUrl(Context context) {
		// Copies the configured server URL over any override, so later lookups use the default
		// again.
		String url = AccuRoamPreferences.getStringOrNull(context, "config_hotspot_details_server_url"); 
		AccuRoamPreferences.setString(context, "hotspot_details_url", url);
	}
	
	/**
	 * Joins ids with a comma after each one, including the last. For example, {3, 7} gives "3,7,",
	 * while an empty set gives "".
	 */
	public static String joinIds(Set<Integer> intList) {
		String out = "";
		for (int i : intList) {
			out += Integer.toString(i);
			out += ",";
		}
		return out;
	}
	
	//Deleting box and associated entries
	public static void deleteClusterHotspots(Context context, int boxId) {
		HotspotDao hotspotDao = new HotspotDao(context);
		// The links of the box are read once and passed to both delete calls, because the link
		// rows themselves are deleted in between.
		List<IntPair> relationships = new HotspotBoxLinkDao(context).findByBoxId(boxId);
		hotspotDao.deleteHotspots(relationships);
		new HotspotBoxLinkDao(context).deleteByBoxId(boxId);
		new HotspotDetailsDao(context).deleteByHotspotIds(relationships);
	}
	
	private static void purgeSsidsForGeohash(SsidInfoDao ssidInfoDao, SsidBoxLinkDao linkDao, String geohash) {
		// Removes the SSIDs that only this geohash box referenced, then deletes all of the box's
		// links.
		List<KeyCount> entries = linkDao.findByGeohash(geohash);
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, entries.size() + " potentially purgeable SSIDs for geohash " + geohash);
		}
		
		int purged = 0;
		if (entries != null) {				
			for (KeyCount count : entries) {
				int ssidInfoId = count.getCount();
				// An SSID is deleted only when this box holds its last link, meaning a count of at
				// most 1. SSIDs still linked to other boxes stay, and only their link to this box
				// goes away below.
				int linkCount = linkDao.countBySsidInfoId(ssidInfoId); 
				if (linkCount <= 1) {
					int ii = ssidInfoDao.deleteBySsidId(ssidInfoId);
					if(ii>0) {purged++;}
					else {
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG, "Strange - delete returned 0 for ssid " + ssidInfoId);
						}	
					}
				}
			}
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, purged + " SSIDs actually purged");
		}
		
		//purge ssidbox_links
		linkDao.deleteByGeohash(geohash);
	}
	/**
	 * Resets the per-SSID EAP failure counters in the table and the global EAP pass and fail
	 * counts in preferences.
	 */
	public static void resetEapCounters(Context context) {
		if(AppLog.debugEnabled) {AppLog.logDebug(LOG_TAG, "Resetting all EAP counters");}
		SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
		
		ssidInfoDao.resetEapFailures();
		
		AccuRoamPreferences.resetEapFailCount(context);
		AccuRoamPreferences.resetEapPassCount(context);
		
	}
	
	private static void purgeClusterRecords(Context context) {
		// Clears all cluster entries, cluster boxes and transitory SSIDs at the start of a master
		// run. If AccuRoamPreferences is not initialized, a Wi-Fi profile scan is started at once
		// and eapCountersReset is set.
		ClusterBoxDao clusterBoxDao = new ClusterBoxDao(context);
		ClusterEntryDao clusterEntryDao = new ClusterEntryDao(context);
			
		clusterEntryDao.deleteAll();
		clusterBoxDao.deleteAll();
		
		SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
		ssidInfoDao.deleteTransitory();
		
		if (!AccuRoamPreferences.isInitialized()) {
			if(AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "purgeClusterRecords: Starting up WifiProfilesManagingWakefulService to handle Ssid list change.");
			WifiProfileManager manager = new WifiProfileManager(context);
			manager.scan(false);
			eapCountersReset = true;
		}
		
	}
	
	/**
     * Processes the master list from the server and calls the proper methods to sync the data
     * from the server, if the etag does not match or the etag is null.
     * @param context The context.
     * @param includeSsids Whether EAP counters are reset and the profiles service is started.
     * @param oldEtag Etag of the previously processed master list, or null.
     * @return true if every listed data type was synced without failure.
     */
    public static boolean processMasterList(Context context, boolean includeSsids, String oldEtag) {
		try {
	        // A null list means the master etag equals oldEtag. The run stops here, but the
	        // finally block still runs with whatever value eapCountersReset already holds.
	        List<SyncMetadata> metadataList = readMasterList(context, oldEtag);
	        
	        if (metadataList == null) {
	        	if(AppLog.infoEnabled)AppLog.logInfo(LOG_TAG, "Null master list read");
	        	return false;
	        }
	        
	        // Cluster data is dropped on every changed master list, so areas are downloaded again
	        // on demand afterwards.
	        purgeClusterRecords(context);
        	// Cleared at the start of the run. The flag is set again below only when ssid rows
        	// were imported, and then the finally block skips starting the profiles service.
        	eapCountersReset = false;
        	
        	//Clear EAP counters for the first run
        	if (includeSsids) {
        		resetEapCounters(context);
        	}
			
			new ArrayList<String>();
			
			//Create tracking lists for rule sets and region sets.
			//These lists are etag lists that come from the DB. By initting them here,
			//we only need to do the work once for each set before doing the master meta loop.
			//We make one pass through the entire set, and see what has changed and what has
			//been removed.
			SsidRoutingRuleSetDao dao = new SsidRoutingRuleSetDao(context);
			
			// Each stored rule set and region set gets a matching boolean, and every set listed in
			// the master list is marked. Sets still unmarked after the loop are no longer listed
			// and are deleted together with their rows.
			List<RuleRecord> routingList = dao.findAll();
			boolean[] checkRoutingList = new boolean[routingList == null ? 0 : routingList.size()];
			new ArrayList<String>();
			for (int qq = 0; qq < checkRoutingList.length; qq++) {
				checkRoutingList[qq] = false;
			}
	        
			RegionSetDao rdao = new RegionSetDao(context);
			
			List<SyncRecord> regionList = rdao.getAll();
			boolean[] checkRegionList = new boolean[regionList == null ? 0 : regionList.size()];
			new ArrayList<String>();
			for (int qq = 0; qq < checkRegionList.length; qq++) {
				checkRegionList[qq] = false;
			}
	        
	        // Each list entry adds one progress unit, and 100 extra units are reserved for the two
	        // large imports, seed and ssid_info. For example, 20 entries give ssidTotal 120.
	        int ssidTotal = metadataList.size() + 50 + 50;
			
			if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Beginning loop through master list with " + ssidTotal + " entries...");
			
			// Progress starts at 10 percent before the config file is read.
			broadcastResumeProgress(10);
	        
	        importConfig(context);
	        
	        int failCount = 0;
	        int ssidCount = 0;
	        boolean ssidInfoUpdated = false;
	        
	        for (SyncMetadata masterMetadata : metadataList) {
	        	ssidCount++;
	        	// progress runs from 10 to 100 percent over the list
	        	int progress = (int) ((double) ssidCount / ssidTotal * 90) + 10;
	        	// With ssidTotal 120, the first entry gives (int)(1.0 / 120 * 90) + 10 = 10 and
	        	// the sixtieth gives 45 + 10 = 55.
	        	broadcastResumeProgress(progress);
	        	
	        	// An entry whose datatype matches no branch, including help or eula with another
	        	// id, is passed over without counting as a failure.
	        	if (masterMetadata.getDatatype().equals("city")) {
	        		if(AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = city");
	        		if (!checkCityEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkCityEtags");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("country")) {
	        		if(AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = country");
	        		
	        		if (!checkCountryEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkCountryEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("seed")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = seed_hotspot");
	        		
	        		// The seed import reports its own progress between these two bounds while it
	        		// inserts blocks.
	        		if (!checkSeedEtag(context, masterMetadata, progress, 50 / ssidTotal + progress)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkSeedEtag");
	        			failCount++;
	        		}
	        		
	        		// The seed and ssid_info branches each advance the counter by 50, using up the
	        		// 100 units reserved in ssidTotal, so the bar can reach 100 percent.
	        		ssidCount += 50;
	        	}
	        	else if (masterMetadata.getDatatype().equals("seed_city")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = seed city");
	        			        		
	        		if (!checkSeedCityEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkSeedCityEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("venue_type")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = venue_type");
	        			        		
	        		if (!checkVenueTypeEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkVenueTypeEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("package_list")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = package_list");
	        			        		
	        		if (!checkPackageListEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkPackageListEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssid_info")) {
	        		// When the account is disabled, ssid_info is skipped without counting a
	        		// failure, and its tables and etag are left untouched.
	        		int accountState = AccuRoamPreferences.getInt(context,
	           				"account_disabled_actual_state", CallHome.AccountState.ENABLED.getCode());
	           		if (accountState == CallHome.AccountState.DISABLED.getCode()) {
	           			if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Account Disabled, Skipping checkSsidInfoEtag.");
	           			continue;
	           		}
	        		if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Datatype = ssid_info");
	        			        		
	        		SsidDao ssidDao = new SsidDao(context);
	        		// The ssid and ssid box tables are emptied every time this entry is handled,
	        		// even when the ssid_info etag has not changed.
	        		ssidDao.deleteAll();
	        		
	        		SsidBoxDao ssidBoxDao = new SsidBoxDao(context);
	        		ssidBoxDao.deleteAll();
	        		
	        		if (!checkSsidInfoEtag(context, masterMetadata, progress, 50 / ssidTotal + progress)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkSsidInfoEtag");
	        			failCount++;
	        		}
	        		ssidCount += 50;
	        		// This is set even if the import failed, and it gates the profile rescan after
	        		// the loop together with totalCount.
	        		ssidInfoUpdated = true;	        		
		        }
	        	else if (masterMetadata.getDatatype().equals("ssid")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = ssid - ignoring legacy");
	        	}
	        	else if (masterMetadata.getDatatype().equals("box")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = box - ignoring legacy");
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssidbox")) {
	        		//Legacy, ignored
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssid_info_box")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = ssid_info_box - ignoring legacy");
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssid_routing")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = ssid_routing");
	        			        		
	        		if (!checkSsidRoutingEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkSsidRoutingEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssid_handling")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = ssid_handling");
	        			        		
	        		if (!checkSsidHandlingEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkSsidHandlingEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("ssid_routing_rule")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = ssid_routing_rule");
	        		
	        		//For each rule set, we need to loop through our rule set list
	        		//and see if it exists already. If it does we check etag. If etag
	        		//is the same, do nothing and move to next rule set. If etag is different
	        		//or the id does not exist, we get the rule set. After this we need to
	        		//go through our whole list and see if anything has remained unchanged.
	        		//If it has not been updated, and it is not on the master list, delete it
	        		//with its rules.
	        		boolean found = false;
	        		// Looks for the stored rule set with this id. A matching set is marked as
	        		// still listed; it is re-imported only when its etag differs or is null, and
	        		// the loop stops after that import.
	        		for (int i = 0; i<checkRoutingList.length; i++) {
	        			RuleRecord rs = routingList.get(i);
	        			boolean resync = false;
	        			if (rs.getRuleId() == Integer.valueOf(masterMetadata.getId())) {
	        				checkRoutingList[i] = true;
	        				
	        				if (rs.getEtag() != null) {
	        					if (rs.getEtag().equals(masterMetadata.getEtag())) {
	    	        				if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "ETAG UNCHANGED: id="+rs.getRuleId());
	    	        				resync = false;
	    	        			}
	    	        			else {
	    	        				if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "ETAG CHANGED: id="+rs.getRuleId());
	    	        				resync = true;
	    	        			}	        					
	        				}
	        				else {
	        					if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ETAG NULL: id="+rs.getRuleId());
	        					resync = true;
	        				}
	        				found = true;
	        			}
	        			
	        			if (resync) {
	        				//update
	        				importRoutingRules(context, rs.getRuleId());
	        				break;
	        			}
	        		}
	        		
	        		// An id not found among the stored sets is imported as a new set.
	        		// importRoutingRules then creates its record.
	        		if (!found) {
	        			//add
	        			RuleRecord rs = new RuleRecord(masterMetadata);
	        			importRoutingRules(context, rs.getRuleId());
	        			if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "NEW rule set: id="+rs.getRuleId());
	        			
	        		}
	        		
	        	}
	        	else if (masterMetadata.getDatatype().equals("region")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = region");
	        		
	        		//For each region set, we need to loop through our region set list
	        		//and see if it exists already. If it does we check etag. If etag
	        		//is the same, do nothing and move to next region set. If etag is different
	        		//or the id does not exist, we get the region set. After this we need to
	        		//go through our whole list and see if anything has remained unchanged.
	        		//If it has not been updated, and it is not on the master list, delete it
	        		//with its regions.
	        		boolean found = false;
	        		boolean resync = false;
	        		for (int i = 0; i<checkRegionList.length; i++) {
	        			SyncRecord rs = regionList.get(i);
	        			// Region sets follow the same rules as rule sets, except that the loop
	        			// stops at the first match whether or not a resync is needed.
	        			if (rs.getRegionId() == Integer.valueOf(masterMetadata.getId())) {
	        				checkRegionList[i] = true;
	        				found = true;
	        				
	        				if (rs.getEtag() != null) {
	        					if (rs.getEtag().equals(masterMetadata.getEtag())) {
	    	        				if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "ETAG UNCHANGED: id="+rs.getRegionId());
	    	        				resync = false;
	    	        			}
	    	        			else {
	    	        				if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "ETAG CHANGED: id="+rs.getRegionId());
	    	        				resync = true;
	    	        			}	        					
	        				}
	        				else {
	        					if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ETAG NULL: id="+rs.getRegionId());
	        					resync = true;
	        				}
	        				
	        				break;
	        			}
	        		}
	        		
	        		// A found set with an unchanged etag leaves both resync and !found false, so
	        		// nothing is downloaded for it.
	        		if (resync) {
	        			//update
	        			importRegions(context, Integer.valueOf(masterMetadata.getId()));
	        		}
	        		else if (!found) {
	        			//add
	        			SyncRecord rs = new SyncRecord(masterMetadata);
	        			importRegions(context, rs.getRegionId());
	        			if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "NEW region set: id="+rs.getRegionId());
	        			
	        		}
	        		
	        	}
	        	else if (masterMetadata.getDatatype().equals("help") && masterMetadata.getId().equals("android")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = help");
	        			        		
	        		// Each help id has its own check: android uses checkHelpEtag, android_passport
	        		// uses checkPassportHelpEtag and android_passport_bundles uses
	        		// checkPassportBundleEtag.
	        		if (!checkHelpEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkHelpEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("help") && masterMetadata.getId().equals("android_passport")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = help_passport");
	        			        		
	        		if (!checkPassportHelpEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkPassportHelpEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("help") && masterMetadata.getId().equals("android_passport_bundles")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = help_passport_bundles");
	        			        		
	        		if (!checkPassportBundleEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkPassportBundleEtag");
	        			failCount++;
	        		}
	        	}
	        	else if (masterMetadata.getDatatype().equals("eula") && masterMetadata.getId().equals("android")) {
	        		if (AppLog.verboseEnabled) AppLog.logVerbose(LOG_TAG, "Datatype = eula");
	        			        		
	        		if (!checkEulaEtag(context, masterMetadata)) {
	        			if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Update failed in checkEULAEtag");
	        			failCount++;
	        		}
	        	}        	
	        }
	        if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finished loop through master list.");
	        
	        // totalCount is above 0 only when an ssid_info import stored rows during this process.
	        // The profile cache is then cleared and rescanned only if this run handled ssid_info.
	        if (totalCount > 0) {
	        	eapCountersReset = true;
	        	if (ssidInfoUpdated) {
	        		if(AppLog.debugEnabled) {ContextLog.logDebug(context, LOG_TAG, "Asking WifiProfilesManager to handle Ssid list change.");}
	        		WifiProfileManager manager = new WifiProfileManager(context);
	        		manager.clearCache();
	        		manager.scan(false);
	        	}
	        }

	    	//Now we need to process our lists and delete them from the database.
	    	for (int q = 0; q < checkRoutingList.length; q++) {
	    		// Sets never marked during the loop were missing from the master list. Their rows
	    		// and set records are deleted, even in a run that had failures.
	    		if (!checkRoutingList[q]) {
	    			// then do delete
	    			RuleRecord rs = routingList.get(q);
	    			int id = rs.getRuleId();
	    			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Rule Set REMOVED: id = " + id);
	    			RoutingRuleDao ruleDao = new RoutingRuleDao(context);
	    			ruleDao.deleteByRuleId(id);
	    			dao.deleteRuleSet(routingList.get(q));
	    		}
	    	}
	    	
	    	for (int q = 0; q < checkRegionList.length; q++) {
	    		if (!checkRegionList[q]) {
	    			// then do delete
	    			SyncRecord rs = regionList.get(q);
	    			int id = rs.getRegionId();
	    			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Region Set REMOVED: id = " + id);
	    			RegionDao regionDao = new RegionDao(context);
	    			regionDao.deleteById(id);
	    			rdao.delete(regionList.get(q));
	    		}
	    	}
	        

			//the initial data sync has been done
			AccuRoamPreferences.setInt(context, "first_master_work_done", 1);
	        
			// notify listeners that the master work is done
	        Intent finishedIntent = new Intent("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE");
	        // The done broadcast is sent whether or not any step failed. Listeners learn about
	        // failures only from the return value.
	        LocalBroadcastManager.getInstance(context).sendBroadcast(finishedIntent);
	        // If all lists are up to date, store the new etag and exit.
	        if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "failCount is " + failCount);
	        // Any failure leaves master_etag at its old value. The next run therefore finds a
	        // changed etag and checks every data type again.
	        if (failCount != 0) {
	        	return false;
	        }
	        EtagDao etagDao = new EtagDao(context);
	        etagDao.setEtag("master_etag", masterEtag);
	        return true;
		}
	    finally {
	    	// This runs on every exit, including the early null return and thrown exceptions. If
	    	// this run has not already triggered the profile work, it starts the profiles service
	    	// under a wake lock, and the lock is released if the start throws.
	    	if (includeSsids) {
		    	if (!eapCountersReset) {
		    		if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Starting up WifiProfilesManagingWakefulService and not done previously and eap counters reset");
		    		try {
		    			WakefulIntentService.acquireLock(context, WifiProfilesManagingWakefulService.class);
		    			context.startService(new Intent(context, WifiProfilesManagingWakefulService.class));
		    		}
		    		catch (Exception e) {
		    			if(AppLog.errorEnabled)AppLog.logError(LOG_TAG, "Exception: ", e);
		    			WakefulIntentService.releaseLock(context, WifiProfilesManagingWakefulService.class);
		    		}
		    	}
		    	else {
		    		if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "No need to do WifiProfilesManagingWakefulService - previously done");
		    	}
	    	}
	    	if (AppLog.debugEnabled) ContextLog.logDebug(context, LOG_TAG, "Master work is done");
	    }
    }
    
    /**
     * Trims the hotspot table below 100000 rows by repeatedly taking the oldest box that has an
     * etag, clearing that etag and deleting the box's hotspots, links and details. The count is
     * checked again after each box.
     */
    public static void reduceHotspotsTable(Context context) {
		HotspotDao hotspotDao = new HotspotDao(context);
		
		while (hotspotDao.countEntries() > 100000L) {		
			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "There are " + Integer.toString((int)hotspotDao.countEntries()) + " hotspots in the db. Must reduce.");
			
			//get oldest
			BoxDao boxDao = new BoxDao(context);
			GeohashBox oldest = boxDao.getOldestBoxWithEtag();
			
			//clear etag first, then delete the box's hotspots
			boxDao.clearEtag(oldest);
			deleteClusterHotspots(context, oldest.getBoxId());
		}
	}
    
	/**
	 * Deletes the oldest cluster areas one at a time, entries first and then the box row, until at
	 * most 100000 entries remain. It then purges stale transitory SSIDs.
	 */
	public static void reduceClustersTable(Context context) {
		ClusterBoxDao clusterBoxDao = new ClusterBoxDao(context);
		ClusterEntryDao clusterEntryDao = new ClusterEntryDao(context);
		
		while (clusterEntryDao.countEntries() > 100000L) {		
			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "There are " + Integer.toString((int)clusterEntryDao.countEntries()) + " clusters/hotspots in the db. Must reduce.");
			
			//get oldest
			GeohashEntry oldest = clusterBoxDao.getOldest();			
			clusterEntryDao.deleteByGeohash(oldest.getGeohash());
			clusterBoxDao.delete(oldest);
		}		

        if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Finally we have " + Integer.toString((int)clusterEntryDao.countEntries()) + " clusters/hotspots in the db.");
		
        SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
		// This runs on every call, even when no area was removed, so stale transitory rows are
		// also cleared after small downloads.
		int delCount = ssidInfoDao.deleteStaleTransitory();
		if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "Purged " + delCount + " ssids.");
	}
    
    /**
     * Trims ssid_info to at most 100000 rows by taking the oldest SSID box with an etag, clearing
     * the etag and purging the SSIDs only that geohash referenced.
     */
    public static void reduceSsidInfoTable(Context context) {
		SsidInfoDao dao = new SsidInfoDao(context);
		SsidInfoBoxDao sibDao = new SsidInfoBoxDao(context);
		SsidBoxLinkDao linkDao = new SsidBoxLinkDao(context);
		
		while (dao.count2() > 100000L) {		
			if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "There are " +Integer.toString((int)dao.count2()) + " ssidInfos in the db" );
							
			//get oldest
			GeohashEntry2 geoEntry = sibDao.findOldestWithEtag();
			// The loop stops when no box with an etag is left, even if the count is still above
			// the limit. SSIDs that have no such box are never removed here.
			if (geoEntry == null) break;
			sibDao.clearEtag(geoEntry);
			purgeSsidsForGeohash(dao, linkDao, geoEntry.getGeohash());			
		}
		if (AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "After (possible) reduction, there are " +Integer.toString((int)dao.count2()) + " ssidInfos in the db" );
	}

    /**
     * Like each check method below, this compares the stored etag with the master entry and
     * imports only when they differ or none is stored. It returns false only when the import
     * throws, and the master loop counts that as a failure. The import writes the new etag itself.
     */
    public static boolean checkSsidRoutingEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("ssid_routing_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_routing_etag has changed. Will request new list from server.");
               try {
               	importSsidRouting(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_routing file: " + e.getMessage());
           		return false;
               }

            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_routing_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_routing_etag is null. Will request new list from server.");
           try {
        	   importSsidRouting(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_routing file: " + e.getMessage());
       		return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for ssid_handling; importSsidHandling saves ssid_handling_etag when it
     * succeeds.
     */
    public static boolean checkSsidHandlingEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("ssid_handling_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_handling_etag has changed. Will request new list from server.");
               try {
            	   importSsidHandling(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_handling file: " + e.getMessage());
           		return false;
               }

            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_handling_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_handling_etag is null. Will request new list from server.");
           try {
        	   importSsidHandling(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_handling file: " + e.getMessage());
           	return false;
           }
        }
    	return true;
    }
    
    /**
     * Same pattern for the country list; importCountries also broadcasts the list change.
     */
    public static boolean checkCountryEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("country_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "country_etag has changed. Will request new list from server.");
               try {
            	   importCountries(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing country file: " + e.getMessage());
           		return false;
               }

            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "country_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "country_etag is null. Will request new list from server.");
           try {
        	   importCountries(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing country file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for venue types; importVenueTypes saves venuetype_etag.
     */
    public static boolean checkVenueTypeEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("venuetype_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "venuetype_etag has changed. Will request new list from server.");
               try {
            	   importVenueTypes(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing venue_type file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "venuetype_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "venuetype_etag is null. Will request new list from server.");
           try {
        	   importVenueTypes(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing venue_type file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for the package list; importPackageList saves package_list_etag.
     */
    public static boolean checkPackageListEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("package_list_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "package_list_etag has changed. Will request new list from server.");
               try {
            	   importPackageList(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing package_list file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "package_list_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "package_list_etag is null. Will request new list from server.");
           try {
        	   importPackageList(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing package_list file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for the full SSID list. The progress bounds pass through to importSsidInfo, and
     * a failure also prints the stack trace.
     */
    public static boolean checkSsidInfoEtag(Context context, SyncMetadata metadata, int progressStartPercent, int progressEndPercent) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("ssid_info_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.debugEnabled) {ContextLog.logDebug(context, LOG_TAG, "ssid_info_etag has changed. Will request new list from server.");}
               try {
            	   importSsidInfo(context, progressStartPercent, progressEndPercent);
               } catch (Exception e) {
            	   e.printStackTrace();
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_info file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_info_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "ssid_info_etag is null. Will request new list from server.");
           try {
        	   importSsidInfo(context, progressStartPercent, progressEndPercent);
           } catch (Exception e) {
        	   e.printStackTrace();
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing ssid_info file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for seed cities, stored under seedcity_etag.
     */
    public static boolean checkSeedCityEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("seedcity_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seedcity_etag has changed. Will request new list from server.");
               try {
            	   importSeedCities(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing seed_city file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seedcity_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seedcity_etag is null. Will request new list from server.");
           try {
        	   importSeedCities(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing seed_city file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for seed hotspots. The progress bounds pass through to importSeedHotspots.
     */
    public static boolean checkSeedEtag(Context context, SyncMetadata metadata, int progressStartPercent, int progressEndPercent) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("seed_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seed_etag has changed. Will request new list from server.");
               try {
            	   importSeedHotspots(context, progressStartPercent, progressEndPercent);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing seed file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seed_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "seed_etag is null. Will request new list from server.");
           try {
           		importSeedHotspots(context, progressStartPercent, progressEndPercent);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing seed file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for the android help archive. downloadHelpArchive does not write help_etag
     * itself.
     */
    public static boolean checkHelpEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("help_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag has changed. Will request new list from server.");
               try {
            	   downloadHelpArchive(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing help file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag is null. Will request new list from server.");
           try {
        	   downloadHelpArchive(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing help file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Compares against help_etag, the same key checkHelpEtag reads. downloadPassportHelpArchive
     * then writes the master entry's etag under that key.
     */
    public static boolean checkPassportHelpEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("help_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag has changed. Will request new list from server.");
               try {
            	   downloadPassportHelpArchive(context, metadata.getEtag());
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing help file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "help_etag is null. Will request new list from server.");
           try {
        	   downloadPassportHelpArchive(context, metadata.getEtag());
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing help file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for the passport bundles archive. downloadPassportBundlesArchive saves
     * passport_bundle_etag.
     */
    public static boolean checkPassportBundleEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("passport_bundle_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "passport_bundle_etag has changed. Will request new list from server.");
               try {
            	   downloadPassportBundlesArchive(context, metadata.getEtag());
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing passport_bundle_etag file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "passport_bundle_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "passport_bundle_etag is null. Will request new list from server.");
           try {
        	   downloadPassportBundlesArchive(context, metadata.getEtag());
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing passport_bundle_etag file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Same pattern for the EULA archive. downloadEulaArchive does not write eula_etag itself.
     */
    public static boolean checkEulaEtag(Context context, SyncMetadata metadata) {
    	EtagDao etagDao = new EtagDao(context);
    	
    	String currentEtag = etagDao.getEtag("eula_etag");
    	if (currentEtag != null) {
            if (!currentEtag.equals(metadata.getEtag())) {
            	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "eula_etag has changed. Will request new list from server.");
               try {
            	   downloadEulaArchive(context);
               } catch (Exception e) {
               	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing eula file: " + e.getMessage());
           		return false;
               }
            }
            else if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "eula_etag has not changed.");
        } else {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "eula_etag is null. Will request new list from server.");
           try {
        	   downloadEulaArchive(context);
           } catch (Exception e) {
           	if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error downloading or parsing eula file: " + e.getMessage());
           	return false;
           }
        }
    	
    	return true;
    }
    
    /**
     * Finds the country whose id matches the entry and, when its stored city etag differs, deletes
     * that country's cities and clears the etag. A null city etag or no matching country counts as
     * success. No cities are downloaded here.
     */
    public static boolean checkCityEtag(Context context, SyncMetadata metadata) {    	
    	CountryDao countryDao = new CountryDao(context);
    	List<CountryEntry> countries = countryDao.getCountries();
    	boolean success = true;
    	for (int i = 0;i < countries.size();i++) {
    		CountryEntry country = countries.get(i);
    		// The id is parsed on each iteration; a non-numeric id throws NumberFormatException
    		// out of this method.
    		if (country.getCountryId() == Integer.valueOf(metadata.getId())) {
	    		String thisEtag = country.getCityEtag();
	    		if (thisEtag != null) {
	    			if (!thisEtag.equals(metadata.getEtag())) {
	    				ContextLog.logInfo(context, LOG_TAG, country.getName() + " etag has changed. Will delete it's cities and set it's etag to null.");
	    				try {
	    					CityDao cityDao = new CityDao(context);
	    					cityDao.deleteByCountryId(country.getCountryId());
	    					countryDao.clearEtag(country);    					
	    				}
		    			catch (Exception e) {
		    				if(AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Error  deleting cities for " + country.getName() + ", id:"+country.getCountryId()+", etag:"+country.getCityEtag());
		    				success = false;
		    			}
	    			}
	    		}
    		}
    	}    	
    	
    	return success;
    }
        
	/**
	 * Opens the URL through openGzipStream and keeps the unstable-connection flag up to date. A
	 * successful open clears the flag. UnknownHostException sets the flag and makes the method
	 * return null, and any other I/O error is rethrown without a declaration.
	 */
	public static InputStream openDataStream(Context context, String url) {
        try {
        	if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Requesting " + url);
            URL uu = new URL(url);
            try {
            	InputStream in = openGzipStream(context, uu);
            	clearUnstableConnection(context);
            	return in;
            }
            catch (UnknownHostException e) {
        		if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Caught UnknownHostException - try to reset connection");
        		notifyUnstableConnection(context, SettingsDefaults.DEFAULT_LEVEL);
        		// null is returned only for an unknown host; every other failure leaves the method
        		// as an exception.
        		return null;
            }
            catch (Exception e) {
            	// Precise rethrow lets this compile as IOException, which the outer catch then
            	// passes on undeclared. Runtime exceptions go straight through.
            	throw e; 
            }
        } catch (IOException e) {
        	// I/O errors reach the caller without being declared
        	throw sneakyThrow(e);
        }
	}
	
	/**
	 * Broadcasts only on the change from stable to unstable. The preference flag stops repeated
	 * broadcasts until clearUnstableConnection resets it.
	 */
	public static void notifyUnstableConnection(Context context, int level) {
		if (!AccuRoamPreferences.getBooleanPreference(context, "have_unstable_connection")) {
			AccuRoamPreferences.setBoolean(context, "have_unstable_connection", true);
            if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "notifyUnstableConnection - need to broadcast");
			Intent intent = new Intent(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION");
			intent.putExtra(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION_STATE", level);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		else {
			if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "notifyUnstableConnection - already had broadcast this");
		}
	}
	
	public static void clearUnstableConnection(Context context) {
		// Broadcasts UNSET_LEVEL only when the flag was set, so a run of successful requests sends
		// one broadcast at most.
		if (AccuRoamPreferences.getBooleanPreference(context, "have_unstable_connection")) {
			AccuRoamPreferences.setBoolean(context, "have_unstable_connection", false);
            if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "clearUnstableConnection - need to broadcast");
			Intent intent = new Intent(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION");
			intent.putExtra(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION_STATE", SettingsDefaults.UNSET_LEVEL);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		else {
			if(AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "clearUnstableConnection - already had broadcast this");
		}
	}
        
    /**
     * Asks for gzip transfer encoding with caching turned off. It wraps the body in
     * GZIPInputStream only when the server says the body is gzip, so callers always read plain
     * bytes.
     */
    private static InputStream openGzipStream(Context context, URL url) throws IOException {
        InputStream in;
        String contentEncoding = null;
        
        String protocol = url.getProtocol();
        
        if (protocol.equals("https")) {
        	HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            in = new BufferedInputStream(conn.getInputStream());
            // The header is read after getInputStream, when the response has been received.
            contentEncoding = conn.getHeaderField("Content-Encoding");
        }
        else {
        	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            in = new BufferedInputStream(conn.getInputStream());
            contentEncoding = conn.getHeaderField("Content-Encoding");
        }
        
        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
        	if(AppLog.infoEnabled) AppLog.logInfo(LOG_TAG, "File was zipped. Unzipping...");
            return new GZIPInputStream(in);
        } else {
            return in;
        }
    }
    
    public static void downloadHelpArchive(Context context)throws IOException, CloneNotSupportedException, ArchiveException {    
        // Downloads help/android.tar.gz into a temporary file in the cache directory, then unpacks
        // it into the app's help directory. help_url is set to the parent of the first extracted
        // entry.
        File tempHelpFile = File.createTempFile("help", "tar", context.getCacheDir());    
        // The archive file is itself gzip. It is decompressed here in addition to any transfer
        // gzip that openGzipStream already removed.
        InputStream is = openDataStream(context, getBaseUrl(context) + "help/android.tar.gz");
        is = new GZIPInputStream(is);
        OutputStream os = new FileOutputStream(tempHelpFile, false);
        
        byte[] blk = new byte[1024];
        int len;
        while ((len = is.read(blk)) != -1) {
            os.write(blk, 0, len);
        }
        
        // Nothing is stored when the archive is empty, so help_url keeps its previous value.
        List<File> untarredHelpFiles = untarArchive(tempHelpFile, context.getDir("help", 0));
        if (!untarredHelpFiles.isEmpty()) {
            AccuRoamPreferences.setString(context, "help_url",
                    untarredHelpFiles.get(0).getParentFile().getAbsolutePath());
        }
    }
    
    /**
     * Same download and unpack as downloadHelpArchive, for the passport help archive. It also
     * stores the master entry's etag under help_etag, and a failed write raises an exception.
     */
    public static void downloadPassportHelpArchive(Context context, String help_etag) throws Exception {
		String baseUrl = getBaseUrl(context);
		
        File tempHelpFile = File.createTempFile("help", "tar", context.getCacheDir());    
        InputStream is = openDataStream(context, baseUrl + "help/android_passport.tar.gz");
        is = new GZIPInputStream(is);
        OutputStream os = new FileOutputStream(tempHelpFile, false);
        
        byte[] blk = new byte[1024];
        int len;
        while ((len = is.read(blk)) != -1) {
            os.write(blk, 0, len);
        }
        
        List<File> untarredHelpFiles = untarArchive(tempHelpFile, context.getDir("help", 0));
        if (!untarredHelpFiles.isEmpty()) {
            AccuRoamPreferences.setString(context, "help_url", untarredHelpFiles.get(0).getParentFile().getAbsolutePath());
        }
		
		EtagDao etagDao = new EtagDao(context);
		if (etagDao.setEtag("help_etag", help_etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
    }
    
    /**
     * Unpacks the passport bundles archive into its own app directory and sets
     * passport_bundles_url. It stores the etag under passport_bundle_etag and throws if nothing
     * was written.
     */
    public static void downloadPassportBundlesArchive(Context context, String etag) throws Exception {
		String baseUrl = getBaseUrl(context);

        File tempBundlesFile = File.createTempFile("passport_bunldes", "tar", context.getCacheDir());    
        InputStream is = openDataStream(context, baseUrl + "help/android_passport_bundles.tar.gz");
        is = new GZIPInputStream(is);
        OutputStream os = new FileOutputStream(tempBundlesFile, false);
        
        byte[] blk = new byte[1024];
        int len;
        while ((len = is.read(blk)) != -1) {
            os.write(blk, 0, len);
        }
        
        List<File> untarredHelpFiles = untarArchive(tempBundlesFile, context.getDir("passport_bunldes", 0));
        if (!untarredHelpFiles.isEmpty()) {
            AccuRoamPreferences.setString(context, "passport_bundles_url", untarredHelpFiles.get(0).getParentFile().getAbsolutePath());
        }
		
		EtagDao etagDao = new EtagDao(context);
		if (etagDao.setEtag("passport_bundle_etag", etag) < 1) {
			throw new Exception("somehow Etag was not set");
		}
    }
    
    public static void downloadEulaArchive(Context context)throws IOException, CloneNotSupportedException, ArchiveException {    
        // Same download and unpack for eula/android.tar.gz into the eula directory. eula_url is
        // set from the first extracted entry.
        File tempEulaFile = File.createTempFile("eula", "tar", context.getCacheDir());    
        InputStream is = openDataStream(context, getBaseUrl(context) + "eula/android.tar.gz");
        is = new GZIPInputStream(is);
        OutputStream os = new FileOutputStream(tempEulaFile, false);
        
        byte[] blk = new byte[1024];
        int len;
        while ((len = is.read(blk)) != -1) {
            os.write(blk, 0, len);
        }
    	List<File> untarredEulaFiles = untarArchive(tempEulaFile, context.getDir("eula", 0));
  		if (!untarredEulaFiles.isEmpty()) {
  			AccuRoamPreferences.setString(context, "eula_url", untarredEulaFiles.get(0).getParentFile().getAbsolutePath());
  		}
    }
    
    /**
     * Untars an archive into the passed-in directory.
     * @param file The .tar file.
     * @param directory The directory to untar it to.
     * @throws IOException Error opening or closing files.
     * @return A {@code List<File>} representing all files and directories extracted.
     */
    private static List<File> untarArchive(File file, File directory)
            throws IOException, CloneNotSupportedException, ArchiveException {

        if (AppLog.infoEnabled) {
            AppLog.logInfo(LOG_TAG, String.format("Untaring %s to dir %s.", file.getAbsolutePath(),
                    directory.getAbsolutePath()));
        }

        List<File> untaredFiles = new LinkedList<File>();
        // Canonical paths resolve ".." and links, so each entry's target can be compared with the
        // directory it must stay in.
        final String directoryPath = directory.getCanonicalPath();
        final InputStream is = new FileInputStream(file);
        final TarArchiveInputStream tis = (TarArchiveInputStream) new ArchiveStreamFactory()
                .createArchiveInputStream("tar", is);
        TarArchiveEntry entry;
        while ((entry = (TarArchiveEntry) tis.getNextEntry()) != null) {
            final File target = new File(directory, entry.getName());
            final String targetPath = target.getCanonicalPath();
            // An entry such as "../other.txt" resolves outside the directory and stops the whole
            // extraction with an IOException. Entries extracted before it remain on disk.
            if (!targetPath.equals(directoryPath)
                    && !targetPath.startsWith(directoryPath + File.separator)) {
                tis.close();
                throw new IOException(String.format(
                        "Entry %s is outside of directory %s.", entry.getName(), directoryPath));
            }
            if (entry.isDirectory()) {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(LOG_TAG, String.format("Attempting to write output directory %s.", target
                            .getAbsolutePath()));
                }
                if (!target.exists()) {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(LOG_TAG, String.format("Attempting to create output directory %s.",
                                target.getAbsolutePath()));
                    }
                    // A directory that cannot be created throws IllegalStateException, which is
                    // unchecked. It escapes the check methods' catch of Exception just the same.
                    if (!target.mkdirs()) {
                        throw new IllegalStateException(String.format(
                                "Couldn't create directory %s.", target.getAbsolutePath()));
                    }
                }
            } else {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(LOG_TAG,
                            String.format("Creating output file %s.", target.getAbsolutePath()));
                }
                final OutputStream out = new FileOutputStream(target);
                // For a file entry, the tar stream yields only that entry's bytes, so copy stops
                // at the entry's end.
                IOUtils.copy(tis, out);
                out.close();
            }
            // Directories are added too, so the first element may be a directory. Callers use its
            // parent path either way.
            untaredFiles.add(target);
        }
        tis.close();
        return untaredFiles;
    }
    
    /**
     * Uses the context held by AccuRoamPreferences rather than a passed one, so it can be called
     * from imports that receive only percent bounds.
     */
    private static void broadcastResumeProgress(int progress) {
    	Intent progressIntent = new Intent("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE");
        progressIntent.putExtra("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_PERCENT", progress);
        LocalBroadcastManager.getInstance(AccuRoamPreferences.getContext()).sendBroadcast(progressIntent);
    }
    
    public static String getBaseUrl(Context context) {
		// A trailing slash is added if the stored base URL lacks one, so paths such as "city/12"
		// join directly. For example, a stored "x/data" becomes "x/data/".
		String baseUrl = AccuRoamPreferences.getStringOrNull(context, "base_url");
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
		
		return baseUrl;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the original exception
        // object is thrown. The RuntimeException return type is never produced; it only lets
        // callers write throw sneakyThrow(e), which the compiler treats as ending the branch.
        throw (T) thrown;
    }

}
