package com.talrovel.accuroam.core;

/**
 * Each constant's toString returns its stored key string, not the constant name. For example,
 * CONFIG_HTTP_TIMEOUT.toString() is "config_http_timeout". Renaming a constant leaves the key
 * alone, but editing a string changes which stored value is read. Key strings are kept as spelled,
 * e.g. "milis" and "credientials", and one differs in word order from its constant name.
 */
public enum ConfigKey {
	CONFIG_CALL_HOME_SESSION_TO_TEST_RATE("config_call_home_session_to_test_rate"), 
	
	/**
	 * Timer (seconds) for how often to 'call home' while in session
	 */
	CONFIG_CALL_HOME_DURING_SESSION_TIMER_SECONDS("config_call_home_during_session_timer_seconds"),
			
	/**
	 * Timer (days) for how often to 'call home' while not in session
	 */
	CONFIG_CALL_HOME_OUTSIDE_SESSION_TIMER_DAYS("config_call_home_outside_session_timer_days"), 
	
	/**
	 * Max age (seconds) for a location to be considered 'current'
	 */
	CONFIG_CALL_HOME_MAX_LOCATION_AGE_SECONDS("config_call_home_max_location_age_seconds"), 
	
	/**
	 * Max number of call home retries
	 */
	CONFIG_CALL_HOME_RETRY_LIMIT("config_call_home_retry_limit"),
	
	/**
	 * Interval (seconds) to wait before retrying a call home
	 */
	CONFIG_CALL_HOME_RETRY_INTERVAL_SECONDS("config_call_home_retry_interval_seconds"),
	
	/**
	 * HTTP timeout
	 */
	CONFIG_HTTP_TIMEOUT("config_http_timeout"),
	
	/**
	 * Min accuracy (meter radius) for location to be considered accurate enough.
	 */
	CONFIG_CALL_HOME_MIN_LOCATION_ACCURACY_METERS("config_call_home_min_location_accuracy_meters"),
	
	/**
	 * Min distance (meters) between location updates
	 */
	CONFIG_LOCATION_UPDATES_MIN_DISTANCE_METERS("config_location_updates_min_distance_meters"),
	
	/**
	 * Min time (in ms) between location updates
	 */
	CONFIG_LOCATION_UPDATES_MIN_TIME_MILLIS("config_location_updates_min_time_millis"),

	/**
	 * Time (in ms) a hotspot is banned after authentication failed
	 */
	CONFIG_AUTH_FAILED_BAN_HOTSPOT_MILIS("config_auth_failed_ban_hotspot_milis"),

	/**
	 * Ban time (in ms) after authentication failed with invalid credentials
	 */
	CONFIG_AUTH_FAILED_BAN_INVALID_CREDENTIALS_NO_TIME("config_invalid_credientials_no_time_ban_milis"),
	
	/**
	 * Maximum number of HTTP retry attempts for registration
	 */
	CONFIG_REGISTRATION_HTTP_RETRY_ATTEMPTS("config_registration_http_retry_attempts"),
	
	/**
	 * Maximum number of registration SMS retries
	 */
	CONFIG_REGISTRATION_SMS_SENT_RETRIES("config_registration_sms_sent_retries"),
	
	/**
	 * Timeout for how long to wait for a sent SMS
	 */
	CONFIG_REGISTRATION_SMS_SENT_TIMEOUT("config_registration_sms_sent_timeout"),
	
	/**
	 * Delay before retrying an HTTP call during registration
	 */
	CONFIG_REGISTRATION_HTTP_RETRY_DELAY("config_registration_http_retry_delay"),
	
	/**
	 * Wispr retries
	 */
	CONFIG_WISPR_RETRIES("config_wispr_retries"),
	
	/**
	 * Wispr proxy limit
	 */
	CONFIG_WISPR_PROXY_LIMIT("config_wispr_proxy_limit"),
	
	/**
	 * How often to scan wifi
	 */
	CONFIG_WIFI_SCANNING_INTERVAL_MILLIS("config_wifi_scanning_interval_millis"),
	
	/**
	 * Wispr polling limit
	 */
	CONFIG_WISPR_POLLING_LIMIT("config_wispr_polling_limit"),
	
	/**
	 * Purchase timeframe
	 */
	CONFIG_PURCHASE_TIMEFRAME("config_purchase_timeframe");
	
	private final String value;
	private ConfigKey(final String value) {
		this.value = value;
	}
	
	@Override
	public String toString() { return value; }
}
