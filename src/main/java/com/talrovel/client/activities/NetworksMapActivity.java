/*
 * Shows the hotspot map screen, drawing it with either the Google map or the osmdroid offline
 * view, both owned by a HotspotMapController. onCreate builds that controller and starts a map
 * session. Each onResume rebuilds the views and, after a short delay, creates and connects the
 * fused-location client, registers the broadcast receivers and runs any pending map move; onPause
 * undoes each of these steps. onMapReady wires the map listeners, moves to a pending address or a
 * default position and then processes the launching intent. From the map the user can open a
 * hotspot details sheet with rating feedback, search for an address with the platform Geocoder, or
 * queue a JobScheduler download of the visible area for offline use, while account-state and
 * unstable-connection broadcasts drive snackbars and menu panels.
 */
package com.talrovel.client.activities;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.dao.CityDao;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.DownloadedAreaDao;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.HotspotRatingDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotSpot;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.dao.entity.HotspotFeedback;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.entity.Thumbnail;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationDistance;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.protocol.SettingsDefaults;
import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.search.CountryCity;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ByteFormat;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.CoreFeatures;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.accuroam.core.support.LocationUtils;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.support.SpeedTest.SpeedTestResult;
import com.talrovel.accuroam.core.receivers.OnScanWifiResultsAvailable;
import com.talrovel.accuroam.core.receivers.OnSupplicantStateChangeReceiver;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.ConnectionStatusCard;
import com.talrovel.client.activities.ui.CutoutMenuController;
import com.talrovel.client.activities.ui.HotspotFeedbackEditText;
import com.talrovel.client.activities.ui.HotspotsSection;
import com.talrovel.client.activities.ui.MenuHelper;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.AbstractNetworksListActivity.SearchMode;
import com.talrovel.client.common.activities.ui.ConnectionStatusHelper;
import com.talrovel.client.common.activities.ui.CornerProgressDialog;
import com.talrovel.client.common.activities.ui.EmailClientChooser;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.common.activities.ui.ProgressPercentDialog;
import com.talrovel.client.common.activities.ui.TextInputDialog;
import com.talrovel.client.common.activities.ui.YesNoDialog;
import com.talrovel.client.service.MapDownloadJobService;
import com.talrovel.client.utils.HotspotMapController;
import com.talrovel.client.utils.PermissionHelper;
import com.talrovel.client.utils.WifiStateReceiverRegistrar;
import com.br.vivo.travelwifi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Activity displaying the map of hotspots.
 */
