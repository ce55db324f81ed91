/*
 * Loads cluster entries for a list of ids through ClusterEntryDao on AsyncTask's background
 * thread. On the UI thread it calls the SearchCallback's onSearchStarted before loading. After
 * loading it calls onPartialResults with the stored results field, then onSearchResult with the
 * returned list.
 */
package com.talrovel.accuroam.core.search;

import android.content.Context;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class DbSearchTask extends AsyncTask<ArrayList<Integer>, Void, List<ClusterEntry>> {

  private static final String logTag = AccuRoamPreferences.getTag(DbSearchTask.class);
  private final SearchCallback listener;
  private final Context context;
  /**
   * Volatile because loadByIds writes it on the worker thread and notifyResults reads it on the UI
   * thread; starting as an empty list means onPartialResults never receives null.
   */
  private volatile List<ClusterEntry> results = new ArrayList<ClusterEntry>();

  public DbSearchTask(final Context context, final SearchCallback listener) {
    this.context = context;
    // A null listener is replaced by a callback that only logs in debug mode, so every notify call
    // can use listener without a null check.
    this.listener = listener == null ? new SearchCallback() {
      @Override
      public void onSearchResult(final List<ClusterEntry> results) {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "#onSearchResult: " + results);
        }
      }
    } : listener;
  }

  @Override
  protected List<ClusterEntry> doInBackground(ArrayList<Integer>... params) {
    return loadByIds(params);
  }

  protected final void notifyResults(final List<ClusterEntry> results) {
    super.onPostExecute(results);
    // notify SearchListener with the partial results
    listener.onPartialResults(this.results);
    // notify listener of the returned results
    listener.onSearchResult(results);
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
    listener.onSearchStarted();
  }

  @Override
  protected final void onPostExecute(final List<ClusterEntry> results) {
    notifyResults(results);
  }

  protected final List<ClusterEntry> loadByIds(final ArrayList<Integer>... params) {
    ArrayList<ClusterEntry> noResult = new ArrayList<ClusterEntry>();
    if ((params == null) || (params.length == 0)) {
      return noResult;
    }

    // Only the first id list is used; any further arguments passed to execute are ignored.
    final ArrayList<Integer> ids = params[0];

    final ClusterEntryDao dao = new ClusterEntryDao(context);
    results = dao.findByIds(ids, 100, true);

    return results;
  }
}
