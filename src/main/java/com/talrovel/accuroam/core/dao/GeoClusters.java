package com.talrovel.accuroam.core.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.ClusterEntry;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.LocationFix;
import android.util.Pair;
import com.talrovel.accuroam.core.b.reports.BoundingBox2;
import com.talrovel.accuroam.core.b.reports.GeoHash;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.WifiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities for dealing with hotspot clusters
 */
public final class GeoClusters {

    private static final String TAG = AccuRoamPreferences.getTag(GeoClusters.class);

    /**
     * Get a specific cluster
     */
    public static ClusterEntry getClusterById(
            final Context context,
            final int cluster_id) {
        return new ClusterEntryDao(context).findById(cluster_id);
    }


    /**
     * Find the clusters around a LatLng2 within the given span. If radius_meters is positive,
     * the span is computed from it instead.
     *
     * Note here we really are interested in the latitude for the kmToLongitudeDegrees.
     *
     * @return the clusters found, or null if no centre is given
     */
    public static List<ClusterEntry> findClusters(final Context ctx,
            final AsyncTask task,
            final LatLng2 l2,
            double lat_span,
            double lng_span,
            final int radius_meters,
            final int limit) {

        if (l2 == null) {
            if (AppLog.errorEnabled)
                AppLog.logError(TAG, "findClusters called with null center ");
            return null;
        }
        // A positive radius_meters replaces both spans passed in. The longitude span needs the
        // centre latitude because a degree of longitude covers less ground away from the equator.
        if(radius_meters > 0) {
        	// Cast before dividing so that 250 m gives 0.25 km instead of 0 from integer division.
        	double km = (double) radius_meters / 1000 ;
            lat_span = LocationFix.kmToLatitudeDegrees(km);
            lng_span = LocationFix.kmToLongitudeDegrees(l2.latitude, km);
        } 
        
    	//download and process as necessary
        getGeohashes(ctx, task, l2, lat_span, lng_span, false);

        final ClusterEntryDao cluster_dao = new ClusterEntryDao(ctx);

        // get the clustering level
        int target_bit_len = getTargetPrecision(ctx, l2, lat_span, lng_span);

        if(AppLog.debugEnabled)
        	AppLog.logDebug(TAG, "findClusters about to query DB with target precision:" + target_bit_len + ", centre:" + l2 + "lat_span:" + lat_span + "lng_span:" + lng_span);
       
        final List<ClusterEntry> entries =
            cluster_dao.findNearestByBitlen(target_bit_len, l2, lat_span, lng_span, limit);
        
        final List<ClusterEntry> clusters = new ArrayList<>();
        final Set<Integer> cluster_set = new HashSet<>();
        final List<Pair<Long, Long>> lace_set = new ArrayList<>();

        // The algorithm is:
        //   - filter out duplicate cluster ids
        //   - skip clusters with a radius whose bit len is more than one below the first entry's
        //   - show only one lace per point
        int last_bit_len = -1;
        // The order of entries comes from findNearestByBitlen. last_bit_len is set only by the
        // first entry, so every later entry is compared with the first one, not the previous one.
        // For example, if the first entry is 20 bits, a later entry of 18 bits with a positive
        // radius is skipped and one of 19 bits is kept. Entries with a radius of 0 or less are
        // never skipped by this rule.
        for (final ClusterEntry entry : entries) {
            final int this_bit_len = entry.getGeohashBitlen();

            if (last_bit_len==-1)
            	last_bit_len = this_bit_len;
            else {
	            if (entry.getClusterRadius() > 0) {
	            	if ( last_bit_len - this_bit_len > 1 ) {
	            		continue;
	            	}
	        	}
            }

            final Pair<Long, Long> rec = new Pair<>(entry.getLatitudeRaw(), entry.getLongitudeRaw());
            // Matching uses Pair equality on the raw coordinates. Only entries with a count
            // above 1 register their point. After that, every later entry at the same point is
            // dropped, whether or not it is a lace.
            if (!cluster_set.contains(entry.getClusterId())  &&		//	checks for duplicate cluster ids
                    !lace_set.contains(rec)) {						// 	checks for a lace already shown at this point

                if (entry.getCount() > 1) // lace
                    lace_set.add(rec);

                clusters.add(entry);

                cluster_set.add(entry.getClusterId());
            }
        }
        return clusters;
    }

