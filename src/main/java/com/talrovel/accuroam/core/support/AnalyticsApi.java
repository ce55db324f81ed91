/*
 * Collects hotspot measurements, connection attempts, hotspot locations, ratings and user feedback
 * from local DAOs, then posts them as gzip-compressed JSON to URLs held in AccuRoamPreferences.
 * The flow runs from uploadAnalytics through a background task that first calls
 * refreshConfiguration and then uploadPendingData. A bit mask picks which data sets are sent.
 * Every JSON response passes through uploadJson, and a "getConfiguration" object in it is applied
 * by handleConfigResponse, which rewrites the stored upload URLs, sizes and refresh timing. Once a
 * set is uploaded, its records are marked uploaded and trimmed. Device info and API credentials
 * built in initialize are attached to each request.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.ConnectionAttemptDao;
import com.talrovel.accuroam.core.dao.FeedbackDao;
import com.talrovel.accuroam.core.dao.HotspotMeasurementDao;
import com.talrovel.accuroam.core.dao.HotspotRatingDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.Feedback;
import com.talrovel.accuroam.core.dao.entity.HotspotFeedback;
import com.talrovel.accuroam.core.dao.entity.NetworkMeasurement;
import com.talrovel.accuroam.core.dao.entity.ScanRecord;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.protocol.DeviceInfo;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds per-instance state: the device and credential JSON, the current upload URLs and lazily
 * created DAOs. Settings are read and written through AccuRoamPreferences, so they persist between
 * instances.
 */
public class AnalyticsApi {
	private static final String TAG = AccuRoamPreferences.getTag(AnalyticsApi.class);
	// reporting
	private boolean anonymous = false;
	/**
	 * Both values are taken from the "working_username" and "working_uuid" settings in the
	 * constructor and may be null, in which case no credentials object is built.
	 */
	private String username = "", uuid = "";
	/**
	 * uploadPendingData fills these from settings before each upload, and handleConfigResponse
	 * also overwrites several of them directly when a config response names a new URL.
	 */
	private String  measurementUploadUrl = "", connectionAttemptsUploadUrl = "", hotspotLocationsUploadUrl = "", hotspotRatingsUploadUrl = "", hotspotFeedbackUploadUrl = "", feedbackUploadUrl = "";
	/**
	 * Built once in initialize and attached as "deviceInfo" to the config request and to every
	 * upload payload.
	 */
	private JSONObject deviceInfo = null;
	/**
	 * Stays null when the username or uuid is missing. uploadPendingData then forces anonymous
	 * mode, so no credentials are sent.
	 */
	private JSONObject apiCredentials = null;
	
	/**
	 * Set only by initialize. It stays null when the constructor returns early for a pending
	 * registration.
	 */
	private Context context = null;
	/**
	 * Created on demand by initDaos. The purge methods use these fields directly, so initDaos must
	 * have run before any of them is called.
	 */
	private HotspotMeasurementDao measurementDao = null;
	private ConnectionAttemptDao connectionAttemptDao = null;
	private ClusterEntryDao hotspotLocationDao = null;
	private HotspotRatingDao hotspotRatingDao = null;
	private FeedbackDao feedbackDao = null;
	
	/**
	 * Refresh interval in seconds, used when no "analytics_config_refresh_delta" setting exists.
	 * refreshConfiguration multiplies it by 1000L, so 604800 gives 604,800,000 ms, which is seven
	 * days.
	 */
	private int defaultRefreshDelta = 604800;
	/**
	 * Sent as "apiVersion" in the config request and in each upload payload.
	 */
	private int apiVersion = 1;

	/**
	 * If registration is still pending, initialize is skipped and all fields keep their defaults:
	 * no context, no device info and no credentials.
	 */
	public AnalyticsApi(Context context) {
		if (AccuRoamPreferences.isRegistrationPending(context)) {
	        if (AppLog.debugEnabled) AppLog.logDebug(TAG, "AnalyticsApi() - not registered");
			return;
		}
		
        // Credentials come from stored settings, and the device fields come from DeviceInfo. The
        // branding and client-version values are stored under the keys "accurisClientBrandingID"
        // and "accurisClientVersion".
        initialize(context, AccuRoamPreferences.getStringOrNull(context, "working_username"), AccuRoamPreferences.getStringOrNull(context, "working_uuid"), 
        		DeviceInfo.getPlatformName(), DeviceInfo.getOsVersion(), DeviceInfo.getDeviceModel(), DeviceInfo.getBrandingId(context), DeviceInfo.getAccuroamId(context));
	}

	/**
	 * Creates each DAO only if it is still null, so repeated calls reuse the same instances. Uses
	 * the context captured by initialize.
	 */
	public void initDaos(){
		if(connectionAttemptDao == null)
			connectionAttemptDao = new ConnectionAttemptDao(context);
		
		if(measurementDao ==  null)
			measurementDao = new HotspotMeasurementDao(context);
		
		
		if(hotspotLocationDao == null)
			hotspotLocationDao = new ClusterEntryDao(context);
		
		
		if(hotspotRatingDao == null)
			hotspotRatingDao = new HotspotRatingDao(context);
		
		if(feedbackDao == null)
			feedbackDao = new FeedbackDao(context);
	}

	/**
	 * Returns the stored string or null. refreshConfiguration uses this to treat an absent config
	 * URL the same as an empty one.
	 */
	public String getSetting(Context context, String key){
		return AccuRoamPreferences.getStringOrNull(context, key);
	}

	/**
	 * Used by uploadPendingData for the upload URLs. Any exception raised here makes that method
	 * abort the whole upload and return null.
	 */
	public String getRawSetting(Context context, String key){
		return AccuRoamPreferences.requireString(context, key);
	}

	public int getIntSetting(Context context, String key, int def){
		return AccuRoamPreferences.getInt(context, key, def);
	}
	
	public long getLongSetting(Context context, String key, long def){
		return AccuRoamPreferences.getLong(context, key, def);
	}
	
	public void setLongSetting(Context context, String key, long value){
		AccuRoamPreferences.setLong(context, key, value);
	}

	public void setBooleanSetting(Context context, String key, boolean value){
		AccuRoamPreferences.setBoolean(context, key, value);
	}
	
	public void setSetting(Context context, String key, String value){
		AccuRoamPreferences.setString(context, key, value);
	}
	
