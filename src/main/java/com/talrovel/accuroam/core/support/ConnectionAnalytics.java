/*
 * Records Wi-Fi analytics on the device. It checks stored nearby hotspots against a scan to mark
 * which were seen, and it stores one record per connection attempt. Both paths use the last
 * network location fix, which is null without location permission. finaliseConnection takes the
 * live connection info on success, or the saved "currently associating" preferences on failure. It
 * skips a repeat of the previous record, trims the queue, stores through storeAnalytics, then
 * clears the association state. storeAnalytics calls uploadIfEnough, which uploads through
 * AnalyticsApi only once enough unsent records have built up.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.ConnectionAttemptDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.ScanRecord;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationFix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionAnalytics {
	final private static String TAG = AccuRoamPreferences.getTag(ConnectionAnalytics.class);

	/**
	 * Returns the last cached fix from the network provider, or null when permission is missing or
	 * no fix is cached, so callers must handle null.
	 */
	private static Location getLastLocation(Context context) {
		if (WifiUtils.hasLocationPermission(context)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    	return locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		}
		else return null;
	}
	
	/**
	 * For each stored hotspot within range of the current fix, this records that it was tested
	 * here and now. When the hotspot's SSID appears in the scan, it also records that it was seen.
	 * All updated entries are written back in one insertAll. It returns without any work when the
	 * fix is missing, too old or too coarse.
	 */
	public static void lookForMissingSsids(Context context, List<ScanResult> wifiList) {
		Location location = getLastLocation(context);
		if (location == null) return;
		double myLatitude = location.getLatitude();
		double myLongitude = location.getLongitude();
		int locationTolerance = AccuRoamPreferences.requireInt(context,"analytics_hotspot_locations_min_location_accuracy");
		int maxLocationAge = AccuRoamPreferences.requireInt(context, "analytics_hotspot_locations_max_location_age");
		int discoverySearchRange = AccuRoamPreferences.requireInt(context, "analytics_hotspot_locations_min_range");
		long when = new Date().getTime();
		// first check that the location update isn't too old
		long locationAge = (when-location.getTime())/1000;
		if (locationAge > maxLocationAge) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "lookForMissingSSIDs - location too old :" + locationAge + ">" + maxLocationAge);
			return;
		}
		else if (location.hasAccuracy() && location.getAccuracy() > locationTolerance) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "lookForMissingSSIDs - accuracy too vague :" + location.getAccuracy() + ">" + locationTolerance);
			return;
		}
		else {
			// Quotes are stripped so that scan SSIDs can match the stored SSID strings.
			Set<String> scannedSsids = new HashSet<String>();

			for (ScanResult scanResult : wifiList) {
				scannedSsids.add(com.talrovel.client.ptesting.WifiUtils.stripQuotes(scanResult.SSID));
			}

			ClusterEntryDao db = new ClusterEntryDao(context);
			SsidInfoDao ssidDb = new SsidInfoDao(context);
			// Candidates are filtered again below by haversine distance, and that comparison
			// treats the range setting as kilometres.
			List<ClusterEntry> candidateEntries = db.searchNear(new LatLng2(myLatitude,myLongitude),0,0,discoverySearchRange,0, true);
			List<ClusterEntry> findings = new ArrayList<>();
			for (ClusterEntry entry: candidateEntries) {
				if (LocationFix.haversineKm(entry.getLatitude(), entry.getLongitude(), myLatitude, myLongitude) > discoverySearchRange)
					continue;
				if (AppLog.debugEnabled) AppLog.logDebug(TAG, "lookForMissingSSIDs - testing hotspot " + entry);

				SsidSetting settings = ssidDb.getBySsidId(entry.getSsidId());
				if (settings==null) {
					// cannot do much - we do not even know what this SSID is
					continue;
				}
				if (scannedSsids.contains(settings.getSsid())) {
					if (AppLog.debugEnabled) AppLog.logDebug(TAG, "lookForMissingSSIDs - found in scan list");
					// The seen fields change only when the SSID was found in the scan, while the
					// tested fields below are set on every entry within range.
					entry.setWhenSeen(when);
					entry.setSeenAtLong(myLongitude);
					entry.setSeenAtLat(myLatitude);
				}
				// update the database with the latest information
				entry.setWhenTested(when);
				entry.setTestedAtLat(myLatitude);
				entry.setTestedAtLong(myLongitude);
				// A fix without accuracy reports 0.0 here, so the stored tested accuracy is 0.
				entry.setTestedAccuracy(Math.round(location.getAccuracy()));
				findings.add(entry);
			}
			if (!findings.isEmpty())
				db.insertAll(findings);
		}
	}

	/**
	 * marks as connected if it was either connected without WiSPr or with it
	 */
	private static boolean isSuccessful(WisprResult result) {
		return result==WisprResult.SUCCESS_WITHOUT_WISPR || result==WisprResult.SUCCESS_WITH_WISPR;
	}

	/**
	 * Both kinds of success count as equal, so a switch between with and without WISPr still
	 * counts as a repeat; any other results must match exactly.
	 */
	private static boolean isSameResult(WisprResult one, WisprResult two) {
		if (isSuccessful(one) && isSuccessful(two)) return true; // success is success
		return one == two;
	}

	public static void finaliseConnection (final Context context, String ssid, final WisprResult result) {

		if (AppLog.debugEnabled) AppLog.logDebug(TAG,"finaliseWiFiConnectionAnalytics with result " + result);
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// the assumption here is that ssid is actually what we wanted to connect to
		WifiInfo info = null;
		boolean wasConnected = isSuccessful(result);
		String bssid = "";
		// On success the bssid comes from the live connection. If getConnectionInfo throws or
		// returns null, bssid stays empty.
		if (wasConnected) {
			try {
				info = wifiManager.getConnectionInfo();
			} catch (Exception e) {
				if (AppLog.debugEnabled) AppLog.logWarn(TAG, "Exception in getHotSpotAndInitialize", e);
			}
			if (info != null) {
				bssid = info.getBSSID();
			}
		}
		else {
			// otherwise we just don't know what the bssid is
			bssid = AccuRoamPreferences.getCurrentlyAssociatingBssid(context);
		}
		ConnectionAttemptDao dao = new ConnectionAttemptDao(context);
		// Only the single most recent stored record is compared. The same bssid with an equivalent
		// result means no new record, and the association state is not cleared on that return.
		List<ScanRecord> mostRecent = dao.getMeasurements(false,1);
		if (mostRecent != null && mostRecent.size()>0) {
			ScanRecord previous = mostRecent.get(0);
			if (previous.getBssid().equals(bssid) && isSameResult(previous.getResult(),result)) {
				if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Same as most recent connection so don't store this");
				return;
			}
		}
		int maxUploadQueueSize;
		// Without a configured cache size, requireInt throws and the attempt is dropped, again
		// leaving the association state uncleared.
		try {
			maxUploadQueueSize = AccuRoamPreferences.requireInt(context, "analytics_connection_attempts_cache_size");
		}
		catch (RuntimeException e) {
			if (AppLog.errorEnabled) AppLog.logError(TAG, "Cache size not set - something funny here, but not storing the analytics");
			return;
		}
		int notUploaded =  dao.countNotUploaded();
		// When the unsent count reaches the limit, purgeOldMeasurements is called with that size
		// before this record is inserted.
		if (notUploaded>= maxUploadQueueSize) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Too many attempts stored already - remove some old ones");
			dao.purgeOldMeasurements(maxUploadQueueSize);
		}

		long stopTime = new Date().getTime();
		// On success with connection info, start equals stop, so the duration is zero. Start
		// becomes 0 when info is null, and takes the stored start time on failure.
		long startTime = stopTime;
		double rssi = 0;
		int linkSpeed = 0;
		int frequency = 0;
		boolean hidden = false;
		String capabilities = "";
		if (wasConnected) {
			if (info != null) {
				rssi = info.getRssi();
				linkSpeed = info.getLinkSpeed();
				// getFrequency needs Lollipop or later, so older devices record frequency 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					frequency = info.getFrequency();
				}
				hidden = info.getHiddenSSID();

				capabilities = WifiUtils.getCapabilitiesForBssid(wifiManager, context, bssid);
			}
			else {
				// no connection info available, so nothing is known about the connection
				ssid = "";
				startTime = 0;
			}
		}
		else {
			// we have to use the ones we attempted to connect to
			ssid = AccuRoamPreferences.getCurrentlyAssociatingSsid(context);
			startTime = AccuRoamPreferences.getCurrentlyAssociatingStarttime(context);
			rssi = AccuRoamPreferences.getCurrentlyAssociatingRssi(context);
			linkSpeed = AccuRoamPreferences.getCurrentlyAssociatingLinkSpeed(context);
			frequency = AccuRoamPreferences.getCurrentlyAssociatingFrequency(context);
			hidden = AccuRoamPreferences.isCurrentlyAssociatingHidden(context);
			capabilities = AccuRoamPreferences.getCurrentlyAssociatingCapabilities(context);
		}

		// A record with no fix carries latitude and longitude 0 and accuracy 0.
		double latitude = 0;
		double longitude = 0;
		double accuracy = 0;
		Location location = getLastLocation(context);
		if (location!=null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			accuracy = location.getAccuracy();
		}
		// Failures while storing or uploading are swallowed, so the association state is still
		// cleared below.
		try {
			storeAnalytics(context, dao, startTime, stopTime, ssid, bssid, rssi, latitude, longitude, accuracy, linkSpeed, frequency, hidden, capabilities, result);
		}
		catch (Exception e) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG,"Ignoring exception on saving analytics");
		}
		// Reached on every path that got past the duplicate and cache size checks, whether or not
		// storing succeeded.
		AccuRoamPreferences.clearAssociationState(context);
	}

	/**
	 * Builds a ScanRecord from the given values, inserts it, then may trigger an upload.
	 * Exceptions from insert propagate to the caller.
	 */
	public static void storeAnalytics(Context context, ConnectionAttemptDao dao, long startTime, long stopTime, String ssid, String bssid, double rssi, double latitude, double longitude, double accuracy, int linkSpeed, int frequency, boolean hidden, String capabilities, WisprResult result) {
		ScanRecord record = new ScanRecord();
		record.setStartTimestamp(startTime);
		record.setStopTimestamp(stopTime);
		record.setSsid(ssid);
		record.setBssid(bssid);
		record.setRssi(rssi);
		record.setLatitude(latitude);
		record.setLongitude(longitude);
		record.setAccuracy(accuracy);
		record.setLinkSpeed(linkSpeed);
		record.setFrequency(frequency);
		record.setHidden(hidden);
		record.setCapabilities(capabilities);
		record.setResult(result);
		dao.insert(record);
		uploadIfEnough(context);

	}

	/**
	 * Opens its own dao and counts unsent records. With the default threshold of 2, one unsent
	 * record gives 1 < 2 and returns, while two trigger uploadAnalytics(2). Upload exceptions are
	 * logged, not rethrown.
	 */
	private static void uploadIfEnough(Context context) {
		ConnectionAttemptDao dao = new ConnectionAttemptDao(context);
		int notUploaded =  dao.countNotUploaded();
		// we only want to upload if we have reached a threshold
		int requiredBeforeUpload = AccuRoamPreferences.getInt(context, "analytics_connection_attempt_min_upload_size", 2);
		if (notUploaded<requiredBeforeUpload) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG,"Too few to bother with upload. not_upload: " + notUploaded + " min_upload: " + requiredBeforeUpload);
			return;
		}
		try {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG,"Uploading analytics");
			AnalyticsApi api = new AnalyticsApi(context);
			api.uploadAnalytics(2);
		}
		catch (Exception e) {
			if (AppLog.errorEnabled) AppLog.logError(TAG,"Exception in uploadResults",e);
		}
	}

	/**
	 * Uploads with argument 16, skips the threshold check, and lets exceptions reach the caller.
	 */
	public static void uploadAll(Context context) {
		AnalyticsApi api = new AnalyticsApi(context);
		api.uploadAnalytics(16);
	}

}
