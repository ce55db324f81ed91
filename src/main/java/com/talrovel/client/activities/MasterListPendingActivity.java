/*
 * Shows a progress screen while a background call home refreshes the hotspot list, then returns a
 * result to the activity that started it. onResume starts CallHomeWakefulService with the
 * HOTSPOT_LIST_UPDATE trigger. onCreate registers a local broadcast receiver that moves the
 * progress bar on update broadcasts. On done, failed or wiped broadcasts the receiver unregisters
 * itself and then either shows a dialog or finishes. The back key and the dialogs' close handlers
 * end the activity through finishWithResult, which reports RESULT_OK or RESULT_CANCELED.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.common.activities.ui.ProgressMessageDialog;
import com.talrovel.client.common.activities.ui.TextProgressBar;
import com.br.vivo.travelwifi.R;

public class MasterListPendingActivity extends Activity {
	private static final String logTag = AccuRoamPreferences.getTag(MasterListPendingActivity.class);

	/**
	 * Non-null only from registration until unregisterLocalReceiver clears it, so onDestroy
	 * unregisters only a receiver that has not already been dropped.
	 */
	private BroadcastReceiver resumeReceiver;

	private static int defaultProgress = 0;
	/**
	 * Static, so every instance of this activity shares it; the initial 10 is replaced in onCreate
	 * by getDefaultProgress() before anything is drawn, and later holds the last percentage shown.
	 */
	private static int progress = 10;

	public static synchronized int getDefaultProgress() {
		return defaultProgress;
	}
	
	private Intent resultIntent = new Intent();

	@Override
	public void onBackPressed() {
		// Back counts as a cancel, so the caller receives RESULT_CANCELED.
		finishWithResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, not only the first, so coming back to this screen sends another
		// call home request.
		super.onResume();
		
		try {
			if(AppLog.debugEnabled){
				AppLog.logDebug(logTag, "Doing call home " +
						"MasterListPendingActivity");
			}

			Intent meCallHome =
					new Intent(this, CallHomeWakefulService.class);
			// The trigger name travels as a string extra built from the enum's toString().
			meCallHome.putExtra("callHomeAlarmTrigger",
					CallHome.CallHomeTrigger.HOTSPOT_LIST_UPDATE.toString());

			// Any exception from starting the service is only logged; the progress screen stays
			// open.
			startService(meCallHome);
		} catch (Exception e) {
			if(AppLog.errorEnabled){
				AppLog.logError(logTag, "Exception: ", e);
			}
		}

	}

	/**
	 * Takes the receiver as a parameter because inside onReceive "this" is the anonymous receiver.
	 * An IllegalArgumentException from the manager is logged and not rethrown, and the field is
	 * cleared in both cases.
	 */
	private void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
		try {
			LocalBroadcastManager.getInstance(this)
			.unregisterReceiver(broadcastReceiver);
		}
		catch (IllegalArgumentException ex) {
			if(AppLog.errorEnabled){
				AppLog.logError(logTag, "IllegalArgumentException when unregistering onResumeHsUpdateReceiver - may have somehow already unregistered it", ex);
			}
		}
		resumeReceiver = null;
	}

	@Override
	protected void onDestroy() {
		// Skipped when a done, failed or wiped broadcast has already unregistered the receiver.
		if (resumeReceiver != null) {
			unregisterLocalReceiver(resumeReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; the title bar is removed unless
		// the "is_dts_build" preference is true.
		if (!AccuRoamPreferences.getBoolean(this, "is_dts_build")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.background_hotspot_progress_screen);

		final TextProgressBar progressBar =
				(TextProgressBar) findViewById(R.id.registrationProgressBar);
		// With a maximum of 100, a broadcast percentage can be passed to setProgress unchanged.
		progressBar.setMax(100);

		// Resets the shared value so a new screen does not start from an earlier instance's last
		// percentage.
		progress = getDefaultProgress();
		if (AppLog.debugEnabled) {
			AppLog.logDebug(logTag,
					"on create set progress " + Integer.toString(progress) + "%");
		}
		progressBar.setText(Integer.toString(progress) + "%");
		progressBar.setProgress(progress);

		View title = findViewById(R.id.registration_progress_view_welcome_title);
		if (title != null) {
			FontLoader.applyFont(title, getAssets());
		}

		View message = findViewById(R.id.registration_progress_view_welcome_message);
		if (message != null) {
			// Looks the message view up a second time instead of using the local variable; it is
			// the same view.
			FontLoader.applyFont(findViewById(R.id.registration_progress_view_welcome_message), getAssets());
		}

		// The receiver is registered once per instance. It is unregistered when DONE, FAILED
		// or WIPED arrives, or when the activity is destroyed.
		if (resumeReceiver == null) {
			// Each action has its own check, and the intent carries one action, so exactly one
			// branch runs per broadcast.
			resumeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// on done update
					if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE".equals(intent.getAction())) {
						// Unregisters before anything else, so no later broadcast can touch a
						// screen that is about to close.
						unregisterLocalReceiver(this);
						
						// When the success popup is enabled, the result is set only when that
						// dialog is closed, not here.
						if(FeatureFlags.showsRegistrationSuccessPopup(MasterListPendingActivity.this)){
							// The dialog is not shown when the activity is already finishing, for
							// example after back was pressed.
							if (!isFinishing()) {
								showDialog(DIALOG_HOTSPOT_PROGRESS_SUCCESS);
							}	
						}else{
							finishWithResult(Activity.RESULT_OK);
						}
					}
					// on failure
					if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED".equals(intent.getAction())) {
						if(AppLog.errorEnabled){
							AppLog.logError(logTag, "Callhome failed");
						}
						unregisterLocalReceiver(this); //unregister
						if (!isFinishing()) {
							showDialog(DIALOG_HOTSPOT_PROGRESS_FAILURE);
						}
						
					}
					// Handle ACCOUNT_WIPED as a hotspot progress failure
					if ("com.talrovel.accuroam.core.service.ACTION_HS_WIPED".equals(intent.getAction())) {
						if(AppLog.errorEnabled){
							AppLog.logError(logTag, "Callhome indicated account wiped");
						}
						unregisterLocalReceiver(this);
						// Unlike a plain failure, a wiped account also posts the call home
						// registration notification before the shared failure dialog.
						NotificationHelper.notifyCallHomeRegister(context);
						if (!isFinishing()) {
							showDialog(DIALOG_HOTSPOT_PROGRESS_FAILURE);
						}
					}

					// on hs update
					if ("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE".equals(intent.getAction())) {
						Bundle data = intent.getExtras();
						if (data != null) {
							// update progress bar
							int percent =
									(Integer) data.get("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_PERCENT");
							// The bar is redrawn only when the value changes: with progress at 40,
							// a broadcast of 40 does nothing, while 55 sets the text to "55%" and
							// the bar to 55.
							if ( percent != progress ) {
								progress = percent;
								if (AppLog.debugEnabled) {
									AppLog.logDebug(logTag,
											"set progress " + Integer.toString(progress) + "%");
								}
								progressBar.setText(Integer.toString(progress) + "%");
								progressBar.setProgress(progress);
							}
						}
					}
				}
			};

			// The filter lists exactly the four actions the receiver tests for.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_DONE");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_FAILED");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_ON_RESUME_UPDATE");
			filter.addAction("com.talrovel.accuroam.core.service.ACTION_HS_WIPED");
			LocalBroadcastManager.getInstance(this)
			.registerReceiver(resumeReceiver, filter);
		}
	}

	/**
	 * IDs passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_HOTSPOT_PROGRESS = 6;
	private static final int DIALOG_HOTSPOT_PROGRESS_SUCCESS = 7;
	private static final int DIALOG_HOTSPOT_PROGRESS_FAILURE = 8;

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// With managed dialogs, Android creates each ID's dialog once and reuses it. Closing the
		// success dialog reports RESULT_OK, and closing the failure dialog reports
		// RESULT_CANCELED.
		switch (id) {
		case DIALOG_HOTSPOT_PROGRESS:
			ProgressMessageDialog dialog = new ProgressMessageDialog(this);
			dialog.setTitle(getString(R.string.settings_hotspot_progress_dialog_title));
			dialog.setMessage(getString(R.string.settings_hotspot_progress_dialog_message));
			return dialog;				
		case DIALOG_HOTSPOT_PROGRESS_SUCCESS:
			return new MessageDialog(this,
					R.string.initial_hotspot_list_title,
					R.string.initial_hotspot_list_message,
					R.string.registration_dialog_ok) {
				@Override
				protected void onClosed() {
					finishWithResult(Activity.RESULT_OK);
				}
			};
		case DIALOG_HOTSPOT_PROGRESS_FAILURE:
			return new MessageDialog(this,
					R.string.initial_hotspot_failed_title,
					R.string.initial_hotspot_failed_message,
					R.string.registration_dialog_ok) {
				@Override
				protected void onClosed() {
					finishWithResult(Activity.RESULT_CANCELED);
				}
			};
		}
		// Unknown IDs yield no dialog.
		return null;
	}
	
	/**
	 * The result must be set before finish so the caller receives it; resultIntent is the same
	 * empty intent every time.
	 */
	private void finishWithResult(final int resultCode) {
		setResult(resultCode, resultIntent);
		finish();
	}
	
}