	public void setIntSetting(Context context, String key, int value){
		AccuRoamPreferences.setInt(context, key, value);
	}
	
	public boolean getBooleanSetting(Context context, String key){
		return AccuRoamPreferences.getBooleanPreference(context, key);
	}
	
    /*
     * Sets up the device info and API credentials sent with every request
     */
    private void initialize(Context context, String username, String uuid, String osName, String osVersion, String hwModel, String accurisBrandingId, String accurisClientVersion) {
    	// Stores the context and identity values and builds the deviceInfo JSON. It adds an
    	// apiCredentials object only when both uuid and username are non-null, so a
    	// half-registered device sends no credentials.
    	this.context = context;
		this.username = username;
		this.uuid = uuid;
		
		deviceInfo = new JSONObject();
		deviceInfo.put("osName", osName);
		deviceInfo.put("osVersion", osVersion);
		deviceInfo.put("hwModel", hwModel);
		deviceInfo.put("accurisClientBrandingID", accurisBrandingId);
		deviceInfo.put("accurisClientVersion", accurisClientVersion);

		if (this.uuid == null || this.username == null) {
			apiCredentials = null;
		} else {
			apiCredentials = new JSONObject();
			apiCredentials.put("apiUUID", this.uuid);
			apiCredentials.put("apiUsername", this.username);
		}
	}

	/**
	 * Skips everything unless WifiUtils reports the device online over Wi-Fi. Otherwise it starts
	 * one UploadTask that does the network work off the calling thread.
	 */
	@SuppressWarnings("rawtypes")
	public void uploadAnalytics(int uploadType){
		if (!WifiUtils.isWifiOnline(context)) {
			if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Not online with Wi-Fi - will not upload");
			return;
		}
	
		UploadTask uploadTaskTask = new UploadTask();
		// The array is passed as the varargs array itself, so doInBackground receives an Integer[]
		// and its cast succeeds.
		uploadTaskTask.execute(new Integer[]{uploadType});
		
	}
	
	/**
	 * Raw AsyncTask whose background step refreshes configuration before uploading. A config
	 * response can change the stored URLs and sizes that uploadPendingData reads next.
	 */
	private class UploadTask extends AsyncTask {
		@Override
		protected Object doInBackground(final Object... params) {
			//we need to refresh the Configuration to be sure
			//that we have the proper settings
			return refreshAndUpload((Integer[]) params);
		}
		/**
		 * Returns the timestamp from uploadPendingData. Returns null if any exception is thrown by
		 * the refresh or the upload, including an IOException rethrown by one of the upload
		 * sections.
		 */
		protected Long refreshAndUpload(Integer... uploadType){
			try{
				// Passing false lets the refresh be skipped when the next scheduled refresh time
				// has not yet been reached.
				refreshConfiguration(false);
				return uploadPendingData(uploadType[0]);
			
			}catch (final Exception ex) {
			   if (AppLog.errorEnabled) AppLog.logError(TAG, "Exception in PushAnalyticsAsyncTask.doInBackground", ex);
			}
			return null;
		}
	}
	
	/**
	 * Returns the location entries not yet uploaded. The upload section sends them only when there
	 * are at least the configured minimum number.
	 */
	public List<ClusterEntry> getHotspotLocations(){
		initDaos();
		return hotspotLocationDao.findUnuploaded();
	}
	
	/**
	 * Passes true to the DAO. Each returned rating becomes a "hotspotRatings" entry, and those
	 * with a non-zero reason also become "feedback" entries.
	 */
	public List<HotspotFeedback> getHotspotRatings(){
		initDaos();
		return hotspotRatingDao.getAllRatings(true);
	}
	
	public List<NetworkMeasurement> getMeasurements(){
		initDaos();
		return measurementDao.getNotUploaded(true);
	}
	
	/**
	 * Passes true and 0 to the DAO. The result is cast to a list of ScanRecord without a check,
	 * hence the warning suppression.
	 */
	@SuppressWarnings("unchecked")
	public List<ScanRecord> getConnectionAttempts(){
		initDaos();
		return connectionAttemptDao.getMeasurements(true, 0);
	}
	
	/**
	 * Called by uploadPendingData with the time captured when that upload run started.
	 */
	public List<Feedback> getFeedbackSince(long timestamp){
		initDaos();
		return feedbackDao.getRatingsSince(timestamp);
	}
	
	
    /**
     * Posts a getConfiguration request to the stored config URL when forced or when the current
     * time has reached "analytics_config_refresh_ts". The response is applied through uploadJson
     * and handleConfigResponse. It does nothing at all when no config URL is stored.
     */
    public void refreshConfiguration(boolean force) {
        String analyticsConfigUrl = getSetting(context, "analytics_config_url");
        if ((analyticsConfigUrl == null) || (analyticsConfigUrl.isEmpty())) {
            	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Analytics not enabled");
            	return;
        }
        
        long ts = (new Date()).getTime();
        long next_ts = getLongSetting(context, "analytics_config_refresh_ts", 0);
        
        // Example: if next_ts is 1,000,000 and ts is 999,000, an unforced call returns here. A
        // next_ts of 0, the default, never blocks a refresh.
        if ((force == false) && (ts < next_ts)) {
        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "No need to check config now - next_ts is " + next_ts);
        	return;
        }
       	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Time to check analytics config - the time is " + ts + " next_ts was " + next_ts + ", force was + " + force);

        JSONObject getConfiguration = new JSONObject();
        
        JSONObject apiParams = new JSONObject();
        apiParams.put("apiVersion", apiVersion);
        // Credentials are added only when initialize built them. The request goes out even for a
        // device without credentials.
        if (apiCredentials != null) apiParams.put("apiCredentials", apiCredentials);
        apiParams.put("deviceInfo", deviceInfo);
        
        getConfiguration.put("getConfiguration", apiParams);
         
