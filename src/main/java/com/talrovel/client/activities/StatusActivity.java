package com.talrovel.client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.AbstractNetworksListActivity.SearchMode;
import com.talrovel.client.common.activities.ui.ConnectionStatusHelper;
import com.br.vivo.travelwifi.R;

/**
 * The start screen. It shows the splash until the registration check is done, then either the
 * connection status or, where the map stands in for the status screen, the map.
 */
public class StatusActivity extends BaseActivityWithTransition {

    private static final String LOG_TAG = FeatureFlags.logTag(StatusActivity.class);

    /**
     * Bundle key of the SSID handed to the manual connect dialogs.
     */
    public static final String DIALOG_ARG_SSID_KEY = "ssid";

    private ConnectionManager connectionManager = null;
    private ConnectionStatusHelper statusHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map asks for "exit" when it leaves the app through the status screen.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            return;
        }

        setContentView(R.layout.splash_screen);

        // The status is shown once registration returns successfully.
        if (!Navigation.redirectToRegistration(this)) {
            showStatus();
        }
    }

    private void showStatus() {
        Navigation.sendBootBroadcast(this);
        Navigation.sendInitializeBroadcast(this);

        if (FeatureFlags.showsMapAsStatusScreen(this)) {
            Navigation.openNetworksMap(this, SearchMode.SEARCH_BASED_ON_LAST_MAP);
            finish();
            return;
        }

        setContentView(R.layout.status_screen);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.STATUS_SCREEN);

        connectionManager = new ConnectionManager(this);
        statusHelper = new ConnectionStatusHelper(connectionManager, this);
        refreshStatus();

        if (!Navigation.launchAcceptTermsIfUpdated(this) && !Navigation.promptUsernamePasswordEntry(this)) {
            Navigation.loginWithStoredCredentials(this);
        }
    }

    private void refreshStatus() {
        statusHelper.updateStatus(findViewById(R.id.coordinator));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
            connectionManager.startMonitoringAsync(new ConnectionManager.ConnectionCallback() {
                @Override
                public void onComplete() {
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
