/*
 * Shows the Wi-Fi connection card: the current SSID, status icons, a quality rating from a speed
 * test, and the bytes and minutes used since the last association. The constructor finds the
 * card's views and draws a first state straight from the current SSID. After that, callers drive
 * it through updateAuthenticationStatus2, setConnectionState and doQualityTestIfNeeded2, and
 * through startRefresh and stopRefresh for the one-second data-usage loop. The ssid field ties the
 * quality test to its result: the test is skipped for the SSID whose result was last recorded.
 * Methods that set visibility touch views directly, so they must run on the UI thread; only the
 * SSID and quality text updates go through runOnUiThread.
 */
package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConnectionManager;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.SpeedTest;
import com.talrovel.client.ptesting.WifiUtils;
import com.talrovel.client.FeatureFlags;
import com.br.vivo.travelwifi.R;

public class ConnectionStatusCard {
	private static final String LOG_TAG = FeatureFlags.logTag(ConnectionStatusCard.class);

	private TextView ssidView = null;
	private View qualityWrapper = null;
	private TextView qualityView = null;
	private TextView dataUsedView = null;
	private TextView durationView = null;

	private View wifiConnectedView;
	private View wifiProblemView;
	private View wifiDisconnectedView;
	private ImageView wifiCheckedView = null;
	private View ssidDetailsView;
	private ConnectionManager accuRoamConfig;
	private View rootView;
	private Context context;
	private Activity activity;
	/**
	 * Holds "" after resetSsid, null when updateQuality2 found no usable SSID, and otherwise the
	 * SSID whose speed-test result last arrived. doQualityTestIfNeeded2 compares against it to
	 * avoid testing the same network twice.
	 */
	private String ssid;