		// Errors are only logged. The next refresh time is still advanced below, so a failed
		// request is not retried until the interval passes.
		try {
			this.uploadJson(analyticsConfigUrl, getConfiguration);
		} catch (IOException e) {
			if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
		} catch(Exception e){
			if (AppLog.errorEnabled) AppLog.logError(TAG, "Exception: ", e);
		}
        try {
        	int refreshDelta = AccuRoamPreferences.getInt(context, "analytics_config_refresh_delta", defaultRefreshDelta);
        	// The stored delta is in seconds. For example, a delta of 3600 sets next to ts +
        	// 3,600,000 ms. This overwrites any refresh time that handleConfigResponse wrote while
        	// processing the response.
        	long next = ts + refreshDelta * 1000L;
        	setLongSetting(context, "analytics_config_refresh_ts", next);
        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Will check for config again in " + refreshDelta + " milliseconds. Which will be at timestamp " + next);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Looks up the SSID text for an id. It returns an empty string when the DAO has no entry, so
	 * "ssid" is always a string in the location upload.
	 */
	public String getSsid(SsidInfoDao ssidInfoDao, int ssidId) {
		SsidSetting ssidInfo = ssidInfoDao.getBySsidId(ssidId);
		if (ssidInfo != null){
			return ssidInfo.getSsid();
		}
		
		return "";
	}
	
	//Purge Handlers
	
	public void purgeHotspotLocations(long timeStamp){
		//we need to know where we stopped uploading
		//so we can only purge uploaded records
		hotspotLocationDao.markUploaded(timeStamp);
	}
	
	/**
	 * Marks ratings updated before the timestamp as uploaded, then trims them using the
	 * "analytics_hotspot_feedback_min_upload_size" setting, with 0 when it is unset.
	 */
	public void purgeHotspotRatings(long timestamp){
		hotspotRatingDao.markUploadedBefore(timestamp);
		int maxUploadSize = AccuRoamPreferences.getInt(context, "analytics_hotspot_feedback_min_upload_size", 0);
		hotspotRatingDao.purgeOldRatings(maxUploadSize);
	}
	
	/**
	 * Marks attempts up to the timestamp as uploaded, then trims stored attempts using the
	 * connection-attempt cache size setting, with 0 when it is unset.
	 */
	public void purgeConnectionAttempts(long timestamp){
		connectionAttemptDao.markUploadedUpTo(timestamp);
    	int cacheSize = AccuRoamPreferences.getInt(context, "analytics_connection_attempts_cache_size", 0);
    	connectionAttemptDao.purgeOldMeasurements(cacheSize);
	}
	
	/**
	 * Marks measurements before the timestamp as uploaded, then trims using
	 * "analytics_measurement_cache_size", with 0 when it is unset.
	 */
	public void purgeMeasurements(long timestamp){
		measurementDao.markUploadedBefore(timestamp);
		int cacheSize =  AccuRoamPreferences.getInt(context, "analytics_measurement_cache_size", 0);
		measurementDao.purgeOldMeasurements(cacheSize);
	}
    
    /**
     * Uploads each data set whose bit is set in uploadType: 4 for hotspot locations, 8 or 32 for
     * ratings and hotspot feedback, 1 for measurements, 2 for connection attempts and 16 for
     * device feedback. For example, 5 sends locations and measurements. The sections run in that
     * order, and an IOException in one is rethrown and stops the ones after it.
     */
    public Long uploadPendingData(int uploadType) throws IOException, ParseException{
    	initDaos();
    	
        long ts = (new Date()).getTime();
        
        // Without credentials the upload is always anonymous. Otherwise the flag comes from the
        // "analytics_anonymous" setting, which handleConfigResponse stores.
        if (apiCredentials == null)
        	anonymous = true;
        else
        	anonymous = getBooleanSetting(context, "analytics_anonymous");

        // Updated by the measurement and connection-attempt sections. It ends up holding the
        // largest start timestamp they saw, or null if neither section uploaded anything, and it
        // is returned to the caller.
        Long smallestTime = null;
        
		try {
	        // All six URLs are read before any data is sent, so one lookup failure skips every
	        // section, even those not requested.
	        measurementUploadUrl = getRawSetting(context, "analytics_measurement_upload_url");
	        connectionAttemptsUploadUrl = getRawSetting(context, "analytics_connection_attempts_upload_url");
	        hotspotLocationsUploadUrl = getRawSetting(context, "analytics_hotspot_locations_upload_url");
	        
	        hotspotRatingsUploadUrl = getRawSetting(context, "analytics_hotspot_ratings_upload_url");
	        
	        hotspotFeedbackUploadUrl = getRawSetting(context, "analytics_hotspot_feedback_upload_url");
	        
	        feedbackUploadUrl = getRawSetting(context, "analytics_feedback_upload_url");

		} catch (Exception e) {
            if (AppLog.errorEnabled) AppLog.logDebug(TAG, "Some config not in place for analytics. May not have done the initial getConfiguration yet??");
            return null;
		}
		
		
        //Upload Hotspot Locations
		boolean readyToUploadHotspotLocations = false;

		// Bit 4 selects hotspot locations.
		if((uploadType &  4) != 0){
			List<ClusterEntry> hotspotLocations = getHotspotLocations();
			// Defaults to 1, so an empty list is never sent. With a minimum of 5 and 3 pending
			// entries, this run uploads nothing and the entries stay pending.
			int locationUploadMin = AccuRoamPreferences.getInt(context, "analytics_hotspot_locations_min_upload_size", 1);
			readyToUploadHotspotLocations = (hotspotLocations.size() >= locationUploadMin);
			if (readyToUploadHotspotLocations){
		
				// Created here rather than by initDaos because it is needed only to turn each
				// entry's ssidId into an SSID string.
				SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
	        
		        JSONObject top = new JSONObject();
		        JSONObject hotspotLocationUpload = new JSONObject();
		        JSONArray locationsArray = new JSONArray();
		        hotspotLocationUpload.put("hotspotLocations", locationsArray);
		        
				for(ClusterEntry location: hotspotLocations){
		            JSONObject singleLocationData = new JSONObject();
		            // Each entry carries an expected position from the entry's latitude and
		            // longitude, and a tested position with its accuracy.
		            singleLocationData.put("hsId", location.getClusterId());
		            singleLocationData.put("ssid", getSsid(ssidInfoDao, location.getSsidId()));
		            singleLocationData.put("ssidId", location.getSsidId());
		            singleLocationData.put("whenSeen", location.getWhenSeen());
		            singleLocationData.put("whenTested", location.getWhenTested());
		            
		            JSONObject expectedLocation = new JSONObject();
		            expectedLocation.put("lat", location.getLatitude());
		            expectedLocation.put("long", location.getLongitude());
		            singleLocationData.put("expectedLocation", expectedLocation);
		            
		            
		            JSONObject testedLocation = new JSONObject();
		            testedLocation.put("lat", location.getTestedAtLat());
		            testedLocation.put("long", location.getTestedAtLong());
		            testedLocation.put("accuracy", location.getTestedAccuracy());
		            singleLocationData.put("testedLocation", testedLocation);
			            
		            locationsArray.add(singleLocationData);
				}
				
				// Credentials are attached only when not anonymous. apiVersion and deviceInfo are
				// always attached.
				if (anonymous == false)
					hotspotLocationUpload.put("apiCredentials", apiCredentials);
				
				hotspotLocationUpload.put("apiVersion", apiVersion);
		        hotspotLocationUpload.put("deviceInfo", deviceInfo);
		        top.put("hotspotLocationUpload", hotspotLocationUpload);
		        
		        try {
					// Records are marked uploaded only after uploadJson returns. A failed post
					// leaves them pending for the next run.
					this.uploadJson(hotspotLocationsUploadUrl, top);
					//set upload timestamp
					purgeHotspotLocations(ts);
				} catch (IOException e) {
					if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
					throw e;
				}
				
			}
		}
		//Upload Hotspot Rating and Hotspot Feedback
        boolean readyToUploadRatings = false;
        boolean readyToUploadFeedback = false;
        // 0x28 is bits 8 and 32, so either bit sends both ratings and hotspot feedback.
        if((uploadType &  0x28) != 0) {
        	List<HotspotFeedback> ratings = getHotspotRatings();
	        
	        JSONObject top = new JSONObject();
	        JSONObject hotspotRatingUpload = new JSONObject();
	        JSONArray ratingsArray = new JSONArray();
	        hotspotRatingUpload.put("hotspotRatings", ratingsArray);
	        // readyToUploadRatings becomes true as soon as one rating exists. There is no minimum
	        // size for ratings.
	        for (HotspotFeedback rating: ratings) {
				JSONObject singleRatingData = new JSONObject();
				singleRatingData.put("hsId", rating.getHsid());
				singleRatingData.put("updated", rating.getUpdateTimestamp());
				singleRatingData.put("rating", rating.getRating());
		        ratingsArray.add(singleRatingData);
		        readyToUploadRatings = true;
			}
			
	        if (anonymous == false)
	        	hotspotRatingUpload.put("apiCredentials", apiCredentials);
			
	        hotspotRatingUpload.put("apiVersion", apiVersion);
	        hotspotRatingUpload.put("deviceInfo", deviceInfo);
	        top.put("hotspotRatingUpload", hotspotRatingUpload);
	        
	        //Support for User Feedback
	        JSONObject feedbackTop = new JSONObject();
	        JSONObject hotspotFeedbackUpload = new JSONObject();
	        JSONArray feedbackArray = new JSONArray();
	        hotspotFeedbackUpload.put("feedback", feedbackArray);
	        
	        // Only ratings with a non-zero reason code become feedback entries, so a rating
	        // without a reason goes only to the ratings URL.
	        for (HotspotFeedback rating: ratings) {
				if(rating.getReasonInt() != 0){
					JSONObject singleFeedbackData = new JSONObject();
					singleFeedbackData.put("hsId", rating.getHsid());
					singleFeedbackData.put("updated", rating.getUpdateTimestamp());
					singleFeedbackData.put("cause", rating.getReasonInt());
					singleFeedbackData.put("description", rating.getReasonString());
					feedbackArray.add(singleFeedbackData);
					readyToUploadFeedback = true;
				}
			}
	        
	        if (anonymous == false)
	        	hotspotFeedbackUpload.put("apiCredentials", apiCredentials);
			
	        hotspotFeedbackUpload.put("apiVersion", apiVersion);
	        hotspotFeedbackUpload.put("deviceInfo", deviceInfo);
	        feedbackTop.put("hotspotFeedbackUpload", hotspotFeedbackUpload);

	        try {
	    		// Each payload is posted only if it has entries. The purge below still runs when
	    		// neither was sent, as long as no IOException occurs.
	    		if(readyToUploadRatings)
	    			this.uploadJson(hotspotRatingsUploadUrl, top);
	    		
	    		if(readyToUploadFeedback)
	    			this.uploadJson(hotspotFeedbackUploadUrl, feedbackTop);
	    		
    			// Uses the time captured at the start of this run, so ratings updated after that
    			// moment stay pending.
    			purgeHotspotRatings(ts);
				
			} catch (IOException e) {
				if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
				throw e;
			}
					
        }
    	
        //Upload Hotspot Measurements
        boolean readyToUploadMeasurement = false;
        // Bit 1 selects hotspot measurements.
        if((uploadType &  1) != 0){
			List<NetworkMeasurement> measurements = getMeasurements();
			//keep track of the latest uploaded record
			//so we know how far to purge
			int measurementUploadMin = AccuRoamPreferences.getInt(context, "analytics_measurement_min_upload_size", 1);
			readyToUploadMeasurement = (measurements.size() >= measurementUploadMin);
	        if (readyToUploadMeasurement) {
		        JSONObject top = new JSONObject();
		        JSONObject hotspotMeasurementUpload = new JSONObject();
		        JSONArray measurementsArray = new JSONArray();
				
		        for (NetworkMeasurement measurement: measurements) {
					long measurementTime = measurement.getStartTimestamp();
					// Replaces the value whenever the current start timestamp is larger. For start
					// times 100, 300 and 200, it ends at 300.
					if(smallestTime == null || smallestTime < measurementTime){
						smallestTime = measurementTime;
		        	}
					
					JSONObject singleMeasurementData = new JSONObject();
		            singleMeasurementData.put("measurer", measurement.getMeasurer());
		            singleMeasurementData.put("ssid", measurement.getSsid());
		            singleMeasurementData.put("bssid", measurement.getBssid());
		            singleMeasurementData.put("startTimestamp", measurement.getStartTimestamp());
		            singleMeasurementData.put("stopTimestamp", measurement.getStopTimestamp());
		            singleMeasurementData.put("packetsTx", measurement.getPacketsTx());
		            singleMeasurementData.put("packetsRx", measurement.getPacketsRx());
		            singleMeasurementData.put("packetsLossPercent", measurement.getPacketsLossPercent());
		            singleMeasurementData.put("latency", measurement.getLatency());
		            singleMeasurementData.put("averageRTT", measurement.getAverageRtt());
		            singleMeasurementData.put("downloadRate", measurement.getDownloadRate());
		            singleMeasurementData.put("uploadRate", measurement.getUploadRate());
		
		            JSONObject geoLocation = new JSONObject();
		            geoLocation.put("lat", measurement.getLatitude());
		            geoLocation.put("long", measurement.getLongitude());
		            singleMeasurementData.put("geoLocation", geoLocation);

		            JSONObject androidMeasurements = new JSONObject();
		            androidMeasurements.put("signalStrength", measurement.getSignalStrength());
		            androidMeasurements.put("isHidden", measurement.isHidden());
		            androidMeasurements.put("capabilities", measurement.getCapabilities());
		            // linkSpeed and frequency are included only when positive, so zero or negative
		            // readings are left out of the payload.
		            if (measurement.getLinkSpeed() > 0) androidMeasurements.put("linkSpeed", measurement.getLinkSpeed());
		            if (measurement.getFrequency() > 0) androidMeasurements.put("frequency", measurement.getFrequency());
		            singleMeasurementData.put("androidMeasurements", androidMeasurements);
		
		            measurementsArray.add(singleMeasurementData);
		        }
				
				hotspotMeasurementUpload.put("hotspotMeasurements", measurementsArray);
				
				if (anonymous == false)
					hotspotMeasurementUpload.put("apiCredentials", apiCredentials);
				
		        hotspotMeasurementUpload.put("apiVersion", apiVersion);
		        hotspotMeasurementUpload.put("deviceInfo", deviceInfo);
		        top.put("hotspotMeasurementUpload", hotspotMeasurementUpload);
		
		        try {
					this.uploadJson(measurementUploadUrl, top);
					// Purges up to the largest start timestamp seen in this batch rather than the
					// run's start time.
					purgeMeasurements(smallestTime);
					
				} catch (IOException e) {
					if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
					throw e;
				}
			}
		}
        
        //connection attempt uploads
        boolean readyToUploadConnectionAttempts = false;
        // Bit 2 selects connection attempts.
        if((uploadType &  2) != 0){
            List<ScanRecord> connectionAttempts = getConnectionAttempts();
            
        	int connectAttemptMinUpload = AccuRoamPreferences.getInt(context, "analytics_connection_attempt_min_upload_size", 1);
        	
        	// Defaults to 1, so an empty list is never sent.
        	readyToUploadConnectionAttempts = (connectionAttempts.size() >= connectAttemptMinUpload);
	        if (readyToUploadConnectionAttempts) {
		        JSONObject top = new JSONObject();
		        JSONObject connectionAttemptUpload = new JSONObject();
		        JSONArray connectionAttemptArray = new JSONArray();
		
		        for (ScanRecord scanRecord: connectionAttempts) {
					long measurementTime = scanRecord.getStartTimestamp();
					// smallestTime is not reset after the measurement section. If measurements ran
					// with a maximum of 300 and all attempts start earlier, it stays at 300 and
					// the purge below uses 300.
					if(smallestTime == null || smallestTime < measurementTime){
						smallestTime = measurementTime;
		        	}
		            JSONObject singleMeasurementData = new JSONObject();
		            singleMeasurementData.put("ssid", scanRecord.getSsid());
		            singleMeasurementData.put("bssid", scanRecord.getBssid());
		            singleMeasurementData.put("startTimestamp", scanRecord.getStartTimestamp());
		            singleMeasurementData.put("stopTimestamp", scanRecord.getStopTimestamp());
		            singleMeasurementData.put("rssi", scanRecord.getRssi());
		
		            JSONObject geoLocation = new JSONObject();
		            geoLocation.put("lat", scanRecord.getLatitude());
		            geoLocation.put("lat", scanRecord.getLatitude());
		            geoLocation.put("long", scanRecord.getLongitude());
		            geoLocation.put("accuracy", scanRecord.getAccuracy());
		
		            singleMeasurementData.put("geoLocation", geoLocation);
		            
		            singleMeasurementData.put("linkSpeed", scanRecord.getLinkSpeed());
		            singleMeasurementData.put("frequency", scanRecord.getFrequency());
		            singleMeasurementData.put("isHidden", scanRecord.isHidden());
		            singleMeasurementData.put("capabilities", scanRecord.getCapabilities());

		            // The result enum is sent by its ordinal, so reordering that enum changes the
		            // numbers the server receives.
		            singleMeasurementData.put("result", scanRecord.getResult().ordinal());
		            
		            connectionAttemptArray.add(singleMeasurementData);
		        }
		        
		        connectionAttemptUpload.put("connectionAttempts", connectionAttemptArray);
				
				if (anonymous == false)
					connectionAttemptUpload.put("apiCredentials", apiCredentials);
				
		        connectionAttemptUpload.put("apiVersion", apiVersion);
		        connectionAttemptUpload.put("deviceInfo", deviceInfo);
		        top.put("connectionAttemptUpload", connectionAttemptUpload);
		        
		        
	            try {
					this.uploadJson(connectionAttemptsUploadUrl, top);
					purgeConnectionAttempts(smallestTime);
	
				} catch (IOException e) {
					if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
					throw e;
				}
        	}
        }
        //Upload User Feedback not associated with a HS
        if((uploadType &  0x10) != 0){
			// Passes the time captured at the start of this run. Nothing is purged here, and this
			// section sends its payload even when both arrays are empty.
			List<Feedback> deviceFeedback = getFeedbackSince(ts);

	        JSONObject top = new JSONObject();
	        JSONObject feedbackUpload = new JSONObject();
	        JSONArray deviceFeedbackArray = new JSONArray();
	        JSONArray deviceRatingArray = new JSONArray();

	        
	        // Feedback of type 0 goes to "feedbackProblems" with a "cause"; any other type goes to
	        // "feedbackRatings" with a "rating". Both use the int value and the text.
	        for (Feedback feedback: deviceFeedback) {
	            JSONObject feedbackData = new JSONObject();
	            // type 0 is a problem report, anything else a rating
	            if(feedback.getFeedbackType() == 0){
		            feedbackData.put("updatedTimestamp", feedback.getUpdatedTimestamp());
		            feedbackData.put("cause", feedback.getIntValue());
		            feedbackData.put("description", feedback.getTextValue());
		            deviceFeedbackArray.add(feedbackData);
	            }else{
		            feedbackData.put("updatedTimestamp", feedback.getUpdatedTimestamp());
		            feedbackData.put("rating", feedback.getIntValue());
		            feedbackData.put("description", feedback.getTextValue());
		            deviceRatingArray.add(feedbackData);
	            }
			}

	        feedbackUpload.put("feedbackProblems", deviceFeedbackArray);
	        feedbackUpload.put("feedbackRatings", deviceRatingArray);
	        
			if (anonymous == false)
				feedbackUpload.put("apiCredentials", apiCredentials);
	      
			feedbackUpload.put("apiVersion", apiVersion);
	        feedbackUpload.put("deviceInfo", deviceInfo);
	        top.put("feedbackUpload", feedbackUpload);
	        
	        try {
				this.uploadJson(feedbackUploadUrl, top);
			} catch (IOException e) {
				if (AppLog.errorEnabled) AppLog.logError(TAG, "IOException: ", e);
				throw e;
			}
        }	

        // Returns the largest measurement or attempt start timestamp uploaded in this run, or null
        // when neither section sent data.
        return smallestTime;
    }

    /**
	 * Compresses the supplied buffer using GZIP and returns a byte array of
	 * the compressed data.
	 *
	 * @param buffer The uncompressed buffer to compress.
	 * @throws IOException In the event of an error on compression.
	 */
    static byte[] gzip(final byte[] buffer) throws IOException {
		// Writes the whole buffer and closes the stream before reading the bytes. Closing is what
		// finishes the GZIP trailer, so the bytes would be incomplete without it. The finally
		// block closes again in case the write failed. Any failure becomes an IOException with a
		// fixed message.
		GZIPOutputStream gzipos = null;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gzipos = new GZIPOutputStream(baos);
			gzipos.write(buffer);
			gzipos.flush();
			gzipos.close();
			return baos.toByteArray();
		} catch (final Exception e) {
			throw new IOException("Failed to gzip JSON");
		} finally {
			if (null != gzipos) {
				try {
					gzipos.close();
				} catch (final Exception e) {
					/* do nothing - throwing this out */
				}
			}
		}
	}
    
