/*
 * Receives events from the search tasks: subclasses must implement onSearchResult, while the
 * start, progress, cancel and partial-result hooks do nothing by default.
 */
package com.talrovel.accuroam.core.search;

import android.location.Address;

import com.talrovel.accuroam.core.dao.entity.ClusterEntry;

import java.util.List;

public abstract class SearchCallback {


  public abstract void onSearchResult(final List<ClusterEntry> clusters);

  public void onSearchStarted() {}


  public void onProgress(final Address[] addresses) {}

  public void onSearchCancelled() {}

  public void onPartialResults(final List<ClusterEntry> clusters) {}
}
