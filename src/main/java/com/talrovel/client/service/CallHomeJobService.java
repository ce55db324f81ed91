/*
 * Runs a call home as a scheduled job and repeats the call until a result says no further delay is
 * needed, then finishes the job. The job id picks the trigger. A call-home notification is shown
 * for the whole run. At the end, the final call's outcome decides whether the account-disabled
 * notification is cleared or raised.
 */
package com.talrovel.client.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.LongCallback;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.client.activities.SettingsActivity;

@TargetApi(21)
public class CallHomeJobService extends JobService {

    private Context context;
    protected final String logTag = AccuRoamPreferences.getTag(this.getClass());
	/**
	 * Trigger used for every call in a run; onStartJob overwrites it only for job ids 2 and 3, so
	 * any other id keeps whatever this field holds, initially HOTSPOT_LIST_UPDATE.
	 */
	private CallHome.CallHomeTrigger trigger = CallHome.CallHomeTrigger.HOTSPOT_LIST_UPDATE;
    private LongCallback jobCallback;

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStartJob: " + params.getJobId());
        context = this;
        switch (params.getJobId()) {
            case 2:
                trigger = CallHome.CallHomeTrigger.OUTSIDE_SESSION_TIMER;
                break;
            case 3:
                trigger = CallHome.CallHomeTrigger.DURING_SESSION_TIMER;
                break;
        }

        NotificationHelper.notifyCallHome(context);

        final CallHome callHome = new CallHome(context);
        // Each result with a positive delay posts another callHomeAsync with this same callback
        // after that many milliseconds, so calls repeat until a result of zero or less; for
        // example, 5000 waits five seconds before the next call.
        jobCallback = new LongCallback() {
            @Override
            public void onResult(final long delay) {
                if (delay > 0) {
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            callHome.callHomeAsync(trigger, null, jobCallback);
                        }
                    };
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(myRunnable, delay);
                } else {
	                // Cleanup and job completion happen only on a non-positive delay, so the
	                // notification stays up across all retries.
	                if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Clear the general call home notification");
	                NotificationHelper.clearCallHome(context);
					
					if (callHome.isAccountEnabledChanged()) {
						if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Need to clear notification of account disabled");
                    	NotificationHelper.clearAccountDisabled(context);
					} else if (callHome.isAccountDisabled()) {
						if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Need to raise notification of account disabled");
                        NotificationHelper.notifyAccountDisabled(context, SettingsActivity.buildSettingsNotification(context));
					}
	                
                    // Passing false tells the scheduler not to reschedule this run.
                    jobFinished(params, false);
                }
            }
        };
        callHome.callHomeAsync(trigger, null, jobCallback);

        // True keeps the job alive until the callback calls jobFinished; until then the scheduler
        // treats the work as running.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStopJob: " + jobParameters.getJobId());

        return false; // just end, mission complete
    }
}