    /**
     * Sends the UTF-8 JSON, gzip-compressed, as a POST with gzip content encoding. It returns the
     * response body only when the response Content-Type is JSON. Otherwise it throws an
     * IOException, and any IOException is logged and rethrown. The connection is disconnected in
     * every case.
     */
    public String postJson(String apiUrl, String json) throws IOException
    {
        HttpURLConnection connection = null;
        String responseValue = null;
        try {
        	byte[] compressedJson = gzip(json.getBytes("UTF-8"));
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip"); 
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");                 
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();
            OutputStream os = connection.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(os);
            dataOutputStream.write(compressedJson);                
            dataOutputStream.flush();
            dataOutputStream.close();
            os.close();
            // Reading a header makes the connection read the response status and headers, so this
            // comes after the body has been written and its stream closed.
            String type = connection.getHeaderField("Content-Type");
            // The media type must be application/json, ignoring case. Parameters such as a
            // charset suffix are ignored.
            if (type == null || !type.split(";")[0].trim().equalsIgnoreCase("application/json")) {
            	throw new IOException("Response is not JSON");
            }
            // readStream adds a newline after each line, so a body with any line produces a
            // non-empty string.
            responseValue = readStream(connection.getInputStream());
        } catch (IOException e) {
        	if (AppLog.errorEnabled) AppLog.logError(TAG, "Exception on writeDataToURL", e);        	
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }        
        return responseValue;
    }
	
