/*
 * Lists up to 100 recorded connection attempts, grouped under day headers, and rebuilds the list
 * on every resume. dayViews keeps the day containers this screen added so the next rebuild can
 * remove them. Each item shows the SSID, time, a success or fail icon, and a map button when
 * coordinates are present. A new header starts whenever a record's formatted day differs from the
 * previous record's, so the grouping relies on the order the DAO returns.
 */
package com.talrovel.client.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrovel.accuroam.core.dao.ConnectionAttemptDao;
import com.talrovel.accuroam.core.dao.entity.ScanRecord;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.WisprResult;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.br.vivo.travelwifi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionHistoryActivity extends BaseActivityWithTransition
{
    private final static String                 TAG          = FeatureFlags.logTag(ConnectionHistoryActivity.class);
    /**
     * This cap is passed to getMeasurements as the maximum number of records to return.
     */
    private static int                          MAX_ATTEMPTS = 100;                                                    // include 100 attempts
    /**
     * This value is passed as the radius to HotSpotSearchParams when the map is opened.
     */
    private static int                          RADIUS       = 500;
    /**
     * Only these views are removed on each rebuild, so other children of the day list stay in
     * place.
     */
    private final List<View>                    dayViews     = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connection_history);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.CONNECTION_HISTORY);
    }

    @Override
    protected void onResume()
    {
        // The history is rebuilt before super.onResume, so records added while away appear when
        // the screen returns.
        populateHistory();
        super.onResume();
    }

    private void populateHistory()
    {
        ViewGroup dayListView = (ViewGroup) findViewById(R.id.day_list_view);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (View dayView : dayViews)
            dayListView.removeView(dayView);
        // After the old day views are removed from the layout, they are also dropped from the list
        // so they are not removed twice.
        dayViews.clear();

        ConnectionAttemptDao cad = new ConnectionAttemptDao(this);
        List<ScanRecord> measurements = cad.getMeasurements(false, MAX_ATTEMPTS);

        if (!measurements.isEmpty())
        {
            TextView noHistory = (TextView) findViewById(R.id.no_history);
            noHistory.setVisibility(View.GONE);
        }

        String currentDate = null;
        ViewGroup currentItemListView = null;
        // The day key omits the year, and both formats use the default locale.
        SimpleDateFormat dateSdf = new SimpleDateFormat("EEE, MMM d");
        SimpleDateFormat timeSdf = new SimpleDateFormat("h:mm a");

        for (ScanRecord sr : measurements)
        {
            // make sure we start a new date container as necessary
            String date = dateSdf.format(new Date(sr.getStartTimestamp()));
            // The records are compared day by day. For days D1, D1, D2 there are two headers. For
            // D1, D2, D1 there are three, because D1 appears again after D2.
            if ((currentDate == null) || !date.equals(currentDate))
            {
                currentDate = date;
                View v = layoutInflater.inflate(R.layout.connection_attempt_day, null);
                ((TextView) v.findViewById(R.id.date)).setText(currentDate);
                dayListView.addView(v);
                dayViews.add(v);

                if (AppLog.infoEnabled)
                    AppLog.logInfo(TAG, "Adding date " + currentDate);
                currentItemListView = ((ViewGroup) v.findViewById(R.id.item_list_view));
            }

            // The first record always creates a header, so this is non-null from then on. The else
            // branch only logs.
            if (currentItemListView != null)
            {
                // add view for individual measurement
                View v = layoutInflater.inflate(R.layout.connection_attempt_item, null);
                ((TextView) v.findViewById(R.id.title)).setText(sr.getSsid());
                TextView timestamp = (TextView) v.findViewById(R.id.timestamp);
                long startTime = sr.getStartTimestamp();
                // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds.
                timestamp.setText(timeSdf.format(startTime));

                // set fail/success icons
                ImageButton fail_icon = (ImageButton) v.findViewById(R.id.fail_icon);
                ImageButton succ_icon = (ImageButton) v.findViewById(R.id.success_icon);
                ImageButton location_button = (ImageButton) v.findViewById(R.id.location_button);
                final double latitude = sr.getLatitude();
                final double longitude = sr.getLongitude();
                // Coordinates of (0, 0) are treated as having no location, so the map button is
                // hidden.
                if ((latitude == 0) && (longitude == 0))
                    location_button.setVisibility(View.GONE);
                else
                {
                    location_button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // we have a lat/long - send it to map
                            @SuppressWarnings("unused")
                            HotSpotSearchParams searchParams = new HotSpotSearchParams(ConnectionHistoryActivity.this,
                                                                                       latitude,
                                                                                       longitude,
                                                                                       0,
                                                                                       0,
                                                                                       RADIUS,
                                                                                       HotSpotSearchParams.SearchAreaType.NORMAL,
                                                                                       false);

                            // The map opens with the last search, and this screen closes so back
                            // does not return to it.
                            Navigation.openMapWithLastSearch(ConnectionHistoryActivity.this, null, true);
                            finish();
                        }
                    });

                }

                WisprResult wisprResult = sr.getResult();
                // Only the two SUCCESS results count as success. Any other result, including null,
                // shows the fail icon.
                boolean success = wisprResult == WisprResult.SUCCESS_WITHOUT_WISPR || wisprResult == WisprResult.SUCCESS_WITH_WISPR;
                if (success)
                {
                    succ_icon.setVisibility(View.VISIBLE);
                    fail_icon.setVisibility(View.GONE);
                }
                else
                {
                    succ_icon.setVisibility(View.GONE);
                    fail_icon.setVisibility(View.VISIBLE);
                }

                if (AppLog.infoEnabled)
                    AppLog.logInfo(TAG, "Adding detail " + sr.getSsid());
                currentItemListView.addView(v);
            }
            else
            {
                if (AppLog.errorEnabled)
                    AppLog.logError(TAG, "Programming error - shouldn't have null ViewGroup");
            }

        }
    }
}
