/*
 * Adapter that turns a list of LocationDistance results into hotspot rows for a RecyclerView. Each
 * row is inflated from networks_list_item, filled by NetworksMapActivity.bindHotspotDetails in a
 * text colour chosen by hotspot category, then given the app font and a click handler. Depending
 * on a feature flag, a tap either opens a hotspot tooltip or shows and hides the row's expandable
 * area.
 */
package com.talrovel.client.activities.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrovel.accuroam.core.protocol.LocationDistance;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.HotSpotClickListener;
import com.talrovel.client.activities.NetworksMapActivity;
import com.br.vivo.travelwifi.R;

import java.util.List;

public class NetworksListAdapter extends RecyclerView.Adapter<NetworksListAdapter.NetworkViewHolder> {
    
    private List<LocationDistance> networks = null;
    private final Context context;
    
    public NetworksListAdapter(final Context context) {
        this.context = context;
    }
    /**
     * Stores the caller's list reference as is; the adapter is not notified of the change here.
     */
    public void setNetworks(List<LocationDistance> networks) {
    	this.networks = networks;
    }
    
    @Override
    public int getItemCount() {
    	// A null list, before setNetworks is first called, counts as zero rows.
    	if (networks == null){
    		return 0;
    	}
        return networks.size();
    }
    
    @Override
    public NetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNetworkViewHolder(parent, viewType);
    }
    
    @Override
    public void onBindViewHolder(NetworksListAdapter.NetworkViewHolder holder, int position) {
        bindNetworkViewHolder(holder, position);
    }
    
    public NetworkViewHolder createNetworkViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.networks_list_item, parent, false);
        final NetworkViewHolder networkView = new NetworkViewHolder(itemView);
        return networkView;
    }
    
    /**
     * The font is applied again each time a row is bound, because recycled views are bound many
     * times.
     */
    public void bindNetworkViewHolder(NetworkViewHolder networkViewHolder, int position) {
        final LocationDistance network = this.networks.get(position);

        /* set network record values on UI elements*/
        final int networkType = network.getNetworkRecord().getHotspotCategory();
        NetworksMapActivity.bindHotspotDetails(this.context, (ViewGroup) networkViewHolder.itemView, network, NetworksListAdapter.this.getNetworkTypeColor(networkType));

        FontLoader.applyFont(networkViewHolder.itemView, this.context.getAssets());

        /* set click listener */
        if (FeatureFlags.showsHotspotInfoAsTooltip(this.context)) {
            networkViewHolder.itemView.setOnClickListener(new HotSpotClickListener(this.context, network.getLocationRecord()));
        } else {
            // The listener looks up expandableArea in the clicked row each time, so each row
            // toggles only its own details.
            networkViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final View expandableArea = v.findViewById(R.id.expandableArea);
                    if (expandableArea.getVisibility() == View.VISIBLE) {
                        expandableArea.setVisibility(View.GONE);
                    } else {
                        expandableArea.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
    /**
     * Category 1 uses the open-network colour, 2 the portal colour, and any other value the
     * partner colour.
     */
    private int getNetworkTypeColor(final int networkType) {
        if (networkType == 1) {
            return ContextCompat.getColor(this.context, R.color.v1_open_networks_list_text);
        } else if (networkType == 2) {
            return ContextCompat.getColor(this.context, R.color.v1_portal_networks_list_text);
        }
        return ContextCompat.getColor(this.context, R.color.v1_partner_networks_list_text);
    }
    
    public static class NetworkViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        
        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        public NetworkViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
    
}