    /**
     * Returns true if the network SSID is known and, if requested, not banned
     *
     * @param ignore_if_banned if the ssid should be ignored if it is banned
     * @return              true if the ssid is known and usable
     */
    public static boolean isSsidUsable(final Context ctx, final String ssid, final boolean ignore_if_banned) {

        final SsidConfig ssid_config = WifiUtils.getSsidByName(ctx, ssid);
        if (ssid_config != null) {
            // A known but banned SSID still counts as usable when ignore_if_banned is false. An
            // unknown SSID is always unusable.
            return !ignore_if_banned || !ssid_config.isBanned();
        }
        return false;
    }

    /**
     * Describes an ssid state
     * @param ctx Application Context
     * @param ssid name of the wifi network
     * @return  0 if the ssid is not found, 1 if it is banned, 3 otherwise
     */
    public static int getSsidState(Context ctx, String ssid) {
        final SsidConfig ssid_config = WifiUtils.getSsidByName(ctx, ssid);
        if (ssid_config != null) {
            // This method only ever returns 0, 1 or 3.
            return ssid_config.isBanned() ? 1 : 3;
        }
        return 0;
    }

    /**
     * Returns true if the network SSID is known and its hotspot category is 1 or 2
     *
     * @return              true if the hotspot category is 1 or 2
     */
    public static boolean isSsidConnected(final Context ctx, String ssid) {
        final SsidConfig ssid_config = WifiUtils.getSsidByName(ctx, ssid);
        if (ssid_config != null) {
            final int venue_type = ssid_config.getHotspotCategory();
            return (venue_type == 1 || venue_type == 2);
        }
        return false;
    }

    /**
     * Given a list of contiguous geohashes, generate a list of their shared ancestors.
     * Geohashes without a shared ancestor contribute the entries found in their range.
     *
     * @param geohashes list of contiguous geohashes that should be analyzed
     */
    public static List<GeohashEntry> findSharedDescendants(final Context context,
            List<GeoHash> geohashes) {
        final List<GeohashEntry> all_entries = new ArrayList<>();
        final List<GeoHash> ungrouped_geohashes = new ArrayList<>();


        final ClusterBoxDao geohashDao = new ClusterBoxDao(context);

        for (final GeoHash gh : geohashes) {
            // A geohash with no hash string is dropped completely. It adds no ancestor and is not
            // passed to the range lookup below.
            if (gh.getHash() == null)
                continue;

            // get the neighbouring hashes
            final List<String> adjacent_hashes = gh.getNeighborHashes(true);
            if (adjacent_hashes.isEmpty())
                continue;

            // skip if an entry outside the neighbouring hashes is already added
            boolean is_shared_ancestor_found = false;
            // all_entries is empty on the first pass, so the first usable hash is always looked
            // up. Later, one collected entry outside this hash's neighbour list is enough to skip
            // both the ancestor lookup and the range lookup for this hash.
            for (final GeohashEntry entry : all_entries) {
                if (!adjacent_hashes.contains(entry.getGeohash())) {
                    is_shared_ancestor_found = true;
                    break;
                }
            }

            if (is_shared_ancestor_found) {
                if (AppLog.infoEnabled)
                    AppLog.logInfo(TAG, "Shared ancestor for hash");
            // look for a shared ancestor
            } else {
                // get the latest entry for these hashes
                final GeohashEntry ancestor = geohashDao.findLatestByGeohashes(adjacent_hashes);

                // add the ancestor unless it is already in the list
                if (ancestor != null) {
                    boolean is_add = true;
                    for (final GeohashEntry entry : all_entries) {
                        // Duplicates are found by geohash string here. The loop below uses
                        // GeohashEntry equality instead.
                        if (ancestor.getGeohash().equals(entry.getGeohash())) {
                            is_add = false;
                            break;
                        }
                    }

                    if (is_add)
                        all_entries.add(ancestor);
                // no ancestor found
                } else {
                    ungrouped_geohashes.add(gh);
                }
            }
        }

        // add the entries of the hashes without an ancestor
        for (final GeoHash unique_hash : ungrouped_geohashes) {
            final List<GeohashEntry> this_entries =
                geohashDao.findInRange(unique_hash);
            for (final GeohashEntry entry : this_entries) {
                if (!all_entries.contains(entry))
                    all_entries.add(entry);
            }
        }

        return all_entries;
    }

    public static BoundingBox2 getGeoBounds(
            final LatLng2 l2,
            final double size_latitude,
            final double size_longitude) {
        final double lat = l2.latitude;
        final double lng = l2.longitude;

        // bounding box
        final double half_lat = size_latitude / 2;
        final double half_lng = size_longitude / 2;
        return new BoundingBox2(
                lat - half_lat,    // lat min
                lat + half_lat,    // lat max
                lng - half_lng,    // lng min
                lng + half_lng);
    }

