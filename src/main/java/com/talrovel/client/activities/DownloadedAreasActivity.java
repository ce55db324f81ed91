/*
 * Shows the stored downloaded map areas as a list of rows, each with a thumbnail, a name and a
 * status caption, plus actions to open the area on the map or delete it. onResume creates the DAO,
 * rebuilds the rows through loadAreas, then registers a local receiver that rewrites a row's
 * caption as download progress arrives; onPause unregisters it. The captionViews map ties each
 * row's job id to its caption and is the state the list and the receiver share. Deletion, through
 * the static deleteArea, cancels any running download job and subtracts every other stored area
 * from the deleted one. It then hands the leftover boxes to deleteSubAreas, which clears cached
 * tiles, hotspot details and cluster boxes inside them.
 */
package com.talrovel.client.activities;

import android.annotation.TargetApi;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.accuroam.core.b.reports.BoundingBox2;
import com.talrovel.accuroam.core.b.reports.GeoHash;
import com.talrovel.accuroam.core.dao.ClusterBoxDao;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.DownloadedAreaDao;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.entity.GeohashEntry;
import com.talrovel.accuroam.core.dao.entity.Thumbnail;
import com.talrovel.accuroam.core.search.HotSpotSearchParams;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ByteFormat;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.AbstractNetworksListActivity;
import com.talrovel.client.common.activities.ui.YesNoDialog;
import com.talrovel.client.utils.BoundingBoxSplitter;
import com.talrovel.client.utils.BoundsMismatchException;
import com.talrovel.client.utils.HotspotMapController;
import com.talrovel.client.utils.SplitCaseException;
import com.br.vivo.travelwifi.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * This activity lists all the areas that have been downloaded.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadedAreasActivity extends BaseActivityWithTransition {
  private static final String LOG_TAG = FeatureFlags.logTag(DownloadedAreasActivity.class);

  /**
   * Set in onResume before loadAreas reads it, so it is null until the first resume.
   */
  DownloadedAreaDao areaDao = null;
  /**
   * Maps a download job id to the caption TextView of its row. loadAreas clears and refills it on
   * every rebuild, and progressReceiver reads it.
   */
  private HashMap<Integer, TextView> captionViews = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (AppLog.debugEnabled) {
      AppLog.logDebug(LOG_TAG, "onCreate()");
    }

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.downloaded_areas);
  }

  /**
   * Runs on every resume, so it first removes the rows added last time and then inflates one row
   * per stored area.
   */
  private void loadAreas() {
    // Setup the navigation drawer.
    Navigation.setupNavigationDrawer(this, Navigation.ScreenType.DOWNLOADED_AREAS);

    final ViewGroup listContainer = (ViewGroup) findViewById(R.id.list_view);
    final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    List<Thumbnail> areas = areaDao.getAll();
    // Walks backward so that removeViewAt doesn't shift the indexes still to be visited. Only
    // children tagged with a Thumbnail, the area rows added below, are removed; other children
    // such as the empty-list message stay.
    for (int i = listContainer.getChildCount() - 1; i >= 0; i--) {
      if (listContainer.getChildAt(i).getTag() instanceof Thumbnail) {
        listContainer.removeViewAt(i);
      }
    }
    captionViews.clear();

    // With no areas, the no-maps message keeps whatever visibility it already has.
    if (!areas.isEmpty()) {
      final TextView noMapsView = (TextView) findViewById(R.id.no_maps_downloaded);
      noMapsView.setVisibility(View.GONE);

      for (final Thumbnail area : areas) {
        View view = layoutInflater.inflate(R.layout.downloaded_area_item, null);
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        final DownloadedAreasActivity activity = this;

        Bitmap bm = area.getThumbBitmap();
        // A row without a stored thumbnail keeps the layout's default background.
        if (bm != null) {
          thumb.setBackground(new BitmapDrawable(getResources(), bm));
        }

        thumb.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (AppLog.debugEnabled) {
              AppLog.logDebug(LOG_TAG, "Bringing user to area " + area);
            }

            // Set the map view to show the whole area.
            double centerLat = (area.getNeLat() + area.getSwLat()) / 2.0;
            double centerLong = (area.getNeLong() + area.getSwLong()) / 2.0;
            double spanLat = area.getNeLat() - area.getSwLat();
            double spanLong = area.getNeLong() - area.getSwLong();

            // The center is the midpoint of the corners and the span their difference; for example
            // NE (10, 20) and SW (6, 14) give center (8, 17) and a span of 4 by 6 degrees. The new
            // params object is not kept, so any effect comes from its constructor, which runs
            // before the map opens in SEARCH_BASED_ON_LAST_MAP mode.
            new HotSpotSearchParams(activity,
              centerLat, centerLong, spanLat, spanLong, 0,
              HotSpotSearchParams.SearchAreaType.NEAR_AREA, false);
            Navigation.openNetworksMap(activity, AbstractNetworksListActivity.SearchMode.SEARCH_BASED_ON_LAST_MAP);
            DownloadedAreasActivity.this.finish();  // TODO Does this clear and return to welcome activity?
          }
        });

        TextView name = (TextView) view.findViewById(R.id.areaname);
        final String areaName = area.getName();
        name.setText(areaName);

        TextView caption = (TextView) view.findViewById(R.id.caption);
        String size = ByteFormat.formatBytes(area.getSize(), true);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String dateString = df.format(new Date());

        // A negative percent shows the failed text, 0 to 99 fills the in-progress template with
        // the number, and 100 or more shows the completed text with date and size; for example 42
        // fills the in-progress template with "42".
        int percent = area.getPercentDownloaded();
        String captionText;
        if (percent < 0) {
          captionText = getString(R.string.download_area_caption_text_failed);
        } else if (percent < 100) {
          captionText = String.format(this.getString(R.string.download_area_caption_text_in_progress), "" + percent);
        } else {
          captionText = String.format(this.getString(R.string.download_area_caption_text), dateString, size);
        }
        caption.setText(captionText);

        View deleteIcon = view.findViewById(R.id.deleteicon);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (AppLog.debugEnabled) {
              AppLog.logDebug(LOG_TAG, "Pressed button to delete " + areaName);
            }

            // Ask user if sure he wants to remove area.
            String messageTemplate = getString(R.string.download_area_delete_message);
            String message = String.format(messageTemplate, areaName);

            (new YesNoDialog(
              DownloadedAreasActivity.this,
              activity.getString(R.string.download_area_delete_title),
              message,
              false,
              activity.getString(R.string.yes),
              activity.getString(R.string.no)) {

              @Override
              public void onYes() {
                if (AppLog.debugEnabled) {
                  AppLog.logDebug(LOG_TAG, "Delete confirmed by user");
                }
                // deleteArea removes the area's data and record and returns how many areas are
                // left. The row is then removed from the list, and the empty message comes back
                // when none remain.
                int remaining = deleteArea(activity, areaName);

                listContainer.removeView(view);
                if (remaining <= 0) {
                  noMapsView.setVisibility(View.VISIBLE);
                }
              }
            }).show();

          }
        });

        // The Thumbnail tag marks this view as an area row, so the next loadAreas removes it
        // before rebuilding.
        view.setTag(area);
        listContainer.addView(view);
        // Keyed by job id so that progress broadcasts can find this caption; two rows with the
        // same job id share one entry, and the later row wins.
        captionViews.put(area.getJobId(), caption);
      }
    }
  }

  /**
   * Deletes the named area and returns the number of areas remaining afterwards. If no area has
   * that name, nothing is deleted and the current count is returned. It is static and takes a
   * Context, so it can be called without this activity.
   */
  public static int deleteArea(Context context, final String areaName) {
    DownloadedAreaDao areaDao = new DownloadedAreaDao(context);
    int remaining;
    final Thumbnail area = areaDao.getByName(areaName);
    if (area != null) {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(LOG_TAG, "Deleting area: " + area);
      }

      int jobId = area.getJobId();
      // A non-negative job id is treated as a scheduled download, and that job is cancelled before
      // its data is removed.
      if (jobId >= 0) {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(LOG_TAG, "Download in progress, cancelling job " + jobId);
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(jobId);
      }

      // Delete tiles and clusters/details that aren't in other areas
      BoundingBox areaBox = new BoundingBox(area.getNeLat(), area.getNeLong(), area.getSwLat(), area.getSwLong());
      // toDelete starts as the whole area's box. Each other area is subtracted from every piece
      // left so far, so in the end only the parts covered by no other area remain.
      List<BoundingBox> toDelete = new ArrayList<>();
      List<Thumbnail> areas = areaDao.getAll();
      try {
        toDelete.add(areaBox);
        for (Thumbnail other : areas) {
          if (other.getName().equals(areaName)) {
            continue;  // ignore
          }
          BoundingBox keepBox = new BoundingBox(other.getNeLat(), other.getNeLong(), other.getSwLat(), other.getSwLong());
          // Each other area is subtracted from the pieces left by the previous ones.
          List<BoundingBox> pieces = new ArrayList<>();
          for (BoundingBox piece : toDelete) {
            try {
              pieces.addAll(BoundingBoxSplitter.subtractBox(piece, keepBox));
            } catch (BoundsMismatchException bme) {
              if (AppLog.debugEnabled) {
                AppLog.logDebug(LOG_TAG, "This area is enclosed by another downloaded area - not deleting its hotspots");
              }
            }
          }
          // Once every piece has been dropped the list stays empty, and later areas and
          // deleteSubAreas have nothing left to process.
          toDelete = pieces;
        }
        deleteSubAreas(context, toDelete);
      } catch (SplitCaseException npe) {
        // shouldn't happen
        if (AppLog.errorEnabled) {
          // A SplitCaseException skips deleteSubAreas entirely, but the area record is still
          // deleted below.
          AppLog.logError(LOG_TAG, "Logic Exception", npe);
        }
      }

      areaDao.deleteByName(areaName);
      remaining = areaDao.countAreas().intValue();

      // When the last area is gone, every hotspot detail is purged, including any that lie outside
      // the deleted boxes.
      if (areaDao.countAreas().longValue() == 0L) {
        // If no more areas downloaded, get rid of anything left over.
        HotspotDetailsDao detailsDao = new HotspotDetailsDao(context);
        detailsDao.deleteAll();

        if (AppLog.debugEnabled) {
          AppLog.logDebug(LOG_TAG, "HS COUNT: After purge, details in DB: " + detailsDao.countEntries());
        }
      }
    } else {
      remaining = areaDao.countAreas().intValue();
    }
    return remaining;
  }

  /**
   * Given a list of bounding boxes, delete tiles in those boxes and cluster info.
   */
  private static void deleteSubAreas(final Context context, final List<BoundingBox> subAreas) {
    // A MapView built from the context backs the CacheManager. For each box, a cleaning task
    // removes cached tiles from HotspotMapController.minZoom to maxZoom; then hotspot details in
    // the box and the cluster boxes found for its geohash are deleted.
    MapView mapView = new MapView(context);
    final CacheManager cacheManager;
    final ClusterEntryDao clusterEntryDao;
    final HotspotDetailsDao detailsDao;
    final ClusterBoxDao clusterBoxDao;

    cacheManager = new CacheManager(mapView);
    clusterEntryDao = new ClusterEntryDao(context);
    detailsDao = new HotspotDetailsDao(context);
    clusterBoxDao = new ClusterBoxDao(context);

    for (BoundingBox subArea : subAreas) {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(LOG_TAG, "Deleting tiles and hotspot details of area " + subArea);
      }

      // The task is started with execute, and its callbacks only log, so the database deletions
      // below do not wait for the tile cleanup to finish.
      CacheManager.CacheManagerTask cmt = new CacheManager.CacheManagerTask(cacheManager, cacheManager.getCleaningAction(),
        subArea,
        HotspotMapController.minZoom, HotspotMapController.maxZoom);
      cmt.addCallback(new CacheManager.CacheManagerCallback() {
        @Override
        public void onTaskComplete() {
          if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "deleteSubAreas:onTaskComplete");
          }
        }

        @Override
        public void updateProgress(int progress, int currentZoomLevel, int zoomMin, int zoomMax) {
          if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "deleteSubAreas:updateProgress");
          }
        }

        @Override
        public void downloadStarted() {
          if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "deleteSubAreas:downloadStarted");
          }
        }

        @Override
        public void onTaskFailed(int errors) {
          if (AppLog.debugEnabled) {
            AppLog.logDebug(LOG_TAG, "deleteSubAreas:onTaskFailed: " + errors);
          }
        }

        @Override
        public void setPossibleTilesInArea(int total) {

        }
      });
      cmt.execute();

      if (AppLog.debugEnabled) {
        AppLog.logDebug(LOG_TAG, "HS COUNT: Before delete: Clusters in DB: " + clusterEntryDao.countRows() + ", details: " +
          detailsDao.countEntries());
      }

      // The corners are passed in north, east, south, west order, the same corner order the
      // BoundingBox constructor takes in deleteArea.
      detailsDao.deleteInBox(subArea.getLatNorth(), subArea.getLonEast(), subArea.getLatSouth(),
        subArea.getLonWest());

      if (AppLog.debugEnabled) {
        AppLog.logDebug(LOG_TAG, "HS COUNT: After delete: Clusters in DB: " + clusterEntryDao.countRows() + ", details: " +
          detailsDao.countEntries());
      }

      // Delete cluster box
      List<GeohashEntry> parents = GeoClusters.findSharedDescendants(context,
        GeoHash.encodeBox(new BoundingBox2(subArea.getLatSouth(), subArea.getLatNorth(), subArea.getLonWest(), subArea.getLonEast())));
      // The box is rebuilt as a BoundingBox2 taking south, north, west, east, then encoded as a
      // geohash; each entry that findSharedDescendants returns for it is removed through
      // ClusterBoxDao.
      for (GeohashEntry g : parents) {
        clusterBoxDao.delete(g);
      }
    }

  }

  @Override
  protected void onResume() {
    if (AppLog.debugEnabled) {
      AppLog.logDebug(LOG_TAG, "onResume()");
    }
    areaDao = new DownloadedAreaDao(this);

    loadAreas();

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS");
    // Registered after loadAreas so that captionViews is filled before broadcasts are handled.
    // Because it is unregistered in onPause, captions only update while this screen is resumed.
    LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
    super.onResume();
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
    super.onPause();
  }

  /**
   * Finds the caption for the broadcast's job id. A non-negative percent shows the in-progress
   * text with the number, and a negative one shows the failed text.
   */
  private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS")) {
        // Bundle.getInt returns 0 when the key is absent. The value is boxed to Integer to match
        // the captionViews key type.
        Integer jobId = intent.getExtras().getInt("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS_JOB_ID_KEY");
        int percent = intent.getExtras().getInt("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS_PERCENT_KEY");

        TextView textView = captionViews.get(jobId);
        if (percent >= 0) {
          textView.setText(String.format(DownloadedAreasActivity.this.getString(R.string.download_area_caption_text_in_progress),
            "" + percent));
        } else {
          textView.setText(DownloadedAreasActivity.this.getString(R.string.download_area_caption_text_failed));
        }
      }
    }
  };
}
