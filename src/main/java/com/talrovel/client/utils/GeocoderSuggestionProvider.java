/*
 * Supplies search-box suggestions that mix geocoded place matches near the current map view with
 * the most recent saved searches. query accepts only the search-suggest URI, reads the map centre
 * stored in preferences through getMapCentre2, and passes the lowercased typed text to findPlaces.
 * findPlaces asks Geocoder for up to five matches inside a box around the centre, then up to five
 * unbounded ones, skipping those already found. Each place becomes a cursor row whose intent data
 * carries latitude, longitude and name. Up to three rows from the recent-searches table follow,
 * their data prefixed with "recent,", and ids run from 1 across both groups.
 */
package com.talrovel.client.utils;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.HotSpot;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GeocoderSuggestionProvider extends SearchRecentSuggestionsProvider {
    private static final String logTag = FeatureFlags.logTag(GeocoderSuggestionProvider.class);
    public static final String AUTHORITY = "com.br.vivo.travelwifi.utils.geocoder_suggestion_provider";
    /**
     * Table of saved recent queries kept by the superclass; query reads it back to append recent
     * rows.
     */
    public static final Uri suggestionsUri = Uri.parse("content://" + AUTHORITY + "/suggestions");
    /**
     * Column order matters: query fills each row as id, title, subtitle, icon, then intent data.
     */
    private static final String[] suggestionColumns = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
    private static final int SEARCH_SUGGEST_QUERY = 1;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The bare suggest path and the path with typed text appended map to the same code; any
        // other URI makes query throw IllegalArgumentException.
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST_QUERY);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST_QUERY);
    }

    public GeocoderSuggestionProvider() {
        // The authority and mode given here must match those used wherever recent queries are
        // saved, or the stored rows are not found.
        setupSuggestions(AUTHORITY, 1);
    }

    /**
     * Coordinates are stored as ints and turned back into degrees by HotSpot.decodeCoord; if
     * reading either preference fails, the error is logged and null is returned.
     */
    private LatLng getMapCentre2() {
        Context context = getContext();
        try {
            int latitude = AccuRoamPreferences.requireInt(context, "current_map_latitude");
            int longitude = AccuRoamPreferences.requireInt(context, "current_map_longitude");
            return new LatLng( HotSpot.decodeCoord(latitude), HotSpot.decodeCoord(longitude));
        } catch (Exception e) {
            Log.e(logTag, "getMapCentre() had problem retrieving info: " + e.getMessage());

        }
        return null;
    }

    /**
     * Bounded results come first and keep their place; unbounded results are added only when
     * equals finds no matching entry already in the list.
     */
    private List<PlaceSuggestion> findPlaces( String query, LatLng centre )
    {
        Context context = getContext();
        Geocoder geo = new Geocoder(context);

        List<PlaceSuggestion> results = new ArrayList<>();

        // Add the country of the map centre to the search text
        String searchText = query;
        try {
            // Reverse-geocodes the centre and appends the first address's country, e.g. "cafe"
            // becomes "cafe, France", to steer the name search toward that country; on failure the
            // plain query is kept.
            List<Address> located = geo.getFromLocation(centre.latitude, centre.longitude, 5);
            if ( located != null ) {
                Address here = located.get(0);
                if ( here.getCountryName() != null )
                    searchText = query + ", " + here.getCountryName();
            }
        }
        catch ( Exception e ) {
            if ( AppLog.warnEnabled )
                AppLog.logWarn(logTag, e.getMessage(), e );
        }

        // An exception in either lookup skips the rest of this block and returns whatever places
        // were already added; a null centre throws before any lookup, giving an empty list.
        try {
            List<Address> addresses;
            addresses = geo.getFromLocationName(
                    searchText, 5, centre.latitude-0.2, centre.longitude-0.2, centre.latitude+0.2, centre.longitude+0.2);
            for ( Address a : addresses )
                results.add( new PlaceSuggestion( a.getFeatureName(), a.getAdminArea(), a.getLatitude(), a.getLongitude()));

            addresses = geo.getFromLocationName(searchText, 5);
            for ( Address a : addresses ) {
                PlaceSuggestion ps = new PlaceSuggestion(a.getFeatureName(), a.getAdminArea(), a.getLatitude(), a.getLongitude());
                if ( !results.contains(ps))
                    results.add( ps );
            }
        }
        catch ( Exception e ) {
            if ( AppLog.warnEnabled )
                AppLog.logWarn(logTag, e.getMessage(), e );
        }

        return results;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Suggestions are read-only through this provider.
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d(logTag, "query = " + uri);
        int id;

        // drawable resources for the search and recent suggestion icons
        String searchIcon = "android.resource://" + this.getContext().getPackageName() + "/2131231233";
        String recentIcon = "android.resource://" + this.getContext().getPackageName() + "/2131231205";

        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST_QUERY:
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "Search suggestions requested.");

                // For the bare suggest URI the last segment is the suggest path itself, which the
                // condition below excludes from geocoding.
                String query = uri.getLastPathSegment().toLowerCase();
                // Initial capacity 1 only; the cursor grows as place and recent rows are added.
                MatrixCursor cursor = new MatrixCursor(suggestionColumns, 1);

                // Ids keep counting into the recent rows, so two places take ids 1 and 2 and
                // recents start at 3. Geocoding runs only for more than three characters: "rome"
                // qualifies, "nyc" does not.
                id = 1;
                // Must have more than 3 chars in the search
                if ( query.length() > 3 && !SearchManager.SUGGEST_URI_PATH_QUERY.equals( query )) {

                    List<PlaceSuggestion> places = findPlaces( query, getMapCentre2() );
                    for ( PlaceSuggestion p : places ) {
                        // Intent data has the form latitude,longitude,name, e.g. "41.9,12.5,rome";
                        // a name containing commas adds extra fields.
                        String extra_data = Double.toString(p.latitude) +
                                "," + Double.toString(p.longitude) +
                                "," + p.name;

                        cursor.addRow(new String[]{
                                Integer.toString(id++),
                                p.name,
                                p.adminArea,
                                searchIcon,
                                extra_data
                        });
                    }
                }

                // append any previous searches too
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "looking for recent query");

                final int MAX_RECENT_ROWS = 3;

                Cursor c = null;
                try {
                    // Reads the recents table newest first through the superclass, with the
                    // caller's projection and selection.
                    c = super.query(suggestionsUri.buildUpon().build(), projection, selection, selectionArgs, "date DESC");
                    if ( c != null && c.getCount() > 0 ) {
                        int count = 0;
                        c.moveToFirst();
                        // The do-while adds a row before testing, and stops once three rows are
                        // added or the cursor runs out.
                        do {
                            String recent = c.getString(1); // second column of the recents row
                            if (AppLog.debugEnabled)
                                AppLog.logDebug(logTag, "Recent: " + recent);

                            // The "recent," prefix lets whoever handles the chosen suggestion tell
                            // these apart from place rows, whose data starts with a latitude.
                            String extra_data = "recent,"+recent;
                            cursor.addRow(new String[]{Integer.toString(id++), recent, "", recentIcon, extra_data });

                            count++;
                        }
                        while ( c.moveToNext() && count < MAX_RECENT_ROWS );
                    }
                }
                catch ( Exception e ) {
                    // A failure reading recents still returns the place rows gathered so far.
                    if ( AppLog.errorEnabled )
                        AppLog.logError(logTag, "Exception on recents: " + e.getMessage());
                }
                finally {
                    // Closed in finally so the recents cursor is released even when reading a row
                    // throws.
                    if ( c != null )
                        c.close();
                }

                return cursor;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * One geocoder match; name and adminArea become the two text columns of a suggestion row and
     * the coordinates go into its intent data.
     */
    private class PlaceSuggestion {
        public PlaceSuggestion( String name, String adminArea, double latitude, double longitude ) {
            this.name = name;
            this.adminArea = adminArea;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        String name;
        String adminArea;
        double latitude;
        double longitude;

        /**
         * Used by the contains check in findPlaces: names must match exactly and coordinates must
         * be exactly equal.
         */
        @Override
        public boolean equals( Object o )
        {
            PlaceSuggestion o1 = (PlaceSuggestion) o;
            if ( !o1.name.equals( name ))
                return false;

            // A null admin area on either side counts as a match, so (rome, null) equals (rome,
            // Lazio) at the same coordinates.
            if ( o1.adminArea != null && adminArea != null && !o1.adminArea.equals( adminArea ))
                return false;

            if ( o1.latitude != this.latitude )
                return false;

            if ( o1.longitude != this.longitude )
                return false;

            return true;
        }
    }
}
