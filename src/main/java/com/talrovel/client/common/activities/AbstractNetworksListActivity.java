/*
 * Lists hotspot networks found by one of several searches, and keeps the screen's
 * connection-status overlay and Wi-Fi broadcasts current while the screen is visible. onCreate
 * builds the connection manager and the Google location client, wires the views, then picks a
 * search from the launching intent. If that fails it tries hotspots around the current location,
 * and then the saved search parameters. Geographic and direct searches run as tasks started with
 * execute; their callbacks close the progress dialogs and hand the ClusterEntry list to the
 * results section. onResume and onPause register and unregister the broadcast receivers in pairs,
 * and onStart and onStop connect and disconnect the location client, whose connected flag gates
 * getCurrentLocation.
 */
package com.talrovel.client.common.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.receivers.OnScanWifiResultsAvailable;
import com.talrovel.accuroam.core.receivers.OnSupplicantStateChangeReceiver;
import com.talrovel.accuroam.core.search.CountryCity;
import com.talrovel.accuroam.core.search.DbSearchTask;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.search.HotSpotSearchTask;
import com.talrovel.accuroam.core.search.SearchCallback;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.AddNetworkDialog;
import com.talrovel.client.activities.CountryCitySelector;
import com.talrovel.client.activities.ui.HotspotsSection;
import com.talrovel.client.activities.ui.ManageNetworkDialog;
import com.talrovel.client.activities.ui.MenuHelper;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.ConnectionStatusHelper;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.common.activities.ui.ProgressPercentDialog;
import com.br.vivo.travelwifi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that lists hotspot networks found by a search.
 */