	/**
	 * Create object and pull control views out of inflated layout
	 */
	public ConnectionStatusCard(View rootView, ConnectionManager accuRoamConfig, Context context, Activity activity) {
		this.rootView = rootView;
		this.accuRoamConfig = accuRoamConfig;
		this.context = context;
		this.activity = activity;

		// Pick the views we will use to display status
		ssidView = (TextView) this.rootView.findViewById(R.id.connection_status_card_ssid);
		qualityWrapper = this.rootView.findViewById(R.id.connection_status_card_quality_wrapper);
		qualityView = (TextView) this.rootView.findViewById(R.id.connection_status_card_quality);
		dataUsedView = (TextView) this.rootView.findViewById(R.id.connection_status_card_data_used);
		durationView = (TextView) this.rootView.findViewById(R.id.connection_status_card_duration);
		
		wifiConnectedView = this.rootView.findViewById(R.id.connection_status_card_wifi_connected);
		wifiProblemView = this.rootView.findViewById(R.id.connection_status_card_wifi_problem);
		wifiDisconnectedView = this.rootView.findViewById(R.id.connection_status_card_wifi_disconnected);
		ssidDetailsView = this.rootView.findViewById(R.id.connection_status_card_ssid_details);
		wifiCheckedView = (ImageView) this.rootView.findViewById(R.id.connection_status_card_wifi_checked);

		// Reset SSID for flipping at initialization time
		resetSsid();


		// If the WIFI is down, have a fast time to first pixel view
		final String currentSsid = WifiUtils.getCurrentSsid(context);
		if (currentSsid == null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "ConnectionStatusCard() with null SSID");
			}
			// showNoConnection also hides the SSID details and resets ssid, so nothing from a
			// previous network stays on the card.
			showNoConnection();
		} else {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "ConnectionStatusCard() with SSID=<" + currentSsid + ">");
			}
			setSsidText(currentSsid);
		}
		
		// Runs after the initial state is drawn, so the font also covers the text set above.
		FontLoader.applyFont(this.rootView, context.getAssets());
	}


	/**
	 * After this, the next doQualityTestIfNeeded2 call for any non-empty SSID runs a test, because
	 * "" will not match it.
	 */
	public void resetSsid() {
		ssid = "";
	}



	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this card, so
	 * refreshRunnable runs on that thread.
	 */
	private Handler handler = new Handler();
	private int refreshIntervalMs = 1000;

	/**
	 * Re-posts itself after each run, which keeps the loop alive until stopRefresh removes the
	 * pending post.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateDataUsage();
			handler.postDelayed(refreshRunnable, refreshIntervalMs);
		}
	};


	/**
	 * Call this and when visible, invoke the callback every refreshInterval ms
	 */
	public void startRefresh() {
		// Just in case
		handler.removeCallbacks(refreshRunnable);

		// Updates at once so the card does not wait a full interval before showing figures; the
		// first timed run follows 1000 ms later.
		updateDataUsage();

		// Schedule the periodic refresh
		handler.postDelayed(refreshRunnable, refreshIntervalMs);
	}

	/**
	 * Stop refreshing data
	 */
	public void stopRefresh() {
		// Ends the loop, because the runnable only schedules its next run while it is running.
		handler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Update data used byte counters
	 */
	public void updateDataUsage() {
		// On a null SSID only the byte count is cleared; the duration text keeps its last value.
		final String currentSsid = WifiUtils.getCurrentSsid(context);
		if (currentSsid == null) {
			dataUsedView.setText("");
			return;
		}
		String duration = "";
		long rxBytesAtLastAssociation = AccuRoamPreferences.getRxBytesAtLastAssociation(context);
		long txBytesAtLastAssociation = AccuRoamPreferences.getTxBytesAtLastAssociation(context);
		long lastAssociatedTimestamp = AccuRoamPreferences.getLastAssociatedTimestamp(context);
		// A timestamp of zero or less means no association time is known, so the duration stays
		// "".
		if (lastAssociatedTimestamp > 0) {
			long durationMs = System.currentTimeMillis() - lastAssociatedTimestamp;
			durationMs /= 1000;
			// After dividing by 1000 the value is in seconds and is shown as minutes:seconds, with
			// minutes not wrapped into hours: 3725 s gives "62:05".
			duration = String.format("%02d:%02d", durationMs / 60, durationMs % 60);
		}

		long totalRxBytes = TrafficStats.getTotalRxBytes();
		long totalTxBytes = TrafficStats.getTotalTxBytes();
		// TrafficStats totals count all interfaces since boot; subtracting the stored baseline
		// gives the traffic since association.
		long dataUsed = (totalRxBytes + totalTxBytes) - (rxBytesAtLastAssociation + txBytesAtLastAssociation);
		// Reset the baseline counters when they are unset or inconsistent
		if (rxBytesAtLastAssociation == 0 || txBytesAtLastAssociation == 0 || dataUsed < 0) {
			AccuRoamPreferences.setRxBytesAtLastAssociation(context, totalRxBytes);
			AccuRoamPreferences.setTxBytesAtLastAssociation(context, totalTxBytes);
			// On this path neither view is changed. The next tick measures from the baseline just
			// stored, so a zero baseline or a counter reset shows as a fresh count on the
			// following second.
			return;
		}
		String dataUsedText;
		// Units are decimal and truncated by integer division: 999 gives "999B", 2,500,000 gives
		// "2MB", and 1,999,999,999 gives "1GB".
		if (dataUsed < 1000) {
			dataUsedText = dataUsed + "B";
		} else if (dataUsed < 1000000) {
			dataUsedText = (dataUsed / 1000) + "KB";
		} else if (dataUsed < 1000000000) {
			dataUsedText = (dataUsed / 1000000) + "MB";
		} else {
			dataUsedText = (dataUsed / 1000000000) + "GB";
		}
		// Display the final data usage
		dataUsedView.setText(dataUsedText);
		durationView.setText(duration);
	}


	/**
	 * Applies a speed-test result for the current SSID. A null result only refreshes the SSID text
	 * and leaves the quality text as it was, for example "testing". A failed code shows the
	 * unknown text and the problem icon. A success sets the rating and leaves the icons alone.
	 */
	public void updateQuality2(SpeedTest.SpeedTestResult speedTestResult) {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "updateQuality(): " + speedTestResult);
		}

		if (rootView != null) {

			// Make sure we are still connected
			String currSsid = WifiUtils.getCurrentSsid(context);

			// Skip when there is no usable SSID
			if (currSsid == null || currSsid.equals("0x")) {

				// Show we are unknown
				ssidView.setText("");
				// With ssid null, the next doQualityTestIfNeeded2 will not match any real SSID and
				// will test again.
				ssid = null;

			} else {
				setSsidText(currSsid);	// A safety check
				// Recording the SSID here, when the result arrives, makes later
				// doQualityTestIfNeeded2 calls skip this network until resetSsid or
				// showNoConnection clears it.
				ssid = currSsid;

				boolean resultsFailed = false;
				if (speedTestResult != null) {
					if (speedTestResult.getCode() == SpeedTest.ResultCode.SUCCESS) {
						setQualityText(rateToQualityResource(context, speedTestResult.getSpeed()));
					} else {
						resultsFailed = true;
					}
				}
				// For failed results, show the problem state
				if (resultsFailed) {
					setQualityText(R.string.connection_status_card_quality_unknown);
					showProblemState();
				}
			}
		}
	}

	/**
	 * Thresholds come from stored preferences, with the integer resources as defaults. The
	 * comparisons are strict: with thresholds 1000 and 3000, a rate of 999 is poor, 1000 is fair
	 * and 3000 is good.
	 */
	public int rateToQualityResource(Context context, double rate) {

		final int resPoor = AccuRoamPreferences.getInt(
				context,
				"analytics_speedtest_poor_threshold",
				context.getResources().getInteger(
						R.integer.connection_status_card_quality_poor_threshold));

		final int resFair = AccuRoamPreferences.getInt(
				context,
				"analytics_speedtest_fair_threshold",
				context.getResources().getInteger(
						R.integer.connection_status_card_quality_fair_threshold));

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "rate was " + rate + ". Below " + resPoor
            		+ " is poor, below " + resFair + " is fair.");
		}

        if (rate < resPoor) {
        	return R.string.connection_status_card_quality_poor;
        } else if (rate < resFair) {
        	return R.string.connection_status_card_quality_fair;
        } else {
        	return R.string.connection_status_card_quality_good;
        }
    }

	/**
	 * Resolves the string on the UI thread and posts the view change there, so speed-test
	 * callbacks can call it from any thread.
	 */
	private void setQualityText(final Integer resourceIntValue) {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "setQualityText:"
					+ context.getString(resourceIntValue));
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				qualityView.setText(context.getString(resourceIntValue));
			}
		});
	}

	/**
	 * Set the status icon of the connection status card
	 * 
	 * @param broken	true to show the checked icon, false for the plain connected icon
	 */
	public void setConnectionIcons(boolean broken) {
		// Always hides the disconnected and problem icons first. true shows the checked icon,
		// which updateAuthenticationStatus2 and setConnectionState use for an authenticated
		// network; false shows the plain connected icon.
		wifiDisconnectedView.setVisibility(View.GONE);
		wifiProblemView.setVisibility(View.GONE);
		
		if (broken) {
			wifiConnectedView.setVisibility(View.GONE);
			wifiCheckedView.setVisibility(View.VISIBLE);
		} else {
			wifiConnectedView.setVisibility(View.VISIBLE);
			wifiCheckedView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show that a problem state has been detected
	 */
	public void showProblemState()  {
		wifiDisconnectedView.setVisibility(View.GONE);
		wifiProblemView.setVisibility(View.VISIBLE);
		wifiConnectedView.setVisibility(View.GONE);
		wifiCheckedView.setVisibility(View.GONE);
	}

	/**
	 * Shows the status icons for a connection state
	 */
	public void setConnectionState(ConnectionState state) {
		// AUTHENTICATED gives the checked icon, the two failure states give the problem icon, and
		// WIFI_OFF and NOT_CONNECTED give the disconnected view. Every other state falls through
		// to the plain connected icon.
		if (state == ConnectionState.AUTHENTICATED) {
			setConnectionIcons(true);
		} else if (state == ConnectionState.AUTHENTICATION_FAILED || state == ConnectionState.AUTHENTICATION_ABORTED) {
			showProblemState();
		} else if (state == ConnectionState.WIFI_OFF || state == ConnectionState.NOT_CONNECTED) {
			showNoConnection();
		} else {
			setConnectionIcons(false);
		}
	}

	/**
	 * Call this to update the authentication status visuals for the current SSID
	 */
	public void updateAuthenticationStatus2() {
		// Chooses icons by matching the current SSID against the authenticated, failed and open
		// SSIDs kept by the connection manager. The "0x" value is handled like no SSID at all.
		final String currentSsid = WifiUtils.getCurrentSsid(context);
		if (currentSsid == null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "updateAuthenticationStatus() with null SSID");
			}
			showNoConnection();
			return;
		}
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "updateAuthenticationStatus() with SSID=<" + currentSsid + ">");
		}

		if (currentSsid.equals("0x")) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Special case of 0x");
			}
			
			// No need to update values
			showNoConnection();
			return;
		}

		Boolean authenticatedOnAccuroam = false;
		Boolean connected = false;
		
		// Protect against nulls
		String authenticatedSsid = accuRoamConfig.getAuthenticatedSsid();
		String failedSsid = accuRoamConfig.getFailedSsid();
		String connectedOpenSsid = accuRoamConfig.getConnectedOpenSsid();
		
		// Replacing null with "" keeps the equals calls below from receiving null.
		if (authenticatedSsid == null)	authenticatedSsid = "";
		if (failedSsid == null)			failedSsid = "";
		if (connectedOpenSsid == null)	connectedOpenSsid = "";
		
		// Compare non-null SSIDs
		if (currentSsid.equals(authenticatedSsid)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Authenticated on AccuROAM ssid");
			}
			connected = true;
			authenticatedOnAccuroam = true;
		} else if (currentSsid.equals(failedSsid)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Failed Authenticator on AccuROAM ssid");
			}
			connected = true;
			authenticatedOnAccuroam = false;
		}
		// This is a separate if, not an else, so a match on the open SSID overrides an earlier
		// authenticated or failed match and leaves connected false.
		if (currentSsid.equals(connectedOpenSsid)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Not an AccuROAM ssid");
			}
			connected = false;
			authenticatedOnAccuroam = true;
		}
		
		// Outcomes: an authenticated match gives the checked icon; a failed match alone gives the
		// problem icon; an open match or no match gives the plain connected icon.
		if (connected) {
			if (authenticatedOnAccuroam) {
				setConnectionIcons(connected);
			} else {
				showProblemState();
			}
		} else {
			setConnectionIcons(connected);
		}
	}

	/**
	 * Set the visible ssid text
	 * 
	 * @param ssid	the SSID to display
	 */
	public void setSsidText(final String ssid) {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "setSsidText: " + ssid);
		}
		// Also shows the SSID details row, which showNoConnection hides.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ssidView.setText(ssid);
				ssidDetailsView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Show no connection available
	 */
	public void showNoConnection() {
		if (AppLog.errorEnabled) {
			AppLog.logDebug(LOG_TAG, "nullConnectedStatus()");
		}
		setSsidText("");
		setQualityText(R.string.connection_status_card_quality_not_set);

		wifiDisconnectedView.setVisibility(View.VISIBLE);
		wifiConnectedView.setVisibility(View.GONE);
		wifiProblemView.setVisibility(View.GONE);
		wifiCheckedView.setVisibility(View.GONE);
		
		// Hide time to first pixel visuals
		ssidDetailsView.setVisibility(View.INVISIBLE);
		// Clearing ssid means reconnecting, even to the same network, triggers a new quality test.
		resetSsid();
	}

	/**
	 * This runs a quality test if one is needed
	 */
	public void doQualityTestIfNeeded2() {
		// Checks run in order: the feature flag, then a null SSID, then whether this SSID was
		// already tested, then the authentication match. Only a match on the failed SSID skips the
		// test. An authenticated match, no match or a null connection manager all run the test.
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "doQualityTestIfNeeded()");
		}
		
		// Don't do the test if we are disabled by config
		if (!FeatureFlags.areQualityMeasurementsEnabled(context)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Quality tests disabled by config");
			}
			// When measurements are disabled the whole quality row is hidden rather than left with
			// stale text.
			qualityWrapper.setVisibility(View.INVISIBLE);
			return;
		}

		// Don't do this if we are not connected
		final String currentSsid = WifiUtils.getCurrentSsid(context);
		if (currentSsid == null) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Null current SSID - should not have got here");
			}
			return;
		}
		setSsidText(currentSsid);	// A safety check

		// Don't do this if we have already tested this SSID
		if (ssid != null && currentSsid.equals(ssid)) {
			if (AppLog.debugEnabled) {
				AppLog.logDebug(LOG_TAG, "Had previously tested " + currentSsid);
			}
			return;
		}

		Boolean authenticatedOnAccuroam = false;
		Boolean connected = false;
		// With no connection manager, connected stays false and the test still runs.
		if (accuRoamConfig != null) {
			String authenticatedSsid = accuRoamConfig.getAuthenticatedSsid();
			String failedSsid = accuRoamConfig.getFailedSsid();
			if (authenticatedSsid != null && currentSsid.equals(authenticatedSsid)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Authenticated on AcuuROAM ssid");
				}
				connected = true;
				authenticatedOnAccuroam = true;
			} else if (failedSsid != null && currentSsid.equals(failedSsid)) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Failed Authenticator on AcuuROAM ssid");
				}
				connected = true;
			} else {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "We did not authenticate on this SSID");
				}
				// Connected is already false
			}
		}
		if (connected) {
			if (authenticatedOnAccuroam) {
				runQualityTest();
			} else {
				// AccuRoam connected, but bad authentication, don't test
			}
		} else {
			runQualityTest();
		}
	}

	/**
	 * Launch a new quality test
	 */
	private void runQualityTest() {
		// Initially show testing
		setQualityText(R.string.connection_status_card_quality_testing);

		// Run a new test
		new SpeedTest().startSpeedTest(context, new SpeedTest.SpeedTestListener() {

			@Override
			public void onSpeedTestResult(SpeedTest.SpeedTestResult speedTestResult) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "onResults()");
				}

				// The result goes to the connection manager only when both are non-null.
				// updateQuality2 is called either way, and with a null result it only refreshes
				// the SSID text.
				if (accuRoamConfig != null && speedTestResult != null) {
					if (AppLog.debugEnabled) {
						AppLog.logDebug(LOG_TAG, "Calling callback with kbs:"
								+ speedTestResult.getSpeed());
					}
					accuRoamConfig.setRoamingListener(speedTestResult);
				}
				updateQuality2(speedTestResult);
			}
		});
	}
}
