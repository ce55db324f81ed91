/*
 * Registers for activity-recognition updates from Google Play services once a GoogleApiClient
 * connection succeeds, and handles the delivered results in a nested IntentService. onConnected
 * builds a PendingIntent aimed at ActivityDetectionService and asks the ActivityRecognitionClient
 * for updates every 15 seconds. The platform later starts that service with each result, and the
 * service logs the most probable activity and then calls
 * NotificationHelper.notifyManagingProfiles.
 */
package com.talrovel.client.utils;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class AccurisActivityRecognitionClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Every call in onConnected goes through this context, so it must be set before a connection
     * is reported.
     */
    private Context context;

    /*
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    @Override
    public void onConnected(Bundle args) {
        if ( AppLog.debugEnabled )
            AppLog.logDebug("AccurisActivityRecognitionClient", "onConnected()");

        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(context);
        Intent intent = new Intent(context, ActivityDetectionService.class);//This is where you can implement what you want do  do with the activity update
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated connections reuse one
        // PendingIntent and replace its extras rather than add another.
        PendingIntent callbackIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int detectionInterval = 15;// 15 seconds
        // requestActivityUpdates takes milliseconds, so 15 seconds becomes 15 * 1000 = 15000 ms.
        int TRANSITION_TIME_INTERVAL = detectionInterval * 1000;

        try {
            Task<Void> task = activityRecognitionClient.requestActivityUpdates(TRANSITION_TIME_INTERVAL, callbackIntent);
            // The checks read the task's state at the moment of the call and no listener is
            // attached, so a completion or failure that happens later is not logged here.
            if ( AppLog.debugEnabled ) {
                // This wont update until the task must have completed
                if (task.isSuccessful())
                    AppLog.logDebug("AccurisActivityRecognitionClient", "Requested activity updates ok");
                else if (task.isComplete())
                    AppLog.logDebug("AccurisActivityRecognitionClient", "Failed to request activity updates, but we are completed. Result: " + task.getResult());
                else
                    AppLog.logDebug("AccurisActivityRecognitionClient", "Not yet completed");
            }
        } catch (Exception e) {
            // Exceptions are logged only when error logging is on and are not rethrown, so a
            // failed request leaves no updates registered.
            if ( AppLog.errorEnabled )
                AppLog.logError("AccurisActivityRecognitionClient", "Exception: ", e);
        }
    }

    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onConnectionSuspended(int errno) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * Started through the PendingIntent built in onConnected; IntentService runs onHandleIntent on
     * a worker thread, one intent at a time.
     */
    public static class ActivityDetectionService extends IntentService {

        public ActivityDetectionService() {
            // The name is used to name worker threads...
            super("AccurisActivityRecognitionClient.ActivityDetectionService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            try {
                // Intents that carry no activity result are ignored without logging.
                if (ActivityRecognitionResult.hasResult(intent)) {

                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                    List<DetectedActivity> probableActivities = result
                            .getProbableActivities();

                    if ( AppLog.debugEnabled ) {
                        AppLog.logDebug("AccurisActivityRecognitionClient", "ActivityDetectionService:" + result.toString());
                        AppLog.logDebug("AccurisActivityRecognitionClient", "probable: " + mostProbableActivity.getType());
                    }

                    // Every delivered result leads to this call, whatever activity type was
                    // detected.
                    NotificationHelper.notifyManagingProfiles(getApplicationContext());

                }
            } catch (Exception e) {
                // Errors from extraction or notification are logged when enabled and swallowed, so
                // the service simply finishes.
                if ( AppLog.errorEnabled )
                    AppLog.logError("AccurisActivityRecognitionClient", "ActivityDetectionService Exception", e);
            }
        }
    }
}
