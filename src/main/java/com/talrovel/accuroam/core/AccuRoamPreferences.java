/*
 * Keeps the app's settings and small pieces of runtime state in one PreferenceStore, reached
 * through static typed getters and setters. The store is created lazily on first use with that
 * caller's Context, and every later call shares it. The require* variants throw a RuntimeException
 * when a value is missing. On first start, loadConfigurationProperties copies the bundled
 * configuration.properties asset into the store, checks it against ConfigKey and turns the default
 * flags on. Per-SSID logoff statistics and pinhole logout URLs are kept as JSON text that each
 * call parses, changes and writes back. Several timers are kept as epoch seconds in int
 * preferences.
 */
package com.talrovel.accuroam.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AccuRoamPreferences 
{
	
	/**
	 * Static Context set by setContext and returned by getContext; the other methods here read the
	 * Context passed to them instead of this field.
	 */
	private static Context appContext;
	public static final String preferencesName = AccuRoamPreferences.class.getSimpleName() + "_APPLICATION_PREFERENCES";
	/**
	 * Keys that initDefaultPreferences sets to true; a key added here is switched on whenever the
	 * configuration branch of loadConfigurationProperties runs.
	 */
	private static final String[] enabledFlagKeys = new String[] {"active",
										   "automaticStartup",
										   "showInternetConnectionStatus",
										   "notifyDisconnects",
										   "firstViewAfterRegistration",
										   "allowRoaming",
										   "performCountriesUpdate",
										   "autoLoginEnabled",
										   "showOpenHotspots"
										   };
	/**
	 * Built once by getPreferenceStore and reused afterwards, so the listener attached at creation
	 * stays in effect for the life of the process.
	 */
	private static PreferenceStore cachedStore;
	private static boolean initialized = false;
	
	/**
	 * In-memory counter starting at 0 and not written to the store, so it starts from 0 again in
	 * each new process unless setCounter seeds it.
	 */
	private static AtomicInteger sequence = new AtomicInteger(0);

	/**
	 * Fallback check URL used by getInternetCheckResult when neither the override key nor the
	 * configured key supplies one; it is also compared by equality there to pick the check mode.
	 */
	private static String defaultCheckUrl = "http://gstatic.com/generate_204";
	
	public static void setContext(Context context){
		appContext = context;
	}
	
	/**
	 * After setCounter(ctx, 41), the next nextSequence call returns 42.
	 */
	public static void setCounter(Context context, int newSequence) {
		sequence.set(newSequence);
	}
	
	/**
	 * incrementAndGet is atomic, so concurrent callers each receive a distinct value; the first
	 * call after start returns 1.
	 */
	public static int nextSequence() {
		return sequence.incrementAndGet();
	}
	
	public static Context getContext() {
		return appContext;
	}
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * Only the first caller's Context builds the store; later calls return the cached instance and
	 * do not use their Context. The attached listener reacts to three keys. A false value drops
	 * the current Wi-Fi network through SimCredentials. A true value asks
	 * OnNetworkStateChangeReceiver to authorize.
	 */
	private static PreferenceStore getPreferenceStore(Context context){
		if(cachedStore == null)
			cachedStore = new PreferenceStore(context, new PreferenceStore.PreferenceListener() {

				@Override
				public boolean watchesKey(String key) {
					// Restricts the listener to allowRoaming, active and
					// showInternetConnectionStatus; other keys are reported as not watched.
					return "allowRoaming".equals(key) || "active".equals(key)
							|| "showInternetConnectionStatus".equals(key);
				}

				@Override
				public void onPreferenceChanged(Context context, String key, String newValue) {
					// Boolean.valueOf(String) yields true only for "true" in any letter case, so
					// null, "1" or any other text counts as disabled and takes the removal branch.
					boolean enabled = Boolean.valueOf(newValue);
					if (!enabled) {
						// The second argument is true only when the key that changed is "active",
						// not for the roaming or status keys.
						SimCredentials.removeCurrentWifiNetwork(context, "active".equals(key));
					} else {
						// ask the network state receiver to authorize
		            	Intent changeIntent = new Intent(context.getPackageName() + ".receivers.ACTION_AUTHORIZE");
		            	// The action is prefixed with the package name, and the explicit component
		            	// targets the receiver class directly.
		            	changeIntent.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
		            	// LocalBroadcastManager delivers the intent inside this process only, not
		            	// system-wide.
		            	LocalBroadcastManager.getInstance(context).sendBroadcast(changeIntent);
					}
				}
			});
		return cachedStore;
	}
	
	/**
	 * Reads versionName from this app's own PackageInfo; if the package lookup fails, the error is
	 * logged and null is returned, so callers must allow null.
	 */
	public static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if(AppLog.errorEnabled)
				AppLog.logError("AccuROAM", e.getMessage(), e);
			return null;
		}
	}
	
	public static String getDatePreference(Context context, String key){
    	// -1 is the "unset" marker, so a stored value of exactly -1 also prints as "--".
    	long dateTime = getPreferenceStore(context).getLong(key, -1);
    	if(dateTime == -1){
    		return "--";
    	}else{
    		// The stored value is epoch milliseconds, formatted as month/day/year with a 24-hour
    		// clock in the device's default time zone.
    		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(dateTime));
    	}
    }
	
	public static boolean getBoolean(Context context, String key){
		return getPreferenceStore(context).getBoolean(key, false);
	}
	
	/**
	 * Differs from getBoolean only in its default; requireBoolean calls both to tell a missing key
	 * from a stored false.
	 */
	public static boolean getBooleanDefaultTrue(Context context, String key){
		return getPreferenceStore(context).getBoolean(key, true);
	}
	
	public static boolean getBooleanPreference(Context context, String key) {
    	boolean retVal = getPreferenceStore(context).getBoolean(key, false);
    	return retVal;
    }
	public static boolean requireBoolean(Context context, String propName) {
		// With the key absent, the two reads return true and false, so this throws. With a stored
		// true or a stored false, both reads agree and the stored value is returned.
		if (getBooleanDefaultTrue(context, propName) && !getBooleanPreference(context, propName))
			throw new RuntimeException(propName + " parameter not set.");
		return getBooleanPreference(context, propName);
	}
    /**
     * The enum is stored under its class's simple name as the constant's name. If the stored text
     * names no constant, or the lookup throws for any reason, the given default is returned.
     */
    public static <T extends Enum, PreferencableEnum> T getEnumPreference(Context context, T defaultEnumValue) {
    	try{
    		return (T) Enum.valueOf(defaultEnumValue.getClass(), AccuRoamPreferences.getString(context, defaultEnumValue.getClass().getSimpleName(), defaultEnumValue.name()));
    	}catch(Exception e){
    		return (T) defaultEnumValue;
    	}
    }
    public static int getInt(Context context, String name, int defaultValue) {
    	return getPreferenceStore(context).getInt(name, defaultValue);
    }
    public static int requireInt(Context context, String propName) {
    	// -1 doubles as the missing marker, so a stored -1 also throws.
    	int val = getPreferenceStore(context).getInt(propName, -1);
    	if (val == -1)
    		throw new RuntimeException(propName + " parameter not set.");
		return val;
	}
    public static String requireString(Context context, String propName) {
    	// Only null counts as missing here; an empty string is returned as is.
    	String val = getString(context, propName, null);
    	if (val == null)
    		throw new RuntimeException(propName + " parameter not set.");
		return val;
	}
    /**
     * Reads the ConfigKey's toString() as the key and throws if it is unset, so every ConfigKey is
     * expected to have been stored by storeProperties.
     */
    public static int getConfigInt(Context context, ConfigKey propName) {
    	int retVal = requireInt(context, propName.toString());
    	return retVal;
    }
    public static long getLong(Context context, String name, long defaultValue) {
    	return getPreferenceStore(context).getLong(name, defaultValue);
    }
    public static long requireLong(Context context, String propName) {
    	// As with requireInt, a stored -1 is treated as missing and throws.
    	long val = getPreferenceStore(context).getLong(propName, -1);
    	if (val == -1)
    		throw new RuntimeException(propName + " parameter not set.");
		return val;
	}
    public static double getDouble(Context context, String name, double defaultValue) {
    	return getPreferenceStore(context).getDouble(name, defaultValue);
    }
    public static String getString(Context context, String name, String defaultValue) {
    	return getPreferenceStore(context).getString(name, defaultValue);
    }
    public static String getStringOrNull(Context context, String name) {
    	return getString(context, name, null);
    }
    
    
    /**
     * Feature switches are stored as ints; only exactly 1 turns a switch on, and a missing key
     * reads as 0 (off).
     */
    public static boolean isForceTls(Context context) {
    	return getInt(context, "feature_force_tls", 0) == 1;
    }
    
    public static boolean isSendWorkingUsername(Context context) {
    	return getInt(context, "feature_call_home_send_working_username", 0) == 1;
    }
    
    /**
     * Returned as the raw int rather than a flag, so callers can act on values other than 0 and 1.
     */
    public static int getCallHomeHideLocation(Context context) {
    	return getInt(context, "feature_call_home_hide_location", 0);
    }
    
    
    public static boolean isUseUdidForImsi(Context context) {
    	return getInt(context, "feature_use_udid_for_imsi", 0) == 1;
    }
    
    public static boolean isEmailRegistration(Context context) {
    	return getInt(context, "feature_email_registration", 0) == 1;
    }
    
    
    public static boolean isNotifyOnlyWhenRoaming(Context context) {
    	return getInt(context, "feature_notify_only_when_roaming", 0) == 1;
    }
    
    /**
     * Defaults to 1 and maps a stored 0 to 1, so an unset or zeroed counter starts at 1.
     */
    public static long getWisprLoginCounter(Context context) {
    	long lret = getLong(context, "wisprLoginCounter", 1);
    	return lret == 0 ? 1 : lret;
    }
    
    public static void incrementWisprLoginCounter(Context context) {
    	long count = getWisprLoginCounter(context);
    	
    	// increment count while it is < 65535,
    	// otherwise the counter goes back to 1
    	if (count < 65535)
    		count++;
    	else
    		count = 1;

    	setWisprLoginCounter(context, count);
    }

    /**
     * Puts true for every key in enabledFlagKeys without checking what they held before, so
     * running it again turns any of those flags back on.
     */
    public static void initDefaultPreferences(Context context){
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Initializing preferences database");
    	PreferenceStore store = getPreferenceStore(context);
    	for(int i = 0; i < enabledFlagKeys.length; i++)
    		store.putBoolean(enabledFlagKeys[i], true);
    }
    
    public static boolean isActiveAndPeriodicServicesEnabled(Context applicationContext){
    	boolean result;
    	boolean regOk = isRegistered(applicationContext);
    	if(AppLog.debugEnabled)AppLog.logDebug("AccuROAM", "isActiveAndPeriodicServicesEnabled: regOk:" + regOk + ",P_ACTIVE:" + getBoolean(applicationContext, "active")
    			+ ",P_PERIODIC_SERVICES_ENABLED:" + getBoolean(applicationContext, "periodicServicesEnabled") + ",P_AUTOMATIC_STARTUP:" + getBoolean(applicationContext, "automaticStartup"));
    	// True only when registered (or registration is not required), "active" is on, and either
    	// periodic services or automatic startup is on. The debug log above re-reads the same keys
    	// only when debug logging is enabled.
    	result = regOk
    			&& getBoolean(applicationContext, "active")
    			&& (getBoolean(applicationContext, "periodicServicesEnabled") || getBoolean(applicationContext, "automaticStartup"));
    	
    	return result;
    }
    
    public static boolean hasString(Context context, String name) {
    	String retVal = AccuRoamPreferences.getStringOrNull(context, name);
    	// Null and the empty string both count as having no value.
    	boolean hasString = retVal != null && !retVal.isEmpty();
    	return hasString;
    }
    
    public static boolean hasAnalyticsUploadUrl(Context context) {
    	return hasString(context, "analytics_hotspot_locations_upload_url");
    }
    
    public static boolean isRegistrationRequired(Context context){
    	// A missing require_registration reads as 1, so registration is required unless the key
    	// holds some other number.
    	return AccuRoamPreferences.getInt(context, "require_registration", 1) == 1;
    }
    
    public static boolean isRegistered(Context context){
    	// toggle the flag to disable the authentication (registration)
    	if (isRegistrationRequired(context))
    		return AccuRoamPreferences.getBoolean(context, "registered");
    	else
    		return true;
    }
    
    /**
     * Pending only when the "registered" flag is false and registration is required. Example:
     * registered=false with require_registration=0 gives false.
     */
    public static boolean isRegistrationPending(Context context){
    	if(AccuRoamPreferences.getBoolean(context, "registered"))
    		return false;
    	if(isRegistrationRequired(context)) 
    		return true;
    	return false;
    }
    
    public static final <T> List<T> orEmptyList(List<T> list) {
    	// The returned empty list is immutable and shared, so callers must not add to the result
    	// when the input was null.
    	return list == null ? Collections.<T>emptyList() : list;
    }
    
    public static void setBoolean(Context context, String name, boolean value){
    	getPreferenceStore(context).putBoolean(name, value);
    }
    
    public static <T extends Enum, PreferencableEnum> void setEnumPreference(Context context, T value) {
    	if(AppLog.debugEnabled) AppLog.logDebug("AccuROAM", "setEnumPreference [" + value.getClass().getSimpleName() + ": " + value.name() + "]");
    	// The key is the enum's simple class name, matching getEnumPreference; two enum types with
    	// the same simple name would share one key.
    	setString(context, value.getClass().getSimpleName(), value.name());
    }
    
    public static void setInt(Context context, String name, int value){
    	getPreferenceStore(context).putInt(name, value);
    }
    
    public static void setIntIfAbsent(Context context, String name, int value) {
    	PreferenceStore store = getPreferenceStore(context);
    	// Writes only when the store reports no int for the name; an existing value, even 0, is
    	// kept and the skip is logged at verbose level.
    	if(store.getIntOrNull(name) == null) 
    		store.putInt(name, value);
    	else{
    		if(AppLog.verboseEnabled) AppLog.logVerbose("AccuROAM", "Ignoring Preference " + name + " = " + value + " becuase it was alrady set to " + store.getInt(name, 0));
    	}
			
    }
    
    public static void setLong(Context context, String name, long value){
    	getPreferenceStore(context).putLong(name, value);
    }
    
    public static void setLongIfAbsent(Context context, String name, long value){
    	PreferenceStore store = getPreferenceStore(context);
    	// Same guard as setIntIfAbsent for longs, but a skipped write is not logged.
    	if(store.getLongOrNull(name) == null) 
    		store.putLong(name, value);
    }
    
    public static void setDouble(Context context, String name, double value){
    	getPreferenceStore(context).putDouble(name, value);
    }
    
    public static void setStringIfAbsent(Context context, String name, String value){
    	// Checks presence through getStringOrNull, so a stored empty string counts as present and
    	// is not replaced.
    	if(getStringOrNull(context, name) == null)
    		getPreferenceStore(context).putString(name, value);
    }
    
    public static void setString(Context context, String name, String value){
    	getPreferenceStore(context).putString(name, value);
    }
    
    public static void setWisprLoginCounter(Context context, long count) {
    	// Keeps the stored counter nonzero, in line with getWisprLoginCounter's 0-to-1 mapping.
    	if(count == 0)
    		count = 1;
    	setLong(context, "wisprLoginCounter", count);
    }
    
    public static String getTag(Class<?> clazz) {
		return "AccuROAM." + clazz.getSimpleName();
	}
    
    public static void loadConfigurationProperties(Context context) {
    	// Runs only while the flag is missing or true. The flag is cleared only after a full
    	// successful load, so a failed load is retried on the next call.
    	if (getBooleanDefaultTrue(context, "have_to_set_library_properties")) {
    		if(AppLog.debugEnabled) AppLog.logDebug("AccuROAM", "Parsing properties file started.");
    		InputStream inputStream = null;
    		try {
    			// If the asset cannot be opened, the error is logged and inputStream stays null,
    			// so parsing is skipped but the default flags below are still applied.
    			inputStream = context.getAssets().open("configuration.properties");
    		} catch (Exception e) {
    			if(AppLog.errorEnabled) AppLog.logError("AccuROAM", "Couldn't open properties file 'configuration.properties'. Exception:" + e.getMessage());
    		}
    		
    		if(inputStream != null){
    			Properties prop = new Properties();

    			try {
    				prop.load(inputStream);

    				// Throws a RuntimeException when any ConfigKey is absent. That is not an
    				// IOException, so it escapes this method after the finally block closes the
    				// stream, and nothing is stored.
    				verifyPropertiesPresent(prop);

    				warnUnusedProperties(prop);

    				// Runs after verification, so the asset's values are only copied when all
    				// required keys are present.
    				storeProperties(context, prop);

    				// Setting this flag last means any failure earlier in the block leaves it
    				// true.
    				setBoolean(context, "have_to_set_library_properties", false);
    			} catch (IOException e) {
    				if(AppLog.errorEnabled) AppLog.logError("AccuROAM", "Parsing properties file failed.");
    			} finally {
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    					if(AppLog.errorEnabled) AppLog.logError("AccuROAM", "Faield to close file.");
    				}
    			}
    		}
    		// Runs whether or not the asset loaded, so the default flags are set on each pass
    		// through this branch.
    		initDefaultPreferences(context);
    	} else {
    		if(AppLog.debugEnabled) AppLog.logDebug("AccuROAM", "No need to parse properties file.");
    	}
	}

	/**
	 * Copies every property as a string under its own key, replacing any value already stored
	 * under that name; keys are cast to String.
	 */
	public static void storeProperties(Context context, Properties prop) {
		Enumeration<Object> keys = prop.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			setString(context, key, prop.getProperty(key));
		}
	}

	/**
	 * For each ConfigKey, scans all property keys and throws on the first one with no match. The
	 * cost grows with ConfigKey count times property count.
	 */
	public static void verifyPropertiesPresent(Properties prop) {
		ConfigKey[] configKeys = ConfigKey.values();
		for (ConfigKey key : configKeys) {
			Enumeration<Object> keys = prop.keys();
			boolean keyPresent = false;

			while (keys.hasMoreElements()) {
				String propKey = (String) keys.nextElement();
				if (key.toString().equals(propKey)) {
					keyPresent = true;
					break;
				}
			}

			if (!keyPresent)
				throw new RuntimeException("ERROR: " + key.toString() + " not found in configuration.properties");
		}
	}

	/**
	 * The reverse check: logs a warning for each property whose key matches no ConfigKey. It never
	 * throws, so extra keys are still stored.
	 */
	public static void warnUnusedProperties(Properties prop) {
		Enumeration<Object> keys = prop.keys();

		while (keys.hasMoreElements()) {
			String propKey = (String) keys.nextElement();
			boolean keyConfigExists = false;
			ConfigKey[] configKeys = ConfigKey.values();
			for (ConfigKey key : configKeys) {
				if (key.toString().equals(propKey)) {
					keyConfigExists = true;
					break;
				}
			}
			if (!keyConfigExists && AppLog.warnEnabled) {
				AppLog.logWarn("Config: ", propKey + " is never used in code");
			}
		}
	}
	
	/**
	 * Keeps a JSON array of objects holding ssid, logout_pass_count and logout_fail_count, updated
	 * for one SSID per call. Example: stored entry A with 2 passes and 0 fails, called for A with
	 * false, becomes 2 and 1. A new SSID B with true is appended with 1 and 0. A null SSID does
	 * nothing, and any exception drops the update silently.
	 */
	public static void recordLogoffStats(Context context, int trackerId, String connectedSsid, Boolean logoffPassed) {
		
		if (connectedSsid == null)
			return;
		
		try {
		
			String jsonLogoffStats = getLogoffStatsJsonString(context);
			
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"Before adding stats for ssid " + connectedSsid + "(isPass is " + logoffPassed + ") and jsonLogoffStatsString string is " + jsonLogoffStats);
			
			boolean found = false;
			JSONArray jsonLogoffStatsArray = null;
			JSONObject jsonForSsid = null;
			int indexForSsid = -1;
			
			if (jsonLogoffStats == null)
			{
		
				jsonLogoffStatsArray = new JSONArray();
				
				
			}
			else
			{
				JSONParser parser = new JSONParser();
				try
				{
					Object obj = parser.parse(jsonLogoffStats);
					jsonLogoffStatsArray = (JSONArray) obj;
					
					// Linear scan that stops at the first entry whose ssid equals the connected
					// SSID.
					for (int i = 0; i <= jsonLogoffStatsArray.size() - 1; i++)
					{

						jsonForSsid = (JSONObject) jsonLogoffStatsArray.get(i);
						
						
						// Calling equals on the connected SSID means entries without a string ssid
						// never match, and no exception is raised.
						if (connectedSsid.equals(jsonForSsid.get("ssid")))
						{
							found = true;
							indexForSsid = i;
							break;
						}
					}

					// Clears the last scanned object so a miss is not mistaken for a match below.
					if (!found)
					{
						jsonForSsid = null;
						indexForSsid = -1;
					}
				}
				catch (ParseException pe)
				{
					// Stored text that fails to parse is discarded, and counting starts over with
					// an empty list.
					jsonLogoffStatsArray = new JSONArray();
					
					found = false;
					jsonForSsid = null;
					indexForSsid = -1;
					
					
				}
			}
			
			
			if (jsonForSsid == null)
			{
				jsonForSsid = new JSONObject();
				jsonForSsid.put("ssid", connectedSsid);
				// logoffPassed is unboxed here, so a null value throws and is swallowed by the
				// outer catch, and nothing is recorded.
				if (logoffPassed)
				{
					jsonForSsid.put("logout_pass_count", 1);
					jsonForSsid.put("logout_fail_count", 0);
				}
				else
				{
					jsonForSsid.put("logout_pass_count", 0);
					jsonForSsid.put("logout_fail_count", 1);
				}
			}
			else
			{
				if (logoffPassed)
				{
					// Read through toString, so both the Long values from the parser and the
					// Integer values put by this method parse back correctly.
					int logoutPassCount = Integer.valueOf(jsonForSsid.get("logout_pass_count").toString());
					jsonForSsid.put("logout_pass_count", ++logoutPassCount);
				}
				else
				{
					int logoutFailCount = Integer.valueOf(jsonForSsid.get("logout_fail_count").toString());
					jsonForSsid.put("logout_fail_count", ++logoutFailCount);
				}
			}
			
			
			// -1 means no existing entry, so the new object is appended; otherwise the updated
			// object replaces the old one at its index.
			if (indexForSsid == -1)
				jsonLogoffStatsArray.add(jsonForSsid);
			else
				jsonLogoffStatsArray.set(indexForSsid, jsonForSsid);
			
			
			StringWriter jsonStringWriter = new StringWriter();

			try
			{
				jsonLogoffStatsArray.writeJSONString(jsonStringWriter);
			}
			catch (IOException e)
			{
				// If serialization fails, returning here leaves the stored statistics unchanged.
				return;
			}
			
			setLogoffStatsJsonString(context, jsonStringWriter.toString());



			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"After adding stats for " + connectedSsid + " and jsonLogoffStatsString string is " + getLogoffStatsJsonString(context));
		}
		catch( Exception e )
		{
			return;
		}
	}
	
	/**
	 * Picks the check URL in order: the override key, then config_internet_check_url, then the
	 * built-in URL. A non-null override, even an empty one, skips the configured key. The result
	 * is then replaced by the built-in URL when StringUtils.isEmpty reports it empty.
	 */
	public static SsidMatcher getInternetCheckResult(Context context) {
		String url = getString(context, "defultTestUrl", null);
		if (url == null)
			url = getStringOrNull(context, "config_internet_check_url");
		if (StringUtils.isEmpty(url))
			url = defaultCheckUrl;
		
		String requiredResponseMatch;
		boolean urlMatches;
		// For the built-in URL, the flag is true and the required response text is empty. For any
		// other URL, the flag is false and the response must match "CONNECTED".
		if (url.equals(defaultCheckUrl)) {
			urlMatches = true;
			requiredResponseMatch = "";
		} else {
			urlMatches = false;
			requiredResponseMatch = "CONNECTED";
		}
		
		if(AppLog.debugEnabled) AppLog.logDebug("AccuROAM", "InternetCheckURL is " + url);


		return new SsidMatcher(url, requiredResponseMatch, urlMatches);
	}
	
	public static void setTestUrl(Context context, String url) {
		// Writes the override key that getInternetCheckResult checks first.
		setString(context, "defultTestUrl", url);
	}
	
	public static void resetTestUrl(Context context) {
		// Copies the configured check URL into the override key, which may be null when no URL is
		// configured.
		setString(context, "defultTestUrl", getStringOrNull(context, "config_internet_check_url"));
	}
	
	/**
	 * The association snapshot values below read as 0 when unset, so 0 doubles as "not recorded".
	 */
	public static void setRxBytesAtLastAssociation(Context context, long rxBytesAtLastAssociation) {
		setLong(context, "rxBytesAtLastAssociation", rxBytesAtLastAssociation);
	}
	
	public static long getRxBytesAtLastAssociation(Context context) {
		return getLong(context, "rxBytesAtLastAssociation", 0);
	}
	
	public static void setTxBytesAtLastAssociation(Context context, long rxBytesAtLastAssociation) {
		setLong(context, "txBytesAtLastAssociation", rxBytesAtLastAssociation);
	}
	
	public static long getTxBytesAtLastAssociation(Context context) {
		return getLong(context, "txBytesAtLastAssociation", 0);
	}
	
	public static void setLastAssociatedTimestamp(Context context, long rxBytesAtLastAssociation) {
		setLong(context, "lastAssociatedTimestamp", rxBytesAtLastAssociation);
	}
	
	public static long getLastAssociatedTimestamp(Context context) {
		return getLong(context, "lastAssociatedTimestamp", 0);
	}
	
	public static void setLastAssociatedSsid(Context context, String ssid) {
		setString(context, "lastAssociatedSsid", ssid);
	}
	
	public static String getLastAssociatedSsid(Context context) {
		return getStringOrNull(context, "lastAssociatedSsid");
	}
	
	public static void setCurrentlyAssociatingSsid(Context context, String ssid) {
		setString(context, "currentlyAssociatingSsid", ssid);
	}
	
	public static String getCurrentlyAssociatingSsid(Context context) {
		return getStringOrNull(context, "currentlyAssociatingSsid");
	}
	
	public static void setCurrentlyAssociatingBssid(Context context, String bssid) {
		setString(context, "currentlyAssociatingBssid", bssid);
	}
	
	public static String getCurrentlyAssociatingBssid(Context context) {
		return getStringOrNull(context, "currentlyAssociatingBssid");
	}
	
	public static void setCurrentlyAssociatingRssi(Context context, double rssi) {
		setDouble(context, "currentlyAssociatingRssi", rssi);
	}

	public static double getCurrentlyAssociatingRssi(Context context) {
		return getDouble(context, "currentlyAssociatingRssi", 0);
	}

	public static void setCurrentlyAssociatingLinkSpeed(Context context, int linkSpeed) {
		setInt(context, "currentlyAssociatingLinkSpeed", linkSpeed);
	}

	public static int getCurrentlyAssociatingLinkSpeed(Context context) {
		return getInt(context, "currentlyAssociatingLinkSpeed", 0);
	}
	
	public static void setCurrentlyAssociatingFrequency(Context context, int frequency) {
		setInt(context, "currentlyAssociatingFrequency", frequency);
	}
	
	public static int getCurrentlyAssociatingFrequency(Context context) {
		return getInt(context, "currentlyAssociatingFrequency", 0);
	}

	public static void setCurrentlyAssociatingIsHidden(Context context, boolean isHidden) {
		setBoolean(context, "currentlyAssociatingIsHidden", isHidden);
	}

	public static boolean isCurrentlyAssociatingHidden(Context context) {
		return getBooleanPreference(context, "currentlyAssociatingIsHidden");
	}

	public static void setCurrentlyAssociatingCapabilities(Context context, String capabilities) {
		setString(context, "currentlyAssociatingCapabilities", capabilities);
	}
	
	public static String getCurrentlyAssociatingCapabilities(Context context) {
		return getStringOrNull(context, "currentlyAssociatingCapabilities");
	}
	
	public static void setCurrentlyAssociatingStarttime(Context context, long startTime) {
		setLong(context, "currentlyAssociatingStarttime", startTime);
	}
	
	public static long getCurrentlyAssociatingStarttime(Context context) {
		return getLong(context, "currentlyAssociatingStarttime", 0);
	}
	
	/**
	 * Resets each association field to 0, "" or false rather than removing it, so the string
	 * getters return empty strings, not null, after clearing.
	 */
	public static void clearAssociationState(Context context) {
		setCurrentlyAssociatingStarttime(context, 0);
		setCurrentlyAssociatingCapabilities(context, "");
		setCurrentlyAssociatingIsHidden(context, false);
		setCurrentlyAssociatingFrequency(context, 0);
		setCurrentlyAssociatingLinkSpeed(context, 0);
		setCurrentlyAssociatingRssi(context, 0);
		setCurrentlyAssociatingBssid(context, "");
		setCurrentlyAssociatingSsid(context, "");
	}
	
	public static void clearPinholeLogout(Context context, int trackerId) {
		// Puts null for the pinhole key; the pinhole methods below treat a null read as "nothing
		// stored".
		setString(context, "pinHoleSsidsJsonString", null);
		if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"After setting jsonPinholeLogoutssid to " + getStringOrNull(context, "pinHoleSsidsJsonString"));
	}
    
	/**
	 * The pinhole data is a JSON object mapping each SSID to its logout URL. This removes one SSID
	 * and returns true, including when nothing is stored. It returns false for a null SSID or any
	 * exception. Unparseable text is replaced by an empty object, which drops every other SSID.
	 */
	public static boolean removePinholeSsid(Context context, int trackerId, String connectedSsid) {
		
		if (connectedSsid == null)
			return false;
		
		try
		{
			String jsonPinholeLogout = getStringOrNull(context, "pinHoleSsidsJsonString");
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"Before removing ssid " + connectedSsid + " and jsonPinholeLogout string is " + jsonPinholeLogout);
		
			if (jsonPinholeLogout == null)
			{
				return true;
			}
			
			JSONParser parser = new JSONParser();
			JSONObject obj;
			
			try
			{
				obj = (JSONObject) parser.parse(jsonPinholeLogout);
			}
			catch (ParseException pe)
			{
				obj = new JSONObject();
			}
			
			obj.remove(connectedSsid);
			
			StringWriter jsonStringWriter = new StringWriter();

			obj.writeJSONString(jsonStringWriter);

			setString(context, "pinHoleSsidsJsonString", jsonStringWriter.toString());



			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"After removing ssid " + connectedSsid + " and jsonPinholeLogout string is " + getStringOrNull(context, "pinHoleSsidsJsonString"));
			
			return true;
		}
		
		catch( Exception e )
		{
			return false;
		}
		
	}
	
	/**
	 * Returns the logout URL stored for the SSID, or null when nothing is stored, the SSID is
	 * null, no key matches, or any exception occurs. Exceptions are swallowed, and the no-match
	 * log line is written.
	 */
	public static String getPinholeLogoutUrl(Context context, int trackerId, String connectedSsid) {

		String logoutUrl = null;
	
		try
		{

		
			String jsonPinholeLogout = getStringOrNull(context, "pinHoleSsidsJsonString");
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"Before getting ssid " + connectedSsid + " and jsonPinholeLogout string is " + jsonPinholeLogout);
		
			if (jsonPinholeLogout == null)
			{
				if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"No pinhole logouts to perform");
				return null;
			}
			
			if (connectedSsid == null)
			{
				if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"Connected ssid is null, return null");
				return null;
			}
			
			JSONParser parser = new JSONParser();
			// The factory makes objects LinkedHashMap and arrays LinkedList, so keys are walked in
			// their order in the stored text.
			ContainerFactory containerFactory = new ContainerFactory(){
		    public List creatArrayContainer() {
		      return new LinkedList();
		    }

		    public Map createObjectContainer() {
		      return new LinkedHashMap();
		    }
		   
		  };
		
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"ssid is " + connectedSsid + " and jsonPinholeLogout string is " + jsonPinholeLogout);

		    
		    Map json = (Map)parser.parse(jsonPinholeLogout, containerFactory);

		    Iterator iter = json.entrySet().iterator();
		    while( iter.hasNext() )
		    {
			
			    Map.Entry entry = (Map.Entry)iter.next();
			
			    
			    // Keys are compared by their string form, and the first exact match returns its
			    // value's string form.
			    if (connectedSsid.equals(entry.getKey().toString()))
			    {
			    	logoutUrl = entry.getValue().toString();
			    	if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"returning pinhole logout URL " + logoutUrl);
			    	return logoutUrl;
			    }
		    }
    	}
	
		catch( Exception e )
		{}


		if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"no pinhole logout URL found");

		return logoutUrl;
	}
	
	/**
	 * Adds or replaces the URL for one SSID and returns true. A null SSID or URL returns false
	 * without writing. If the stored text is unparseable, it starts from an empty object, so other
	 * SSIDs are lost.
	 */
	public static boolean addPinholeSsid(Context context, int trackerId, String connectedSsid, String logoutUrl) {
		
		if (connectedSsid == null || logoutUrl == null)
			return false;
		
		try
		{
			String jsonPinholeLogout = getStringOrNull(context, "pinHoleSsidsJsonString");
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"Before adding ssid " + connectedSsid + " and jsonPinholeLogout string is " + jsonPinholeLogout);
		
			JSONObject obj;
			
			if (jsonPinholeLogout == null)
			{
				obj = new JSONObject();
			}
			else
			{
				JSONParser parser = new JSONParser();
				try
				{
					obj = (JSONObject) parser.parse(jsonPinholeLogout);
				}
				catch (ParseException pe)
				{
					obj = new JSONObject();
				}
			}
			
			obj.put(connectedSsid, logoutUrl);

			StringWriter jsonStringWriter = new StringWriter();

			obj.writeJSONString(jsonStringWriter);

			setString(context, "pinHoleSsidsJsonString", jsonStringWriter.toString());



			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM",trackerId,"After adding ssid " + connectedSsid + " and jsonPinholeLogout string is " + getStringOrNull(context, "pinHoleSsidsJsonString"));
			
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
		
	}

	/**
	 * <p>Checks whether this is a DTS build whose time limit has run out.</p>
	 * 
	 * @param context {@link Context} used to read the preferences.
	 * 
	 * @return <code>true</code> if this is a DTS build and the app is <b>expired</b>, <code>false</code> otherwise.
	 */
	public static boolean isDtsTimeExpired(Context context) {
		boolean dtsTimeExpired = false;
		boolean isDts = getBoolean(context, "is_dts_build");
		if (isDts) {
			// getTimeRemaining also resets the stored expiry to 0 once it has passed, so non-DTS
			// builds never touch that key here.
			int sec_remaining = getTimeRemaining(context);
			if (sec_remaining <= 0) 
				dtsTimeExpired = true;
		}
		return dtsTimeExpired;
	}
	
	/**
	 * <p>Set us when out in seconds since "epoch".</p>
	 * @param context
	 * @param secondsUntilExpired
	 */
	public static void setTimeWhenOut(Context context, int secondsUntilExpired) {
		int time_when_out = 0;
		long now = System.currentTimeMillis();
		// Example: now at 1000 seconds with secondsUntilExpired 60 stores 1060. Epoch seconds are
		// narrowed to int before the addition.
		int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
		time_when_out = now_seconds + secondsUntilExpired;
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time when out is " + time_when_out);
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time remaining is " + secondsUntilExpired );
		setInt(context, "time_when_out", time_when_out);
	}
	
	/**
	 * <p>Return the number of seconds remaining until we are "out" because
	 * the time in seconds since "epoch" has experied. Internally this
	 * method uses the hidden pref stored by calling {@link #setTimeWhenOut(Context, int)}.</><br><br>
	 * 
	 * <b>Caution:</b> If there is no hidden pref set this method will always return 0.<br><br>
	 * 
	 * @param context
	 * @return
	 */
	public static int getTimeRemaining(Context context) {
		int time_when_out = getInt(context, "time_when_out", 0);
		long now = System.currentTimeMillis();
		int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
		// now compute remaining.
		int seconds_remaining = time_when_out - now_seconds;
		if (seconds_remaining <= 0){
			setInt(context, "time_when_out", 0);
			seconds_remaining = 0;
		}
		
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time remaining " + seconds_remaining + " (secs).");
		return (seconds_remaining);
	}
	
	/**
	 * Stores the current epoch seconds as an int; wasRecentAuthFailure compares against it.
	 */
	public static void setLastAuthFailTime(Context context) {
		long now = System.currentTimeMillis();
		int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
		setInt(context, "last_auth_fail_time", now_seconds);
	}
	
	/**
	 * A stored 0 means no failure was recorded. Example: failure at 1000, max 60: at now 1030 the
	 * age is 30 < 60, so true; at now 1060 the age is 60, so false.
	 */
	public static boolean wasRecentAuthFailure(Context context, int max_age_secs) {
		boolean isRecent = false;
		
		int last_auth_fail_time = getInt(context, "last_auth_fail_time", 0);
		if (last_auth_fail_time != 0){
			long now = System.currentTimeMillis();
			int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
			if ((now_seconds - last_auth_fail_time) < max_age_secs){
				isRecent = true;	
			}
		}
		return isRecent;
	}
	
	
	public static void setRegistrationPinExpiry(Context context, int secondsUntilExpired) {
		int time_when_reg_pin_expires = 0;
		long now = System.currentTimeMillis();
		int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
		// Same epoch-seconds scheme as setTimeWhenOut, but under its own key, so the two timers
		// are independent.
		time_when_reg_pin_expires = now_seconds + secondsUntilExpired;
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time when registration pin expires is " + time_when_reg_pin_expires);
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time remaining till registration pin expires " + secondsUntilExpired );
		setInt(context, "time_when_registration_pin_expires", time_when_reg_pin_expires);
	}
	
	/**
	 * <p>Return the number of seconds remaining until the registration PIN expires,
	 * as stored by {@link #setRegistrationPinExpiry(Context, int)}.</p>
	 * 
	 * @param context
	 * @return
	 */
	public static int getRegistrationPinSecondsRemaining(Context context) {
		int time_when_reg_pin_expires = getInt(context, "time_when_registration_pin_expires", 0);
		long now = System.currentTimeMillis();
		int now_seconds = (int) TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS);
		// now compute remaining.
		int seconds_remaining = time_when_reg_pin_expires - now_seconds;
		if (seconds_remaining <= 0){	
			setInt(context, "time_when_registration_pin_expires",  0);
			seconds_remaining = 0;
		}
		if(AppLog.infoEnabled) AppLog.logInfo("AccuROAM", "Time remaining till pin expires" + seconds_remaining + " (secs).");

		return (seconds_remaining);
	}

	/**
	 * <p>Return true if the registration PIN has expired</p>
	 * @return
	 */
	public static boolean isRegistrationPinExpired(Context context) {
		boolean registration_pin_expired = false;
		// An expiry that was never set also reads as expired, and this check zeroes the stored
		// value once it has passed.
		if (getRegistrationPinSecondsRemaining(context) <= 0) 
			registration_pin_expired = true;
		return (registration_pin_expired);
	}
	
	/**
	 * <p>Returns true if the current regisitration depends on 
	 * user PIN for registration.</p>
	 * 
	 * @param context
	 * @return <code>true</code> if  pin registration is set for this build, <code>false</code> otherwise.
	 */
	public static boolean usesPinRegistration(Context context) {
		return (getBoolean(context, "use_pin_registration"));
	}
	
	public static void setInPurchaseFlow(Context context, int inPurchaseFlow) {
		setInt(context, "is_in_purchase_flow", inPurchaseFlow);
	}
	
	/**
	 * A missing key reads as 0.
	 */
	public static int getInPurchaseFlow(Context context) {
		return getInt(context, "is_in_purchase_flow", 0);
	}
	
	public static void setAccuRoamInScan(Context context, String accuRoamInScan) {
		setString(context, "accuRoamInScan", accuRoamInScan);
	}
	
	public static String getAccuRoamInScan(Context context) {
		return getStringOrNull(context, "accuRoamInScan");
	}
	
	public static void setLogoffStatsJsonString(Context context, String jsonLogoffStatsString) {
		setString(context, "logoffStatsJsonString", jsonLogoffStatsString);
	}
	
	/**
	 * Returns the JSON text maintained by recordLogoffStats, or null when nothing has been
	 * recorded.
	 */
	public static String getLogoffStatsJsonString(Context context) {
		return getStringOrNull(context, "logoffStatsJsonString");
	}
	
	public static void setLastPurchaseTime(Context context, int trackerId, long lastPurchaseTime)
	{
		if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM", trackerId, "set P_LAST_PURCHASE_TIME to value " + lastPurchaseTime);
	    
		setLong(context, "lastPurchaseTime", lastPurchaseTime);
	}
	
	public static void setStaticUsername(Context context, String username) {
		setString(context, "static_username", username);
	}
	
	/**
	 * The credential and contact getters below return null when their key is unset.
	 */
	public static String getStaticUsername(Context context) {
		return getStringOrNull(context, "static_username");
	}
	
	public static void setServiceUsername(Context context, String username) {
		setString(context, "service_username", username);
	}
	
	public static String getServiceUsername(Context context) {
		return getStringOrNull(context, "service_username");
	}
	
	public static void setServicePassword(Context context, String password) {
		setString(context, "service_password", password);
	}
	
	public static String getServicePassword(Context context) {
		return getStringOrNull(context, "service_password");
	}
	
	public static void setServicePhoneNumber(Context context, String phoneNumber) {
		setString(context, "service_phone_number", phoneNumber);
	}
	
	public static String getServicePhoneNumber(Context context) {
		return getStringOrNull(context, "service_phone_number");
	}
	
	public static void setServiceEmailAddress(Context context, String emailAddress) {
		setString(context, "service_email_addr", emailAddress);
	}
	
	public static String getServiceEmailAddress(Context context) {
		return getStringOrNull(context, "service_email_addr");
	}
	
	public static void setMapPixelHeight(Context context, int pixelHeight) {
		setInt(context, "map_pixel_height", pixelHeight);
	}
	
	public static int getMapPixelHeight(Context context) {
		return getInt(context, "map_pixel_height", 0);
	}
	
	public static void setMapPixelWidth(Context context, int pixelWidth) {
		setInt(context, "map_pixel_width", pixelWidth);
	}
	
	public static int getMapPixelWidth(Context context) {
		return getInt(context, "map_pixel_width", 0);
	}
	
	public static void setNextJobId(Context context, int nextJobId) {
		// Stores the id after the one given, wrapping to 10 past 10000. Example: 9999 stores
		// 10000, but 10000 gives 10001, which wraps to 10. The getter's default is also 10.
		int value = nextJobId + 1;
		if(value > 10000)
			value = 10;
		setInt(context, "next_job_id", value);
	}
	
	public static int getNextJobId(Context context) {
		return getInt(context, "next_job_id", 10);
	}
	
	public static void setStaticPassword(Context context, String password) {
		setString(context, "static_password", password);
	}
	
	public static String getStaticPassword(Context context) {
		return getStringOrNull(context, "static_password");
	}
	
	public static boolean isInPurchaseTime(Context context, int trackerId)
	{
		// -1 means no purchase time is recorded, and that case returns false.
		long tempLastPurchaseTime = getLong(context, "lastPurchaseTime", -1);
		boolean isInPurchaseTime = true;

	
		if (tempLastPurchaseTime == -1)
		{
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM", trackerId, "getIsInPurchaseTime is not set return false");
			isInPurchaseTime = false;
		}
		else
		{
			long ltemp = Calendar.getInstance().getTimeInMillis();
			// Elapsed time is current epoch milliseconds minus the stored time, compared directly
			// with the configured purchase timeframe. getConfigInt throws if that timeframe is
			// unset.
			long value = ltemp - tempLastPurchaseTime;
			if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM", trackerId, "time value is " + value);
		
			if (value < getConfigInt(context, ConfigKey.CONFIG_PURCHASE_TIMEFRAME))
			{
				isInPurchaseTime = true;
			}
			else
			{
				// Resets the stored time to -1, so this call still returns true but the next call
				// takes the unset branch and returns false.
				setLastPurchaseTime(context, trackerId, -1);
				isInPurchaseTime = true;
			}
		}
	
		if(AppLog.debugEnabled) AppLog.logTrackerDebug("AccuROAM", trackerId, "getIsInPurchaseTime return " + isInPurchaseTime);

		return isInPurchaseTime;
	}
	
	/**
	 * Pass and fail counts are kept separately, each reading 0 when unset, and can be reset
	 * independently.
	 */
	public static void resetEapPassCount(Context context)
	{
		setInt(context, "eap_pass_since_last_reset", 0);
	}
	
	public static void resetEapFailCount(Context context)
	{
		setInt(context, "eap_fail_since_last_reset", 0);
	}
	
	public static int getEapPassCount(Context context)
	{ 
		return getInt(context, "eap_pass_since_last_reset", 0);
	}
	
	public static int getEapFailCount(Context context)
	{ 
		return getInt(context, "eap_fail_since_last_reset", 0);
	}
	
	public static void incrementEapPassCount(Context context)
	{
		// Reads then writes the count in two separate store calls; the increment is not a single
		// atomic step.
		setInt(context, "eap_pass_since_last_reset", getEapPassCount(context) + 1);
	}
	
	public static void incrementEapFailCount(Context context)
	{
		setInt(context, "eap_fail_since_last_reset", getEapFailCount(context) + 1);
	}
	
	public static void enablePerformCountriesUpdate(Context context){
		// Turns the update flag back on; initDefaultPreferences also sets this key, as it is
		// listed in enabledFlagKeys.
		setBoolean(context, "performCountriesUpdate", true);
	}
	
	
	public static boolean isIgnoreSimSwap(Context context){
		return getBoolean(context, "ignore_sim_swap");
	}
	
	public static boolean isSendRegistrationSmsHidden(Context context){
		return getBoolean(context, "config_send_registration_sms_hidden");
	}
	
	public static String getLogoutUrlKey(){
		// Returns only the key name; it reads no stored value.
		return "logoutUrl";
	}
	
	public static boolean isEnabled(Context context){
		return true;
	}
}
