/*
 * Reads build-time integer and string resources to answer feature questions and to fill the shared
 * preference stores used by the core connection library. The boolean getters each compare one
 * integer resource to a fixed value on every call. initialise runs a fixed sequence: core
 * preference defaults, configuration loading, copying four flags into boolean preferences, then a
 * bulk copy of resources into preferences that depends on the app version. The bulk copy runs only
 * when the stored app version differs from the installed one, so its preferences persist between
 * launches until the version changes. initLogging is separate and writes the log level preference
 * unconditionally.
 */
package com.talrovel.client;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.client.common.AppResources;

import java.util.Date;

/**
 * Every member is static and takes a Context. No value is cached, so each getter reads the
 * resources again on each call and reflects the current resource configuration.
 */
public class FeatureFlags {
	
	/**
	 * Rule shared by these boolean getters: a resource value of exactly 1 turns the feature on,
	 * and 0, 2 or any other integer reads as off.
	 */
	public static boolean isAutoRegistrationEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_registration_auto) == 1;
	}
	
	public static boolean isInstallTokenRegistrationEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_install_token_registration) == 1;
	}
	
	public static boolean isStatusSearchSectionEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_status_search_section_enabled) == 1;
	}
	
	public static boolean isUsageTrackerEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_usage_tracker) == 1;
	}
	
	public static boolean isStatusQuickSettingsEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_status_quick_settings_enabled) == 1;
	}
	
	public static boolean usesToolbar(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_uses_toolbar) == 1;
	}
	
	/**
	 * Both provider getters read the same resource, so at most one of them is true: 2 selects this
	 * one, 1 selects the other, and any other value, such as 0, makes both false.
	 */
	public static boolean usesPurchaseProviderTwo(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_purchase_provider) == 2;
	}
	
	public static boolean usesPurchaseProviderOne(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_purchase_provider) == 1;
	}
	
	public static boolean isLocationPermissionEnforced(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_enforce_location_permission) == 1;
	}
	
	public static boolean areQualityMeasurementsEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_enable_quality_measurements) == 1;
	}
	
	public static boolean allowsMapsBeforeRegistration(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_allow_maps_before_registration) == 1;
	}
	
	public static boolean allowsOfflineMaps(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_allow_offline_maps) == 1;
	}
	
	public static boolean usesImperialDistance(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_imperial_distance) == 1;
	}
	
	public static boolean usesConnectedNetworkOverlay(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_use_connected_network_overlay) == 1;
	}
	
	public static boolean showsHotspotInfoAsTooltip(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_hs_info_as_tooltip) == 1;
	}
	
	public static boolean showsConnectionHistory(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_connection_history) == 1;
	}
	
	public static boolean limitsMapSearchToBoundingBox(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_limit_map_search_to_bounding_box) == 1;
	}
	
	public static boolean showsMapAsStatusScreen(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_map_as_status_screen) == 1;
	}
	
	public static boolean showsMapLegend(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_map_legend) == 1;
	}
	
	public static boolean showsAutoconnectOption(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_autoconnect_option) == 1;
	}
	
	public static boolean showsPartnerAutoconnectOption(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_partner_autoconnect_option) == 1;
	}
	
	public static boolean usesCutoutMenu(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_use_cutout_menu) == 1;
	}
	
	public static boolean showsFeedback(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_feedback) == 1;
	}
	
	public static boolean showsClustersAsPins(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_show_clusters_as_pins) == 1;
	}
	
	public static boolean isOpenPortalPartnerOn(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_turn_on_open_portal_partner) == 1;
	}
	
	public static boolean isOpenPartnerOn(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_turn_on_open_partner) == 1;
	}
	
	public static boolean isDirectToSubscriber(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_direct_to_subscriber) == 1;
	}
	
	public static boolean isPinRegistrationEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_pin_registration) == 1;
	}
	
	public static boolean isReregisterSectionEnabled(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_reregister_section_enabled) == 1;
	}
	
	public static boolean showsTermsAndConditionsFirst(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_terms_and_conditions_first) == 1;
	}
	
	public static boolean sendsLogsOnRegistrationFailure(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_send_logs_on_registration_failure) == 1;
	}
	
	public static boolean usesDrawer(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_drawer) == 1;
	}
	
	public static boolean usesMapsSplitScreen(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_maps_split_screen) == 1;
	}
	
	public static boolean showsRegistrationSuccessPopup(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_ui_registration_show_success_popup) == 1;
	}
	
	public static boolean disconnectsAfterFailedWispr(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_disconnect_after_failed_wispr) == 1;
	}
	
	public static boolean requiresServiceUsernamePassword(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_require_service_username_password) == 1;
	}
	
	public static boolean requiresRegistration(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_require_registration) == 1;
	}
	
	public static boolean opensBrowserPortal(Context ctx) {
		return ctx.getResources().getInteger(AppResources.Integer.feature_open_browser_portal) == 1;
	}
	
	/**
	 * Parses the string resource as a float, so "51.5" gives 51.5f. Any exception, whether from an
	 * empty or non-numeric string or a missing resource, is caught and yields 0 instead of
	 * propagating.
	 */
	public static float getDefaultMapLatitude(Context ctx) {
		try {
			return Float.parseFloat(ctx.getResources().getString(AppResources.Strings.config_mapview_default_latitude));
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Same parsing and fallback as the latitude getter, so an unparseable or missing value gives
	 * 0.
	 */
	public static float getDefaultMapLongitude(Context ctx) {
		try {
			return Float.parseFloat(ctx.getResources().getString(AppResources.Strings.config_mapview_default_longitude));
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns a boxed Integer so that failure can be signalled: any exception reading the resource
	 * gives null, and callers must check for null before unboxing.
	 */
	public static Integer getDefaultMapZoom(Context ctx) {
		try {
			return ctx.getResources().getInteger(AppResources.Integer.config_mapview_default_zoom);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the client type and test-build values into integer preferences. It then reads each
	 * stored value back through AccuRoamPreferences.requireInt and passes it to the core library's
	 * FeatureFlags.configure. It is called only from the version-gated block of
	 * initialiseProperties.
	 */
	private static void storeClientFlags(Context ctx) {
		
		int clientType = ctx.getResources().getInteger(AppResources.Integer.client_type);
		ConnectionManager.setIntPreference(ctx, "client_type", clientType);
		
		int vmtestBuild = ctx.getResources().getInteger(AppResources.Integer.is_vmtest_build);
		ConnectionManager.setIntPreference(ctx, "is_vmtest_build", vmtestBuild);

		// refresh core library flags
		com.talrovel.accuroam.core.support.FeatureFlags.configure(ctx, AccuRoamPreferences.requireInt(ctx, "client_type"));
		com.talrovel.accuroam.core.support.FeatureFlags.configure(ctx, AccuRoamPreferences.requireInt(ctx, "is_vmtest_build"));
	}
	
	/**
	 * Copies resource configuration into preferences once per installed app version. The key
	 * did_initialise_properties holds the version name of the last completed run, not a boolean.
	 * When it matches the current version, the method writes nothing.
	 */
	public static void initialiseProperties(Context ctx) {

		// Stays empty if the package lookup below fails, and is then compared against the stored
		// marker as it is.
		String version = "";
		
		// Get the app's version number
		try {
		     // versionName of this app's own package, looked up with no extra flags.
		     version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		     // Failure is logged only when error logging is enabled. Execution continues with the
		     // empty version string.
		     if (AppLog.errorEnabled) AppLog.logError("AccuROAM", "Exception reading package version", e);
		}

		// If the preference is undefined or out of date, update it
		String previousVersion = AccuRoamPreferences.getString(ctx, "did_initialise_properties", "");
		if (AppLog.debugEnabled) AppLog.logDebug("AccuROAM", "This app version: " + version + ", prev version: " + previousVersion);
		// Example: on a first install the marker defaults to "" and the current version name V is
		// non-empty, so every preference below is written and the marker becomes V; a later call
		// with V skips the block. If the lookup failed and no marker was ever stored, both sides
		// are "" and the block is skipped.
		if(!previousVersion.equals(version)) {
			
			// The marker is written before any resource is copied. If a later step throws, the
			// next launch with the same version finds a matching marker and does not repeat the
			// copy.
			AccuRoamPreferences.setString(ctx, "did_initialise_properties", version);
			
			int certificateValidation = ctx.getResources().getInteger(AppResources.Integer.feature_connection_ssl_skip_certificate_validation);
			ConnectionManager.setIntPreference(ctx, "feature_connection_ssl_skip_certificate_validation", certificateValidation);
			
			int useNoLocation = ctx.getResources().getInteger(AppResources.Integer.feature_hotspot_do_not_use_location);
			ConnectionManager.setIntPreference(ctx, "feature_hotspot_do_not_use_location", useNoLocation);
			
			int sendWorkingUsername = ctx.getResources().getInteger(AppResources.Integer.feature_call_home_send_working_username);
			ConnectionManager.setIntPreference(ctx, "feature_call_home_send_working_username", sendWorkingUsername);
			
			int useLocation = ctx.getResources().getInteger(AppResources.Integer.feature_call_home_hide_location);
			ConnectionManager.setIntPreference(ctx, "feature_call_home_hide_location", useLocation);
			
			int useUdidForImsi = ctx.getResources().getInteger(AppResources.Integer.feature_use_udid_for_imsi);
			ConnectionManager.setIntPreference(ctx, "feature_use_udid_for_imsi", useUdidForImsi);

			int isEmailRegistration = ctx.getResources().getInteger(AppResources.Integer.feature_email_registration);
			ConnectionManager.setIntPreference(ctx, "feature_email_registration", isEmailRegistration);

			int notifyOnlyWhenRoaming = ctx.getResources().getInteger(AppResources.Integer.feature_notify_only_when_roaming);
			ConnectionManager.setIntPreference(ctx, "feature_notify_only_when_roaming", notifyOnlyWhenRoaming);

			int groupId = ctx.getResources().getInteger(AppResources.Integer.group_id);
			ConnectionManager.setIntPreference(ctx, "group_id", groupId);

			String simRegCallHomeUrl = ctx.getResources().getString(AppResources.Strings.config_call_home_server_url);
			ConnectionManager.setStringPreference(ctx, "config_call_home_server_url", simRegCallHomeUrl);
			
			String simRegUrl = ctx.getResources().getString(AppResources.Strings.config_pin_call_home_server_url);
			ConnectionManager.setStringPreference(ctx, "config_pin_call_home_server_url", simRegUrl);
			
			String userAgent = ctx.getResources().getString(AppResources.Strings.config_http_client_user_agent);
			ConnectionManager.setStringPreference(ctx, "config_http_client_user_agent", userAgent);
			
			String auth = ctx.getResources().getString(AppResources.Strings.config_voucher_http_client_authorization);
			ConnectionManager.setStringPreference(ctx, "config_t6f_http_client_authorization", auth);
			
			int voucherType = ctx.getResources().getInteger(AppResources.Integer.config_voucher_type);
			// The integer voucher type is stored through the string setter, so readers get its
			// decimal text; for example, 3 becomes "3".
			ConnectionManager.setStringPreference(ctx, "config_voucher_type", String.valueOf(voucherType));
			
			int defaultWifiOption = ctx.getResources().getInteger(AppResources.Integer.config_default_wifi_startup_option);
			ConnectionManager.setIntPreference(ctx, "config_default_wifi_startup_option", defaultWifiOption);
			
			String registrationCertificateUrl = ctx.getResources().getString(AppResources.Strings.config_registration_certificate_url);
			ConnectionManager.setStringPreference(ctx, "config_registration_certificate_url", registrationCertificateUrl);

			registrationCertificateUrl = ctx.getResources().getString(AppResources.Strings.config_pin_registration_certificate_url);
			ConnectionManager.setStringPreference(ctx, "config_pin_registration_certificate_url", registrationCertificateUrl);

			String postIdUrl = ctx.getResources().getString(AppResources.Strings.config_postid_url);
			ConnectionManager.setStringPreference(ctx, "config_postid_url", postIdUrl);
			int requireRegistration = ctx.getResources().getInteger(AppResources.Integer.feature_require_registration);
			// Stored as a string, "1" or "0" for the usual values, unlike the integer preferences
			// around it. The same resource also backs requiresRegistration.
			ConnectionManager.setStringPreference(ctx, "require_registration", String.valueOf(requireRegistration));
			String redeemVoucherUrl = ctx.getResources().getString(AppResources.Strings.config_redeem_voucher_url);
			ConnectionManager.setStringPreference(ctx, "config_redeem_voucher_url", redeemVoucherUrl);
			String sendSmsUrl = ctx.getResources().getString(AppResources.Strings.config_send_sms_url);
			ConnectionManager.setStringPreference(ctx, "config_send_sms_url", sendSmsUrl);
			String createUserUrl = ctx.getResources().getString(AppResources.Strings.config_create_user_url);
			ConnectionManager.setStringPreference(ctx, "config_create_user_url", createUserUrl);
			String checkMsisdnUrl = ctx.getResources().getString(AppResources.Strings.config_check_msisdn_url);
			ConnectionManager.setStringPreference(ctx, "config_check_msisdn_url", checkMsisdnUrl);
			String checkBalanceUrl = ctx.getResources().getString(AppResources.Strings.config_check_balance_url);
			ConnectionManager.setStringPreference(ctx, "config_check_balance_url", checkBalanceUrl);
			String regShortcode = ctx.getResources().getString(AppResources.Strings.config_registration_shortcode);
			ConnectionManager.setStringPreference(ctx, "config_registration_shortcode", regShortcode);
			String configurableLeadText = ctx.getResources().getString(AppResources.Strings.registration_sms_configurable_lead_text);
			ConnectionManager.setStringPreference(ctx, "sms_configurable_lead_text", configurableLeadText);
			String connectionCheckUrl = ctx.getResources().getString(AppResources.Strings.config_internet_check_url);
			ConnectionManager.setStringPreference(ctx, "config_internet_check_url", connectionCheckUrl);
			String loginDomain = ctx.getResources().getString(AppResources.Strings.config_login_domain);
			ConnectionManager.setStringPreference(ctx, "config_login_domain", loginDomain);
			String loginDomainPrefix = ctx.getResources().getString(AppResources.Strings.config_login_default_prefix);
			ConnectionManager.setStringPreference(ctx, "config_login_default_prefix", loginDomainPrefix);
			String hotspotsDetailsUrl = ctx.getResources().getString(AppResources.Strings.config_hotspot_details_server_url);
			ConnectionManager.setStringPreference(ctx, "config_hotspot_details_server_url", hotspotsDetailsUrl);
			String imsi = ctx.getResources().getString(AppResources.Strings.config_override_imsi);
			ConnectionManager.setStringPreference(ctx, "config_override_imsi", imsi);
			String msisdn = ctx.getResources().getString(AppResources.Strings.config_override_msisdn);
			ConnectionManager.setStringPreference(ctx, "config_override_msisdn", msisdn);
			String baseUrl = ctx.getResources().getString(AppResources.Strings.base_url);
			int backgroundProfilesFrequencyLevel = ctx.getResources().getInteger(AppResources.Integer.default_background_profiles_frequency_stop);
			ConnectionManager.setIntPreference(ctx, "backgroundProfilesFrequencyLevel", backgroundProfilesFrequencyLevel);
			ConnectionManager.updateStringPreference(ctx, "base_url", baseUrl);

			// Reads the same resource as the sms_configurable_lead_text preference above, so both
			// keys hold identical text.
			String registrationSmsText = ctx.getResources().getString(AppResources.Strings.registration_sms_configurable_lead_text);
			ConnectionManager.setStringPreference(ctx, "registration_sms_configurable_lead_text", registrationSmsText);
			String crashReportsUrl = ctx.getResources().getString(AppResources.Strings.crash_reports_url);
			ConnectionManager.setStringPreference(ctx, "crash_reports_url", crashReportsUrl);
			String registrationFailureCode1 = ctx.getResources().getString(AppResources.Strings.registration_failed_group_id);
			ConnectionManager.setStringPreference(ctx, "registration_failed_group_id", registrationFailureCode1);
			String registrationFailureCode2 = ctx.getResources().getString(AppResources.Strings.registration_failed_billing_day_declined);
			ConnectionManager.setStringPreference(ctx, "registration_failed_billing_day_declined", registrationFailureCode2);
			
			String registrationProgressMessage = ctx.getResources().getString(AppResources.Strings.registration_dialog_progress_title);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_progress_title", registrationProgressMessage);
			String registrationProgressMessage2 = ctx.getResources().getString(AppResources.Strings.registration_dialog_progress_please_wait);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_progress_please_wait", registrationProgressMessage2);
			String registrationProgressText = ctx.getResources().getString(AppResources.Strings.registration_dialog_generating_keys);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_generating_keys", registrationProgressText);
			String registrationProgressText2 = ctx.getResources().getString(AppResources.Strings.registration_dialog_sending_sms);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_sending_sms", registrationProgressText2);
			String registrationProgressText3 = ctx.getResources().getString(AppResources.Strings.registration_dialog_sms_sent);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_sms_sent", registrationProgressText3);
			String registrationProgressText4 = ctx.getResources().getString(AppResources.Strings.registration_dialog_retrieving_certificate);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_retrieving_certificate", registrationProgressText4);
			String registrationProgressText5 = ctx.getResources().getString(AppResources.Strings.registration_dialog_storing_data);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_storing_data", registrationProgressText5);
			String registrationProgressText6 = ctx.getResources().getString(AppResources.Strings.registration_dialog_sms_sent_failed);
			ConnectionManager.setStringPreference(ctx, "registration_dialog_sms_sent_failed", registrationProgressText6);
			String registrationProgressText7 = ctx.getResources().getString(AppResources.Strings.registration_cancelled_by_user);
			ConnectionManager.setStringPreference(ctx, "registration_cancelled_by_user", registrationProgressText7);
			String moreHotspots = ctx.getResources().getString(AppResources.Strings.more_hotspots_available);
			ConnectionManager.setStringPreference(ctx, "more_hotspots_available", moreHotspots);
			String browserPortalUrl = ctx.getResources().getString(AppResources.Strings.browser_portal_url);
			ConnectionManager.setStringPreference(ctx, "browser_portal_url", browserPortalUrl);
			String ipassKey = ctx.getResources().getString(AppResources.Strings.config_ipass_smartconnect_key);
			ConnectionManager.setStringPreference(ctx, "ipass_key", ipassKey);
			
			// Unlike the getters, any nonzero value counts as true here, so a resource value of 2
			// gives true. The result is stored as a boolean preference rather than an integer.
			boolean ignoreSimSwap = (ctx.getResources().getInteger(AppResources.Integer.ignore_sim_swap) != 0);
			AccuRoamPreferences.setBoolean(ctx, "ignore_sim_swap", ignoreSimSwap);

			// Same nonzero-means-true rule as ignore_sim_swap, stored under
			// config_send_registration_sms_hidden.
			boolean sendSmsHidden = (ctx.getResources().getInteger(AppResources.Integer.send_registration_sms_hidden) != 0);
			AccuRoamPreferences.setBoolean(ctx, "config_send_registration_sms_hidden", sendSmsHidden);
			
			int isForceTls = ctx.getResources().getInteger(AppResources.Integer.feature_force_tls);
			ConnectionManager.setIntPreference(ctx, "feature_force_tls", isForceTls);
			
			int isIgnoreCertificateValidation = ctx.getResources().getInteger(AppResources.Integer.feature_connection_ssl_skip_certificate_validation);
			ConnectionManager.setIntPreference(ctx, "feature_connection_ssl_skip_certificate_validation", isIgnoreCertificateValidation);

			// Analytics
			String analyticsConfigUrl = ctx.getResources().getString(AppResources.Strings.default_analytics_config_url);
			ConnectionManager.updateStringPreference(ctx, "analytics_config_url", analyticsConfigUrl);
			
			int analyticsConfigRefreshDelta = ctx.getResources().getInteger(AppResources.Integer.default_analytics_config_refresh_delta);
			ConnectionManager.setIntPreference(ctx, "analytics_config_refresh_delta", analyticsConfigRefreshDelta);
			
			// Sets the first analytics refresh time to the current time in milliseconds plus the
			// delta treated as seconds; for example, a delta of 3600 adds 3,600,000 ms. The
			// multiplication happens in int before widening to long, so deltas above about
			// 2,147,483 seconds wrap around to a negative offset.
			AccuRoamPreferences.setLongIfAbsent(ctx, 
					"analytics_config_refresh_ts", 
					new Date().getTime() + analyticsConfigRefreshDelta * 1000);
			
			AccuRoamPreferences.setString(ctx, "accurisClientBrandingId", ctx.getResources().getString(AppResources.Strings.branding_id));
			
			// Because this call sits inside the version-gated block, the client type and
			// test-build values, and the core FeatureFlags.configure calls made with them, are
			// refreshed only when the stored version marker changes.
			storeClientFlags(ctx);
			
			// Each new version resets purchase state: the purchase-credit screen is flagged to
			// show again, and the in-purchase flow and counter return to 0.
			AccuRoamPreferences.setBoolean(ctx, "show_purchase_credit_screen", true);

			AccuRoamPreferences.setInPurchaseFlow(ctx, 0);
			AccuRoamPreferences.setCounter(ctx, 0);
			
		}
	}

	/**
	 * Copies four resource flags into boolean preferences in a fixed order. Unlike
	 * initialiseProperties, this is not tied to the version, so each call overwrites those
	 * preferences with the current resource values. Only the PIN step also consults the SIM.
	 */
	public static void applyFeatureFlags(Context ctx) {
		applyDtsBuildFlag(ctx);
		applyPinRegistrationFlag(ctx);
		applyWisprDisconnectFlag(ctx);
		applyBrowserPortalFlag(ctx);
	}
	
	/**
	 * Both branches write the key, so the preference always ends equal to isDirectToSubscriber and
	 * never keeps a value from an earlier run.
	 */
	private static void applyDtsBuildFlag(Context ctx) {
		if (isDirectToSubscriber(ctx)) {
			AccuRoamPreferences.setBoolean(ctx, "is_dts_build", true);
		} 
		else {
			AccuRoamPreferences.setBoolean(ctx, "is_dts_build", false);
		}
	}
	
	/**
	 * Writes disconnect_after_failed_wispr as true or false on every call, so it always matches
	 * the current resource flag.
	 */
	private static void applyWisprDisconnectFlag(Context ctx) {
		if (disconnectsAfterFailedWispr(ctx)) {
			AccuRoamPreferences.setBoolean(ctx, "disconnect_after_failed_wispr", true);
		} 
		else {
			AccuRoamPreferences.setBoolean(ctx, "disconnect_after_failed_wispr", false);
		}
	}
	
	/**
	 * Writes open_browser_portal as true or false on every call, so it always matches the current
	 * resource flag.
	 */
	private static void applyBrowserPortalFlag(Context ctx) {
		if (opensBrowserPortal(ctx)) {
			AccuRoamPreferences.setBoolean(ctx, "open_browser_portal", true);
		} 
		else {
			AccuRoamPreferences.setBoolean(ctx, "open_browser_portal", false);
		}
	}
	
	/**
	 * Sets use_pin_registration from the feature flag and the IMSI prefix checks in
	 * SimCredentials. With the flag off, the result is false. With it on, the result is true when
	 * a non-empty allowed prefix P is configured and the IMSI is reported not to start with P, or
	 * when a non-empty not-allowed prefix Q is configured and the IMSI is reported to start with
	 * Q. Otherwise it is false.
	 */
	private static void applyPinRegistrationFlag(Context ctx) {
		if (isPinRegistrationEnabled(ctx)) {
			// The isEmpty test is second in the &&, so imsiStartsWith still runs with an empty
			// prefix. An empty prefix still makes this branch false whatever that call returns,
			// and the same holds for the not-allowed branch below.
			if (!SimCredentials.imsiStartsWith(ctx, ctx.getResources().getString(AppResources.Strings.allowed_imsi_prefix)) 
					&& !ctx.getResources().getString(AppResources.Strings.allowed_imsi_prefix).isEmpty()) {
				AccuRoamPreferences.setBoolean(ctx, "use_pin_registration", true);
			}
			else if (SimCredentials.imsiStartsWith(ctx, ctx.getResources().getString(AppResources.Strings.not_allowed_imsi_prefix))
					&& !ctx.getResources().getString(AppResources.Strings.not_allowed_imsi_prefix).isEmpty()) {
				AccuRoamPreferences.setBoolean(ctx, "use_pin_registration", true);
			}
			else {
				AccuRoamPreferences.setBoolean(ctx, "use_pin_registration", false); 
			}
		} 
		else {
			AccuRoamPreferences.setBoolean(ctx, "use_pin_registration", false);
		}
	}

	/**
	 * Writes the log_level resource into preferences on every call, not only when the version
	 * changes. It then initialises AppLog with the level returned by AppLog.getLogLevel.
	 */
	public static void initLogging(Context ctx) {
		int logLevel = ctx.getResources().getInteger(AppResources.Integer.log_level);
		ConnectionManager.setIntPreference(ctx, "log_level", logLevel);
		AppLog.init(ctx, AppLog.getLogLevel(ctx));
	}
	
	/**
	 * Core defaults and configuration properties are loaded first. The four copied flags are
	 * applied on every call, and the version-gated resource copy runs last. initLogging is not
	 * called from here.
	 */
	public static void initialise(Context ctx) {

		AccuRoamPreferences.initDefaultPreferences(ctx);
		AccuRoamPreferences.loadConfigurationProperties(ctx);

		// Feature Flags
		applyFeatureFlags(ctx);
		initialiseProperties(ctx);
	}
	
	/**
	 * Prefixes the class's simple name, so FeatureFlags gives "AccuROAM.FeatureFlags". A nested
	 * class contributes only its own simple name, without the enclosing class.
	 */
	public static String logTag(Class<?> clazz) {
		return "AccuROAM." + clazz.getSimpleName();
	}
}
