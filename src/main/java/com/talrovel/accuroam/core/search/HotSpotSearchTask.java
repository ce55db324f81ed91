/*
 * Runs a hotspot search off the UI thread. doInBackground passes the first HotSpotSearchParams to
 * GeoClusters.findClusters together with this task. The AsyncTask callbacks relay to a
 * SearchCallback on the UI thread as search started, Address progress, cancellation or final
 * results.
 */
package com.talrovel.accuroam.core.search;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class HotSpotSearchTask extends AsyncTask<HotSpotSearchParams, Address, List<ClusterEntry>> {
  private static final String logTag = AccuRoamPreferences.getTag(HotSpotSearchTask.class);
  private final Context context;
  private final SearchCallback listener;
  /**
   * Starts as null and is set only when a search actually runs; with no params, onPartialResults
   * therefore receives null while onSearchResult receives an empty list.
   */
  private volatile List<ClusterEntry> results = null;

  public HotSpotSearchTask(final Context context, final SearchCallback listener) {
    this.context = context;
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
  protected List<ClusterEntry> doInBackground(HotSpotSearchParams... params) {
    return searchHotSpots(params);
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

  /**
   * Reached from onProgressUpdate on the UI thread; the Address values are forwarded to onProgress
   * unchanged.
   */
  protected final void notifyProgress(final Address... addresses) {
    super.onProgressUpdate(addresses);
    listener.onProgress(addresses);
  }

  protected final void notifyCancelled(final List<ClusterEntry> clusters) {
    listener.onSearchCancelled();
  }

  @Override
  protected final void onPostExecute(final List<ClusterEntry> results) {
    notifyResults(results);
  }

  @Override
  protected final void onProgressUpdate(final Address[] values) {
    notifyProgress(values);
  }

  /**
   * AsyncTask calls this instead of onPostExecute once the task is cancelled; the clusters it
   * receives are dropped, and the listener only gets onSearchCancelled.
   */
  @Override
  protected final void onCancelled(final List<ClusterEntry> clusters) {
    notifyCancelled(clusters);
  }

  protected final List<ClusterEntry> searchHotSpots(final HotSpotSearchParams... params) {
    // The start time feeds only the debug log of the search duration.
    long timer = System.currentTimeMillis();
    ArrayList<ClusterEntry> noResult = new ArrayList<ClusterEntry>();
    if ((params == null) || (params.length == 0)) {
      return noResult;
    }

    final HotSpotSearchParams hotSpotSearchParams = params[0];
    // A null params object searches with no centre and with zero spans and accuracy; getMapCentre
    // also gives a null centre when either coordinate is -1.
    final LatLng2 coords = hotSpotSearchParams != null ? hotSpotSearchParams.getMapCentre() : null;
    results = GeoClusters.findClusters(context,
        this,
        coords,
        hotSpotSearchParams != null ?
            hotSpotSearchParams.getLatitudeSpan() :
            0,
        hotSpotSearchParams != null ?
            hotSpotSearchParams.getLongitudeSpan() :
            0,
        hotSpotSearchParams != null ?
            hotSpotSearchParams.getAccuracy() :
            0,
        100);

    if (AppLog.debugEnabled) {
      AppLog.logDebug(logTag, "Search time: " + (System.currentTimeMillis() - timer) + "ms ");
      // results is checked for null before its size is logged, and whatever findClusters returned,
      // null included, is passed on to onPostExecute.
      if (results != null) {
        AppLog.logDebug(logTag, results.size() + " hotSpots(s) using: " + coords + ")");
      }

      if (hotSpotSearchParams != null) {
        AppLog.logDebug(logTag, "params: "
            + hotSpotSearchParams.getLatitudeSpan()
            + ", "
            + hotSpotSearchParams.getLongitudeSpan()
            + ", "
            + hotSpotSearchParams.getAccuracy());
      }
    }
    return results;
  }
}