public abstract class AbstractNetworksListActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
  /**
   * Log tag derived from this class and used by every AppLog call here.
   */
  private static final String tag = FeatureFlags.logTag(AbstractNetworksListActivity.class);

  /**
   * Extra holding a CountryCity parcelable, read by handleSearchIntent for
   * SEARCH_BASED_ON_COUNTRY_CITY. Each extra key is prefixed with the full class name so it cannot
   * clash with other components' extras.
   */
  public static final String EXTRA_HOTSPOT_COUNTRY_CITY_SEARCH_PARAMS =
      AbstractNetworksListActivity.class.getName() + ".EXTRA_HOTSPOT_COUNTRY_CITY_SEARCH_PARAMS";

  /**
   * Extra holding the ordinal of a SearchMode, not its name. A missing extra reads as
   * SEARCH_BASED_ON_HOTSPOTS_AROUND_ME.
   */
  public static final String EXTRA_MAP_LIST_SEARCH_TYPE =
      AbstractNetworksListActivity.class.getName() + ".EXTRA_MAP_LIST_SEARCH_TYPE";

  // Connection mode; the offline mode shows a warning dialog box
  public static final String EXTRA_CONNECTION_OFFLINE_MODE =
      AbstractNetworksListActivity.class.getName() + ".EXTRA_CONNECTION_OFFLINE_MODE";

  /**
   * Extra holding the Integer list that runDirectSearch passes unchanged to DbSearchTask for
   * USE_PASSES_HOTSPOT_LIST.
   */
  public static final String EXTRA_HOTSPOT_LIST_DIRECT =
      AbstractNetworksListActivity.class.getName() + ".EXTRA_HOTSPOT_LIST_DIRECT";

  public static final String EXTRA_HIDE_MENU =
      AbstractNetworksListActivity.class.getName() + ".EXTRA_HIDE_MENU";
  /**
   * Created in onCreate before initViews, because the status overlay helper is built from it.
   * onResume starts its session and onPause stops its monitoring.
   */
  private ConnectionManager accuRoamManager;

  /**
   * Intents carry these values by ordinal, so their order is part of the contract:
   * SEARCH_BASED_ON_LAST_MAP is 0, SEARCH_BASED_ON_HOTSPOTS_AROUND_ME 1,
   * SEARCH_BASED_ON_COUNTRY_CITY 2 and USE_PASSES_HOTSPOT_LIST 3.
   */
  public static enum SearchMode {
    SEARCH_BASED_ON_LAST_MAP,
    SEARCH_BASED_ON_HOTSPOTS_AROUND_ME,
    SEARCH_BASED_ON_COUNTRY_CITY,
    USE_PASSES_HOTSPOT_LIST
  }
  /**
   * The uses in handleSearchIntent, onResume and the country/city receiver check it for null
   * before calling it.
   */
  private CountryCitySelector searchController;
  private EditText addressEditText;
  /**
   * Platform-registered receivers for Wi-Fi state and scan results. A non-null field means the
   * receiver is registered; that stops onResume from registering twice and lets onPause skip
   * receivers it never registered.
   */
  private BroadcastReceiver wifiStateReceiver;
  private BroadcastReceiver ssidReceiver;

  /**
   * Built in initViews; it receives every search result list and the user's location.
   */
  private HotspotsSection resultsSection;
  /**
   * Main-thread handler created in initViews; any message sent to it starts a search with the
   * saved parameters.
   */
  private Handler searchHandler;
  /**
   * Configured minimum location accuracy in meters, read in onCreate and passed into the near-me
   * search parameters.
   */
  private int accuracyMeters;
  /**
   * Local receiver for country/city list updates; non-null exactly while registered between
   * onResume and onPause.
   */
  private BroadcastReceiver countryCityReceiver;
  /**
   * Stays null when Play Services is unavailable, and is set back to null by releaseApiClient;
   * after that, connecting and location lookups do nothing.
   */
  private GoogleApiClient apiClient = null;
  /**
   * True between onConnected and onConnectionSuspended; getCurrentLocation returns null while it
   * is false.
   */
  private boolean connected = false;

  private SearchMode searchMode = SearchMode.SEARCH_BASED_ON_LAST_MAP;
  /**
   * Created by the first hotspot update broadcast and cleared when the update ends, so null means
   * no update progress is on screen.
   */
  private ProgressPercentDialog hotspotProgressDialog = null;
  private BroadcastReceiver masterWorkReceiver;

  /**
   * Obtained from OnSupplicantStateChangeReceiver in onResume and handed back to it in onPause.
   */
  private BroadcastReceiver supplicantReceiver = null;

  /**
   * Set in initViews only when the overlay frame exists and the feature flag is on; otherwise it
   * stays null, and every status update here checks for that.
   */
  ConnectionStatusHelper connectedOverlay = null;

  /**
   * Must run after accuRoamManager exists and before handleSearchIntent, which depends on
   * addressEditText, resultsSection and searchHandler created here.
   */
  private void initViews() {
    // The action bar stays visible only for the build named by the flag or the preference.
    // getSupportActionBar can return null, so any exception from hiding it is swallowed.
    if (!com.talrovel.accuroam.core.support.FeatureFlags.isVivo(this)&& !AccuRoamPreferences.getBoolean(this,"is_dts_build")) {
      try {
       getSupportActionBar().hide();

      } catch (Exception e) {
      }
    }

    // The layout may lack the overlay frame. When the frame is present, its visibility follows the
    // feature flag.
    View statusFrame = findViewById(R.id.connected_network_overlay);
    if (statusFrame != null) {
      if (com.talrovel.client.FeatureFlags.usesConnectedNetworkOverlay(this)) {
        connectedOverlay = new ConnectionStatusHelper(accuRoamManager, this);
        statusFrame.setVisibility(View.VISIBLE);
      } else {
        statusFrame.setVisibility(View.GONE);
      }
    }

    addressEditText = (EditText) findViewById(R.id.hotspot_locator_address);

    // Reacts only to key events with ACTION_DOWN. IME action callbacks that pass a null event
    // return false so default handling runs. The following ACTION_UP is ignored, so one Enter
    // press starts one search.
    final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {

          // Hides the soft keyboard so the results and the progress dialog are not covered.
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

          // The message is queued, so dialog 916 below is shown before handleMessage runs the
          // search. That search then also shows dialog 832.
          final Message message = new Message();
          message.obj = v.getText().toString();
          searchHandler.sendMessage(message);
          // showDialog is skipped while finishing; the search callback removes the dialog either
          // way.
          if (!isFinishing()) {
            showDialog(916);
          }
          return true;
        }
        return false;
      }
    };
    addressEditText.setOnEditorActionListener(editorListener);
    ImageButton myLocationButton = (ImageButton)findViewById(R.id.networks_list_view_show_my_location_button);
    // The false result of searchNearMe is ignored here, so a tap before the location client
    // connects starts no search.
    myLocationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchNearMe();
      }
    });

    resultsSection = new HotspotsSection(this,R.id.networks_list_section_search_result);
    Button goToMapViewButton = (Button)findViewById(R.id.networks_list_view_go_to_map_view_button);
    // Finishing also releases the location client through the overridden finish.
    goToMapViewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });


    // The no-argument Handler constructor binds to the looper of the calling thread, which is the
    // main thread because initViews runs from onCreate.
    searchHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // handleMessage ignores msg.obj and runs the saved search (the last map area) that HotSpotSearchParams.loadParams returns.
        HotSpotSearchParams savedParams = HotSpotSearchParams.loadParams(AbstractNetworksListActivity.this);
        runGeoSearch(savedParams);
      }
    };

    // Applies the custom font to the whole view tree under mainlayout.
    com.talrovel.accuroam.core.support.FontLoader.applyFont(findViewById(R.id.mainlayout),
        getAssets());
  }

  /**
   * The client is released here as well as in onDestroy. releaseApiClient is
   * idempotent because it nulls the field.
   */
  @Override
  public void finish() {
    super.finish();
    releaseApiClient();
  }

  /**
   * Starts the search named by the intent and returns whether one was started. Any branch that
   * cannot start sets hasNoSearchResults, which falls back to searchNearMe and returns its result.
   * Example: an intent without a search type reads ordinal 1 and reaches the final else. During
   * onCreate the location client is not connected yet, so searchNearMe returns false and onCreate
   * queues the saved search.
   */
  private boolean handleSearchIntent(final Intent newIntent) {
    boolean hasNoSearchResults = false;

    int searchMode = newIntent.getIntExtra(EXTRA_MAP_LIST_SEARCH_TYPE, SearchMode.SEARCH_BASED_ON_HOTSPOTS_AROUND_ME.ordinal());
    // An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException here.
    SearchMode mode = SearchMode.values()[searchMode];

    if (searchController!=null) {
      // The controller is made non-selectable unless the offline-mode extra equals 10.
      searchController.setSelectable(false);
      if (newIntent.getExtras().getInt(EXTRA_CONNECTION_OFFLINE_MODE) == 10) {
        searchController.setSelectable(true);
      }
    }

    if (AppLog.debugEnabled) {
      AppLog.logIntent(newIntent);
    }

    if (mode.equals(SearchMode.SEARCH_BASED_ON_LAST_MAP)) {
      HotSpotSearchParams params = HotSpotSearchParams.loadParams(
          AbstractNetworksListActivity.this);
      try
      {
        // When params is null, params.toString() throws the NullPointerException that the catch
        // below logs.
        if (AppLog.debugEnabled) {
          AppLog.logDebug(tag,"MAPPING: LIST will run runSearchTask for "+params.toString());
        }

      }
      catch (NullPointerException e){
        if (AppLog.debugEnabled) {
          AppLog.logDebug(tag,"MAPPING: LIST will NOT run runSearchTask as null");
        }
      }

      // A missing saved search, whether it shows up as null or through an exception, ends in the
      // near-me fallback.
      try {
        if (params == null) {
          hasNoSearchResults = true;
        }
        else
        {
          runGeoSearch(params);
        }
      }
      catch (NullPointerException e){
        hasNoSearchResults = true;
      }
    } else if (mode.equals(SearchMode.USE_PASSES_HOTSPOT_LIST)) {
      try {
        // A missing extra yields null, which runDirectSearch reports with a snackbar. That path
        // still counts as started, so no fallback runs.
        ArrayList<Integer> hotspotList = newIntent.getIntegerArrayListExtra(EXTRA_HOTSPOT_LIST_DIRECT);
        runDirectSearch(hotspotList);
      }
      catch (NullPointerException e){
        hasNoSearchResults = true;
      }
    } else if (mode.equals(SearchMode.SEARCH_BASED_ON_COUNTRY_CITY)) {
      try {
        // This branch only restores the selection and starts no search task here; it still returns
        // true. A missing CountryCity or controller falls back to near-me.
        CountryCity params = newIntent.getParcelableExtra(EXTRA_HOTSPOT_COUNTRY_CITY_SEARCH_PARAMS);
        if (params != null && searchController != null) {
          searchController.restoreSelection(params.getCountry(), params.getCity());
        } else {
          hasNoSearchResults = true;
        }
      }
      catch (NullPointerException e){
        hasNoSearchResults = true;
      }

    } else {
      hasNoSearchResults = true;
    }
    if (hasNoSearchResults == true) {
      return searchNearMe();
    } else {
      return true;
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Requests a 32-bit RGBA surface for the window.
    getWindow().setFormat(PixelFormat.RGBA_8888);
  }

  /**
   * Order matters: the manager and API client come before initViews, and initViews comes before
   * the intent is handled.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.networks_list_view);
    // Hides the action bar unconditionally, ignoring any exception such as a null action bar.
    try {
      getSupportActionBar().hide();

    } catch (Exception e) {
    }

    // Installs the shared navigation drawer, which onBackPressed later closes before leaving the
    // screen.
    Navigation.setupNavigationDrawer(this, Navigation.ScreenType.HOTSPOTS_SCREEN);

    if (FeatureFlags.usesCutoutMenu(this)) {
      ImageButton menuButton = (ImageButton) findViewById(R.id.navigation_button);

      // Opens the status screen and finishes, so this list is not left underneath it.
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Navigation.openStatus(AbstractNetworksListActivity.this);
          finish();
        }
      });
    }

    TextView header = (TextView) findViewById(R.id.navigation_header);
    header.setText(getString(R.string.hotspot_list_header));

    // Used only as the accuracy argument of the near-me search.
    accuracyMeters = AccuRoamPreferences.getConfigInt(this,
        ConfigKey.CONFIG_CALL_HOME_MIN_LOCATION_ACCURACY_METERS);
    accuRoamManager = new ConnectionManager(this);
    buildApiClient();
    initViews();

    // If no search could be started from the intent, search with the saved parameters
    if (!handleSearchIntent(getIntent())) {
      searchHandler.sendEmptyMessage(0);
    }
    showOfflineWarning();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Menu contents and item handling come from the shared MenuHelper.
    return MenuHelper.prepareMenu(this, getMenuInflater(), menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (MenuHelper.handleMenuItem(this, item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
   public void onBackPressed() {
    // Back first closes an open drawer and consumes the press; only a closed drawer lets the
    // activity go back.
    if (Navigation.closeDrawerIfOpen(this)) {
      return;
    }
     super.onBackPressed();
   }

  /**
   * Builds the managed dialogs by id. The platform caches each dialog it builds, so a case here
   * runs again only after removeDialog. Because the search callbacks use removeDialog, the next
   * 916 or 37268 dialog shows the current text.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    switch (id) {
    // loading data
    case 832:
      ProgressDialog dialog = new ProgressDialog(this);
      // Not cancelable, so only the search callbacks close it.
      dialog.setCancelable(false);


      return dialog;
    // search for the typed address in progress
    case 916:
      dialog = new ProgressDialog(this);
      // Html.fromHtml renders markup in the string resource, with the typed address as its
      // argument.
      dialog.setMessage(Html.fromHtml(getString(R.string.search_in_progress, addressEditText.getText())));
      dialog.setCancelable(false);
      return dialog;
    // offline mode warning
    case 1605:
      // The empty onClosed means closing the warning triggers nothing further.
      return new MessageDialog(this, R.string.offline_mode_title, R.string.offline_map_disable_warning,
          R.string.button_okay) {
        @Override
        protected void onClosed() {
        }
      };
    // search for the selected country and city in progress
    case 37268:
      // Reads the controller's selected country and city names when the dialog is built.
      String locationToSearch = searchController.getSelectedCountryName() + ", " + searchController.getSelectedCityName();
      dialog = new ProgressDialog(this);
      dialog.setMessage(Html.fromHtml(getString(R.string.search_in_progress, locationToSearch)));
      dialog.setCancelable(false);
      return dialog;
    // The add and manage dialogs are built once from the first args; onPrepareDialog feeds them
    // the bundle of each later showDialog call.
    case 9667697:
      return new AddNetworkDialog(this, args);
    case 9667698:
      return new ManageNetworkDialog(this, args);
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog , Bundle bundle) {
    // Runs before every showing, including the first, so the cached dialogs always reflect the
    // current bundle.
    switch (id) {
      case 9667697:
        ((AddNetworkDialog)dialog).readArguments(bundle);
        break;
      case 9667698:
        ((ManageNetworkDialog)dialog).updateOptions(bundle);
        break;
    }
    super.onPrepareDialog(id, dialog, bundle);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // finish may already have released the client, in which case this call does nothing.
    releaseApiClient();
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);
    if (AppLog.infoEnabled) {
      String action = newIntent.getAction()==null?"null value for newIntent.getAction()":newIntent.getAction();
      AppLog.logInfo(tag, action);
    }
    // A search intent puts the query in the address field and queues the saved-parameter search.
    // Unlike the keyboard path, no dialog 916 is shown; only 832 from runGeoSearch appears.
    if (newIntent.getAction()!=null &&newIntent.getAction().equals(Intent.ACTION_SEARCH)) {
      Message message = new Message();
      message.obj = newIntent.getStringExtra(SearchManager.QUERY);
      addressEditText.setText(newIntent.getStringExtra(SearchManager.QUERY));
      searchHandler.sendMessage(message);
    } else {
      // The return value is ignored, so no saved-search fallback runs here, unlike in onCreate.
      handleSearchIntent(newIntent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (AppLog.debugEnabled) {
      AppLog.logDebug(tag, "onPause()");
    }
    // Every receiver registered in onResume is released here, so none outlives the visible
    // activity.
    unregisterCountryCityReceiver();
    unregisterMasterWorkReceiver();

    OnSupplicantStateChangeReceiver.unregisterSupplicantReceiver(this, supplicantReceiver);

    // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered. The field is nulled either way so onResume can register afresh.
    if (wifiStateReceiver!=null) {
      try {
        unregisterReceiver(wifiStateReceiver);
      }
      catch (IllegalArgumentException e){
        if (AppLog.errorEnabled) {
          AppLog.logError(tag,
              "IllegalArgumentException when unregistering "
                  + "wifiStateBroadcastReceiver - may have somehow already "
                  + "unregistered it",
              e);
        }
      }
      wifiStateReceiver=null;
    }

    if (ssidReceiver!=null) {
      try {
        unregisterReceiver(ssidReceiver);
      }
      catch (IllegalArgumentException e){
        if (AppLog.errorEnabled) {
          AppLog.logError(tag,
              "IllegalArgumentException when unregistering "
                  + "ssidBroadcastReceiver - may have somehow already "
                  + "unregistered it",
              e);
        }
      }
      ssidReceiver=null;
    }

    // Counterpart of startSession in onResume.
    accuRoamManager.stopMonitoring();
  }

  private void registerWifiStateReceiver() {
    // The null check prevents a second registration if onResume runs without a matching onPause.
    if (wifiStateReceiver==null){
      wifiStateReceiver = new BroadcastReceiver() {
        final long createdAt = System.currentTimeMillis();
        public void onReceive(Context context, Intent intent) {
          // Every received intent, of either action, is forwarded through LocalBroadcastManager
          // with its extras, addressed to OnNetworkStateChangeReceiver, before this screen reacts
          // to it.
          Intent rebroadcastIntent = new Intent(context.getPackageName() + ".receivers.ACTION_REBROADCAST_STATE_CHANGE");
          rebroadcastIntent.setComponent(new ComponentName(context, OnNetworkStateChangeReceiver.class));
          rebroadcastIntent.putExtras(intent);
          LocalBroadcastManager.getInstance(context).sendBroadcast(rebroadcastIntent);
          // Without the extra, the state reads as WIFI_STATE_UNKNOWN and lands in the default
          // branch.
          int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN);
          // Only WIFI_STATE_CHANGED_ACTION updates the overlay. NETWORK_STATE_CHANGED_ACTION
          // intents are in the filter, so they are forwarded above and then reach the else branch.
          if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // The status is cleared on every Wi-Fi state change and redrawn only when the state is
            // WIFI_STATE_ENABLED, so no stale network shows during transitions.
            View statusFrame = findViewById(R.id.connected_network_overlay);
            if (statusFrame != null) {
              if (connectedOverlay != null) {
                connectedOverlay.clearStatus(statusFrame);
              }
            }

            switch (wifiState){
            case WifiManager.WIFI_STATE_DISABLED:
              if (AppLog.debugEnabled) {
                AppLog.logDebug(tag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_DISABLED");
              }
              break;
            case WifiManager.WIFI_STATE_DISABLING:
              if (AppLog.debugEnabled) {
                AppLog.logDebug(tag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_DISABLING");
              }
              break;
            case WifiManager.WIFI_STATE_ENABLING:
              if (AppLog.debugEnabled) {
                AppLog.logDebug(tag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_ENABLING");
              }
              break;
            case WifiManager.WIFI_STATE_ENABLED:
              if (AppLog.debugEnabled) {
                AppLog.logDebug(tag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is WIFI_STATE_ENABLED");
              }

              if (AppLog.debugEnabled)
              {
                AppLog.logDebug(tag, "AccuROAM authenticated SSID: "+ accuRoamManager.getAuthenticatedSsid());
              }
              if (AppLog.debugEnabled)
              {
                AppLog.logDebug(tag, "AccuROAM authentication failed SSID: "+ accuRoamManager.getFailedSsid());
              }
              if (statusFrame != null) {
                if (connectedOverlay != null) {
                  connectedOverlay.updateStatus(statusFrame);
                }
              }

              break;
            default:
              if (AppLog.debugEnabled) {
                AppLog.logDebug(tag, "registerWiFiStateBroadcastReceiver.onReceive() wifiState is unknown");
              }
            }
          }
          else {
            if (AppLog.errorEnabled) {
              AppLog.logError(tag, "registerWiFiStateBroadcastReceiver.onReceive() received invalid intent");
            }
          }
        }
      };
      IntentFilter wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
      wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      this.registerReceiver(wifiStateReceiver, wifiStateFilter);
      if (AppLog.debugEnabled) {
        AppLog
        .logDebug(tag,"Registered wifiStateBroadcastReceiver");
      }
    }
  }

  private void registerSsidReceiver() {
    if (ssidReceiver==null) {
      ssidReceiver = new BroadcastReceiver() {
        final long createdAt = System.currentTimeMillis();
        public void onReceive(Context context, Intent intent) {
          // Scan results refresh the overlay and are then passed to OnScanWifiResultsAvailable
          // with its flag set to false.
          if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            View statusFrame = findViewById(R.id.connected_network_overlay);
            if (statusFrame != null) {
              if (connectedOverlay != null) {
                connectedOverlay.updateStatus(statusFrame);
              }
            }
            OnScanWifiResultsAvailable.handleScanResults(context, false);
          }
          else {
            if (AppLog.errorEnabled) {
              AppLog.logError(tag, "registerSsidBroadcastReceiver received invalid intent with action "+intent.getAction());
            }
          }

        }
      };
      // Registered with the platform rather than locally because scan results are a system
      // broadcast.
      IntentFilter netStateFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      this.registerReceiver(ssidReceiver, netStateFilter);
      if (AppLog.debugEnabled) {
        AppLog.logDebug(tag,"Registered ssidBroadcastReceiver");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (AppLog.debugEnabled) {
      AppLog.logDebug(tag, "onResume()");
    }
    // Receivers are registered here and released in onPause, matching the visible lifetime.
    registerMasterWorkReceiver();
    if (searchController != null) {
      // Posting defers refreshData until after onResume returns, on the main looper.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          searchController.refreshData();
        }
      });
    }
    registerCountryCityReceiver();
    registerWifiStateReceiver();
    registerSsidReceiver();

    supplicantReceiver = OnSupplicantStateChangeReceiver.registerSupplicantReceiver(this);

    // Both callbacks only refresh the overlay, once authorization succeeds and once the connection
    // completes.
    ConnectionManager.AuthorizationCallback mapReady = new ConnectionManager.AuthorizationCallback() {
      @Override
      public void onAuthorized() {
        View statusFrame = findViewById(R.id.connected_network_overlay);
        if (statusFrame != null & connectedOverlay != null) {
          connectedOverlay.updateStatus(statusFrame);
        }
      }

    };
    ConnectionManager.ConnectionCallback connectReady = new ConnectionManager.ConnectionCallback() {

      @Override
      public void onComplete() {
        View statusFrame = findViewById(R.id.connected_network_overlay);
        if (statusFrame != null & connectedOverlay != null) {
          connectedOverlay.updateStatus(statusFrame);
        }
      }
    };

    accuRoamManager.startSession(mapReady, connectReady);
  }

  private void registerCountryCityReceiver() {
    if (countryCityReceiver == null) {
      // Created only when null, while the registration below runs on every call; onPause nulls the
      // field, so each resume creates and registers a fresh receiver.
      countryCityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Any other action only logs an error; the filter below admits only this one.
          if (intent.getAction().equals("com.talrovel.accuroam.core.service.ACTION_UPDATE_COUNTRY_CITY_LIST")) {
            if (searchController != null) {
              searchController.refreshData();
            }
          }
          else {
            if (AppLog.errorEnabled) {
              AppLog.logError(tag, "registerCountryCityListBroadcastReceiver received invalid intent with action:"+intent.getAction());
            }
          }

        }
      };
    }

    LocalBroadcastManager.getInstance(this).registerReceiver(countryCityReceiver,
        new IntentFilter("com.talrovel.accuroam.core.service.ACTION_UPDATE_COUNTRY_CITY_LIST"));
    if (AppLog.debugEnabled) {
      AppLog.logDebug(tag,"Registering countryCityListBroadcastReceiver");
    }
  }

  private void unregisterCountryCityReceiver() {
    if (countryCityReceiver != null){
      if (AppLog.debugEnabled) {
        AppLog.logDebug(tag,"Unregistering countryCityListBroadcastReceiver");
      }
      try {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countryCityReceiver);
      }
      catch (IllegalArgumentException e){
        if (AppLog.errorEnabled) {
          AppLog.logError(tag,
              "IllegalArgumentException when unregistering "
                  + "countryCityListBroadcastReceiver - may have somehow already "
                  + "unregistered it", e);
        }
      }
      countryCityReceiver = null;
    }
  }

  /**
   * Shows dialog 832 and runs HotSpotSearchTask with the given parameters. The callback closes
   * both progress dialogs and shows the results unless geocoding failed.
   */
  private void runGeoSearch(final HotSpotSearchParams params) {
    if(!isFinishing()) {
      showDialog(832);
    }
    new HotSpotSearchTask(this, new SearchCallback() {
      // Per-search flag: reset when the task starts and set when the geocoder yields no addresses.
      boolean geocodingFailed = false;
      @Override
      public void onSearchStarted() {
        geocodingFailed = false;
      }

      @Override
      public void onProgress(Address[] geocodedAddress) {
        // A null address array means geocoding failed. The snackbar is shown here, and the result
        // list is later suppressed.
        if (geocodedAddress == null) {
          Snackbar.make(findViewById(R.id.coordinator), R.string.search_geocoding_failed, Snackbar.LENGTH_SHORT).show();
          geocodingFailed = true;
        }
      }

      @Override
      public final void onSearchResult(final List<ClusterEntry> list) {
        // Both ids are removed because a keyboard-started search has 916 showing as well as 832.
        removeDialog(916);
        removeDialog(832);
        // After a geocoding failure, neither the list nor the no-results snackbar appears, so the
        // failure snackbar is the only feedback.
        if (!geocodingFailed) {
          if (AppLog.debugEnabled) {
            AppLog.logDebug(tag, "MAPPING LIST search results size is " + list.size());
          }
          // The area type from the parameters decides how displayHotspots presents the list.
          resultsSection.displayHotspots(list, params.getSearchAreaType());
          if (list.isEmpty()) {
            Snackbar.make(findViewById(R.id.coordinator), R.string.no_accuroam_results_found, Snackbar.LENGTH_SHORT).show();
          }
        }
      }
    }).execute(params);
  }

  private void runDirectSearch(final ArrayList<Integer> hotSpots) {
    // A null list shows the no-results snackbar and returns before any dialog opens, so nothing is
    // left to remove.
    if (hotSpots == null) {
      Snackbar.make(findViewById(R.id.coordinator), R.string.no_accuroam_results_found, Snackbar.LENGTH_SHORT).show();
      return;
    }
    else {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(tag, "MAPPING: sending direct list size "+hotSpots.size());
      }
    }
    if (!isFinishing()) {
      showDialog(832);
    }
    // DbSearchTask looks up the given list; results are always shown with the NORMAL area type.
    new DbSearchTask(this, new SearchCallback() {
      @Override
      public final void onSearchResult(final List<ClusterEntry> list) {
        removeDialog(916);
        removeDialog(832);

        if (AppLog.debugEnabled) {
          AppLog.logDebug(tag, "MAPPING LIST search results are size " + list.size());
        }
        resultsSection.displayHotspots(list, HotSpotSearchParams.SearchAreaType.NORMAL);
        if (list.isEmpty()) {
          Snackbar.make(findViewById(R.id.coordinator), R.string.no_accuroam_results_found, Snackbar.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onSearchStarted() {
      }
    }).execute(hotSpots);
  }

  /**
   * Searches for hotspots around the current location.
   *
   * @return true if a current location was available and the search was started
   */
  private boolean searchNearMe() {
    searchMode = SearchMode.SEARCH_BASED_ON_HOTSPOTS_AROUND_ME;

    // Null when the client is missing, not connected, or the lookup throws.
    LocationFix locFix = getCurrentLocation();
    if (locFix != null) {
      final HotSpotSearchParams searchParams;

      addressEditText.setText(null);
      // The search is centred on the fix's coordinates with the configured accuracy and the
      // NEAR_AREA type, which the callback later passes to displayHotspots.
      searchParams = new HotSpotSearchParams(this, locFix.toLatLng().latitude, locFix.toLatLng().longitude,
          0,
          0,
          accuracyMeters,
          HotSpotSearchParams.SearchAreaType.NEAR_AREA,
          false);
      addressEditText.setText("");
      // The hint tells the user the results are for the current location, since the field is now
      // empty.
      addressEditText.setHint(R.string.current_location_hint);
      runGeoSearch(searchParams);
      return true;
    }
    else {
      // Callers treat false as "no search started" and choose their own fallback.
      return false;
    }
  }


  private void showOfflineWarning()
  {
    // Shows the offline warning dialog only when the offline-mode extra equals 10 and the activity
    // is not finishing.
    if (getIntent().getExtras().getInt(EXTRA_CONNECTION_OFFLINE_MODE) == 10
        && !isFinishing()) {
      showDialog(1605);
    }
  }

  private void releaseApiClient() {
    if (apiClient != null) {
      apiClient.disconnect();
      apiClient = null;
    }
  }

  private void registerMasterWorkReceiver() {
    // A receiver that already exists is not registered again; onPause nulls it so the next resume
    // re-registers.
    if (masterWorkReceiver==null){
      masterWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // The hotspot update finished, failed or the data was wiped: close the progress dialog
          if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE".equals(action) ||
              "com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED".equals(action) ||
              "com.talrovel.accuroam.core.service.ACTION_HS_WIPED".equals(action)) {

            // Nulling the dialog lets the next update broadcast create a fresh one.
            if (hotspotProgressDialog != null) {
              hotspotProgressDialog.dismiss();
              hotspotProgressDialog = null;
            }
          }
          if ("com.talrovel.accuroam.core.service.ACTION_HS_WIPED".equals(action)) {
            // A wipe also posts the call-home registration notification.
            NotificationHelper.notifyCallHomeRegister(context);
          }
          // The first update only creates and shows the dialog; later updates set the percent. For
          // example, updates carrying 20 and then 60 show the dialog and then move it to 60, so
          // the first percent is not applied.
          if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE".equals(action)) {
            if (hotspotProgressDialog == null) {
              hotspotProgressDialog = new ProgressPercentDialog(AbstractNetworksListActivity.this);
              hotspotProgressDialog.setTitle(getString(R.string.settings_hotspot_progress_dialog_title));
              hotspotProgressDialog.setMessage(getString(R.string.settings_hotspot_progress_dialog_message));
              hotspotProgressDialog.show();
            }
            else {
              Bundle data = intent.getExtras();
              int percent = 0;
              // With no extras at all, the progress is set to 0.
              if (data != null) {
                percent = (Integer) data.get("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_PERCENT");
              }
              hotspotProgressDialog.setProgress(percent);
            }
          }
        }
      };

      // Admits the four hotspot-update actions handled above; they arrive through
      // LocalBroadcastManager.
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE");
      filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED");
      filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE");
      filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_WIPED");
      LocalBroadcastManager.getInstance(this).registerReceiver(masterWorkReceiver, filter);
    }
  }

  private void unregisterMasterWorkReceiver() {
    if (masterWorkReceiver != null){
      if (AppLog.debugEnabled) {
        AppLog.logDebug(tag, "Unregistering masterWorkReceiver");
      }
      try {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(masterWorkReceiver);
      }
      catch (IllegalArgumentException e){
        if (AppLog.errorEnabled) {
          AppLog.logError(tag,
              "IllegalArgumentException when unregistering "
                  + "masterWorkReceiver - may have somehow already "
                  + "unregistered it", e);
        }
      }
      masterWorkReceiver = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 9000 matches the one passed to startResolutionForResult in onConnectionFailed.
    switch (requestCode) {
      // resolution of a failed Google API connection
      case 9000: {
        if (resultCode == RESULT_OK) {
          // After a successful resolution, the client is rebuilt with the same setup as
          // buildApiClient, skipping the Play Services check, and connected at once.
          apiClient = new GoogleApiClient.Builder(this)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .addApi(LocationServices.API)
              .build();
          connectApiClient();
        }
        break;
      }
    }
  }

  private boolean isPlayServicesAvailable() {
    int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Any status other than SUCCESS counts as unavailable, and no client is then built.
    return googlePlayServicesAvailable == ConnectionResult.SUCCESS;
  }



  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // A failure with a resolution starts it for result 9000; a failure without one is left as is,
    // and the client stays unconnected.
    if (result.hasResolution()) {
      try {
        result.startResolutionForResult(this, 9000);
      } catch (IntentSender.SendIntentException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    // The user's location is pushed to the results section as soon as the connection is up.
    connected = true;
    if (resultsSection != null) {
      resultsSection.setUserLocation(getCurrentLocation());
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
    // getCurrentLocation returns null from here until onConnected runs again.
    connected = false;
  }

  /**
   * When Play Services is missing, apiClient stays null and every location lookup returns null.
   */
  private void buildApiClient() {
    if (isPlayServicesAvailable()) {
      apiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }
  }

  private void connectApiClient() {
    if (apiClient != null) {
      apiClient.connect();
    }
  }

  /**
   * Unlike releaseApiClient, this keeps the client so onStart can reconnect it.
   */
  private void disconnectApiClient() {
    if (apiClient != null) {
      apiClient.disconnect();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // connect is asynchronous; connected becomes true only when onConnected runs later.
    connectApiClient();
  }

  @Override
  protected void onStop() {
    disconnectApiClient();
    super.onStop();
  }

  /**
   * Returns the last known location as a LocationFix, or null when there is no client, no
   * connection, or any exception. As a side effect, the results section receives the same fix.
   */
  private LocationFix getCurrentLocation() {
    if (apiClient == null) {
      return null;
    }
    try {
      if (connected) {
        // The fused API can return null when no location is known; any exception while building
        // the fix falls into the catch blocks below.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        LocationFix locationFix = new LocationFix(lastLocation);
        if (resultsSection != null) {
          resultsSection.setUserLocation(locationFix);
        }
        return locationFix;
      } else {
        return null;
      }
    } catch (SecurityException e) {
      return null;
    } catch (Exception e) {
      return null;
    }
  }
}
