/*
 * Shows hotspot search results in two RecyclerViews: a main list, plus a separate list with its
 * own header for special hotspots when the layout has one. Callers pass either raw ids to
 * loadHotspots or ClusterEntry results to displayHotspots, which trims them to 50 and builds an
 * id-to-entry map. Both paths start a HotspotLoadTask, which fetches HotspotDetails off the main
 * thread. When it finishes, the task joins each detail to its map entry, sorts them nearest first
 * from the location given to setUserLocation, and fills the two adapters. A progress bar is shown
 * while the task runs, and a failed load shows an error dialog.
 */
package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.LocationDistance;
import com.talrovel.accuroam.core.protocol.LocationFix;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class HotspotsSection {
    private static final String TAG = AccuRoamPreferences.getTag(HotspotsSection.class);
    
    /**
     * Main list, found inside the section view passed to the constructor; it receives every
     * hotspot not routed to the open list.
     */
    private final RecyclerView sectionList;
    private final NetworksListAdapter hotspotsAdapter;
    
    /**
     * Looked up in the whole activity and may be null when the layout lacks it, so every use is
     * guarded; a null list also turns off the open-network split in renderHotspots.
     */
    private final RecyclerView openList;
    private final NetworksListAdapter openAdapter;
    private final ViewGroup openHeader;
    
    private final ProgressBar progressBar;
    private final Activity activity;
    private RecyclerView.LayoutManager openLayoutManager;
    private RecyclerView.LayoutManager sectionLayoutManager;
    
    /**
     * Reference point for the distances used to sort results; it stays null until setUserLocation
     * is called.
     */
    private LocationFix userLocation = null;
    /**
     * Rebuilt by each loadHotspotDetails call; renderHotspots uses it to turn a HotspotDetails id
     * back into its ClusterEntry.
     */
    private HashMap<Integer, ClusterEntry> hotspotsById = null;
    private SparseArray<View.OnClickListener> clickListeners = null;
    
    private boolean hasResults = false;
    private HotSpotSearchParams.SearchAreaType searchAreaType;
    private final TextView noHotspotsText;

    
    /**
     * The id names the section container that holds the main list and the empty-message text,
     * while the open list, its header and the progress bar are looked up in the activity as a
     * whole.
     */
    public HotspotsSection(Activity root, int id) {
        hotspotsAdapter = new NetworksListAdapter(root);
        sectionList = (RecyclerView) root.findViewById(id).findViewById(R.id.section_content);
        sectionLayoutManager = new LinearLayoutManager(root);
        sectionList.setLayoutManager(sectionLayoutManager);
        sectionList.setAdapter(hotspotsAdapter);
        
        openAdapter = new NetworksListAdapter(root);
        openList = (RecyclerView) root.findViewById(R.id.open_networks_section_content);
        
        if (openList != null) {
            openLayoutManager = new LinearLayoutManager(root);
            openList.setLayoutManager(openLayoutManager);
            openList.setAdapter(openAdapter);
        }
        
        openHeader = (ViewGroup) root.findViewById(R.id.open_networks_header);
        progressBar = (ProgressBar) root.findViewById(R.id.section_progress_bar);
        
        noHotspotsText = (TextView) root.findViewById(id).findViewById(R.id.no_hotspots_message);
        activity = root;
    }
    
    public void setUserLocation(LocationFix location) {
        userLocation = location;
    }
    
    /**
     * Starts a background load for ids the caller already has; unlike displayHotspots it does not
     * rebuild hotspotsById, so rendering matches details against the map from the last
     * displayHotspots call. An empty list skips the task and shows the no-hotspots message
     * instead.
     */
    public void loadHotspots(List<Integer> hotspotIds) {
        // clear any old data
        sectionList.removeAllViews();
        
        if (openList != null) {
            openList.removeAllViews();
        }
        
        if (openHeader != null) {
            openHeader.setVisibility(View.GONE);
        }
        
        if (!hotspotIds.isEmpty()) {
            // display the loading progress
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            
            // load the hotspots from their IDs
            new HotspotLoadTask().execute(hotspotIds);
        } else {
            noHotspotsText.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Empties both adapters by giving them new empty lists and hides the open header and the
     * progress bar; the no-hotspots message is left as it is.
     */
    public void clearResults() {
        sectionList.removeAllViews();
        hotspotsAdapter.setNetworks(new ArrayList<LocationDistance>());
        
        if (openList != null) {
            openList.removeAllViews();
            openAdapter.setNetworks(new ArrayList<LocationDistance>());
        }
        
        if (openHeader != null) {
            openHeader.setVisibility(View.GONE);
        }
        
        progressBar.setVisibility(View.GONE);
    }
    
    /**
     * Entry point for search results: trims the list, then records the search area type and starts
     * loading details.
     */
    public void displayHotspots(List<ClusterEntry> hotspots, HotSpotSearchParams.SearchAreaType searchArea) {
        hasResults = false;
        
        List<ClusterEntry> shortList = limitHotspots(hotspots);
        
        loadHotspotDetails(shortList, searchArea);
    }
    
    public void setClickListeners(SparseArray<View.OnClickListener> clickListeners) {
        this.clickListeners = clickListeners;
    }
    
    /**
     * Limits the list of hotspots as per business logic
     */
    private List<ClusterEntry> limitHotspots(List<ClusterEntry> hotspots) {
        // Shows a "too many hotspots" snackbar once there are 50 or more, including exactly 50.
        final int hotspotsCount = hotspots.size();
        if (hotspotsCount >= 50) {
            final Snackbar msg = Snackbar.make(this.activity.findViewById(R.id.coordinator), R.string.search_list_to_many_hotspots_found, Snackbar.LENGTH_LONG);
            msg.show();
        }
        
        // Keeps at most 50 entries. For 60 hotspots, excess is 10 and subList(0, min(59, 50))
        // keeps the first 50; for 50 or fewer the list is returned unchanged.
        final int maxCount = 50;
        final int excess = hotspotsCount - maxCount;
        return excess <= 0
                ? hotspots
                : hotspots.subList(0, Math.min(hotspotsCount - 1, maxCount));
    }
    
    /**
     * Clears the visible rows first so stale items are not shown during the load, then saves the
     * search type.
     */
    private void loadHotspotDetails(List<ClusterEntry> hotspots, HotSpotSearchParams.SearchAreaType searchType) {
        // clear any old data
        sectionList.removeAllViews();
        
        if (openList != null) {
            openList.removeAllViews();
        }
        
        if (openHeader != null) {
            openHeader.setVisibility(View.GONE);
        }
        
        // store the search type for reuse later
        searchAreaType = searchType;
        
        // build hotspot id -> ClusterEntry lookup map
        List<Integer> hotspotIds = new ArrayList<Integer>();
        // Cluster ids are the keys; if two entries share an id, the later one replaces the earlier
        // in the map, but the id appears twice in the request list.
        hotspotsById = new HashMap<Integer, ClusterEntry>();
        
        // A NullPointerException, for example from a null entry, ends the loop early and keeps the
        // ids gathered so far.
        try {
            for (ClusterEntry hotspot : hotspots) {
                hotspotIds.add(hotspot.getClusterId());
                hotspotsById.put(hotspot.getClusterId(), hotspot);
            }
        } catch (NullPointerException aioobe) {
        }
        
        // With no ids, no task runs and the previous screen state stays as it was.
        if (!hotspotIds.isEmpty()) {
            // display the loading progress
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            
            // load the hotspots from their IDs
            new HotspotLoadTask().execute(hotspotIds);
        }
    }
    
    /**
     * Runs the network or storage query in doInBackground and renders on the UI thread in
     * onPostExecute; each call to load creates a new instance, because an AsyncTask can run only
     * once.
     */
    private final class HotspotLoadTask extends AsyncTask<List<Integer>, Void, List<HotspotDetails>> {
        
        @Override
        protected List<HotspotDetails> doInBackground(List<Integer>... hotspotIds) {
            return queryHotspotInfo(hotspotIds);
        }
        
        @Override
        protected void onPostExecute(List<HotspotDetails> roamingHotspots) {
            renderHotspots(roamingHotspots);
        }
        
        /**
         * Only the first vararg list is used. When the device is online the info is loaded with
         * DataSync.loadHotspotInfo, otherwise with DataSync.fetchHotspotInfo; any exception is
         * logged and turned into null, which renderHotspots treats as failure.
         */
        protected final List<HotspotDetails> queryHotspotInfo(List<Integer>[] hotspotIds) {
            if (WifiUtils.isConnectionOnline(activity)) {
                try {
                    return DataSync.loadHotspotInfo(activity, hotspotIds[0]);
                } catch (Exception e) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(TAG, "Failed to get hotspot info: " + e.getMessage());
                    }
                    return null;
                }
            }
            
            try {
                return DataSync.fetchHotspotInfo(activity, hotspotIds[0]);
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Failed to get hotspot info: " + e.getMessage());
                }
                
                return null;
            }
        }
        
        protected final void renderHotspots(List<HotspotDetails> roamingHotspots) {
            // Null means the query failed. The error dialog closes itself when its button is
            // pressed, and it is not shown if the activity is already finishing.
            if (roamingHotspots == null) {
                MessageDialog dialog = new MessageDialog(
                        activity,
                        R.string.error_title,
                        R.string.hotspot_detail_server_error_message,
                        R.string.registration_dialog_ok) {
                    
                    @Override
                    protected void onClosed() {
                        dismiss();
                    }
                };
                
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } else {
                
                try {
                    if (!roamingHotspots.isEmpty()) {
                        noHotspotsText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // clear any old data
                sectionList.removeAllViews();
                
                if (openList != null) {
                    openList.removeAllViews();
                }
                
                List<LocationDistance> partnerOpenNetworks = new ArrayList<LocationDistance>();
                List<LocationDistance> publicHotspots = new ArrayList<LocationDistance>();
                
                // put results into the list
                boolean showOpenSection = false;
                
                if (!roamingHotspots.isEmpty()) {
                    // The PriorityQueue below is created only in this non-empty branch, because
                    // its initial capacity is the result count and PriorityQueue rejects a
                    // capacity of zero.
                    hasResults = true;
                    
                    // create a locally sortable queue
                    Queue<LocationDistance> sortedHotspots = new PriorityQueue<LocationDistance>(roamingHotspots.size(), new Comparator<LocationDistance>() {
                        @Override
                        public int compare(LocationDistance lhs, LocationDistance rhs) {
                            return compareDistances(lhs, rhs);
                        }
                        
                        public int compareDistances(LocationDistance lhs, LocationDistance rhs) {
                            // Distances are scaled by 1000 before the int cast, so gaps under
                            // 0.001 compare as equal. For example, 1.2 against 1.5 gives -300, so
                            // the nearer one polls first.
                            return (int) ((lhs.getDistance() - rhs.getDistance()) * 1000);
                        }
                    });
                    
                    // populate the queue
                    for (HotspotDetails details : roamingHotspots) {
                        // Details whose id has no entry in hotspotsById are dropped, since a
                        // LocationDistance needs the cluster's location.
                        ClusterEntry hotspot = hotspotsById.get(details.getHotspotId());
                        
                        if (hotspot != null) {
                            sortedHotspots.add(new LocationDistance(hotspot, details, hotspot.getLocation(), userLocation));
                        }
                    }
                    
                    // The open section is used only when the showOpenHotspots preference is on (it
                    // defaults to true) and the layout has an open list.
                    boolean showOpenSections = AccuRoamPreferences.getBooleanDefaultTrue(activity, "showOpenHotspots") && (openList != null);
                    
                    // sort and add hotspots
                    while (!sortedHotspots.isEmpty()) {
                        // poll returns items in ascending distance, so both output lists stay
                        // sorted nearest first.
                        LocationDistance network = sortedHotspots.poll();
                        if (showOpenSections) {
                            if (network.getNetworkRecord().isSpecialHotspot()) {
                                partnerOpenNetworks.add(network);
                                showOpenSection = true;
                            } else
                                publicHotspots.add(network);
                        } else
                            publicHotspots.add(network);
                    }
                }
                
                hotspotsAdapter.setNetworks(publicHotspots);
                
                // True only when at least one special hotspot was found; otherwise the open list
                // and its header stay hidden even if the preference is on.
                if (showOpenSection) {
                    openAdapter.setNetworks(partnerOpenNetworks);
                    openList.setVisibility(View.VISIBLE);
                    
                    if (openHeader != null) {
                        openHeader.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (openList != null) {
                        openList.setVisibility(View.GONE);
                    }
                    
                    if (openHeader != null) {
                        openHeader.setVisibility(View.GONE);
                    }
                }
                
                // done, remove progress dialog
                progressBar.setVisibility(View.GONE);
            }
        }
        
    }
}
