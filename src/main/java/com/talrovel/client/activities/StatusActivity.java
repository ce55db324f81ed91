/*
 * Starts on the splash and opens the permissions screen for a result; onActivityResult then either
 * waits for the registration screen or calls showStatus. showStatus either opens the map and
 * finishes, or builds the status screen and creates connectionManager, statusHelper and
 * networksAdapter. refreshStatus rebuilds the status text, usage meter and network rows from those
 * three objects. connectionManager stays null until showStatus has built the status screen, so
 * onResume and onPause check it before monitoring. shownNetworks links the rows to the dialogs,
 * which receive only an SSID.
 */
package com.talrovel.client.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WifiCandidate;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.ManageNetworkDialog;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.AbstractNetworksListActivity.SearchMode;
import com.talrovel.client.common.activities.EnterBillingDayActivity;
import com.talrovel.client.common.activities.ui.ConnectionStatusHelper;
import com.talrovel.client.common.activities.ui.HotspotListAdapter;
import com.br.vivo.travelwifi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The start screen. It shows the splash until the registration check is done, then either the
 * connection status, the usage meter and the nearby known networks or, where the map stands in
 * for the status screen, the map.
 */
public class StatusActivity extends BaseActivityWithTransition {

    private static final String LOG_TAG = FeatureFlags.logTag(StatusActivity.class);

    /**
     * Bundle key of the SSID handed to the manual connect dialogs.
     */
    public static final String DIALOG_ARG_SSID_KEY = "ssid";

    /**
     * Request code for the permissions screen; it must differ from 1024, which onActivityResult
     * reads as the registration screen.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 4096;

    /**
     * Null during the splash and on the map path, where no refresh or monitoring may run.
     */
    private ConnectionManager connectionManager = null;
    private ConnectionStatusHelper statusHelper = null;
    private HotspotListAdapter networksAdapter = null;
    /**
     * The scan results of the rows shown, by SSID: ManualConnectListener hands the dialogs only
     * the SSID.
     */
    private final Map<String, ScanResult> shownNetworks = new HashMap<String, ScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map asks for "exit" when it leaves the app through the status screen.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            // Without the return, the splash would be set and the permissions screen started for
            // an activity that is already finishing.
            return;
        }

        // The splash stays until showStatus replaces the content view, or until the activity
        // finishes.
        setContentView(R.layout.splash_screen);

        // The registration check follows once the permissions screen returns OK.
        startActivityForResult(new Intent(this, PermissionsInfoActivity.class), REQUEST_CODE_PERMISSIONS);
    }

    private void showStatus() {
        // Both broadcasts go out before the map check, so they are sent on the map path as well.
        Navigation.sendBootBroadcast(this);
        Navigation.sendInitializeBroadcast(this);

        if (FeatureFlags.showsMapAsStatusScreen(this)) {
            Navigation.openNetworksMap(this, SearchMode.SEARCH_BASED_ON_LAST_MAP);
            // Finishing here leaves connectionManager null, so this activity's onResume and
            // onPause do nothing more.
            finish();
            return;
        }

        setContentView(R.layout.status_screen);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.STATUS_SCREEN);

        connectionManager = new ConnectionManager(this);
        statusHelper = new ConnectionStatusHelper(connectionManager, this);
        networksAdapter = new HotspotListAdapter(this, R.layout.status_screen_network_item,
                R.id.network_item_ssid, R.id.network_item_status, R.id.network_item_signal);
        View usageMeter = findViewById(R.id.status_section_usage_meter);
        usageMeter.setVisibility(FeatureFlags.isUsageTrackerEnabled(this) ? View.VISIBLE : View.GONE);
        usageMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StatusActivity.this, EnterBillingDayActivity.class));
            }
        });
        // onActivityResult runs before onResume, so the onResume after this call refreshes again
        // and starts monitoring.
        refreshStatus();

        // Short-circuit order: the terms screen comes first; only if none is launched are
        // credentials prompted for; only if neither happens is the stored login used.
        if (!Navigation.launchAcceptTermsIfUpdated(this) && !Navigation.promptUsernamePasswordEntry(this)) {
            Navigation.loginWithStoredCredentials(this);
        }
    }

    private void refreshStatus() {
        statusHelper.updateStatus(findViewById(R.id.coordinator));

        // -1 stands for an unset day; a stored 15 shows the billing day title followed by ": 15".
        int billingDay = AccuRoamPreferences.getInt(this, "billing_day", -1);
        ((TextView) findViewById(R.id.usage_meter)).setText(billingDay > -1
                ? getString(R.string.settings_item_billing_day_title) + ": " + billingDay
                : getString(R.string.tap_to_enable_usage_meter));

        ViewGroup container = (ViewGroup) findViewById(R.id.networks_container);
        // Rows and map are rebuilt from scratch each time, so a network gone from the scan leaves
        // no row and no scan result for the dialogs.
        container.removeAllViews();
        shownNetworks.clear();
        for (WifiCandidate network : connectionManager.scanNetworks(false)) {
            View row = networksAdapter.bindView(network);
            // Networks the adapter returns no row for get no entry; two rows with one SSID leave
            // the later scan result in the map.
            if (row != null) {
                shownNetworks.put(network.getSsid(), network.getScanResult());
                row.setOnClickListener(new ManualConnectListener(this, network));
                container.addView(row);
            }
        }
    }

    /**
     * Dialog 9 offers to add the tapped network, dialog 10 manages the current one.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case 9:
            return new AddNetworkDialog(this, dialogArguments(args));
        case 10:
            return new ManageNetworkDialog(this, dialogArguments(args));
        default:
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // A dialog is kept after its first showing, so it takes the tapped network here each time.
        switch (id) {
        case 9:
            ((AddNetworkDialog) dialog).readArguments(dialogArguments(args));
            break;
        case 10:
            ((ManageNetworkDialog) dialog).updateOptions(dialogArguments(args));
            break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * The dialogs' arguments: the tapped network's scan result and no network type.
     */
    private Bundle dialogArguments(Bundle args) {
        Bundle arguments = new Bundle();
        // args must be non-null and carry the SSID key; an SSID no longer in shownNetworks yields
        // a null scan result.
        arguments.putParcelable("scanResult", shownNetworks.get(args.getString(DIALOG_ARG_SSID_KEY)));
        arguments.putInt("type", -1);
        return arguments;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declined permissions close the app; the status is shown once registration returns successfully.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (resultCode != RESULT_OK) {
                finish();
            } else if (!Navigation.redirectToRegistration(this)) {
                showStatus();
            }
        }
        // 1024 is the registration screen started by Navigation.redirectToRegistration; leaving it
        // without registering closes the app.
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                showStatus();
            } else {
                if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Registration not completed - finish");
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (connectionManager != null) {
            refreshStatus();
            // Each resume starts monitoring anew, and onPause stops it; every completed round
            // redraws the status.
            connectionManager.startMonitoringAsync(new ConnectionManager.ConnectionCallback() {
                @Override
                public void onComplete() {
                    // refreshStatus touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshStatus();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectionManager != null) {
            connectionManager.stopMonitoring();
        }
    }
}
