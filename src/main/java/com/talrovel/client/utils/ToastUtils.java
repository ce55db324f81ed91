/*
 * Static helper that shows a toast with the given text and duration for an activity.
 */
package com.talrovel.client.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {

    // Posted to the activity's UI thread so that it can be called from any thread.
    public static void showToast(final Activity activity, final String message, final int length) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread, runOnUiThread runs this at once instead of queuing it.
                Toast.makeText(activity, message, length).show();
            }
        });
    }
}