public class NetworksMapActivity extends MappingAppCompatActivity implements
		GoogleMap.OnMapLoadedCallback {

	private static final String LOG_TAG = FeatureFlags
			.logTag(NetworksMapActivity.class);

	/**
	 * Static, so one value is shared by every instance of the activity: a country/city search sets
	 * it true, and moveMapTo sets it false whenever it moves with a marker.
	 */
	private static boolean autoSearch = true;

	/**
	 * Ceiling on tile count for one offline download: estimateDownloadBytes returns -1 at 50000
	 * tiles or more, which disables the download button and makes startMapDownload refuse.
	 */
	private static int MAX_TILES_PER_DOWNLOAD = 50000;

	/**
	 * Ceiling on the visible area, in square kilometres, that may be downloaded;
	 * estimateDownloadBytes returns -1 above it before the tile count is even computed.
	 */
	private static double MAX_DOWNLOAD_AREA_KM2 = 5000.0;

	// rough estimate of the stored size of one tile
	private static int BYTES_PER_TILE = 633;

	// below this rating on hotspot info card, we prompt the user for more
	// feedback
	private static int LOW_RATING_THRESHOLD = 3;

	/**
	 * Owns both map views and the search state. It is created in onCreate, and onResume finishes
	 * the activity when it is still null, so later code can use it without a check.
	 */
	private HotspotMapController mapHelper;

	// Lets the split list trigger the launch of a cluster search.
	private Handler mapHandler;

	// HS Info Card containing Header Bar that slides up from bottom
	private BottomSheetBehavior bottomSheetBehavior;

	// Only set when the split search result list is shown.
	private HotspotsSection searchResultsSection;

	// Handle changes to account status
	private BroadcastReceiver accountDisabledReceiver;

	// Handle unstable signal notifications
	private BroadcastReceiver unstableConnectionReceiver;

	// Handle progress messages from background hotspot work
	private BroadcastReceiver masterWorkReceiver;

	/**
	 * Registered through WifiStateReceiverRegistrar in registerReceivers and set back to null in
	 * onPause after unregistering; the null check is what stops a second registration.
	 */
	private BroadcastReceiver networkStateReceiver;
	// monitor for wifi scan results - used to update the connected network
	// banner
	private BroadcastReceiver ssidScanReceiver;

	/**
	 * Created in onCreate; onPause stops its monitoring, and each registerReceivers call starts a
	 * new session with the authorization callback.
	 */
	private ConnectionManager connectionManager;

	/**
	 * Holds a geocoded address found before the map was ready. onMapReady or the delayed resume
	 * runnable moves to it at street zoom and clears it, so the move happens once.
	 */
	private LatLng pendingAddressLatLng = null;

	private CoordinatorLayout coordinatorLayout = null;

	/**
	 * Hidden while the cutout menu is open, while a hotspot sheet is loading or shown, and while
	 * the download overlay is up; hideDownloadOverlay restores its earlier visibility.
	 */
	private FloatingActionButton showMyLocationButton = null;

	/**
	 * Panel that offers the offline download of the visible area; while it is VISIBLE, the back
	 * key closes it first and each camera idle recomputes the size estimate.
	 */
	private View downloadOverlay = null;

	/**
	 * Connected-network banner area. Feature flags decide whether it is shown, and
	 * connectedNetworkBanner is only created when it ends up VISIBLE.
	 */
	private View connectedNetworkOverlay = null;
	/**
	 * Status card taken from the cutout menu the first time setUpViews runs with a menu; onPause
	 * stops its refresh and the resume runnable starts it again.
	 */
	private ConnectionStatusCard hotspotInfoView = null;

	/**
	 * The menu's connection-status view. showSection and setAccountCheckState swap it with the
	 * activation and email-check panels, so exactly one of them is visible.
	 */
	private View mainMenuView = null;
	private View primaryMenuPanel = null;
	private View accountCheckPanel = null;

	/**
	 * Title view that setMenuMode makes INVISIBLE while the menu is shown and VISIBLE again
	 * otherwise.
	 */
	private View titleView = null;

	private Button downloadButton = null;
	private TextView downloadSizeText = null;

	// place name from reverse geocoding, used to suggest a name for a
	// downloaded area
	private String lastSearchQuery = null;

	/**
	 * False until the first camera idle after onCreate. Its value is passed to updateSearch, so
	 * that first idle is told apart from idles that follow user moves; onMapReady and
	 * onConfigurationChanged also set it true.
	 */
	private boolean cameraIdleHandled = false;

	private CutoutMenuController hotspotMenu = null;
	/**
	 * Holds a View visibility constant, not a flag; onCreate sets it to VISIBLE and the cutout
	 * menu's animation-end callback sets it back to GONE.
	 */
	private int menuMode = View.GONE;
	/**
	 * Cleared by startMapSession before loading the map and set by onMapReady; address moves are
	 * deferred through pendingAddressLatLng while it is false.
	 */
	private boolean mapReady = false;

	/**
	 * Visibility of the location button and of the network overlay recorded by
	 * showDownloadOverlay, so hideDownloadOverlay can put both back as they were.
	 */
	private int savedLocationButtonVisibility = View.GONE;
	private int savedOverlayVisibility = View.GONE;

	private PermissionHelper permissionHelper = null;
	/**
	 * While this snackbar is on screen, showSnackbar shows nothing else, so the settings prompt is
	 * never replaced by a routine message.
	 */
	private Snackbar locationPermissionSnackbar = null;

	/**
	 * Indefinite warning toggled by the unstable-connection receiver; its action restarts the
	 * application.
	 */
	private Snackbar connectionWarningSnackbar = null;

	/**
	 * Rebuilt by updateAccountState for each state that needs a message, and dismissed there when
	 * the new state needs none.
	 */
	private Snackbar accountStatusSnackbar = null;

	private Snackbar genericSnackbar = null;

	// Track the current state of the account status, to manage the UI
	CallHome.AccountState accountState = CallHome.AccountState.ENABLED;

	// Tracks whether the Bottom Sheet with hotspot Info was last hidden
	private boolean sheetHidden = true;

	/**
	 * Only non-null when the connected-network overlay is visible; every user checks both it and
	 * the overlay before calling updateStatus.
	 */
	ConnectionStatusHelper connectedNetworkBanner = null;

	private MenuItem searchMenuItem = null;
	private SearchView searchView = null;
	private TextView toolbarText = null;

	/**
	 * Created on the first hotspot progress update broadcast and dismissed and cleared on the
	 * done, failed or wiped broadcasts.
	 */
	private ProgressPercentDialog hotspotProgressDialog = null;

	private BroadcastReceiver supplicantStateReceiver = null;

	/**
	 * Created by startMapSession only when the offline map is used. Its task probes connectivity
	 * every 5 seconds, and onPause cancels both and clears them.
	 */
	private Timer onlineTimer = null;
	private TimerTask onlineCheckTask = null;
	/**
	 * Probe settings loaded on the first OnlineCheckTask run: the URL comes from its label and the
	 * expected response start from its prefix.
	 */
	private SsidMatcher probeConfig = null;

	private String userAgent = "";
	private String clientVersion = "";
	private HttpClient httpClient = null;

	/**
	 * Default HTTP timeout in milliseconds, replaced by the configured value when OnlineCheckTask
	 * first builds httpClient.
	 */
	int httpTimeout = 20000;

	private View offlineWidget = null;
	private View onlineWidget = null;

	/**
	 * Takes the value of HotspotMapController.shouldUseOfflineMaps in setUpViews and onResume.
	 * When it is false the map works in offline mode: the offline widget shows, downloads are
	 * refused, and location moves are ignored.
	 */
	private boolean networkAvailable = true;

	/**
	 * While true, location updates recentre the map. Any camera move, map tap, offline scroll or
	 * search-menu tap sets it false.
	 */
	private boolean locationTrackingEnabled = false;

	/**
	 * Built in the delayed resume runnable or after a Play services resolution, and set to null
	 * whenever disconnectLocationClient runs, so getLastKnownLocation returns null until a new
	 * client exists.
	 */
	private GoogleApiClient locationClient = null;

	/** Whether or not constant location updates are enabled in this activity */
	private boolean locationUpdatesActive = false;

	/**
	 * Set by onConnected and cleared by onConnectionSuspended; getLastKnownLocation only queries
	 * the fused API while it is true.
	 */
	private boolean locationClientConnected = false;

	/** Whether or not we need to relocate the map when the client connects */
	private boolean relocateOnConnect = false;

	/**
	 * Request codes handed to the permission APIs; onRequestPermissionsResult matches on them to
	 * resume the download or the map search.
	 */
	private final int STORAGE_PERMISSION_REQUEST = 124;
	private final int LOCATION_PERMISSION_REQUEST = 125;

	/**
	 * Paired with hideBusyIndicator by the controller's search start and end callbacks and by
	 * HotspotDetailsTask, so one indicator serves both kinds of background work.
	 */
	private void showBusyIndicator() {
		ProgressBar busy = (ProgressBar) (findViewById(R.id.busy_indicator));
		busy.setVisibility(View.VISIBLE);
	}

	private void hideBusyIndicator() {
		ProgressBar busy = (ProgressBar) (findViewById(R.id.busy_indicator));
		busy.setVisibility(View.GONE);
	}

	private void showGeocodingFailed() {
		showSnackbar(R.string.search_geocoding_failed, Snackbar.LENGTH_SHORT);
	}

	/**
	 * Re/set view attributes based on feature flags
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	private void setUpViews() {
		// Refreshed on every setUpViews call so the offline snackbar and widgets below reflect the
		// current map mode.
		networkAvailable = HotspotMapController.shouldUseOfflineMaps(this, false);

		// With a toolbar the title is cleared because the layout supplies its own title view; a
		// null action bar is only logged.
		if (FeatureFlags.usesToolbar(this)) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle("");
			} else {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"Strange - getSupportActionBar() returned null");
				}
			}
		}

		if (CoreFeatures.isMapTitleHidden(this)) {
			findViewById(R.id.networks_map_title).setVisibility(View.GONE);
		}

		int orientation = getResources().getConfiguration().orientation;

		// The split list is shown only in landscape, on a large or extra-large screen, with the
		// split-screen flag on; onConfigurationChanged applies the same test on rotation.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& isTabletLayout(this) && FeatureFlags.usesMapsSplitScreen(this)) {
			findViewById(R.id.maps_networks_list_section_search_result)
					.setVisibility(View.VISIBLE);
			mapHelper.setListViewVisible(true);
		}
		setupSearchResultLayout();

		// Any message, whatever its what value, starts a cluster search. onConfigurationChanged
		// sends message 0 when the split list appears. The Handler is created on the UI thread
		// here, so the search starts on it.
		mapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mapHelper.startClusterSearch();
			}
		};

		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
		connectedNetworkOverlay = findViewById(R.id.connected_network_overlay);
		// The feature flag decides the overlay's visibility; the banner below is only created when
		// it ended up VISIBLE, and a missing overlay view leaves the banner unchanged.
		if (connectedNetworkOverlay != null) {
			if (FeatureFlags.usesConnectedNetworkOverlay(this)) {
				connectedNetworkOverlay.setVisibility(View.VISIBLE);
			} else {
				connectedNetworkOverlay.setVisibility(View.GONE);
			}
		}

		if (connectedNetworkOverlay != null) {
			if (connectedNetworkOverlay.getVisibility() == View.VISIBLE) {
				connectedNetworkBanner = new ConnectionStatusHelper(
						connectionManager, this);
			} else {
				connectedNetworkBanner = null;
			}
		}

		// Built once per setUpViews with indefinite length; the unstable-connection receiver shows
		// or dismisses it rather than creating new ones.
		connectionWarningSnackbar = Snackbar.make(coordinatorLayout,
				R.string.unstable_connection_snackbar, Snackbar.LENGTH_INDEFINITE);
		connectionWarningSnackbar.setAction(
				R.string.unstable_connection_action, new RestartAppClickListener());

		showMyLocationButton = (FloatingActionButton) findViewById(R.id.networks_map_view_show_my_location_button);
		// With location permission, the button collapses the menu, jumps to the last fix
		// (moveToLocation falls back when there is none) and then turns on following; without it,
		// the tap only asks for permission.
		View.OnClickListener locationClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// See if we have location permission first
				if (WifiUtils.hasLocationPermission(NetworksMapActivity.this)) {
					dismissHotspotMenuIfVisible();
					moveToLocation(getLastKnownLocation());
					enableLocationTracking();
				} else {
					// Use this as a trigger to ask for the permission
					requestLocationPermission();
				}
			}
		};
		showMyLocationButton.setOnClickListener(locationClickListener);

		// Download needs storage permission. The result 0 is PackageManager.PERMISSION_GRANTED.
		// Otherwise the request is made with STORAGE_PERMISSION_REQUEST, and
		// onRequestPermissionsResult starts the download when it is granted.
		View.OnClickListener storageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ContextCompat.checkSelfPermission(
						NetworksMapActivity.this,
						"android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
					startMapDownload();
				} else {
					ActivityCompat
							.requestPermissions(NetworksMapActivity.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									STORAGE_PERMISSION_REQUEST);
				}
			}
		};

		downloadOverlay = findViewById(R.id.download_overlay);

		((Button) findViewById(R.id.cancel_map_download))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideDownloadOverlay();
					}
				});

		// The download button is enabled or disabled by updateDownloadSize depending on whether
		// the estimate came back as -1.
		downloadButton = (Button) findViewById(R.id.do_map_download);
		downloadButton.setOnClickListener(storageClickListener);

		downloadSizeText = (TextView) findViewById(R.id.map_overlay_text);

		titleView = findViewById(R.id.networks_map_title);
		offlineWidget = findViewById(R.id.map_is_offline_widget_offline);
		onlineWidget = findViewById(R.id.map_is_offline_widget_online);
		// Tapping the online widget starts a search from the current bounds and reopens the map
		// screen in last-map mode, which reloads it in the current map mode.
		if (onlineWidget != null) {
			onlineWidget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "Online widget clicked");
					}
					mapHelper.startSearchFromBounds();
					Navigation.openNetworksMap(NetworksMapActivity.this,
							SearchMode.SEARCH_BASED_ON_LAST_MAP);
				}
			});
		}
		// When networkAvailable is false, the offline widget and a short snackbar are shown;
		// otherwise both widgets are hidden until the online probe reports.
		if (!networkAvailable) {
			showSnackbar(R.string.map_is_offline, Snackbar.LENGTH_SHORT);
			updateOfflineWidgets(true, false);
		} else {
			updateOfflineWidgets(false, true);
		}

		// Panels exist only with the cutout menu; the status view and status card are fetched once
		// and kept across repeated setUpViews calls.
		if (hotspotMenu != null) {
			if (mainMenuView == null) {
				mainMenuView = hotspotMenu.getConnectionStatusView();
			}
			primaryMenuPanel = hotspotMenu.getActivateServiceWidget();
			accountCheckPanel = hotspotMenu.getActivateEmailWidget();
			// The activation panel is offered in the menu only when the stored account state
			// decodes to DISABLED; the default code is ENABLED's, so a missing preference means no
			// panel.
			boolean hasPrimaryMenu = false;
			if (primaryMenuPanel != null) {
				primaryMenuPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// present dialog for entering activation code
						Navigation.showActivationSmsDialog(
								NetworksMapActivity.this);
					}
				});

				// Only show primary menu if account status is DISABLED
				if (CallHome.AccountState
						.fromCode(
								AccuRoamPreferences.getInt(
										NetworksMapActivity.this,
										"account_disabled_reported_state",
										CallHome.AccountState.ENABLED
												.getCode())) == CallHome.AccountState.DISABLED) {
					hasPrimaryMenu = true;
				}
			}
			if (accountCheckPanel != null) {
				Button checkButton = (Button) accountCheckPanel
						.findViewById(R.id.check_button);
				// With no email client installed the check button is made INVISIBLE instead of
				// getting a listener; the resend button always resets the account and leaves.
				final List accountClients = EmailClientChooser
						.queryEmailClients(this);
				if (!accountClients.isEmpty()) {
					checkButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									EmailClientChooser.showChooser(
											NetworksMapActivity.this,
											accountClients, false);
								}
							});
				} else {
					checkButton.setVisibility(View.INVISIBLE);
				}
				Button resendButton = (Button) accountCheckPanel
						.findViewById(R.id.resend_button);
				resendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// send them back to the status activity to re-register
						resetAccountAndExit();
					}
				});
			}
			// Only the first call fetches the card and resets its SSID, so later resumes keep the
			// card's state.
			if (hotspotInfoView == null) {
				hotspotInfoView = hotspotMenu.getStatusCard();
				hotspotInfoView.resetSsid();
			}
			hotspotMenu.populateMenu(hasPrimaryMenu);
			// Reveals the cutout with 1500 passed to showCutout; the listener hides the location
			// button while the menu is open and shows it again when it closes.
			hotspotMenu.showCutout(1500,
					new CutoutMenuController.CutoutStateListener() {
						@Override
						public void onMenuOpened() {
							if (AppLog.debugEnabled) {
								AppLog.logDebug(LOG_TAG, "Start Reveal");
							}
							showMyLocationButton.setVisibility(View.GONE);
						}

						@Override
						public void onMenuClosed() {
							if (AppLog.debugEnabled) {
								AppLog.logDebug(LOG_TAG, "Finished Reveal");
							}
							showMyLocationButton.setVisibility(View.VISIBLE);
						}
					});
		}
		// Reapplies the stored menu mode to the rebuilt views; this also hides the hotspot sheet,
		// because setMenuMode does so for every mode.
		setMenuMode(menuMode);

		// setup drawer
		if (FeatureFlags.usesDrawer(this)) {
			Navigation.setupNavigationDrawer(this,
					Navigation.ScreenType.HOTSPOTS_SCREEN);
			// The drawer's navigation button reopens the cutout menu, so it is only wired when a
			// cutout menu exists.
			if (hotspotMenu != null) {
				((ImageButton) findViewById(R.id.navigation_button))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								setMenuMode(View.VISIBLE);
							}
						});
			}
			((TextView) findViewById(R.id.navigation_header))
					.setText(getString(R.string.hotspot_map_header));
		}

		// adjust the maximum map width from the configuration, falling back to
		// a default
		try {
			// A missing or unreadable integer resource makes getInteger throw, which is caught
			// here so the search radius falls back to 100000.
			int zoomLimit = getResources().getInteger(
					R.integer.config_mapview_max_width_meters);
			mapHelper.setSearchRadius(zoomLimit);
		} catch (Exception e) {
			if (AppLog.warnEnabled) {
				AppLog.logWarn(
						LOG_TAG,
						"Error during location parsing from configuration file. Using default location.");
			}
			mapHelper.setSearchRadius(100000);
		}

		final NestedScrollView bottomSheet = (NestedScrollView) findViewById(R.id.hs_info_bottom_sheet);
		final View bottomShadow = findViewById(R.id.hs_info_bottom_shadow);
		if (bottomShadow != null) {
			bottomShadow.setVisibility(View.GONE);
		}

		// The sheet gets a taller fixed height when the feedback section will be shown, so the
		// rating controls fit when it is expanded.
		int expandedHeight;
		if (FeatureFlags.showsFeedback(this)) {
			expandedHeight = (int) getResources().getDimension(
					R.dimen.map_bottomsheet_expanded_size_with_feedback);
		} else {
			expandedHeight = (int) getResources().getDimension(
					R.dimen.map_bottomsheet_expanded_size);
		}
		bottomSheet.getLayoutParams().height = expandedHeight;

		// The sheet starts hidden; showHotspotSheet's task later sets it to COLLAPSED once details
		// arrive.
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		bottomSheetBehavior.setState(
				BottomSheetBehavior.STATE_HIDDEN);

		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View sheetView, int newState) {
				scrollSheetToTop(bottomSheet);
				final View headerSection = findViewById(R.id.header_section);
				final View expandIcon = findViewById(R.id.expand_icon);
				final View shrinkIcon = findViewById(R.id.shrink_icon);
				final View bottomShadow = findViewById(R.id.hs_info_bottom_shadow);
				// Collapsed colours are also used while settling up from hidden (sheetHidden still
				// true), so the header does not flash expanded colours on its way to COLLAPSED;
				// every other state uses the expanded colours and swaps the icons.
				if (newState == BottomSheetBehavior.STATE_COLLAPSED
						|| ((newState == BottomSheetBehavior.STATE_SETTLING) && sheetHidden)) {
					setHeaderColors(
							headerSection,
							ContextCompat.getColor(NetworksMapActivity.this,
									R.color.hotspot_info_title_collapsed_fg),
							ContextCompat.getColor(NetworksMapActivity.this,
									R.color.hotspot_info_title_collapsed_bg));
					shrinkIcon.setVisibility(View.GONE);
					expandIcon.setVisibility(View.VISIBLE);
				} else {
					setHeaderColors(
							headerSection,
							ContextCompat.getColor(NetworksMapActivity.this,
									R.color.hotspot_info_title_expanded_fg),
							ContextCompat.getColor(NetworksMapActivity.this,
									R.color.hotspot_info_title_expanded_bg));
					shrinkIcon.setVisibility(View.VISIBLE);
					expandIcon.setVisibility(View.GONE);
				}
				// sheetHidden changes only on HIDDEN and COLLAPSED, so while settling it still
				// tells whether the sheet is rising from hidden or moving between visible states.
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					sheetHidden = true;
				}
				if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					sheetHidden = false;
				}
				if (bottomShadow != null) {
					if (newState == BottomSheetBehavior.STATE_HIDDEN) {
						bottomShadow.setVisibility(View.GONE);
					} else {
						bottomShadow.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onSlide(View sheetView, float slideOffset) {
				// Do nothing
			}
		});

		View legendView = findViewById(R.id.map_legend);
		// The legend is hidden when the flag is off; the autoconnect texts below are only filled
		// when one of the autoconnect options is exposed.
		if ((legendView == null) || (!FeatureFlags.showsMapLegend(this))) {
			if (legendView != null) {
				legendView.setVisibility(View.GONE);
			}
		} else {
			legendView.setVisibility(View.VISIBLE);

			TextView tv = (TextView) findViewById(R.id.map_legend_public_autoconnect_state);
			if ((tv != null)
					&& (FeatureFlags.showsAutoconnectOption(this) || FeatureFlags
							.showsPartnerAutoconnectOption(this))) {
				if (WifiUtils.isAutoConnectOpenHotspots(this)) {
					tv.setText(R.string.hotspot_legend_autoconnect_on);
				} else {
					tv.setText(R.string.hotspot_legend_autoconnect_off);
				}
			}
			tv = (TextView) findViewById(R.id.map_legend_partner_autoconnect_state);
			if ((tv != null)
					&& (FeatureFlags.showsAutoconnectOption(this) || FeatureFlags
							.showsPartnerAutoconnectOption(this))) {
				if (WifiUtils.isPartnerAutoconnectOn(this)) {
					tv.setText(R.string.hotspot_legend_autoconnect_on);
				} else {
					tv.setText(R.string.hotspot_legend_autoconnect_off);
				}
			}
		}

		// Prompt user to enable location if not already
		showLocationProviderDialogIfNeeded();

		// Fonts are applied last so views whose text or visibility was set above are included.
		FontLoader.applyFont(findViewById(R.id.mainlayout), getAssets());
	}

	/**
	 * Updates a column in the HotspotFeedback and writes it to the DB.
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	private static void saveHotspotRating(Context ctx, int clusterId,
			Integer rating, Integer reasonInt, String reasonString) {
		// Loads the feedback row for this cluster, or makes a new one, and overwrites only the
		// non-null arguments. For example, a call with rating 2 and both reasons null keeps the
		// stored reasons. Each save refreshes the timestamp and marks the row as not uploaded.
		HotspotRatingDao ratingsDao = new HotspotRatingDao(ctx);
		HotspotFeedback existingEntity = ratingsDao
				.getByHotspotId(Integer.valueOf(clusterId));
		if (existingEntity == null) {
			existingEntity = new HotspotFeedback();
			existingEntity.setHsid(clusterId);
		}
		existingEntity
				.setUpdateTimestamp(new java.util.Date().getTime());
		existingEntity.setUploaded(false);
		if (rating != null) {
			existingEntity.setRating(rating.intValue());
		}
		if (reasonInt != null) {
			existingEntity.setReasonInt(reasonInt.intValue());
		}
		if (reasonString != null) {
			existingEntity.setReasonString(reasonString);
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "updateHotspotRatingReasonInDb():"
					+ existingEntity);
		}
		// saveAll takes a list, so the single entity is wrapped in one.
		List<HotspotFeedback> toSave = new ArrayList<HotspotFeedback>();
		toSave.add(existingEntity);
		ratingsDao.saveAll(toSave);
	}

	/**
	 * Posted so the scroll runs after pending layout and focus changes; scrolling at once could be
	 * undone by the focus change that triggered it.
	 */
	private static void scrollSheetToBottom(final NestedScrollView sheet) {
		// this should move the sheet to the bottom, after whatever focus
		// changes have been applied.
		sheet.post(new Runnable() {
			@Override
			public void run() {
				sheet.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private static void scrollSheetToTop(final NestedScrollView sheet) {
		sheet.post(new Runnable() {
			@Override
			public void run() {
				sheet.fullScroll(View.FOCUS_UP);
			}
		});
	}

	/**
	 * Does nothing without a cutout menu, so menuMode then keeps its old value. Any mode change
	 * also hides the hotspot sheet so the two panels never overlap.
	 */
	private void setMenuMode(int mode) {
		if (hotspotMenu == null) {
			return;
		}
		menuMode = mode;
		if (mode == View.VISIBLE) {
			titleView.setVisibility(View.INVISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
		hotspotMenu.setContainerVisibility(mode);

		if ((bottomSheetBehavior != null) &&
				(bottomSheetBehavior.getState() !=
						BottomSheetBehavior.STATE_HIDDEN)) {
			bottomSheetBehavior.setState(
					BottomSheetBehavior.STATE_HIDDEN);
		}
	}

	private void requestLocationPermission() {
		// When ensureLocationPermission returns true, an indefinite snackbar offers the app
		// settings; while it is shown, showSnackbar suppresses other messages.
		permissionHelper = new PermissionHelper(this);
		if (permissionHelper
				.ensureLocationPermission(LOCATION_PERMISSION_REQUEST)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG,
						"Didn't have location permission, already asked for it, so show snackbar");
			}
			locationPermissionSnackbar = Snackbar.make(coordinatorLayout,
					R.string.permission_location_required_snackbar,
					Snackbar.LENGTH_INDEFINITE);
			locationPermissionSnackbar.setAction(
					R.string.permission_blocked_settings_button,
					new LocationPermissionClickListener());
			locationPermissionSnackbar.show();
		}
	}

	/**
	 * Shows either the offline or the online widget, or hides both.
	 *
	 * @param showOffline
	 * @param noResult hide both widgets
	 */
	private void updateOfflineWidgets(final boolean showOffline, final boolean noResult) {
		// Both widgets must exist or nothing happens. The work is posted to the UI thread because
		// callers include the online timer thread and OnlineCheckTask's background thread.
		if ((offlineWidget != null) && (onlineWidget != null)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// noResult wins over showOffline: (true, true) hides both, (true, false) shows
					// only the offline widget, and (false, false) shows only the online widget.
					if (noResult) {
						offlineWidget.setVisibility(View.GONE);
						onlineWidget.setVisibility(View.GONE);
					} else if (showOffline) {
						offlineWidget.setVisibility(View.VISIBLE);
						onlineWidget.setVisibility(View.GONE);
					} else {
						offlineWidget.setVisibility(View.GONE);
						onlineWidget.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Colors the header of the hotspot info sheet.
	 *
	 * @param header
	 * @param fgColor
	 * @param bgColor
	 */
	private void setHeaderColors(View header, int fgColor, int bgColor) {
		// Venue and address text views are looked up from the activity, so this only colours the
		// bottom sheet's own header texts.
		header.setBackgroundColor(bgColor);
		((TextView) findViewById(R.id.venue_name)).setTextColor(fgColor);
		((TextView) findViewById(R.id.address)).setTextColor(fgColor);
	}

	/**
	 * A null id does nothing. Otherwise details are loaded in the background and the sheet opens
	 * in onPostExecute; the location button is hidden right away.
	 */
	private void showHotspotSheet(Integer hsId) {
		if (hsId == null) {
			return;
		}
		List<Integer> hsIds = new ArrayList<Integer>();
		hsIds.add(hsId);
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "showBottomSheet for hs_id:" + hsId);
		}
		new HotspotDetailsTask().execute(hsIds);
		showMyLocationButton.setVisibility(View.GONE);
	}

	/**
	 * Hiding the sheet brings the location button back, undoing showHotspotSheet.
	 */
	private void hideHotspotSheet() {
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		showMyLocationButton.setVisibility(View.VISIBLE);
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// For storage, a grant (result 0) starts the download; a refusal shows a snackbar only
		// when no rationale should be shown. The location case restarts the last-map search
		// whatever the grant result.
		switch (requestCode) {
		case STORAGE_PERMISSION_REQUEST:
			// If the request is cancelled, grantResults is empty
			if ((grantResults.length > 0)
					&& (grantResults[0] == 0)) {
				startMapDownload();
			} else {
				if (!shouldShowRequestPermissionRationale(
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					showSnackbar(R.string.permission_storage_notification,
							Snackbar.LENGTH_LONG);
				}
			}
			break;

		case LOCATION_PERMISSION_REQUEST:
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Granted location permission");
			}
			mapHelper.startSearchFromBounds();
			Navigation.openNetworksMap(this,
					SearchMode.SEARCH_BASED_ON_LAST_MAP);
			break;

		default:
			break;
		}
	}

	private void startMapDownload() {
		// Refuses when the saved area count reaches the max_downloaded_maps resource, e.g. 5 saved
		// with a maximum of 5; then a size of -1 refuses too large an area; otherwise the user is
		// asked for a name.
		DownloadedAreaDao dao = new DownloadedAreaDao(this);

		int maxSaved = getResources().getInteger(
				R.integer.max_downloaded_maps);
		if (dao.countAreas() >= maxSaved) {
			showSnackbar(R.string.map_download_too_many,
					Snackbar.LENGTH_LONG);
			return;
		}

		final long sizeBytes = estimateDownloadBytes();
		if (sizeBytes >= 0) {
			hideDownloadOverlay();

			// The suggestion is computed before the dialog opens, so it uses whatever
			// reverse-geocode result has arrived by then.
			final String suggestedName = suggestAreaName();

			final DownloadedAreaDao areaDao = dao;

			// Configure and then show the dialog to collect the name
			new TextInputDialog(
					this,
					R.string.map_download_name_title,
					R.string.map_download_name_message,
					suggestedName) {
				@Override
				protected void onResult(boolean confirmed, String value) {
					if (confirmed) {
						// ensure we have a unique name
						while (areaDao.getByName(value) != null) {
							// Appends "_1" until the name is free: if "Home" and "Home_1" exist,
							// the area is saved as "Home_1_1".
							value += "_1";
						}
						// The snapshot call is asynchronous; scheduling and the confirmation
						// snackbar happen in its callback.
						captureMapSnapshot(value, sizeBytes);
					}
				}
			}.show();
		} else {
			showSnackbar(R.string.map_download_too_big,
					Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Called when the overlay is shown and on every camera idle while it is visible. A -1 estimate
	 * disables the button and replaces the size with the too-big text.
	 */
	private void updateDownloadSize() {
		if (downloadButton != null) {
			final long sizeBytes = estimateDownloadBytes();
			if (sizeBytes >= 0) {
				downloadButton.setEnabled(true);
				// The byte count is formatted by ByteFormat before it is put into the size string
				// resource.
				final String size = ByteFormat.formatBytes(
						sizeBytes, true);
				downloadSizeText.setText(String.format(
						getString(R.string.map_download_size), size));
			} else {
				downloadButton.setEnabled(false);
				downloadSizeText.setText(R.string.map_download_too_big);
			}
		}
	}

	/**
	 * Tries the reverse-geocoded locality first when it is non-empty and unused. Otherwise numbers
	 * are appended to a prefix: if "Lisbon" is taken the prefix becomes "Lisbon ", and with
	 * "Lisbon 1" saved the result is "Lisbon 2".
	 */
	private String suggestAreaName() {
		// Suggested name, configured resource + next unique num e.g. "Area 1"
		Context ctx = getApplication();

		DownloadedAreaDao areaDao = new DownloadedAreaDao(ctx);
		String prefix = ctx
				.getString(R.string.map_download_suggestion_prefix);

		// Prefer the place name found in Geocoding
		if (lastSearchQuery != null
				&& !lastSearchQuery.isEmpty()) {
			if (areaDao.getByName(lastSearchQuery) == null) {
				return lastSearchQuery;
			}
			prefix = lastSearchQuery + " ";
		}

		// The loop has no bound, but it ends because only a finite number of names can be saved.
		for (int n = 1;; n++) {
			String uniqueName = prefix + n;

			if (areaDao.getByName(uniqueName) == null) {
				return uniqueName;
			}
		}
	}

	/**
	 * Clears the last result first, so that until the new reply arrives suggestAreaName uses the
	 * numbered fallback rather than an older place name.
	 */
	private void reverseGeocodeCenter() {
		// reverse geocode the map center so we can suggest it as a name
		lastSearchQuery = null;
		LatLng mapCenter = mapHelper.getGoogleMap()
				.getCameraPosition().target;
		reverseGeocode(mapCenter.latitude, mapCenter.longitude,
				getApplicationContext(),
				new GeocodeResultHandler());
	}

	/**
	 * Reverse an (lat,long) coordinate into a suggested name for a map area.
	 * The handler receives the locality, or an empty string if no result is
	 * available.
	 */
	public static void reverseGeocode(double lat, double lng, Context ctx,
			Handler handler) {
		// Final copies let the anonymous Thread read the arguments.
		final double latitude = lat;
		final double longitude = lng;

		final Context context = ctx;

		final Handler h = handler;

		// Can only run in background thread
		new Thread() {
			@Override
			public void run() {
				// Geocoder lookups block on I/O, hence the separate thread; only one result is
				// requested.
				Geocoder gcd = new Geocoder(context, Locale.getDefault());

				String name = null;

				try {
					List<Address> addresses = gcd.getFromLocation(
							latitude, longitude, 1);

					if (addresses != null) {
						if (addresses.size() > 0) {
							name = addresses.get(0).getLocality();
						}
					}
				} catch (IOException e) {
					if (AppLog.errorEnabled) {
						AppLog.logError(LOG_TAG, "Unable connect to Geocoder", e);
					}
				} finally {
					// Get a new Message, pass it the name
					Message message = Message.obtain();
					// Sent from the finally block, so the handler always gets what 1 and an
					// "address" string: the locality, or "" after no result, a null locality or an
					// IOException.
					message.setTarget(h);
					if (name != null) {
						message.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", name);
						message.setData(bundle);
					} else {
						message.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", "");
						message.setData(bundle);
					}
					message.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Calculate the area in square kilometres of the specified bounds.
	 */
	private double estimateAreaKm2(LatLngBounds bounds) {
		// Corners are added in ring order (north-east, north-west, south-west, south-east) so
		// computeArea sees a simple rectangle rather than a self-crossing shape.
		List<LatLng> points = new ArrayList<>();

		points.add(bounds.northeast);
		points.add(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));
		points.add(bounds.southwest);
		points.add(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude));

		// Polygon area calculation in square meters
		double squareMeters = SphericalUtil.computeArea(points);

		// Converts square metres to square kilometres, e.g. 2.5e9 m² becomes 2500 km², which is
		// under the 5000 km² ceiling.
		double squareKilometers = squareMeters / 1e6;
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Area would have "
					+ squareKilometers + " km2");
		}
		return squareKilometers;
	}

	/**
	 * Estimate the rough total disk space in bytes for tiles within the visible
	 * area.
	 * <p/>
	 *
	 * Returns -1 if too big (either larger than MAX_DOWNLOAD_AREA_KM2, or
	 * calculated to have MAX_TILES_PER_DOWNLOAD tiles or more).
	 */
	private long estimateDownloadBytes() {
		// Returns -1 when offline maps are not allowed or networkAvailable is false. The MapView
		// is never shown; it exists only because CacheManager needs one to count tiles.
		if (FeatureFlags.allowsOfflineMaps(this)
				&& networkAvailable) {
			MapView dummyView = new MapView(this); // never gets rendered

			CacheManager cacheManager = new CacheManager(dummyView);
			LatLngBounds bounds = mapHelper.getGoogleMap()
					.getProjection().getVisibleRegion().latLngBounds;

			// Despite its name this holds the area in square kilometres, not bytes; it is compared
			// with MAX_DOWNLOAD_AREA_KM2.
			double bytesEstimate = estimateAreaKm2(bounds);

			if (bytesEstimate > MAX_DOWNLOAD_AREA_KM2) {
				return -1;
			}
			BoundingBox osmBounds = mapHelper.toBoundingBox(bounds);
			// Counts tiles over every zoom level from the controller's minimum to its maximum, so
			// the count grows quickly with zoom range as well as area.
			int tiles = cacheManager.possibleTilesInArea(osmBounds,
					HotspotMapController.minZoom,
					HotspotMapController.maxZoom);

			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Area would have " + tiles + " tiles");
			}

			// For example, 10000 tiles give 10000 * 633 = 6330000 bytes; 50000 tiles or more fall
			// through to -1.
			if (tiles < MAX_TILES_PER_DOWNLOAD) {
				return tiles * BYTES_PER_TILE;
			}
		}
		return -1;
	}

	/**
	 * Takes a snapshot of the map as a square thumbnail and schedules the
	 * download of the visible area.
	 */
	private void captureMapSnapshot(final String area, final long bytesEstimate) {
		// Runs after the map renders the snapshot. It crops the centre square, scales it to the
		// thumbnail width resource and then schedules the job.
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				int dimension = (int)(getResources()
						.getDimension(R.dimen.map_thumb_width));

				// The thumb needs to be square so we need to find the
				// shorter edge and then take center square of that length
				// along longer edge.
				int height = bitmap.getHeight();
				int width = bitmap.getWidth();

				int x;
				int y;
				// Crops the centre square: a 1080 wide by 1920 high bitmap gives x 0, y
				// (1920-1080)/2 = 420 and a 1080 by 1080 square.
				if (height > width) {
					x = 0;
					y = (height - width)/ 2;
					height = width;
				} else {
					x = (width - height)/ 2;
					y = 0;
					width = height;
				}

				Bitmap sq = Bitmap.createBitmap(
						bitmap, x, y, width, height);
				// Scaled with filtering off to dimension by dimension pixels; this thumb is kept
				// in the saved area row, so it is not recycled here.
				Bitmap thumb = Bitmap.createScaledBitmap(
						sq, dimension, dimension, false);
				scheduleDownloadJob(area, bytesEstimate, thumb);

				// These may be large so get them out of memory ASAP
				bitmap.recycle();
				// The full snapshot and the cropped square are recycled right after the thumb is
				// made, since only the thumb is kept.
				sq.recycle();

				// The callback may run off the UI thread, so the snackbar is posted through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSnackbar(
								R.string.map_download_queued,
								Snackbar.LENGTH_SHORT);
					}
				});
			}
		};

		// Both the snapshot and scheduleDownloadJob read the map as it is when the callback runs.
		mapHelper.getGoogleMap().snapshot(callback);
	}

	/**
	 * Start the service if need be to process the scheduled jobs for downloading
	 * areas.
	 *
	 */
	private void startDownloadService() {
		// JobService requires Lollipop
		if (Build.VERSION.SDK_INT < 21) {
			// Below API 21 there is no JobService, so the service is not started.
			if (AppLog.infoEnabled) {
				AppLog.logError(LOG_TAG,
						"Not starting download service because it requires Lollipop");
			}
			return;
		}

		// Starting the service is wrapped in a try because startService can throw; a failure is
		// only logged.
		try {
			startService(new Intent(this, MapDownloadJobService.class));
		} catch (Exception e) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Exception: ", e);
			}
		}
	}

	/**
	 * Schedules the download of the current viewing area and saves it to the
	 * set of downloaded areas.
	 *
	 */
	@TargetApi(21)
	private void scheduleDownloadJob(String area, long bytesEstimate, Bitmap thumb) {
		// Bounds are read again at scheduling time and converted to an osmdroid BoundingBox, which
		// supplies both the job extras and the saved row.
		LatLngBounds bounds = mapHelper.getGoogleMap()
				.getProjection().getVisibleRegion().latLngBounds;

		BoundingBox box  = mapHelper.toBoundingBox(bounds);

		Context ctx = getApplicationContext();

		// The id comes from preferences and the same value is written back; the saved row keeps it
		// so the area can be matched to its job.
		int jobId = AccuRoamPreferences.getNextJobId(this);

		AccuRoamPreferences.setNextJobId(this, jobId);

		JobInfo.Builder builder = new JobInfo.Builder(jobId,
				new ComponentName(this, MapDownloadJobService.class));

		// Persisted jobs survive a reboot; any network type allows the job to run.
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setPersisted(true);

		// These extras are the only input the download job receives, so the key strings here must
		// match the ones the service reads.
		PersistableBundle extras = new PersistableBundle();

		extras.putString(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_AREA_NAME_INTENT_KEY",
				area);

		extras.putDouble(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LAT_NORTH_INTENT_KEY",
				box.getLatNorth());
		extras.putDouble(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LONG_EAST_INTENT_KEY",
				box.getLonEast());
		extras.putDouble(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LAT_SOUTH_INTENT_KEY",
				box.getLatSouth());
		extras.putDouble(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LONG_WEST_INTENT_KEY",
				box.getLonWest());
		extras.putInt(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_MIN_ZOOM_INTENT_KEY",
				HotspotMapController.minZoom);
		extras.putInt(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_MAX_ZOOM_INTENT_KEY",
				HotspotMapController.maxZoom);
		// The controller's tile pixel size goes in under the scale key.
		extras.putInt(
				"com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_SCALE_INTENT_KEY",
				mapHelper.getTileSizePx());

		builder.setExtras(extras);

		DownloadedAreaDao dao = new DownloadedAreaDao(ctx);

		// Store the area with its thumbnail in the table of downloaded areas
		Thumbnail download = new Thumbnail();
		download.setName(area);
		download.setTimestamp(new Date().getTime());

		download.setNeLat(box.getLatNorth());
		download.setNeLong(box.getLonEast());
		download.setSwLat(box.getLatSouth());
		download.setSwLong(box.getLonWest());

		download.setSize(bytesEstimate);

		download.setThumb(thumb);

		download.setJobId(jobId);

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Saving downloaded area: " + download);
		}
		// The area row, with its thumbnail and size estimate, is inserted before the job is
		// scheduled.
		dao.insert(download);

		// Queue the job for execution when a network is available
		JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);

		// The scheduler runs the job in MapDownloadJobService once its network requirement is met.
		scheduler.schedule(builder.build());
	}

	/**
	 * Following is turned on in both the flag and the controller; onLocationChanged only acts
	 * while the flag is true.
	 */
	private void enableLocationTracking() {
		locationTrackingEnabled = true;
		mapHelper.startFollowingLocation();
	}

	private void disableLocationTracking() {
		locationTrackingEnabled = false;
		mapHelper.stopFollowingLocation();
	}

	/**
	 * Configure constant location updates for this activity.
	 * <p/>
	 *
	 * Does nothing if constant updates were already requested. Also handles
	 * SecurityException if location permission has been denied by logging and
	 * returning.
	 *
	 */
	private void startLocationUpdates() {
		// If already started, do nothing
		if (locationUpdatesActive) {
			return;
		}

		// Asks for high-accuracy updates every 10 s, and no faster than every 5 s, with this
		// activity as listener. Without a connected client it only logs, so onConnected calls it
		// again once connected.
		if ((locationClient != null) && locationClient.isConnected()) {
			LocationRequest locationRequest = new LocationRequest();

			locationRequest.setInterval(10000);
			locationRequest.setFastestInterval(5000);
			locationRequest
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						locationClient,
						locationRequest, this);
			} catch (SecurityException se) {
				if (AppLog.warnEnabled) {
					AppLog.logWarn(LOG_TAG, "SecurityException on requestLocationUpdates");
				}
				return;
			} catch (Exception e) {
				if (AppLog.errorEnabled) {
					AppLog.logError(LOG_TAG,
							"Unexpected Exception on requestLocationUpdates", e);
				}
				return;
			}

			// The flag is set only after the request succeeds, so a failed request can be retried
			// by the next onConnected.
			locationUpdatesActive = true;
			return;
		}

		if (AppLog.errorEnabled) {
			AppLog.logError(LOG_TAG,
					"startConstantLocationUpdates - mLocationClient not ready?");
		}
	}

	/**
	 * Disable constant location updates for this activity.
	 * <p/>
	 *
	 * Does nothing if constant updates are already stopped.
	 */
	private void stopLocationUpdates() {
		// If already stopped, do nothing
		if (!locationUpdatesActive) {
			return;
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Stopping receipt of location updates");
		}

		// The flag is cleared even without a client, so a later startLocationUpdates is not
		// blocked.
		if (locationClient != null) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						locationClient, this);
			} catch (IllegalStateException ise) {
				if (AppLog.errorEnabled) {
					AppLog.logError(LOG_TAG,
							"Exception Stopping receipt of location updates", ise);
				}
			}
		}
		locationUpdatesActive = false;
	}

	/**
	 * Event handler for a new device location. Moves the map to it while
	 * location tracking is enabled.
	 */
	@Override
	public void onLocationChanged(android.location.Location loc) {
		// Only moves while tracking is on and networkAvailable is true, and only when isInView
		// accepts the point.
		if (networkAvailable && locationTrackingEnabled) {
			final LocationFix location = new LocationFix(loc);
			final LatLng point = new LatLng(location.getLatitude(),
					location.getLongitude());
			if (mapHelper.isInView(point)) {
				moveToLocation(location);
			}
		}
	}

	private void showHotspotList() {
		// The list needs individual hotspots: with clusters on the map a snackbar explains
		// instead, and without saved search params nothing happens.
		if (mapHelper.hasClustersAdded()) {
			showSnackbar(R.string.map_no_list_because_clusters,
					Snackbar.LENGTH_SHORT);
		} else {
			if (HotSpotSearchParams.loadParams(this) != null) {
				final ArrayList<Integer> passesHotspotIds = mapHelper
						.getPreviousIds();
				if ((passesHotspotIds == null) || passesHotspotIds.isEmpty()) {
					showSnackbar(
							R.string.no_accuroam_results_found,
							Snackbar.LENGTH_SHORT);
				} else {
					Navigation.openNetworksList(this,
							SearchMode.USE_PASSES_HOTSPOT_LIST, null,
							passesHotspotIds);
				}
			}
		}
	}

	private void setupSearchResultLayout() {
		// Does nothing when the split list view is not in this layout.
		final View searchResultView = findViewById(
				R.id.maps_networks_list_section_search_result);

		if (searchResultView == null) {
			return;
		}
		final ViewTreeObserver observer = searchResultView
				.getViewTreeObserver();
		// The listener stays registered, so every layout pass resets the list to a quarter of the
		// screen width, e.g. 1280 px gives 320 px, at full height.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidthPixels = metrics.widthPixels;
				ViewGroup.LayoutParams layoutParams = searchResultView
						.getLayoutParams();
				layoutParams.width = screenWidthPixels / 4;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				searchResultView.setLayoutParams(layoutParams);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back closes layers in order: download overlay, hotspot sheet, then reopens a closed
		// menu; only when all are handled does it leave the screen.
		if (downloadOverlay.getVisibility() == View.VISIBLE) {
			hideDownloadOverlay();
		} else
			if ((bottomSheetBehavior != null)
				&& (bottomSheetBehavior.getState() !=
						BottomSheetBehavior.STATE_HIDDEN)) {
			hideHotspotSheet();
		} else if (menuMode == View.GONE) {
			// show the menu if it is hidden
			setMenuMode(View.VISIBLE);
		} else {
			if (FeatureFlags.showsMapAsStatusScreen(this)) {
				// When the map is the status screen, the status activity is started in a new,
				// cleared task with the "exit" extra before this activity finishes.
				Intent intent = new Intent(this, StatusActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("exit", true);
				startActivity(intent);
				super.onBackPressed();
			} else {
				// An open drawer consumes the back press instead of leaving the screen.
				if (Navigation.closeDrawerIfOpen(this)) {
					return;
				}
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns false if any step throws; none of the calls in this activity reads the result.
	 */
	private boolean startMapSession() {
		boolean mapsStartedOk = true;

		try {
			// Wait for onMapReady
			mapReady = false;
			// mapReady is cleared before loading, so address moves are deferred until onMapReady
			// runs for this load.
			mapHelper.loadMap(this);

			if (networkAvailable) {
				updateOfflineWidgets(false, true);
			} else {
				// In offline mode onMapReady is not used here: after 100 ms the intent is
				// processed and scroll and zoom listeners are attached. The DelayedMapListener
				// groups events into one call per 200 ms of quiet, which stops tracking on scroll
				// and forces a search update.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						handleIntent(getIntent());
						mapHelper
								.getOfflineMapView()
								.setMapListener(
										new DelayedMapListener(
												new MapListener() {
													@Override
													public boolean onScroll(
															ScrollEvent paramAnonymousScrollEvent) {
														disableLocationTracking();
														mapHelper
																.updateSearch(true);
														return false;
													}

													@Override
													public boolean onZoom(
															ZoomEvent paramAnonymousZoomEvent) {
														mapHelper
																.updateSearch(true);
														return false;
													}
												}, 200L));
					}
				}, 100L);

				// Any timer left from an earlier session is cancelled before a new one is made, so
				// repeated starts do not stack probes.
				if (onlineTimer != null) {
					onlineTimer.cancel();
				}
				onlineTimer = new Timer();
				onlineCheckTask = new TimerTask() {
					@Override
					public void run() {
						testOnlineConnection();
					}
				};
				// run the online check every 5s starting immediately
				onlineTimer.scheduleAtFixedRate(
						onlineCheckTask, 0, 5000);
			}
		} catch (Exception e) {
			mapsStartedOk = false;
		}

		return mapsStartedOk;
	}

	/**
	 * Runs on the Timer thread every 5 seconds. Without a connection it marks the map offline
	 * directly; with one, OnlineCheckTask probes the internet in the background.
	 */
	private void testOnlineConnection() {
		if (WifiUtils.isConnectionOnline(this)) {
			new OnlineCheckTask().execute();
		} else {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "testForOnline: no network connection");
			}
			updateOfflineWidgets(true, false);
		}
	}

	/**
	 * Safe to call without a cutout menu; it then does nothing.
	 */
	private void dismissHotspotMenuIfVisible() {
		if (hotspotMenu != null) {
			hotspotMenu.collapseIfVisible();
		}
	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint arg0) {
		InfoWindow.closeAllInfoWindowsOn(mapHelper.getOfflineMapView());
		hideHotspotSheet();
		dismissHotspotMenuIfVisible();
		return true;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "MAPPING: onMapReady");
		}

		// Remember the map is ready
		mapReady = true;

		// The controller is given the map before any moves below, since they go through it.
		mapHelper.attachGoogleMap(map, this);

		if (map != null) {
			try {
				// Throws SecurityException without location permission; the map then works without
				// the blue dot.
				map.setMyLocationEnabled(true);
			} catch (SecurityException se) {
				if (AppLog.warnEnabled) {
					AppLog.logWarn(LOG_TAG, "Security Exception trying to setMyLocationEnabled");
				}
			}
			map.setOnInfoWindowClickListener(this);
			map.setOnCameraIdleListener(this);
			map.setOnMarkerClickListener(this);

			// Any camera movement stops following, so the user's pan is not undone by the next
			// location update.
			map.setOnCameraMoveListener(
					new GoogleMap.OnCameraMoveListener() {
						@Override
						public void onCameraMove() {
							disableLocationTracking();
						}
					});

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					disableLocationTracking();
					hideHotspotSheet();
					if (hotspotMenu != null) {
						hotspotMenu.collapseIfVisible();
					}
				}
			});

			// Hide the built-in location button; we use a custom one
			if (showMyLocationButton != null) {
				// The built-in button is turned off only when the custom floating button exists,
				// so one of them is always available.
				map.getUiSettings().setMyLocationButtonEnabled(false);
			}

			// If we were called to navigate to an address from a search we
			// need to move to it now that the map is ready.
			if (pendingAddressLatLng != null) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"onMapReady(): Set Zoom to "
									+ getResources().getInteger(
											R.integer.config_street_search_zoom)
									+ " and move to address: "
									+ pendingAddressLatLng);
				}
				// Moves with a street zoom from resources and no marker, and clears the pending
				// address so onResume does not repeat the move.
				moveMapTo(pendingAddressLatLng,
						Integer.valueOf(getResources().getInteger(
								R.integer.config_street_search_zoom)), false);
				pendingAddressLatLng = null;
			} else if (!mapHelper.searchFromLastMap()) {
				// Use the configured default position
				float lat = FeatureFlags
						.getDefaultMapLatitude(this);
				float lng = FeatureFlags
						.getDefaultMapLongitude(this);
				LatLng latLng = new LatLng(lat, lng);
				// The default centre is applied before zooming, so zoomTo acts on the new centre.
				moveToLatLng(latLng);
				Integer zoom = FeatureFlags
						.getDefaultMapZoom(this);
				if (zoom != null) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "Set Zoom to " + zoom + ". Was " + mapHelper.getZoomLevel2());
					}
					mapHelper.zoomTo(zoom.intValue());
				}

				// Marks later idles as user-driven. relocateOnConnect makes onConnected move to
				// the first real fix once the location client connects.
				cameraIdleHandled = true;

				// A location fix may become available so relocate to it
				// when the location client connects
				relocateOnConnect = true;
			}
		}

		// The launching intent is processed only now, because its modes move the map and need the
		// controller attached.
		handleIntent(getIntent()); // Process the pending intent
	}

	@Override
	public void onMapLoaded() {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "MAPPING: mapLoaded()");
		}
		// The controller's onResume waits until the map has finished loading.
		mapHelper.onResume();
	}

	final private static int DIALOG_ENABLE_GPS_PROVIDER = 915;

	/**
	 * The dialog is skipped once the user chose No (the skip preference), when a location provider
	 * is on, or while finishing.
	 */
	private void showLocationProviderDialogIfNeeded() {
		if (!AccuRoamPreferences.getBoolean(this,
				"locationProviderSkipped")
				&& !LocationUtils.isLocationProviderEnabled(this) && !isFinishing()) {
			showDialog(DIALOG_ENABLE_GPS_PROVIDER);
		}
	}

	@Override
	public void finish() {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "finish()");
		}

		super.finish();
	}

	/**
	 * Process the intent that started or was delivered to the activity.
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	private void handleIntent(Intent intent) {
		// Called from onMapReady, onNewIntent and the offline session start. Three branches: a
		// typed search, a tapped suggestion, or a search mode passed as an extra.
		if (intent == null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "handleIntent received null intent");
			}
			return;
		}

		if (intent.getBooleanExtra(NetworksListActivity.EXTRA_HIDE_MENU,
				false)) {
			setMenuMode(View.GONE);
		}

		// A missing action becomes an empty string, so the comparisons below cannot throw on null.
		String action = intent.getAction();
		if (action == null) {
			action = "";
		}

		boolean hideSearchBox = false;

		if (action.equals(Intent.ACTION_SEARCH)) {
			// Search from the search box
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "INTENT: is ACTION_SEARCH");
				AppLog.logIntent(intent);
			}
			setMenuMode(View.GONE);

			// The query is stored in the suggestion provider with one-line mode before the
			// geocoder search runs.
			String query = intent.getStringExtra(SearchManager.QUERY);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					NetworksMapActivity.this,
					"com.br.vivo.travelwifi.utils.geocoder_suggestion_provider",
					1);
			suggestions.saveRecentQuery(query, null);

			// The search box is collapsed only in toolbar mode, since that is where the SearchView
			// lives.
			hideSearchBox = FeatureFlags.usesToolbar(getApplicationContext());
			findStreetUsingGeocoder(query);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "INTENT: is ACTION_VIEW");
				AppLog.logIntent(intent);
			}
			setMenuMode(View.GONE);

			// The suggestion URI's last segment carries two comma-separated parts.
			String selection = intent.getData().getLastPathSegment();

			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Suggestion selection returned "
						+ selection);
			}

			String selected[] = selection
					.split(",");

			// "recent,<query>" reruns a stored query through the geocoder; any other first part is
			// read as latitude and second as longitude, e.g. "40.4,-3.7" moves to that point at
			// street zoom.
			if (selected[0].equals("recent")) {
				// From a click on a stored search
				hideSearchBox = FeatureFlags.usesToolbar(getApplicationContext());
				findStreetUsingGeocoder(selected[1]);
			} else {
				// From a click on a suggestion from the geocoder
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Was a suggestion from the geocoder");
				}
				Double lat = Double.parseDouble(selected[0]);
				Double lng = Double.parseDouble(selected[1]);
				moveMapTo(
						new LatLng(lat.doubleValue(), lng.doubleValue()),
						Integer.valueOf(getResources().getInteger(
								R.integer.config_street_search_zoom)), false);
				// true forces a search at the new position even if the bounds match the last
				// search.
				mapHelper.updateSearch(true);
				hideSearchBox = true;
			}
		} else {
			// No special action - so the intent came with a search mode
			// and params.

			int mode = intent
					.getIntExtra(NetworksListActivity.EXTRA_MAP_LIST_SEARCH_TYPE,
							SearchMode.SEARCH_BASED_ON_HOTSPOTS_AROUND_ME
									.ordinal());

			// The extra must hold a valid SearchMode ordinal; when it is absent the mode is
			// SEARCH_BASED_ON_HOTSPOTS_AROUND_ME.
			SearchMode searchMode = SearchMode.values()[mode];
			boolean searchInProgress = false;
			// Previous result ids are cleared so the list shown later belongs to this search.
			mapHelper.clearPreviousIds();
			if (AppLog.debugEnabled) {
				AppLog.logIntent(intent);
			}

			if (searchMode.equals(SearchMode.SEARCH_BASED_ON_LAST_MAP)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "MAPPING: SEARCH_BASED_ON_LAST_MAP");
				}
				searchInProgress = mapHelper.searchFromLastMap();
			} else if (searchMode
					.equals(SearchMode.SEARCH_BASED_ON_HOTSPOTS_AROUND_ME)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"MAPPING: SEARCH_BASED_ON_HOTSPOTS_AROUND_ME");
				}
				// Without a fix, or when the move fails, the move is retried from onConnected via
				// relocateOnConnect; the search still counts as started.
				LocationFix fix = getLastKnownLocation();
				if (fix == null) {
					// No fix yet, so run it when we get a good fix
					relocateOnConnect = true;
				} else if (!moveToLocation(fix)) {
					// Should move the map but did not, so run it when we get a
					// good fix
					relocateOnConnect = true;
				}
				searchInProgress = true;
			} else if (searchMode
					.equals(SearchMode.SEARCH_BASED_ON_COUNTRY_CITY)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"MAPPING: SEARCH_BASED_ON_COUNTRY_CITY");
				}
				try {
					// The user has selected a city from the country list

					autoSearch = true;

					// The parcelable carries the city id used to look up the stored City.
					CountryCity countryCity = (CountryCity) intent
							.getParcelableExtra(NetworksListActivity.EXTRA_HOTSPOT_COUNTRY_CITY_SEARCH_PARAMS);

					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG,
								"MAPPING: countryCitySearchParams for country: "
										+ countryCity.getCountry() + " and city: "
										+ countryCity.getCity());
					}
					CityDao cityDao = new CityDao(this);

					City city = cityDao.getById(countryCity.getCity());

					// These reflect the city center, and the search grid area
					LatLng2 location = city.getLatLng();
					LatLng newLoc = new LatLng(
							location.latitude,
							location.longitude);

					// Span and corner offset from the stored city are passed to getBoundsAround to
					// frame the city's search grid.
					double span = city.getSpanDegrees();

					double corner = city.getCornerOffset();

					// The city centre is saved before the camera move, so the map centre used by
					// other searches is the city even if framing fails.
					mapHelper.saveMapCenter(newLoc);

					try {
						// Framing by bounds uses the stored map pixel size; if it throws, the
						// camera is centred on the city at zoom 15.
						mapHelper.moveCameraToBounds(
								HotspotMapController
										.getBoundsAround(newLoc,
												span, corner),
								AccuRoamPreferences
										.getMapPixelWidth(this),
								AccuRoamPreferences
										.getMapPixelHeight(this));
					} catch (Exception e) {
						// Fall back to zooming on the city center
						mapHelper.moveCamera(newLoc, 15);
					}

					if (CoreFeatures.isCityTitleEnabled(this)) {
						((TextView) findViewById(R.id.title_text)).setText(
								getString(R.string.list_view_title_bar));
					}
					searchInProgress = true;

				} catch (Exception e) {
					// Any failure (a missing city row, a missing extra) is logged, and the map
					// falls back to the current location below.
					AppLog.logError(
							LOG_TAG,
							"Exception on SEARCH_BASED_ON_COUNTRY_CITY: "
									+ e.getMessage());
					searchInProgress = false;
				}

			}

			// Shared fallback for last-map searches that did not run and failed city searches:
			// move to the last fix, or retry on connect.
			if (!searchInProgress) {
				// Move map to current location.

				LocationFix location = getLastKnownLocation();
				if (location == null) {
					// We need to search once we get a location
					relocateOnConnect = true;
				} else if (!moveToLocation(location)) {
					relocateOnConnect = true;
				}
			}
		}

		// The search UI is reset and collapsed after a search so the map is not covered by it.
		if (hideSearchBox && (searchView != null)) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
			searchMenuItem.collapseActionView();
			searchView.onActionViewCollapsed();
		}
	}

	/**
	 * Event handler for changes in device configuration. Shows or hides the
	 * split list and makes sure clusters are fetched again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onConfigurationChanged()");
		}

		// Previous ids are cleared because the visible area changes with orientation.
		mapHelper.clearPreviousIds();

		int orientation = newConfig.orientation;

		// If switching to LANDSCAPE mode and the model supports list, update
		// layout to show both list and map
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE)
				&& isTabletLayout(this) && FeatureFlags.usesMapsSplitScreen(this)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG,
						"MAPPING: onConfigurationChanged show split list");
			}

			findViewById(R.id.maps_networks_list_section_search_result)
					.setVisibility(View.VISIBLE);

			mapHelper.setListViewVisible(true);

			// Triggers a cluster search through mapHandler so the split list gets content.
			mapHandler.sendEmptyMessage(0);
		} else {
			findViewById(R.id.maps_networks_list_section_search_result)
					.setVisibility(View.GONE);
			mapHelper.setListViewVisible(false);
		}

		// Ensure the cluster search will run, even if the bounds are the same
		// as the last search but the pixel width has changed
		mapHelper.updateSearch(true);
		// After a rotation all idles are treated as user-driven.
		cameraIdleHandled = true;
	}

	/**
	 * Initial setup during onCreate. Prepare the map.
	 */
	@Override
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onCreate()");
		}

		// Reset for this instance, so the first camera idle is marked as automatic.
		cameraIdleHandled = false;

		applyStartTransition();

		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The support action bar is hidden unless the is_dts_build preference is set; a missing
		// bar is ignored.
		if (!AccuRoamPreferences.getBoolean(this,
				"is_dts_build")) {
			try {
				getSupportActionBar().hide();
			} catch (Exception npe) {
				// ignored
			}
		}
		// If the layout cannot be inflated, the user sees a snackbar and the activity finishes.
		try {
			setContentView(R.layout.networks_map_view);
		} catch (Exception e) {
			e.printStackTrace();
			showSnackbar(R.string.unable_to_show_maps_at_this_time,
					Snackbar.LENGTH_LONG);
			finish();
		}

		// Both early returns leave mapHelper null, which makes onResume finish the activity.
		if (!FeatureFlags.allowsMapsBeforeRegistration(this)
				&& !Navigation.isAccessAllowed(this)) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "onCreate() - not registered, but should be");
			}
			return;
		}

		// If Google Play Services is not available, stop
		if (!HotspotMapController.checkPlayServices(this,
				R.id.online_map)) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Google Play Services no available");
			}
			return;
		}

		connectionManager = new ConnectionManager(this);

		// The cutout menu's animation-end callback marks the menu GONE; without the flag, the menu
		// container is hidden and no controller exists.
		if (FeatureFlags.usesCutoutMenu(this)) {
			hotspotMenu = new CutoutMenuController(this,
					(ViewGroup) findViewById(R.id.main_menu),
					Navigation.ScreenType.HOTSPOTS_SCREEN,
					connectionManager,
					new CutoutMenuController.SearchListener() {
						@Override
						public void onAnimationEnd2() {
							menuMode = View.GONE;
							titleView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationStart2() {
							titleView.setVisibility(View.VISIBLE);
						}
					});
		} else {
			ViewGroup menu = ((ViewGroup) findViewById(R.id.main_menu));
			if (menu != null) {
				menu.setVisibility(View.GONE);
			}
		}
		// Starts in menu mode; setUpViews reapplies this value through setMenuMode.
		menuMode = View.VISIBLE;

		// Instantiate the map helper with callbacks
		mapHelper = new HotspotMapController(
				this,
				R.id.online_map,
				R.id.offline_map,
				new HotspotMapController.MapCallbacks() {
					// Controller events map to the UI: searches toggle the busy indicator, a
					// selected hotspot opens the details sheet, no hotspot hides it, and the
					// too-many-pins snackbar is held back while the download overlay is up.
					@Override
					public void onSearchStart() {
						showBusyIndicator();
					}

					@Override
					public void onSearchEnd() {
						hideBusyIndicator();
					}

					@Override
					public void onHotSpotSelected(int hsId) {
						showHotspotSheet(Integer.valueOf(hsId));
					}

					@Override
					public void onNoHotSpot() {
						hideHotspotSheet();
					}

					@Override
					public void onAddressNotFound() {
						showGeocodingFailed();
					}

					@Override
					public void onMaxPinsReached() {
						if (!isDownloadOverlayVisible()) {
							showSnackbar(R.string.search_map_too_many_hotspots_found,
									Snackbar.LENGTH_SHORT);
						}
					}

					@Override
					public void onMarkerTapped() {
						dismissHotspotMenuIfVisible();
					}
				});

		if (AppLog.errorEnabled) {
			if (mapHelper == null) {
				AppLog.logDebug(LOG_TAG, "onCreate(): mapActivityHelper was null!!!");
			}
		}

		// Starts the first map session; onResume starts another each time it runs.
		startMapSession();

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onCreate() done");
		}
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onActivityReenter()");
		}
		// Reapplies the start transition when returning to this activity from another.
		applyStartTransition();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, final Bundle args) {
		switch (id) {

		// The three literal ids are the dialog ids named in the comments on each case.
		case 37268: // offline search dialog
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG,
						"DIALOG_OFFLINE_SEARCH is deprecated on map screen - should not have been received here");
			}
			break;

		case 37269: // searching dialog
			return new CornerProgressDialog(this);

		// No records the skip preference so showLocationProviderDialogIfNeeded stops asking; Yes
		// opens the location source settings.
		case DIALOG_ENABLE_GPS_PROVIDER:
			return new YesNoDialog(
					this,
					R.string.dialog_enable_gps_provider_title,
					R.string.dialog_enable_gps_provider,
					false) {
				@Override
				public void onNo() {
					AccuRoamPreferences
							.setBoolean(
									NetworksMapActivity.this,
									"locationProviderSkipped",
									true);
				}

				@Override
				public void onYes() {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			};

		case 37270: // Google Play services problem dialog
			// This case reads statusCode from args, so it needs a non-null bundle.
			switch (args.getInt("statusCode")) {
			// The user can fix these, so offer the action
			case ConnectionResult.SERVICE_MISSING:
			// Codes the user can act on get a dialog whose Yes sends Play services' error
			// PendingIntent; either answer finishes the activity.
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_DISABLED:
				return new YesNoDialog(
						this,
						R.string.google_play_service_message_title,
						getPlayServicesMessage(args.getInt("statusCode")),
						false,
						getPlayServicesButtonText(args.getInt("statusCode")),
						R.string.cancel_button_text) {
					@Override
					public void onNo() {
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG,
									"User hit onLater for GOOGLE_PLAY_SERVICES");
						}
						finish();
					}

					@Override
					public void onYes() {
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG,
									"User hit onNow for GOOGLE_PLAY_SERVICES");
						}
						try {
							GooglePlayServicesUtil.getErrorPendingIntent(
									args.getInt("statusCode"),
									NetworksMapActivity.this,
									0).send();
						} catch (PendingIntent.CanceledException e) {
							if (AppLog.debugEnabled) {
								AppLog.logDebug(LOG_TAG, "User cancel google play dialog");
							}
						}
						finish();
					}
				};
			// Every other code shows a message dialog that finishes the activity when closed.
			default:
				return new MessageDialog(
						this,
						R.string.google_play_service_message_title,
						getPlayServicesMessage(args
								.getInt("statusCode")),
						R.string.button_okay) {
					@Override
					protected void onClosed() {
						finish();
					}
				};
			}

		default:
			break;
		}
		// Unknown ids and the offline-search id go to the default implementation.
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onDestroy()");
		}
		if (mapHelper != null) {
			// The controller is released before the activity is destroyed.
			mapHelper.release();
		}
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reuses the same path as the launching one.
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onPause()");
		}

		// Tears down what onResume and its delayed runnable set up: card refresh, online probes,
		// following, receivers, connection monitoring, location updates and the location client.
		if (hotspotInfoView != null) {
			hotspotInfoView.stopRefresh();
		}

		// Stop the Online checks
		if (onlineCheckTask != null) {
			onlineCheckTask.cancel();
		}
		if (onlineTimer != null) {
			onlineTimer.cancel();
		}
		// Both are cleared so startMapSession and the null checks see no live timer.
		onlineTimer = null;
		onlineCheckTask = null;

		if (mapHelper != null) {
			mapHelper.stopFollowingLocation();
		}

		unregisterMasterWorkReceiver();
		unregisterAccountReceiver();
		unregisterUnstableReceiver();

		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}

		if (ssidScanReceiver != null) {
			unregisterReceiver(ssidScanReceiver);
			ssidScanReceiver = null;
		}

		if (connectionManager != null) {
			connectionManager.stopMonitoring();
		}

		// The supplicant receiver is unregistered through its helper and the field is cleared so
		// registerReceivers registers a new one.
		OnSupplicantStateChangeReceiver.unregisterSupplicantReceiver(this, supplicantStateReceiver);
		supplicantStateReceiver = null;

		stopLocationUpdates();
		disconnectLocationClient();
	}

	/**
	 * Registered only when the field is null; onPause unregisters it and clears the field.
	 */
	private void registerSsidReceiver() {
		// monitor for SSID scan results
		if (ssidScanReceiver == null) {
			ssidScanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "registerSsidBroadcastReceiver "
								+ "received intent with action " + intent.getAction());
					}
					// On scan results the banner is refreshed and OnScanWifiResultsAvailable
					// handles the results; any other action is only logged.
					if (intent.getAction().equals(
							"android.net.wifi.SCAN_RESULTS")) {
						if ((connectedNetworkOverlay != null)
								&& (connectedNetworkBanner != null)) {
							connectedNetworkBanner
									.updateStatus(connectedNetworkOverlay);
						}
						OnScanWifiResultsAvailable.handleScanResults(
								context, false);
					} else {
						if (AppLog.errorEnabled) {
							AppLog.logError(LOG_TAG,
									"registerSsidBroadcastReceiver received "
											+ "invalid intent");
						}
					}
				}
			};
			registerReceiver(ssidScanReceiver, new IntentFilter(
					"android.net.wifi.SCAN_RESULTS"));
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Registered ssidBroadcastReceiver");
			}
		}
	}

	@SuppressWarnings("PMD.ExcessiveMethodLength")
	@Override
	protected void onResume() {
		// Runs on every return to the screen. It rebuilds views, checks services, registration and
		// permission, and applies the account state; then a delayed runnable connects location and
		// receivers.
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onResume()");
		}
		super.onResume();

		// Recomputed with the second argument true, unlike setUpViews, which passes false.
		networkAvailable = HotspotMapController.shouldUseOfflineMaps(this, true);

		// A null controller means onCreate returned early or failed, so the screen closes.
		if (mapHelper == null) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Somehow we got to OnResume without setting up "
						+ "mapActivityHelper - finish.");
			}
			finish();
			return;
		}

		// This local view is the split search list. When it is visible, a HotspotsSection is
		// attached as the controller's listener.
		View searchView = findViewById(R.id.maps_networks_list_section_search_result);
		if ((searchView != null) && (searchView.getVisibility() == View.VISIBLE)) {
			searchResultsSection = new HotspotsSection(this,
					R.id.maps_networks_list_section_search_result);
			mapHelper.setListener(searchResultsSection);
		}

		setUpViews();

		// If Google Play Services is not available, stop
		if (!HotspotMapController.checkPlayServices(this,
				R.id.online_map)) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Google Play Services no available");
			}
			return;
		}

		if (!FeatureFlags.allowsMapsBeforeRegistration(this)
				&& !Navigation.isAccessAllowed(this)) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Not registered, but we should be "
						+ "- should not have got here - finish.");
			}
			finish();
			return;
		}

		// Asks for location permission on each resume that lacks it.
		if (!WifiUtils.hasLocationPermission(this)) {
			requestLocationPermission();
		}

		// The stored account state is applied; updateAccountState ignores it when it equals the
		// current state.
		updateAccountState(CallHome.AccountState.fromCode(AccuRoamPreferences
				.getInt(this,
						"account_disabled_reported_state",
						CallHome.AccountState.ENABLED
								.getCode())));

		// If the menu is still revealing, delay the next UI actions a little
		// longer
		int nextUIActionDelay = 1000;
		// The delay is 1000 ms, or 2500 ms while the cutout menu is still open.
		if ((hotspotMenu != null) && (hotspotMenu.isMenuOpen())) {
			nextUIActionDelay = 2500;
		}

		final int delay = nextUIActionDelay;

		// Runs after the delay: creates and connects a new location client, starts the download
		// service, registers receivers, then moves to a pending address or refreshes the search
		// when the map is ready.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				createLocationClient();
				connectLocationClient();

				startDownloadService();

				registerReceivers();

				if (mapReady) {
					// If we are awaiting an address and the map is ready we
					// must move the map now.
					if (pendingAddressLatLng != null) {
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG,
									"onResume(): Set Zoom to "
											+ getResources()
													.getInteger(
															R.integer.config_street_search_zoom)
											+ " and move to address: "
											+ String.valueOf(pendingAddressLatLng));
						}
						moveMapTo(
								pendingAddressLatLng,
								Integer.valueOf(getResources().getInteger(
										R.integer.config_street_search_zoom)),
								false);
						pendingAddressLatLng = null;
					} else {
						// false lets the controller skip the search when nothing changed.
						mapHelper.updateSearch(false);
					}
				}

				// Both the menu status view and the status card must exist for the card to
				// refresh.
				if ((mainMenuView != null) && (hotspotInfoView != null)) {
					hotspotInfoView.updateAuthenticationStatus2();
					hotspotInfoView.doQualityTestIfNeeded2();
					hotspotInfoView.startRefresh();
				}
			}
		}, delay);

		// A new map session starts on each resume, so mapReady is false until onMapReady runs
		// again.
		startMapSession();

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onResume() done");
		}
	}

	private void showSnackbar(int msgId, int duration) {
		// Routine messages are suppressed while the location-permission snackbar is visible.
		if ((locationPermissionSnackbar == null) || !locationPermissionSnackbar.isShown()) {
			Snackbar.make(coordinatorLayout, msgId, duration).show();
		}
	}

	private void registerReceivers() {
		// Every receiver is guarded by its null field, so repeated resumes register each one once;
		// onPause clears the fields.
		if (networkStateReceiver == null) {
			networkStateReceiver = WifiStateReceiverRegistrar.registerWifiStateReceiver(this,
					connectionManager,
					connectedNetworkOverlay,
					connectedNetworkBanner,
					mainMenuView,
					hotspotInfoView);
		}
		registerSsidReceiver();
		registerMasterWorkReceiver();
		registerAccountReceiver();
		registerUnstableReceiver();
		if (supplicantStateReceiver == null) {
			supplicantStateReceiver = OnSupplicantStateChangeReceiver
					.registerSupplicantReceiver(this);
		}
		// Update the connection status when authorization changes
		connectionManager.startSession(
				new ConnectionManager.AuthorizationCallback() {

					// On authorization the banner is refreshed, and the card's authentication
					// status and quality are updated with a null speed result.
					@Override
					public void onAuthorized() {
						if ((connectedNetworkOverlay != null)
								&& (connectedNetworkBanner != null)) {
							connectedNetworkBanner.updateStatus(connectedNetworkOverlay);
						}

						if ((mainMenuView != null) && (hotspotInfoView != null)) {
							hotspotInfoView.updateAuthenticationStatus2();
							hotspotInfoView.updateQuality2(
									(SpeedTestResult) null);
						}
					}
				}, new ConnectionManager.ConnectionCallback() {
					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * Initial creation of the ActionBar and associated items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Toolbar builds inflate the map menu and set fonts on items and sub-items; other builds
		// delegate the whole menu to MenuHelper.
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "onCreateOptionsMenu()");
		}
		MenuInflater inflater = getMenuInflater();

		Context context = getApplicationContext();

		if (FeatureFlags.usesToolbar(context)) {
			inflater.inflate(R.menu.menu_maps, menu);

			for (int index = 0; index < menu.size(); ++index) {
				MenuItem item = menu.getItem(index);

				SubMenu subMenu = item.getSubMenu();
				if (subMenu != null && subMenu.size() > 0) {
					for (int index2 = 0; index2 < subMenu.size(); ++index2) {
						FontLoader.applyToMenuItem(subMenu.getItem(index2), context);
					}
				}

				FontLoader.applyToMenuItem(item, context);
			}

			searchMenuItem = menu.findItem(R.id.action_search);

			// Search is hidden and disabled while offline; online, it gets a listener that hides
			// the toolbar title while search is expanded.
			if (!WifiUtils.isConnectionOnline(context)) {
				searchMenuItem.setEnabled(false);
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setEnabled(true);
				searchMenuItem.setVisible(true);

				MenuItemCompat.setOnActionExpandListener(searchMenuItem,
						new MenuItemCompat.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionCollapse(MenuItem item) {
								// Show the title
								if (toolbarText != null) {
									toolbarText.setVisibility(View.VISIBLE);
								}
								return true;
							}

							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								// Hide the title
								if (toolbarText != null) {
									toolbarText.setVisibility(View.GONE);
								}
								return true;
							}
						});

				searchView = (SearchView) MenuItemCompat
						.getActionView(searchMenuItem);

				toolbarText = (TextView) findViewById(R.id.toolbar_text);

				EditText edit = ((EditText) searchView
						.findViewById(R.id.search_src_text));
				edit.setTextColor(ContextCompat.getColor(context,
						R.color.search_text_color));
				edit.setHintTextColor(ContextCompat.getColor(context,
						R.color.search_text_color));

				FontLoader.applyFont(edit, getAssets());

				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getComponentName()));

				// The input type turns off keyboard suggestions; the suggestion list comes from
				// the searchable info set above.
				searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			// The download item is hidden below API 21, without the offline-maps flag, or while
			// offline.
			if (Build.VERSION.SDK_INT < 21) {
				// JobService requires Lollipop
				menu.findItem(R.id.action_download_map).setVisible(false);
			} else if (!FeatureFlags.allowsOfflineMaps(context)
					|| !WifiUtils.isConnectionOnline(context)) {
				menu.findItem(R.id.action_download_map).setVisible(false);
			}
			return true;
		}
		return MenuHelper.prepareMenu(this, inflater, menu);
	}

	/**
	 * Event handler for menu items in the ActionBar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always close bottom sheet since user clicked on a menu item
		hideHotspotSheet();

		// Every item first hides the hotspot sheet; toolbar builds handle download, list and
		// search here, other builds go through MenuHelper.
		if (FeatureFlags.usesToolbar(getApplicationContext())) {
			int itemId = item.getItemId();
			if (itemId == R.id.action_download_map) {
				// Get a place name to suggest before showing the dialog
				reverseGeocodeCenter();
				showDownloadOverlay();
				return true;
			} else if (itemId == R.id.action_list) {
				showHotspotList();
				return true;
			} else if (itemId == R.id.action_search) {
				// The search item only stops following here; the action view itself handles the
				// search.
				disableLocationTracking();
				return true;
			}
			return super.onOptionsItemSelected(item);
		} else {
			if (MenuHelper.handleMenuItem(this, item)) {
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
	}

	private void showDownloadOverlay() {
		// The location button's and the network overlay's current visibility are saved before
		// hiding them, then the size estimate is refreshed.
		downloadOverlay.setVisibility(View.VISIBLE);
		savedLocationButtonVisibility = showMyLocationButton.getVisibility();
		showMyLocationButton.setVisibility(View.GONE);
		if (connectedNetworkOverlay != null) {
			savedOverlayVisibility = connectedNetworkOverlay
					.getVisibility();
			connectedNetworkOverlay.setVisibility(View.GONE);
		}
		updateDownloadSize();
	}

	private void hideDownloadOverlay() {
		downloadOverlay.setVisibility(View.GONE);
		// Restores exactly what showDownloadOverlay recorded.
		showMyLocationButton.setVisibility(savedLocationButtonVisibility);
		if (connectedNetworkOverlay != null) {
			connectedNetworkOverlay.setVisibility(savedOverlayVisibility);
		}
	}

	private boolean isDownloadOverlayVisible() {
		return (downloadOverlay.getVisibility() == View.VISIBLE);
	}

	/**
	 * Handle Geocoder based search
	 *
	 * @param query
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	private void findStreetUsingGeocoder(String query) {
		// Runs the Geocoder on the calling thread. The search is centred on the saved map centre
		// and first limited to ±0.2 degrees; for example, centre 40.0,-3.0 gives latitudes 39.8 to
		// 40.2 and longitudes -3.2 to -2.8.
		Geocoder coder = new Geocoder(this);

		LocationFix fix = getMapCentre();

		double centerLat = fix.getLatitude();
		double centerLon = fix.getLongitude();
		String countryName = "";

		// A reverse lookup of the centre reads the country name; its failures are only logged and
		// do not stop the search.
		try {
			List<Address> addresses = coder.getFromLocation(centerLat,
					centerLon, 5);
			if (addresses != null) {
				Address address = addresses.get(0);
				if (address.getCountryName() != null) {
					countryName = address.getCountryName();
				}
			}
		} catch (Exception e) {
			if (AppLog.warnEnabled) {
				AppLog.logWarn(LOG_TAG, e.getMessage(), e);
			}
		}

		Context context = getApplicationContext();
		try {
			List<Address> addresses = null;
			// The search results can be limited to a 0.2 degree bound
			if (FeatureFlags.limitsMapSearchToBoundingBox(context)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Limiting Search to bounding box");
				}

				addresses = coder.getFromLocationName(query, 5, centerLat
						- 0.2, centerLon - 0.2, centerLat + 0.2, centerLon
						+ 0.2);
			} else {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Try the bounding bounding box first");
				}
				addresses = coder.getFromLocationName(query, 5, centerLat
						- 0.2, centerLon - 0.2, centerLat + 0.2, centerLon
						+ 0.2);
				// If nothing was found in the bounding box, search without it
				if ((addresses == null) || addresses.isEmpty()) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "Got nothing from bounding bounding box "
								+ "- try wider");
					}
					// Outside limited mode, an empty boxed result is retried with no bounds, so a
					// distant match can still be found.
					addresses = coder.getFromLocationName(query, 5);
				}
			}

			if ((addresses == null) || addresses.isEmpty()) {
				showSnackbar(R.string.street_not_found, Snackbar.LENGTH_SHORT);
				return;
			}

			// Only the first of up to five matches is used.
			Address address = addresses.get(0);

			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Got " + address);
			}

			LatLng point = new LatLng(address.getLatitude(),
					address.getLongitude());

			// results[0] receives the distance in metres.
			float[] results = new float[5];
			Location.distanceBetween(centerLat, centerLon,
					address.getLatitude(), address.getLongitude(), results);

			// Only navigate to addresses within 25 km when the search is
			// limited
			if ((results[0] >= 25000) && FeatureFlags.limitsMapSearchToBoundingBox(context)) {
				// In limited mode a match 25000 m or more from the centre is refused, even though
				// it was inside the degree box.
				showSnackbar(R.string.street_out_of_range,
						Snackbar.LENGTH_SHORT);
				return;
			}

			if (mapReady) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"findStreetUsingGeocoder(): Set Zoom to "
									+ getResources().getInteger(
											R.integer.config_street_search_zoom)
									+ " and move to address: " + point);
				}
				// With the map ready the move happens now, and any older pending address is
				// dropped; otherwise the point waits in pendingAddressLatLng.
				pendingAddressLatLng = null;
				moveMapTo(
						point,
						Integer.valueOf(getResources().getInteger(
								R.integer.config_street_search_zoom)), false);
				mapHelper.updateSearch(true);
			} else {
				// The map is not ready, so move when it is
				pendingAddressLatLng = point;
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"Map not ready - when we resume we'll move to "
									+ pendingAddressLatLng);
				}
			}

		} catch (Exception e) {
			// Any geocoder or map failure shows the server-error snackbar.
			if (AppLog.warnEnabled) {
				AppLog.logWarn(LOG_TAG, e.getMessage(), e);
			}
			showSnackbar(R.string.street_server_error,
					Snackbar.LENGTH_SHORT);
			return;
		}
	}

	/**
	 * Move the map to the given location, or to the last known location or
	 * saved map centre if there is none.
	 *
	 * @param loc
	 */
	private boolean moveToLocation(LocationFix loc) {
		// Uses the given fix; for null it warns, falls back to the last fix and then the saved map
		// centre, and sets relocateOnConnect in that last case. Returns false when nothing was
		// available or the controller did not move.
		LatLng ll = null;
		if (loc != null) {
			LatLng2 position = loc.toLatLng();
			ll = new LatLng(position.latitude, position.longitude);
		} else {
			// Show message asking to wait for a location
			showSnackbar(R.string.maps_waiting_for_location,
					Snackbar.LENGTH_SHORT);
			loc = getLastKnownLocation();
			if (loc == null) {
				// Relocate once the location client connects, use the map
				// center meanwhile
				relocateOnConnect = true;
				loc = getMapCentre();
			}
			if (loc != null) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Don't currently have location. Last known is "
							+ loc);
				}
				LatLng2 position = loc.toLatLng();
				ll = new LatLng(position.latitude, position.longitude);
			}
		}
		return moveToLatLng(ll);
	}

	/**
	 * Reads the saved centre, stored as two long preferences decoded with HotSpot.decodeCoord. Any
	 * failure, such as a missing key, returns null.
	 */
	private LocationFix getMapCentre() {
		LocationFix mapCentre = null;
		try {
			long latitude = AccuRoamPreferences.requireLong(
					this,
					"current_map_latitude");
			long longitude = AccuRoamPreferences.requireLong(
					this,
					"current_map_longitude");
			mapCentre = new LocationFix(
					HotSpot.decodeCoord(latitude),
					HotSpot.decodeCoord(longitude), 0.0F, 0L);
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Saved map centre was "
						+ mapCentre.getLatitude() + "," + mapCentre.getLongitude());
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG,
					"getMapCentre() had problem retrieving info: "
							+ ex.getMessage());
		}
		return mapCentre;
	}

	/**
	 * Move map to position, keeping the current zoom.
	 *
	 * @param position
	 */
	private boolean moveToLatLng(LatLng position) {
		// A null position is only logged and reported as false.
		if (position == null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "No location provided");
			}
			return false;
		}

		// A null zoom keeps the current zoom; true asks the controller to place a marker.
		return moveMapTo(position,
				null, true);
	}

	/**
	 * Moves the map. Leave zoom null to preserve current zoom level.
	 *
	 * @param center
	 * @param zoom
	 * @param useMarker
	 */
	private boolean moveMapTo(LatLng center, Integer zoom, boolean useMarker) {
		// A marker move turns autoSearch off; street-zoom moves pass false and leave it unchanged.
		if (useMarker) {
			autoSearch = false;
		}

		return mapHelper.updateMyLocation(center, zoom, useMarker);
	}

	private void showConnectionWarning() {
		if (connectionWarningSnackbar != null) {
			connectionWarningSnackbar.show();
		}
	}

	private void hideConnectionWarning()
	{
		if (connectionWarningSnackbar != null) {
			connectionWarningSnackbar.dismiss();
		}
	}

	/**
	 * Does nothing without the activation panel. It swaps that panel with the main status view and
	 * always hides the email-check panel.
	 */
	private void showSection(int availability)
	{
		// Nothing to do without the primary menu panel
		if (primaryMenuPanel == null) {
			return;
		}

		if (availability == View.VISIBLE) {
			primaryMenuPanel.setVisibility(View.VISIBLE);
			mainMenuView.setVisibility(View.INVISIBLE);
		} else {
			primaryMenuPanel.setVisibility(View.INVISIBLE);
			mainMenuView.setVisibility(View.VISIBLE);
		}

		accountCheckPanel.setVisibility(View.INVISIBLE);
	}

	private void setAccountCheckState(int availability)
	{
		// Swaps the email-check panel with the main status view and hides the activation panel
		// when it exists.
		if (availability == View.VISIBLE) {
			accountCheckPanel.setVisibility(View.VISIBLE);
			mainMenuView.setVisibility(View.INVISIBLE);
		} else {
			accountCheckPanel.setVisibility(View.INVISIBLE);
			mainMenuView.setVisibility(View.VISIBLE);
		}

		if (primaryMenuPanel != null) {
			primaryMenuPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each new state first hides both account panels. Depending on the state it then shows a panel
	 * and the drawer menu, or an indefinite snackbar. ENABLED and other states dismiss any shown
	 * snackbar.
	 */
	private void updateAccountState(CallHome.AccountState state)
	{
		// Ignore repeated updates of the same state
		if (state == accountState) {
			return;
		}

		accountState = state;

		showSection(View.GONE);

		boolean showDrawerMenu = false;
		boolean showNotification = true;

		switch (state) {
		case DISABLED:
			// Without the primary menu panel, use a Snackbar instead
			if (primaryMenuPanel == null) {
				// Without the activation panel the disabled state is shown as a snackbar with a
				// retry action.
				accountStatusSnackbar = Snackbar.make(
						coordinatorLayout,
						R.string.account_disabled_snackbar,
						Snackbar.LENGTH_INDEFINITE);
				accountStatusSnackbar.setAction(
						R.string.account_try_again_action,
						new RetryAccountClickListener());
			} else {
				showSection(View.VISIBLE);
				showDrawerMenu = true;
				showNotification = false;
			}
			break;

		case CHECKING:
			accountStatusSnackbar = Snackbar.make(
					coordinatorLayout,
					R.string.account_checking_snackbar,
					Snackbar.LENGTH_INDEFINITE);
			break;

		case UNKNOWN:
			accountStatusSnackbar = Snackbar.make(
					coordinatorLayout,
					R.string.account_unknown_snackbar,
					Snackbar.LENGTH_INDEFINITE);
			accountStatusSnackbar.setAction(
					R.string.account_try_again_action,
					new RetryAccountClickListener());
			break;

		case EMAIL_NOT_CONFIRMED:
			// Without the account check panel, use a Snackbar instead
			if (accountCheckPanel == null) {
				// Without the email-check panel, a snackbar with a resend action is shown instead.
				accountStatusSnackbar = Snackbar.make(
						coordinatorLayout,
						R.string.account_not_activated,
						Snackbar.LENGTH_INDEFINITE);
				accountStatusSnackbar.setAction(
						R.string.account_send_email_again,
						new ResendEmailClickListener());
			} else {
				setAccountCheckState(View.VISIBLE);
				showDrawerMenu = true;
				showNotification = false;
			}
			break;

		default:
			showNotification = false;
			break;
		}

		// Menu items are rebuilt to include the drawer entry only when a panel is shown.
		if (hotspotMenu != null) {
			hotspotMenu.populateMenu(showDrawerMenu);
		}

		// The snackbar text may wrap to three lines before it is shown.
		if (showNotification) {
			// Enable multi-line display of snackbar
			TextView textView = (TextView) (accountStatusSnackbar
					.getView().findViewById(R.id.snackbar_text));
			textView.setMaxLines(3);
			accountStatusSnackbar.show();
		} else {
			if (accountStatusSnackbar != null) {
				if (accountStatusSnackbar.isShown()) {
					accountStatusSnackbar.dismiss();
				}
			}
		}
	}

	private void resetAccountAndExit() {
		// Resets the local state, clears the registered flag, opens the status screen and
		// finishes; failures are only logged and the screen stays.
		accountState = CallHome.AccountState.ENABLED;
		// Clear the registration flag
		try {
			AccuRoamPreferences.setBoolean(this,
					"registered",
					false);
			// Go to the starting screen
			Navigation.openStatus(this);
			finish();
		} catch (Exception ex) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Exception: ", ex);
			}
		}
	}

	private void registerAccountReceiver() {
		// We need to know if the account changes, so watch for broadcasts
		if (accountDisabledReceiver == null) {
			accountDisabledReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ("com.talrovel.accuroam.core.service.ACTION_ACCOUNT_DISABLED_UPDATE"
							.equals(action)) {
						// Missing extras leave the state ENABLED; a missing state key is logged
						// and also counts as ENABLED.
						Bundle extras = intent.getExtras();
						CallHome.AccountState status = CallHome.AccountState.ENABLED;
						if (extras != null) {
							Integer rawStatus
									= (Integer) (extras
											.get("com.talrovel.accuroam.core.service.ACTION_ACCOUNT_DISABLED_STATE"));
							if (rawStatus == null) {
								if (AppLog.errorEnabled) {
									AppLog.logError(LOG_TAG,
											"Got ACTION_ACCOUNT_DISABLED_UPDATE without state");
								}
							} else {
								status = CallHome.AccountState
										.fromCode(rawStatus.intValue());
							}
						}
						updateAccountState(status);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_ACCOUNT_DISABLED_UPDATE");
			// Uses the local broadcast manager, so only broadcasts from this app's process are
			// received.
			LocalBroadcastManager.getInstance(this)
					.registerReceiver(accountDisabledReceiver, filter);
		}
	}

	private void unregisterAccountReceiver() {
		if (accountDisabledReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Unregistering accountDisabledReceiver");
			}
			try {
				// Unregistering an unknown receiver throws IllegalArgumentException, which is
				// logged; the field is cleared either way.
				LocalBroadcastManager.getInstance(this)
						.unregisterReceiver(accountDisabledReceiver);
			} catch (IllegalArgumentException iae) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							LOG_TAG,
							"IllegalArgumentException when unregistering accountDisabledReceiver "
									+ "- may have somehow already unregistered it", iae);
				}
			}
			accountDisabledReceiver = null;
		}
	}

	private void registerUnstableReceiver() {
		// We need to know if the connection becomes unstable, so watch for
		// broadcasts
		if (unstableConnectionReceiver == null) {
			unstableConnectionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION".equals(action)) {
						Bundle extras = intent.getExtras();
						if (extras != null) {
							Integer state = (Integer) (extras
									.get(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION_STATE"));
							if (state == null) {
								if (AppLog.errorEnabled) {
									AppLog.logError(LOG_TAG,
											"Got ACTION_NOTIFY_UNSTABLE_CONNECTION without state");
								}
							} else {
								if (AppLog.debugEnabled) {
									AppLog.logError(LOG_TAG,
											"Got ACTION_NOTIFY_UNSTABLE_CONNECTION with state:"
													+ state);
								}
								// UNSET_LEVEL hides the warning; any other level shows it.
								if (state.intValue() == SettingsDefaults.UNSET_LEVEL) {
									hideConnectionWarning();
								} else {
									showConnectionWarning();
								}
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(".receivers.ACTION_NOTIFY_UNSTABLE_CONNECTION");
			LocalBroadcastManager.getInstance(this)
					.registerReceiver(unstableConnectionReceiver, filter);
		}
	}

	private void unregisterUnstableReceiver() {
		if (unstableConnectionReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Unregistering unstableConnectionReceiver");
			}
			try {
				LocalBroadcastManager.getInstance(this)
						.unregisterReceiver(unstableConnectionReceiver);
			} catch (IllegalArgumentException iae) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							LOG_TAG,
							"IllegalArgumentException when unregistering unstableConnectionReceiver "
									+ "- may have somehow already unregistered it", iae);
				}
			}
			unstableConnectionReceiver = null;
		}
	}

	private void registerMasterWorkReceiver() {
		if (masterWorkReceiver == null) {
			masterWorkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Done, failed and wiped all close the progress dialog; wiped also posts the
					// register notification.
					if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE".equals(action)
							|| "com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED"
									.equals(action)
							|| "com.talrovel.accuroam.core.service.ACTION_HS_WIPED".equals(action)) {
						if (hotspotProgressDialog != null) {
							hotspotProgressDialog.dismiss();
							hotspotProgressDialog = null;
						}
					}
					if ("com.talrovel.accuroam.core.service.ACTION_HS_WIPED".equals(action)) {
						NotificationHelper
								.notifyCallHomeRegister(context);
					}
					if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE".equals(action)) {
						// The first update only creates and shows the dialog (unless finishing);
						// later updates set the percent, using 0 when there are no extras.
						if (hotspotProgressDialog == null) {
							hotspotProgressDialog = new ProgressPercentDialog(NetworksMapActivity.this);
							hotspotProgressDialog.setTitle(getString(R.string.settings_hotspot_progress_dialog_title));
							hotspotProgressDialog.setMessage(getString(R.string.settings_hotspot_progress_dialog_message));
							if (!isFinishing()) {
								hotspotProgressDialog.show();
							}
						} else {
							int percent = 0;
							final Bundle bundle = intent.getExtras();
							if (bundle != null) {
								percent = ((Integer) bundle
										.get("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_PERCENT")).intValue();
							}
							hotspotProgressDialog.setProgress(percent);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_WIPED");
			LocalBroadcastManager.getInstance(this).registerReceiver(masterWorkReceiver,
					filter);
		}
	}

	private void unregisterMasterWorkReceiver() {
		if (masterWorkReceiver != null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Unregistering masterWorkReceiver");
			}
			try {
				LocalBroadcastManager.getInstance(this)
						.unregisterReceiver(masterWorkReceiver);
			} catch (IllegalArgumentException iae) {
				if (AppLog.errorEnabled) {
					AppLog.logError(
							LOG_TAG,
							"IllegalArgumentException when unregistering masterWorkReceiver"
									+ " - may have somehow already unregistered it", iae);
				}
			}
			masterWorkReceiver = null;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Hotspot details are only available while online
		if (!WifiUtils.isConnectionOnline(this)) {
			showSnackbar(R.string.no_hs_details_when_map_is_offline, Snackbar.LENGTH_SHORT);
			return;
		}
		mapHelper.onMarkerSelected(marker);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Callback from either cluster or hotspot icon click
		mapHelper.onGoogleMarkerClick(marker);
		return true; // Clicking on a marker will not show info window
	}

	/**
	 * Event handler for the map camera becoming idle after a move.
	 */
	@Override
	public void onCameraIdle() {
		// Refreshes the download estimate if the overlay is up, then updates the search. Only the
		// first automatic idle after onCreate passes false.
		CameraPosition position = mapHelper.getGoogleMap()
				.getCameraPosition();

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "MAPPING: onCameraIdle at " + position);
		}

		if (isDownloadOverlayVisible()) {
			updateDownloadSize();
		}

		mapHelper.updateSearch(cameraIdleHandled);

		// Now all future idles are user initiated
		cameraIdleHandled = true;
	}

	/**
	 * Fills the hotspot info view with the details and the feedback section.
	 */
	public static void bindHotspotDetails(final Context context,
			final ViewGroup rootView, LocationDistance hDetails, Integer textColor) {
		// Binds text, distance, navigation buttons and, when enabled, the feedback controls. A
		// missing SSID row leaves the SSID text unchanged and is logged.
		TextView ssid_view = (TextView) (rootView.findViewById(R.id.ssid));
		SsidInfoDao ssidInfoDao = new SsidInfoDao(context);
		ClusterEntry cluster = hDetails.getNetworkRecord();
		SsidSetting ssidInfo = ssidInfoDao.getBySsidId(cluster.getSsidId());

		if (ssidInfo != null) {
			ssid_view.setText(ssidInfo.getSsid());
		} else {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG,
						"Didn't find SSID record for hDetails: " + hDetails);
			}
		}

		TextView venue_view = (TextView) (rootView
				.findViewById(R.id.venue_name));
		venue_view.setText(hDetails.getLocationRecord()
				.getDisplayName());

		TextView address_view = (TextView) (rootView
				.findViewById(R.id.address));
		address_view.setText(hDetails.getLocationRecord()
				.getAddress());

		if (textColor != null) {
			venue_view.setTextColor(textColor.intValue());
			address_view.setTextColor(textColor.intValue());
		}

		// The cluster location is captured for the navigation and street view click listeners.
		final LocationFix fixLocation = cluster.getLocation();
		setDistanceText(context, rootView, hDetails.getDistance());

		TableRow navigate = (TableRow) rootView.findViewById(R.id.navigate);
		navigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchMapsNavigation(context, false, fixLocation);
			}
		});
		TableRow streetview = (TableRow) rootView.findViewById(R.id.streetview);
		streetview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchMapsNavigation(context, true, fixLocation);
			}
		});

		//display feedback section if feature is on
		View feedbackTitleView = rootView.findViewById(R.id.feedback_title);
		View feedbackView = rootView.findViewById(R.id.feedback);
		// Feedback controls are bound only when the rating bar exists; with the flag off, both
		// feedback views are hidden.
		if (FeatureFlags.showsFeedback(context)) {
			feedbackView.setVisibility(View.VISIBLE);
			feedbackTitleView.setVisibility(View.VISIBLE);

			RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
			final View badFeedbackGroup = rootView.findViewById(R.id.hotspot_bad_feedback_group);
			final HotspotFeedbackEditText feedback = (HotspotFeedbackEditText) rootView.findViewById(R.id.hotspot_feedback_description_edittext);

			if (ratingBar != null) {
				// Feedback is stored per cluster id, and the existing row seeds the controls
				// below.
				final int clusterId = hDetails.getNetworkRecord().getClusterId();
				final HotspotRatingDao feedbackDao = new HotspotRatingDao(context);
				final HotspotFeedback existingFeedback = feedbackDao.getByHotspotId(Integer.valueOf(clusterId));

				// Only text changes made by the user are saved
				feedback.setUserOnlyOnTextChangeListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						saveHotspotRating(context, clusterId, null, null, feedback.getText()
								.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});

				final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_buttons);
				// The choice texts and their ints are parallel arrays, matched by index.
				final String[] reasons = context.getResources().getStringArray(
						R.array.hotspot_info_feedback_choices);
				final int[] reasonInts = context.getResources().getIntArray(
						R.array.hotspot_info_feedback_ints);

				badFeedbackGroup.setVisibility(View.GONE);
				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The group is cleared and refilled on every bind, since the sheet is reused for
				// each hotspot.
				radioGroup.clearCheck();
				radioGroup.removeAllViews();
				RadioButton rButton = null;
				int index = 0;
				// The last reason's int is special: choosing it focuses the free-text field, and a
				// low rating with no reason selects it.
				final int lastIntValue = reasonInts[reasonInts.length - 1];
				for (String reasonName : reasons) {
					rButton = (RadioButton) inflater.inflate(
							R.layout.hotspot_feedback_radiobutton, null);
					rButton.setText(reasonName);
					final int reasonInt = reasonInts[index];
					rButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the last reason focuses the free-text field; every choice is
							// saved right away.
							if (reasonInt == lastIntValue) {
								feedback.requestFocus();
								if (v instanceof NestedScrollView) {
									scrollSheetToBottom((NestedScrollView) v);
								}
							}

							saveHotspotRating(context, clusterId, null, Integer.valueOf(reasonInt), null);
						}
					});
					radioGroup.addView(rButton);
					// With a stored row, only the button whose int matches its reason is checked.
					if (existingFeedback != null) {
						if (reasonInt == existingFeedback.getReasonInt()) {
							rButton.setChecked(true);
						} else {
							rButton.setChecked(false);
						}
					}
					index++;
				}
				final RadioButton lastRadioButton = rButton;

				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar rbar, float ratingLevel,
							boolean byUser) {
						// Ratings below LOW_RATING_THRESHOLD show the reason group, e.g. 2.5 stars
						// shows it and 3.0 hides it.
						if (ratingLevel < LOW_RATING_THRESHOLD) {
							badFeedbackGroup.setVisibility(View.VISIBLE);

							if (byUser) {
								if (rootView instanceof NestedScrollView) {
									scrollSheetToBottom((NestedScrollView) rootView);
								}
								// if there's no reason selected currently, choose
								// the last one
								if (radioGroup.getCheckedRadioButtonId() < 1) {
									// When no reason is checked (the group reports -1), a low user
									// rating checks and saves the last reason as the default.
									if (lastRadioButton != null) {
										lastRadioButton.setChecked(true);

										saveHotspotRating(context, clusterId, null, Integer.valueOf(lastIntValue),
												null);
									}
								}
							}
						} else {
							badFeedbackGroup.setVisibility(View.GONE);
						}
						if (byUser) {
							// User ratings are saved truncated to an int, so 2.5 stars is stored
							// as 2.
							saveHotspotRating(context, clusterId, Integer.valueOf((int) ratingLevel), null, null);
						}
					}
				});

				// Focus is cleared so the keyboard does not open on each bind.
				feedback.clearFocus();

				// Stored values are restored into the controls, and the reason group's visibility
				// follows the stored rating.
				if (existingFeedback != null) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "setHotspotInfoDetailsView():" + existingFeedback);
					}
					int rating = existingFeedback.getRating();

					ratingBar.setRating(rating);

					if (rating < LOW_RATING_THRESHOLD) {
						badFeedbackGroup.setVisibility(View.VISIBLE);
					} else {
						badFeedbackGroup.setVisibility(View.GONE);
					}

					feedback.setNewText(
							existingFeedback.getReasonString());
				} else {
					// A hotspot without feedback starts at zero stars with empty text and the
					// reason group hidden.
					ratingBar.setRating(0.0F);
					feedback.setNewText("");
					badFeedbackGroup.setVisibility(View.GONE);
				}

				// Scrolling back to the top shows the header of the newly bound hotspot.
				if (rootView instanceof NestedScrollView) {
					scrollSheetToTop((NestedScrollView) rootView);
				}
			}
		} else {
			if (feedbackView != null) {
				feedbackView.setVisibility(View.GONE);
				feedbackTitleView.setVisibility(View.GONE);
			}
		}

		FontLoader.applyFont(rootView, context.getAssets());
	}

	public static void bindHotspotInfo(final Context context,
			ViewGroup rootView, HotspotDetails hsDetails,
			LocationFix location,
			Integer textColor) {

		// Get the network record for the hotspot
		ClusterEntryDao networkDao = new ClusterEntryDao(context);
		// Looks up the cluster by the details' hotspot id; when none exists, nothing is bound.
		ClusterEntry cluster = networkDao.findById(hsDetails
				.getHotspotId());
		if (cluster != null) {
			LocationDistance hDetails = new LocationDistance(
					cluster, hsDetails, cluster.getLocation(),
					location);
			bindHotspotDetails(context, rootView, hDetails, textColor);
		}
	}

	/**
	 * Builds a maps web URL with either the street view panorama or the directions action for the
	 * hotspot's latitude and longitude, then opens it with an ACTION_VIEW intent.
	 */
	private static void launchMapsNavigation(Context context, boolean streetView, LocationFix location) {
		Uri uri;
		if (streetView) {
			uri = Uri.parse("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + location
					.getLatitude() + "," + location.getLongitude());
		} else {
			uri = Uri.parse("https://www.google.com/maps/dir/?api=1&pardir_action=navigateam&destination=" + location
					.getLatitude() + "," + location.getLongitude());
		}

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Launching: " + uri);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	private static void setDistanceText(Context context, View rootView,
			Double distance) {
		// Imperial builds convert km to miles: 10 km becomes 6.21371, formatted by "#0.00" as
		// "6.21"; a null distance shows the placeholder string.
		boolean useMiles = false;
		if (FeatureFlags.usesImperialDistance(context)) {
			useMiles = true;
			// do mile conversion from km
			if (distance != null) {
				distance = distance * 0.621371;
			}
		}

		TextView distanceWithUnits = (TextView) rootView
				.findViewById(R.id.distance_with_units);
		if (distanceWithUnits != null) {
			String text;
			if (distance == null) {
				text = context.getString(R.string.hotspot_info_null_distance);
			} else {
				DecimalFormat decimal = new DecimalFormat("#0.00");
				text = decimal.format(distance);
			}
			if (useMiles) {
				distanceWithUnits.setText(context.getString(R.string.hotspot_info_distance_with_units_miles, text));
			} else {
				distanceWithUnits.setText(context.getString(R.string.hotspot_info_distance_with_units_km, text));
			}
		}

		TextView distanceWithoutUnits = (TextView) rootView
				.findViewById(R.id.distance_without_units);
		if (distanceWithoutUnits != null) {
			if (distance == null) {
				distanceWithoutUnits.setText(context
						.getString(R.string.hotspot_info_null_distance));
			} else {
				DecimalFormat decimal = new DecimalFormat("#0.00");
				distanceWithoutUnits.setText(decimal.format(distance));
			}
		}
		TextView distanceUnit = (TextView) rootView
				.findViewById(R.id.distance_unit);

		if (distanceUnit != null) {
			if (useMiles) {
				distanceUnit
						.setText(context.getString(R.string.hotspot_info_distance_unit_miles));
			} else {
				distanceUnit.setText(context.getString(R.string.hotspot_info_distance_unit_km));
			}

		}
	}

	/**
	 * Find out if the device being used has a large or extra large screen.
	 */
	public static boolean isTabletLayout(Context context) {
		// The size bits of screenLayout are masked out; large or extra-large counts as a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return xlarge || large;
	}

	private static final int REQUEST_CODE_PLAY_SERVICES_RESOLUTION = 9000;

	/**
	 * A successful resolution rebuilds the location client and connects it; other results are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PLAY_SERVICES_RESOLUTION:
			if (resultCode == RESULT_OK) {
				// Build the GoogleApiClient again after the resolution
				locationClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API)
						.build();

				connectLocationClient();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// With a resolution, Play services starts it and the result comes back to onActivityResult
		// with code 9000; otherwise nothing is done.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_PLAY_SERVICES_RESOLUTION);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	// Implements ConnectionCallbacks
	@Override
	public void onConnected(Bundle connectionHint) {
		// A relocation requested earlier is done once: the running search is cancelled, and after
		// a 100 ms pause the map moves to the fix. Location updates are then started.
		locationClientConnected = true;
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Location client connected. connectionHint: " + connectionHint);
		}
		if (relocateOnConnect) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "We were to relocate map when it connected");
			}
			mapHelper.cancelSearch();
			try {
				Thread.sleep(100);
			} catch (java.lang.InterruptedException e) {
				e.printStackTrace();
			}
			moveToLocation(getLastKnownLocation());
			relocateOnConnect = false;
		}
		startLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		locationClientConnected = false;
	}

	/**
	 * Each call builds a fresh client with this activity as callback target; connecting is a
	 * separate step.
	 */
	private void createLocationClient() {
		locationClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * connect is asynchronous; onConnected or onConnectionFailed reports the result.
	 */
	private void connectLocationClient() {
		if (locationClient != null) {
			locationClient.connect();
		}
	}

	/*
	 * Disconnects the location client and clears the variable, so that no
	 * location API is called until a new client is created.
	 */
	private void disconnectLocationClient() {
		// The client is cleared even when it was not connected, so getLastKnownLocation returns
		// null until a new one is built.
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Disconnecting location client");
				}
				locationClient.disconnect();
			}
			locationClient = null;
		}
		if (!networkAvailable && (mapHelper != null)) {
			mapHelper.stopFollowingLocation();
		}
	}

	@Override
	protected void onStart() {
		// After onStop the client is already null, so this only connects a client that still
		// exists; the resume runnable builds a new one.
		super.onStart();
		// Connect the client. Enables the actions on
		// ConnectionCallbacks
		connectLocationClient();
	}

	@Override
	protected void onStop() {
		// Disconnecting the client invalidates it.
		disconnectLocationClient();
		super.onStop();
	}

	/**
	 * Returns null without a client, while not connected, without permission or on any error; a
	 * fix is also passed to the split list.
	 */
	private LocationFix getLastKnownLocation() {
		if (locationClient == null) {
			return null;
		}
		try {
			if (locationClientConnected) {
				Location mlocation = LocationServices.FusedLocationApi
						.getLastLocation(locationClient);
				if (mlocation != null) {
					LocationFix location = new LocationFix(mlocation);
					if (searchResultsSection != null) {
						searchResultsSection.setUserLocation(location);
					}
					return location;
				}
			}
		} catch (SecurityException se) {
			// no location permission
		} catch (Exception ex) {
			if (AppLog.errorEnabled) {
				AppLog.logError(LOG_TAG, "Exception in getLastKnownLocation", ex);
			}
		}

		return null;
	}

	/**
	 * Maps status codes to fixed English texts; unknown codes get a generic message.
	 */
	private String getPlayServicesMessage(int errorCode) {
		String result;
		switch (errorCode) {
		case 1:
			result = "Google Play services is missing on this device.";
			break;
		case 2:
			result = "The installed version of Google Play services is out of date.";
			break;
		case 3:
			result = "The installed version of Google Play services has been disabled on this device.";
			break;
		case 9:
			result = "The version of the Google Play services installed on this device is not authentic.";
			break;
		case 0:
			result = "The connection was successful.";
			break;
		case 4:
			result = "The client attempted to connect to the service but the user is not signed in.";
			break;
		case 5:
			result = "The client attempted to connect to the service with an invalid account name specified.";
			break;
		case 6:
			result = "Completing the connection requires some form of resolution.";
			break;
		case 7:
			result = "A network error occurred.";
			break;
		case 8:
			result = "An internal error occurred.";
			break;
		case 10:
			result = "The application is misconfigured.";
			break;
		case 11:
			result = "The application is not licensed to the user.";
			break;
		default:
			result = "Unknown issue with Google Play services";
		}
		return result;
	}

	/**
	 * Codes 1, 2 and 3 get the install, update and enable labels; every other code gets the okay
	 * label.
	 */
	private int getPlayServicesButtonText(int errorCode) {
		int result;
		switch (errorCode) {
		case 1:
			result = R.string.install_gp_button_text;
			break;
		case 2:
			result = R.string.update_gp_button_text;
			break;
		case 3:
			result = R.string.enable_gp_button_text;
			break;
		default:
			result = R.string.button_okay;
		}
		return result;
	}

	@Override
	public boolean longPressHelper(GeoPoint arg0) {
		// Long presses on the offline map are not consumed.
		return false;
	}

	/**
	 * Loads one hotspot's details: from the local DB while offline, otherwise from the server.
	 * Only the first id of the first list is used.
	 */
	private final class HotspotDetailsTask extends AsyncTask<List<Integer>, Void, HotspotDetails> {
		@Override
		protected void onPreExecute() {
			showBusyIndicator();
		}

		@Override
		protected HotspotDetails doInBackground(List<Integer>... lists) {
			if (!WifiUtils.isConnectionOnline(NetworksMapActivity.this)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG,
							"Cannot fetch hs details if offline - try local DB");
				}
				HotspotDetails details = new HotspotDetailsDao(NetworksMapActivity.this)
						.getById(lists[0].get(0));
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Got: " + details);
				}
				return details;
			}
			try {
				// The server call returns a list; its first element is taken, and any failure
				// yields null.
				return (HotspotDetails) DataSync.fetchHotspotInfo(NetworksMapActivity.this,
						lists[0]).get(0);
			} catch (Exception e) {
				if (AppLog.errorEnabled) {
					AppLog.logError(LOG_TAG,
							"Failed to get hotspot info: " + e.getMessage());
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(HotspotDetails details) {
			hideBusyIndicator();
			// No details hides the sheet; otherwise the sheet is bound with the current fix for
			// distance and collapsed into view.
			if (details == null) {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			} else {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Got hsDetails: " + details);
				}
				ViewGroup group = (ViewGroup) findViewById(R.id.hs_info_bottom_sheet);
				LocationFix location = getLastKnownLocation();
				bindHotspotInfo(NetworksMapActivity.this, group, details, location, null);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		}
	}

	/**
	 * Snackbar action that sends the user back to register again.
	 */
	public class ResendEmailClickListener
			implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// send them back to the status activity to re-register
			resetAccountAndExit();
		}
	}

	public class RetryAccountClickListener
			implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The state is reset to ENABLED first, so a repeated DISABLED or UNKNOWN broadcast
			// after the retry is not ignored as a duplicate.
			accountState = CallHome.AccountState.ENABLED;
			try {
				Intent i = new Intent(
						NetworksMapActivity.this,
						CallHomeWakefulService.class);
				i.putExtra(
						"callHomeAlarmTrigger",
						CallHome.CallHomeTrigger.HOTSPOT_LIST_UPDATE
								.toString());
				startService(i);
			} catch (Exception ex) {
				if (AppLog.errorEnabled) {
					AppLog.logError(LOG_TAG, "Exception: ", ex);
				}
			}
		}
	}

	public class RestartAppClickListener
			implements View.OnClickListener {
		/**
		 * Schedules this activity through an RTC alarm 100 ms ahead, then ends the process, so the
		 * screen returns in a new process.
		 */
		@Override
		public void onClick(View view) {
			Context context = NetworksMapActivity.this;
			PendingIntent mPendingIntent = PendingIntent.getActivity(context,
					123456, new Intent(context, NetworksMapActivity.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
			System.exit(0);
		}
	}

	private final class OnlineCheckTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Builds the HTTP client once from config. Only a response that starts with the probe
			// prefix counts as online; it refreshes the map mode and shows the online widget.
			// Failures and other responses mark the map offline.
			Boolean isOnline = true;

			if (httpClient == null) {
				httpTimeout = AccuRoamPreferences.getConfigInt(
						NetworksMapActivity.this,
						ConfigKey.CONFIG_HTTP_TIMEOUT);
				userAgent = AccuRoamPreferences.getStringOrNull(
						NetworksMapActivity.this,
						"config_http_client_user_agent");
				probeConfig = AccuRoamPreferences
						.getInternetCheckResult(NetworksMapActivity.this);
				clientVersion = AccuRoamPreferences
						.getAppVersionName(NetworksMapActivity.this);
				httpClient = new HttpClient(httpTimeout, userAgent,
						clientVersion, false);
			}

			if (httpClient != null) {
				try {
					String result = httpClient.getString(
							probeConfig.label, userAgent,
							false);

					if (result.startsWith(probeConfig.prefix)) {
						if (AppLog.debugEnabled) {
							AppLog.logDebug(LOG_TAG, "testForOnline: reached probe");
						}
						mapHelper.refreshMapMode();
						updateOfflineWidgets(false, false);
						return null;
					}
				} catch (Exception ge) {
					// treated as offline
				}
			}

			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "testForOnline: could not reach probe");
			}
			updateOfflineWidgets(true, false);
			return null;
		}
	}

	/**
	 * Stores the reverse-geocoded locality, which may be "", for suggestAreaName; other message
	 * codes leave it null.
	 */
	private class GeocodeResultHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			String response = null;
			switch (message.what) {
			case 1:
				Bundle bundle = message.getData();
				response = bundle.getString("address");
				break;
			}
			lastSearchQuery = response; // either a valid
			// string or null
		}
	}

	public class LocationPermissionClickListener
			implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Opens this app's settings page so the user can grant location.
			PermissionHelper.openAppSettings(NetworksMapActivity.this);
		}
	}

}