    /**
     * Serializes and posts the payload and requires a non-empty JSON object in reply. When the
     * reply contains a "getConfiguration" object, it applies that object through
     * handleConfigResponse, so any upload's response can update the configuration. Parse failures
     * become an IOException.
     */
    private void uploadJson(String url, JSONObject params) throws IOException {
    	if (url == null) throw new IOException("Url is null.");
    	if (params == null) throw new IOException("JSON params are null.");

		String json5 = params.toJSONString();
		if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Uploading to " + url);
		String responseString =  postJson(url, json5);

        if (responseString.length() <= 0)
            throw new IOException("Empty response received from server");
        
        JSONParser parser = new JSONParser();

        JSONObject root;
        try {
        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Response received: " + responseString);

			// The cast assumes the top level of the reply is a JSON object.
			root = (JSONObject) parser.parse(responseString);

			JSONObject getConfiguration = (JSONObject) root.get("getConfiguration");
	        if (getConfiguration != null)
	        	handleConfigResponse(getConfiguration);
			
		} catch (ParseException e) {
			throw new IOException("Something went wrong parsing responseString");
		}
	}
	
	/**
	 * On statusCode 200, it stores the anonymous flag, the config URL and refresh time, and the
	 * settings for each section. For each section, the stored URL is cleared to an empty string
	 * unless all of that section's required fields are present. On any other status it clears four
	 * upload URLs: connection attempts, measurement, hotspot locations and hotspot ratings.
	 */
	private void handleConfigResponse(JSONObject config){
        Long statusCode = (Long) config.get("statusCode");
        if (AppLog.debugEnabled) AppLog.logDebug(TAG, "handleConfigResponse - Response code received: " + statusCode);

        if (statusCode == 200) {
            // The flag is applied to this instance and persisted, where uploadPendingData reads it
            // on its next run.
            Boolean anonymousObj = (Boolean) config.get("anonymous");
            if (anonymousObj != null){
	        	this.anonymous = anonymousObj;
	        	setBooleanSetting(context, "analytics_anonymous", anonymousObj);
            } else if (AppLog.errorEnabled) {
            	AppLog.logDebug(TAG, "handleConfigResponse - mandatory anonymous parameter missing - aborting");
            	return;
            }
	        
	        String analyticsConfigurationUrl = (String) config.get("analyticsConfigurationUrl");
	        if (analyticsConfigurationUrl != null)
				setSetting(context, "analytics_config_url", analyticsConfigurationUrl);
	        Long analyticsConfigurationRefreshTime = (Long) config.get("analyticsConfigurationRefreshTime");
	        if (analyticsConfigurationRefreshTime != null) {
				// The refresh time is in seconds. A value of 86400 stores a delta of 86400 and a
				// next refresh 86,400,000 ms from now.
				setIntSetting(context, "analytics_config_refresh_delta", analyticsConfigurationRefreshTime.intValue());
				long next_ts = (new Date()).getTime() + analyticsConfigurationRefreshTime * 1000;
		        setLongSetting(context, "analytics_config_refresh_ts", next_ts);
	        }

	        // The speed-test URL stays stored only when the URL and both thresholds are present.
	        // Thresholds that are present are stored even if the URL is then cleared.
	        boolean foundSpeedtest = false;
	        JSONObject speedTestConfiguration = (JSONObject) config.get("speedTestConfiguration");
	        if (speedTestConfiguration != null) {
		        String speedTestUrl = (String) speedTestConfiguration.get("speedTestUrl");
		        Long speedTestPoorThresholdKBs = (Long) speedTestConfiguration.get("speedTestPoorThresholdKBs");
		        Long speedTestFairThresholdKBs = (Long) speedTestConfiguration.get("speedTestFairThresholdKBs");
		        if (speedTestUrl != null) { 
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating speedTestUrl to " + speedTestUrl);
		        	setSetting(context, "analytics_speedtest_url", speedTestUrl);
		        	foundSpeedtest = true;
		        }
		        if (speedTestPoorThresholdKBs != null) { 
		        	setIntSetting(context, "analytics_speedtest_poor_threshold", speedTestPoorThresholdKBs.intValue());
		        } else foundSpeedtest = false;
		        if (speedTestFairThresholdKBs != null) { 
		        	setIntSetting(context, "analytics_speedtest_fair_threshold", speedTestFairThresholdKBs.intValue());
		        } else foundSpeedtest = false;
	        }
	        if (foundSpeedtest == false) {
	        	setSetting(context, "analytics_speedtest_url", "");
	        }
	        
	        // A URL alone sets the flag, but any missing cache size, minimum size, range, accuracy
	        // or age clears the stored URL. The in-memory hotspotLocationsUploadUrl keeps the new
	        // value until uploadPendingData reloads it from settings.
	        boolean foundMissingHotspot = false;
	        JSONObject missingHotspotConfiguration = (JSONObject) config.get("missingHotspotConfiguration");
	        if (missingHotspotConfiguration != null) {
		        Long missingHotspotMinUploadSize = (Long) missingHotspotConfiguration.get("missingHotspotMinUploadSize");
		        Long missingHotspotCacheSize = (Long) missingHotspotConfiguration.get("missingHotspotCacheSize");
		        String missingHotspotUrl = (String) missingHotspotConfiguration.get("missingHotspotUrl");
		        Long missingHotspotMaxRange = (Long) missingHotspotConfiguration.get("missingHotspotMaxRange");
		        Long missingHotspotMinLocationAccuracy = (Long) missingHotspotConfiguration.get("missingHotspotMinLocationAccuracy");
		        Long missingHotspotMaxLocationAge = (Long) missingHotspotConfiguration.get("missingHotspotMaxLocationAge");
		        if (missingHotspotUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating missingHotspotUrl to " + missingHotspotUrl);
		        	hotspotLocationsUploadUrl = missingHotspotUrl;
		        	setSetting(context, "analytics_hotspot_locations_upload_url", missingHotspotUrl);
		        	foundMissingHotspot = true;
		        } 
		        if (missingHotspotCacheSize != null) {
		        	setIntSetting(context, "analytics_hotspot_locations_cache_size", missingHotspotCacheSize.intValue());
		        } else foundMissingHotspot = false;
		        if (missingHotspotMinUploadSize != null){
		        	setIntSetting(context, "analytics_hotspot_locations_min_upload_size", missingHotspotMinUploadSize.intValue());
				} else {
					foundMissingHotspot = false;
		        }
		        if (missingHotspotMaxRange != null)
		        	setIntSetting(context, "analytics_hotspot_locations_min_range", missingHotspotMaxRange.intValue());
		        else
		        	foundMissingHotspot = false;
		        if (missingHotspotMinLocationAccuracy != null)
		        	setIntSetting(context, "analytics_hotspot_locations_min_location_accuracy", missingHotspotMinLocationAccuracy.intValue());
		        else
		        	foundMissingHotspot = false;
		        if (missingHotspotMaxLocationAge != null)
		        	setIntSetting(context, "analytics_hotspot_locations_max_location_age", missingHotspotMaxLocationAge.intValue());
		        else
		        	foundMissingHotspot = false;
	        }
	        if (foundMissingHotspot == false) {
	        	setSetting(context, "analytics_hotspot_locations_upload_url", "");
	        }

	    	// Here the flag is set by the cache size, and a missing minimum size, URL or retest
	    	// time clears the stored measurement URL. The retest time is narrowed to int before
	    	// being stored as a long.
	    	boolean foundHotspotMeasurement = false;
	    	JSONObject hotspotMeasurementConfiguration = (JSONObject) config.get("hotspotMeasurementConfiguration");
	    	if (hotspotMeasurementConfiguration != null) {
	    		Long hotspotMeasurementMinUploadSize = (Long) hotspotMeasurementConfiguration.get("hotspotMeasurementMinUploadSize");
	    		Long hotspotMeasurementCacheSize = (Long) hotspotMeasurementConfiguration.get("hotspotMeasurementCacheSize");
				String hotspotMeasurementUrl = (String) hotspotMeasurementConfiguration.get("hotspotMeasurementUrl");
				Long hotspotMeasurementType = (Long) hotspotMeasurementConfiguration.get("hotspotMeasurementType");
				Long hotspotMeasurementMinRetestTime = (Long) hotspotMeasurementConfiguration.get("hotspotMeasurementMinRetestTime");
				if (hotspotMeasurementCacheSize != null) {
					setIntSetting(context, "analytics_measurement_cache_size", hotspotMeasurementCacheSize.intValue());
					foundHotspotMeasurement = true;
				} 
				if (hotspotMeasurementMinUploadSize != null) {
					setIntSetting(context, "analytics_measurement_min_upload_size", hotspotMeasurementMinUploadSize.intValue());
				} else foundHotspotMeasurement = false;
		        if (hotspotMeasurementUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating hotspotMeasurementUrl to " + hotspotMeasurementUrl);
		        	measurementUploadUrl = hotspotMeasurementUrl;
		        	setSetting(context, "analytics_measurement_upload_url", hotspotMeasurementUrl);
		        } else foundHotspotMeasurement = false;
		        if (hotspotMeasurementMinRetestTime != null) {
		        	setLongSetting(context, "analytics_min_retest_time", (long) hotspotMeasurementMinRetestTime.intValue());
		        } else foundHotspotMeasurement = false;
	        }
	        if (foundHotspotMeasurement == false) {
	    		setSetting(context, "analytics_measurement_upload_url", "");
	        }

	    	// The cache size sets the flag, and a missing URL or minimum upload size clears it.
	    	// The minimum size is stored with setLongSetting, while uploadPendingData reads that
	    	// key with getInt.
	    	boolean foundConnectionAttempt = false;
	    	JSONObject connectionAttemptConfiguration = (JSONObject) config.get("connectionAttemptConfiguration");
	    	if (connectionAttemptConfiguration != null) {
				Long connectionAttemptCacheSize = (Long) connectionAttemptConfiguration.get("connectionAttemptCacheSize");
				String connectionAttemptUrl = (String) connectionAttemptConfiguration.get("connectionAttemptUrl");
				Long connectionAttemptMinUploadSize = (Long) connectionAttemptConfiguration.get("connectionAttemptMinUploadSize");
				if (connectionAttemptCacheSize != null) {
					setIntSetting(context, "analytics_connection_attempts_cache_size", connectionAttemptCacheSize.intValue());
					foundConnectionAttempt = true;
				} 
		        if (connectionAttemptUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating connectionAttemptUrl to " + connectionAttemptUrl);
		        	connectionAttemptsUploadUrl = connectionAttemptUrl;
		        	setSetting(context, "analytics_connection_attempts_upload_url", connectionAttemptUrl);
		        } else foundConnectionAttempt = false;
		        
		        if(connectionAttemptMinUploadSize != null)
		        	setLongSetting(context, "analytics_connection_attempt_min_upload_size", (long) connectionAttemptMinUploadSize.intValue());
		        else foundConnectionAttempt = false;
	        } 
	        if (foundConnectionAttempt == false) {
	        	setSetting(context, "analytics_connection_attempts_upload_url", "");
	        }
					
			// The URL sets the flag, and a missing "hotspotRatingCacheSize" clears it. That value
			// is stored under "analytics_hotspot_ratings_min_upload_size".
			boolean foundHotspotRating = false;
			JSONObject hotspotRatingConfiguration = (JSONObject) config.get("hotspotRatingConfiguration");
			if (hotspotRatingConfiguration != null) {
				String hotspotRatingUrl = (String) hotspotRatingConfiguration.get("hotspotRatingUrl");
				Long hotspotRatingCacheSize = (Long) hotspotRatingConfiguration.get("hotspotRatingCacheSize");
		        if (hotspotRatingUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating hotspotRatingUrl to " + hotspotRatingUrl);
		        	hotspotRatingsUploadUrl = hotspotRatingUrl;
		        	setSetting(context, "analytics_hotspot_ratings_upload_url", hotspotRatingUrl);
		        	foundHotspotRating = true; 
		        } 
		        if(hotspotRatingCacheSize != null){
		        	setLongSetting(context, "analytics_hotspot_ratings_min_upload_size", (long) hotspotRatingCacheSize.intValue());
		        } else foundHotspotRating = false;
	
			} 
	        if (foundHotspotRating == false) {
	        	setSetting(context, "analytics_hotspot_ratings_upload_url", "");
	        }
			
	        // The URL sets the flag, and a missing "hotspotFeedbackCacheSize" clears it. That
	        // value is stored under "analytics_hotspot_feedback_min_upload_size", which
	        // purgeHotspotRatings reads.
	        boolean foundHotspotFeedback = false;
	        JSONObject hotspotFeedbackConfiguration = (JSONObject) config.get("hotspotFeedbackConfiguration");
	        if (hotspotFeedbackConfiguration != null) {
	        	String hotspotFeedbackUrl = (String) hotspotFeedbackConfiguration.get("hotspotFeedbackUrl");
	        	Long hotspotFeedbackCacheSize = (Long) hotspotFeedbackConfiguration.get("hotspotFeedbackCacheSize");
		        if (hotspotFeedbackUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating hotspotFeedbackUrl to " + hotspotFeedbackUrl);
		        	hotspotFeedbackUploadUrl = hotspotFeedbackUrl;
		        	setSetting(context, "analytics_hotspot_feedback_upload_url", hotspotFeedbackUrl);
		        	foundHotspotFeedback = true;
		        } 
		        if(hotspotFeedbackCacheSize != null){
		        	setLongSetting(context, "analytics_hotspot_feedback_min_upload_size", (long) hotspotFeedbackCacheSize.intValue());
		        } else foundHotspotFeedback = false;
	
	        } 
	        if (foundHotspotFeedback == false) {
	        	setSetting(context, "analytics_hotspot_feedback_upload_url", "");
	        }
	        
	        // Only the feedback URL is required for this section. Without it, the stored URL is
	        // cleared.
	        boolean foundFeedback = false;
	        JSONObject feedbackConfiguration = (JSONObject) config.get("feedbackConfiguration");
	        if (feedbackConfiguration != null) {
		        String feedbackUrl = (String) feedbackConfiguration.get("feedbackUrl");
		        if (feedbackUrl != null) {
		        	if (AppLog.debugEnabled) AppLog.logDebug(TAG, "Updating feedbackUrl to " + feedbackUrl);
		        	feedbackUploadUrl = feedbackUrl;
		        	setSetting(context, "analytics_feedback_upload_url", feedbackUrl);
		        	foundFeedback = true;
		        } 
	        } 
	        if (foundFeedback == false) {
	        	setSetting(context, "analytics_feedback_upload_url", "");
	        }
        } else {
            // The feedback URL and hotspot feedback URL are left unchanged on this error path.
            String reason = (String) config.get("reason");

            if (AppLog.debugEnabled) AppLog.logDebug(TAG, "handleConfigResponse - Error received: " + reason);

            setSetting(context, "analytics_connection_attempts_upload_url", "");
        	setSetting(context, "analytics_measurement_upload_url", "");
         	setSetting(context, "analytics_hotspot_locations_upload_url", "");
         	setSetting(context, "analytics_hotspot_ratings_upload_url", "");
    	}
	}
	
    /**
     * Reads the stream line by line with the platform default charset and ends each line with a
     * newline. An IOException during reading is swallowed, so whatever text was read up to that
     * point is returned.
     */
    private static String readStream(InputStream is) {
        BufferedReader in = new BufferedReader(
        new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
        } catch (IOException ex) {
        }
        return sb.toString();
	}

}
