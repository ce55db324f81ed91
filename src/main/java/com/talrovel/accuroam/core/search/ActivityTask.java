package com.talrovel.accuroam.core.search;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.support.SimCredentials;

/**
 * A simple utility class that runs a purge task for an Activity in background and calls
 * #onFinished() when done.
 */
public abstract class ActivityTask extends AsyncTask<Activity, Void, Void> {

  @Override
  protected Void doInBackground(Activity... params) {
    return runForActivities(params);
  }

  /**
   * Requires at least one Activity. Only the first one is used for the purge.
   */
  protected final Void runForActivities(final Activity... params) {
    SimCredentials.purgeUserData(params[0]);
    return null;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected final void onPostExecute(final Void unused) {
    onResult(unused);
  }

  /**
   * onFinished runs on the main thread, before the base onPostExecute.
   */
  protected final void onResult(final Void unused) {
    onFinished();
    super.onPostExecute(unused);
  }

  /**
   * Called only after the purge completes. A cancelled task never reaches it.
   */
  protected abstract void onFinished();
}
