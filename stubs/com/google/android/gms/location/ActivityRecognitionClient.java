// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

/** The stand-in has no activity recognition: requests are accepted and no update is ever sent. */
public class ActivityRecognitionClient {

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        // The task is already complete and successful when returned, whereas a Play services task
        // completes later.
        return new Task<Void>(true, null);
    }
}
