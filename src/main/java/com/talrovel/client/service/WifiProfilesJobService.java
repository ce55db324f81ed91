/*
 * Job scheduler entry point that runs the same profile scan-and-configure step as the foreground
 * service. It runs synchronously inside onStartJob, with no notification and no hotspot login.
 */
package com.talrovel.client.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

@TargetApi(21)
public class WifiProfilesJobService extends JobService {

	//Bridge for jobs
    protected final String logTag = AccuRoamPreferences.getTag(this.getClass());

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStartJob: starting job " + params.getJobId());
		
		// onStartJob runs on the main thread, so the scan runs there and the job is complete when
		// this call returns.
		WifiProfilesForegroundService.tryAutoConnect(this);
		
		if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStartJob: done with job " + params.getJobId());
        return false; // work was done synchronously
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStopJob: " + jobParameters.getJobId());
        return false; // just end, mission complete
    }
}