    /*
     * Geohash bit length of the area of (lat_span, lng_span) around l2.
     */
    public static int getTargetPrecision(final Context context, final LatLng2 l2, final double lat_span, final double lng_span) {
        final BoundingBox2 bbox = getGeoBounds(l2, lat_span, lng_span);
    	// The preference value is doubled to get the bit-length cap, so the default 17 gives 34.
    	// This must use the same preference and doubling as getGeohashesForArea, so both cap the
    	// same way.
    	final int target_bitlen = AccuRoamPreferences.getInt(context, "ultimateMaxGeohashPrecision", 17)*2;

        final GeoHash geohash = GeoHash.encodeBoxMinBits(bbox, 4, target_bitlen);

        // The returned value is the bit length that findClusters uses to choose the clustering
        // level.
        return geohash.getTotalBits();
    }

    public static List<GeoHash> getGeohashes(
            final Context context,
            final AsyncTask task,
            final LatLng2 l2,
            final double lat_span,
            final double lng_span,
            final boolean isForceDownload) {
        final BoundingBox2 bbox = getGeoBounds(l2, lat_span, lng_span);
        return getGeohashesForArea(context, task, bbox, isForceDownload, true, true);
    }

    public static List<GeoHash> getGeohashesForArea(
            final Context context,
            final AsyncTask task,
            final BoundingBox2 bbox,
            final boolean forceDownload,
            final boolean neighbors,
            final boolean recurse) {

        // Defaults are 8 and 17, doubled to 16 and 34. refineGeohashes starts at current_precision
        // and adds 2 bits per level, so a forced refine from 16 to 34 can make at most 9 more
        // downloads.
        final int current_precision = AccuRoamPreferences.getInt(context, "normalMaxGeohashPrecision", 8)*2;
    	final int ultimate_max_precision = AccuRoamPreferences.getInt(context, "ultimateMaxGeohashPrecision", 17)*2;
       
    	// The area hash is capped at the ultimate precision, not the normal one. Refinement levels
    	// are counted separately from current_precision.
    	final GeoHash geohash = GeoHash.encodeBoxMinBits(bbox, 4, ultimate_max_precision);
        
    	final List<GeoHash> geohashes = GeoHash.expandHash(geohash, neighbors, recurse);

        refineGeohashes(context, task, geohashes, forceDownload, bbox, current_precision, ultimate_max_precision);

        return geohashes;
    }

    /**
     * Downloads the clusters of the geohashes and, when forced and more precision is needed,
     * repeats with a longer bit length up to ultimate_max_bit_len.
     */
    public static void refineGeohashes(final Context context,
    								   final AsyncTask task,
                                       final List<GeoHash> geohashes,
                                       final boolean forceDownload,
                                       final BoundingBox2 bbox,
                                       final int current_max_bit_len,
                                       final int ultimate_max_bit_len) {
    	if(AppLog.infoEnabled) {
    		
    		AppLog.logInfo(TAG, "Geohashes are:");
	    	for(GeoHash gh: geohashes) {
	    		AppLog.logInfo(TAG, gh.getHash() + ":" + gh.toBoundingBox());
	    	}
    	
	    	AppLog.logInfo(TAG, "Area:[" + bbox + "], current_max_bit_len:" + current_max_bit_len + ", int ultimate_max_bit_len:" + ultimate_max_bit_len);
    	}
        
        // When true, the result tells this method that finer geohashes are needed. It is only
        // acted on when the download is forced.
        final boolean more_precision = DataSync.downloadClusters(context, task, geohashes, forceDownload);

        // recurse
        if (forceDownload && more_precision && current_max_bit_len < ultimate_max_bit_len) {
            final int increased_max_bit_len = current_max_bit_len + 2;
            if(AppLog.infoEnabled)
            	AppLog.logInfo(TAG, "Need children at bitlen " + increased_max_bit_len);
            	
            // Each level is rebuilt around the same bbox at the new bit length. It does not
            // subdivide the hashes from the previous level.
            final List<GeoHash> sub_geohashes = GeoHash.centerHashWithNeighbors(bbox, increased_max_bit_len, true);
            refineGeohashes(context, task, sub_geohashes, forceDownload, bbox, increased_max_bit_len, ultimate_max_bit_len);
        }
    }
}
