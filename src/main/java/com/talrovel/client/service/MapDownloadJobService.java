/*
 * Downloads the map tiles of a rectangular area through osmdroid's CacheManager as a scheduled
 * job, and after the tiles are done it fetches the hotspot data for the same area. Progress goes
 * three ways: into the area's stored record, looked up by area name; into a local broadcast keyed
 * by job id; and into the job result. Percentages run from 0 at start through tile progress to 100
 * after the hotspot step, and -1 marks a failed tile download. The areaName field links onStartJob
 * to onStopJob, which reads the stored percentage to decide whether the job must be rescheduled.
 */
package com.talrovel.client.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.b.reports.BoundingBox2;
import com.talrovel.accuroam.core.dao.ClusterEntryDao;
import com.talrovel.accuroam.core.dao.DownloadedAreaDao;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.HotspotDao;
import com.talrovel.accuroam.core.dao.HotspotDetailsDao;
import com.talrovel.accuroam.core.dao.entity.Thumbnail;
import com.talrovel.accuroam.core.support.AppLog;
import com.br.vivo.travelwifi.R;

import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * {@link android.app.job.JobService} that downloads the map tiles and hotspot data of an area
 * and reports the progress by local broadcast.
 */
@TargetApi(21)
public class MapDownloadJobService extends JobService {

    protected final String logTag = AccuRoamPreferences.getTag(this.getClass());

    /**
     * Kept so onStopJob can call cancelAllJobs on it; it stays null until a job has started.
     */
    CacheManager cacheManager = null;
    /**
     * Last percentage stored and broadcast; updateProgress skips repeats of it, so each percent
     * value causes one database write and one broadcast.
     */
    int lastPercent = 0;
    /**
     * Name used to find the area's stored record; empty until onStartJob reads it from the job
     * extras.
     */
    String areaName = "";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: after killing the process, the system does not recreate the service
        // for a start made through startService.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        // A 0 broadcast first lets listeners show the download as begun before any tile arrives.
        broadcastProgress(params.getJobId(), 0);

        // osmdroid's BoundingBox takes north, east, south and west in that order, matching the
        // four extras read here.
        BoundingBox boundingBox = new BoundingBox(params.getExtras().getDouble("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LAT_NORTH_INTENT_KEY"),
                params.getExtras().getDouble("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LONG_EAST_INTENT_KEY"),
                params.getExtras().getDouble("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LAT_SOUTH_INTENT_KEY"),
                params.getExtras().getDouble("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_LONG_WEST_INTENT_KEY")
        );

        int minZoom = params.getExtras().getInt("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_MIN_ZOOM_INTENT_KEY");
        int maxZoom = params.getExtras().getInt("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_MAX_ZOOM_INTENT_KEY");
        int iconIndex = params.getExtras().getInt("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_SCALE_INTENT_KEY");
        areaName = params.getExtras().getString("com.talrovel.client.common.MAP_DOWNLOAD_JOB_SERVICE_AREA_NAME_INTENT_KEY");

        // The third int, read from the scale extra, fills the tile pixel size slot of
        // XYTileSource; tiles are PNG files fetched from the URL configured in resources.
        XYTileSource knownTemplate = new XYTileSource("Accuris", minZoom, maxZoom, iconIndex, ".png",
                new String[]{getString(R.string.config_mapview_osm_tiles_url)});
        // A MapView that is never shown, created only to carry the tile source for CacheManager.
        MapView mapView = new MapView(this);
        mapView.setTileSource(knownTemplate);
        cacheManager = new CacheManager(mapView);

        final Context context = getApplicationContext();

        // The predicted tile count is raised by a fifth, so percentages are taken against more
        // tiles than osmdroid predicts; for example, 500 possible tiles give 600.
        int totalTiles = (int) (cacheManager.possibleTilesInArea(boundingBox, minZoom, maxZoom) * 1.2);

        cacheManager.downloadAreaAsyncNoUI(this, boundingBox, minZoom, maxZoom, new CacheManager.CacheManagerCallback() {

                    @Override
                    public void setPossibleTilesInArea(int total) {
                        if (AppLog.debugEnabled)
                            AppLog.logDebug(logTag, "setPossibleTilesInArea with " + total);
                    }

                    @Override
                    public void onTaskFailed(int errors) {
                        if (AppLog.debugEnabled)
                            AppLog.logDebug(logTag, "Download complete with " + errors + " errors");
                        DownloadedAreaDao downloadedAreaDao = new DownloadedAreaDao(context);
                        Thumbnail thumbnail = downloadedAreaDao.getByName(areaName);
                        if (thumbnail != null) {
                            thumbnail.setPercentDownloaded(-1);
                            downloadedAreaDao.update(thumbnail);
                        }
                        // On failure the record and broadcast get -1, and jobFinished is called
                        // with true, which asks the scheduler to run the job again.
                        broadcastProgress(params.getJobId(), -1);
                        jobFinished(params, true);
                    }

                    @Override
                    public void updateProgress(final int progress, final int currentZoomLevel, final int zoomMin, final int zoomMax) {
                        if (AppLog.debugEnabled)
                            AppLog.logDebug(logTag, "Update with " + progress + " out of " + totalTiles + " tiles.");
                        // Integer percent of the raised total, clamped to 0..100; with 600 total,
                        // progress 300 gives 50 and progress 650 gives 108, which is stored as
                        // 100.
                        int percent = progress * 100 / totalTiles;
                        if (percent < 0) {
                            percent = 0;
                        }
                        if (percent > 100) {
                            percent = 100;
                        }
                        if (percent != lastPercent) {
                            DownloadedAreaDao downloadedAreaDao = new DownloadedAreaDao(context);
                            Thumbnail thumbnail = downloadedAreaDao.getByName(areaName);
                            if (thumbnail != null) {
                                thumbnail.setPercentDownloaded(percent);

                                downloadedAreaDao.update(thumbnail);
                            }
                            broadcastProgress(params.getJobId(), percent);
                            lastPercent = percent;
                        }
                    }

                    @Override
                    public void onTaskComplete() {
                        if (AppLog.debugEnabled)
                            AppLog.logDebug(logTag, "Tile download complete!");
                        // BoundingBox2 takes south, north, west and east, an order different from
                        // osmdroid's box.
                        final BoundingBox2 boundingBox2 = new BoundingBox2(boundingBox.getLatSouth(),
                                boundingBox.getLatNorth(), boundingBox.getLonWest(), boundingBox.getLonEast());

                        // The hotspot step runs in doInBackground off the calling thread, and
                        // onPostExecute then runs on the main thread once that step has returned.
                        class DownloadBoxesTask extends AsyncTask<Void, Void, Void> {

                            @Override
                            protected Void doInBackground(Void... params) {
                                if (AppLog.debugEnabled)
                                    AppLog.logDebug(logTag, "Now download needed boxes");
                                // Row counts are gathered only when debug logging is on, so normal
                                // runs skip these queries.
                                if (AppLog.debugEnabled) {
                                    HotspotDao hotspotDao = new HotspotDao(context);
                                    ClusterEntryDao clusterDao = new ClusterEntryDao(context);
                                    HotspotDetailsDao detailsDao = new HotspotDetailsDao(context);
                                    AppLog.logDebug(logTag, "HS COUNT: Before download: Hotspots in DB: " + hotspotDao.countEntries() + ", clusters in DB: " + clusterDao.countRows() + ", details: " + detailsDao.countEntries());
                                }
                                GeoClusters.getGeohashesForArea(context, this, boundingBox2, true, false, false);
                                if (AppLog.debugEnabled) {
                                    HotspotDao hotspotDao = new HotspotDao(context);
                                    ClusterEntryDao clusterDao = new ClusterEntryDao(context);
                                    HotspotDetailsDao detailsDao = new HotspotDetailsDao(context);
                                    AppLog.logDebug(logTag, "HS COUNT: After download: Hotspots in DB: " + hotspotDao.countEntries() + ", clusters in DB: " + clusterDao.countRows() + ", details: " + detailsDao.countEntries());
                                }
                                return null;

                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                if (AppLog.debugEnabled)
                                    AppLog.logDebug(logTag, "Box download complete!");
                                // jobFinished with false ends the job without rescheduling once
                                // both the tile and the hotspot steps are done.
                                broadcastProgress(params.getJobId(), 100);
                                jobFinished(params, false);
                                DownloadedAreaDao downloadedAreaDao = new DownloadedAreaDao(context);
                                Thumbnail thumbnail = downloadedAreaDao.getByName(areaName);
                                if (thumbnail != null) {
                                    thumbnail.setPercentDownloaded(100);
                                    thumbnail.setJobId(-1);
                                    if (AppLog.debugEnabled)
                                        AppLog.logDebug(logTag, "Updating downloaded area: " + thumbnail);
                                    // The record is marked complete, at 100% with job id -1, so a
                                    // later onStopJob does not reschedule.
                                    downloadedAreaDao.markComplete(thumbnail);
                                }
                            }
                        }

                        DownloadBoxesTask task = new DownloadBoxesTask();

                        task.execute((Void[]) null);
                    }

                    @Override
                    public void downloadStarted() {
                        if (AppLog.debugEnabled)
                            AppLog.logDebug(logTag, "Download started, and need " + totalTiles + " tiles");
                    }
                }
        );
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStartJob: " + params.getJobId());
        return true; // in progress, so keep alive
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Called when the scheduler stops the job early; the stored percentage decides the return
        // value, which tells the scheduler whether to run the job again.
        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "onStopJob: " + jobParameters.getJobId());
        DownloadedAreaDao areaDao = new DownloadedAreaDao(this);
        Thumbnail thumbnail = areaDao.getByName(areaName);

        // Without a stored record for the area there is nothing to resume, so the job is not
        // rescheduled.
        if (null == thumbnail) {
            return false;
        }

        int percent = thumbnail.getPercentDownloaded();
        // A record at 100 or more is complete, so any remaining tile work is cancelled and the job
        // is dropped.
        if (percent >= 100) {
            broadcastProgress(jobParameters.getJobId(), 100);
            if (cacheManager != null) {
                cacheManager.cancelAllJobs();
            }
            return false; // finished, no need to reschedule
        }

        // Any lower value, including the -1 left by a failed download, asks for a reschedule.
        if (AppLog.debugEnabled)
            AppLog.logDebug(logTag, "onStopJob: Job stopped by we were only at this percent:" + percent);
        return true; // not finished, reschedule
    }

    /**
     * Sends the job id and percent through LocalBroadcastManager, so only receivers in this app's
     * process get it; the percent is 0 at start, the clamped tile percentage during the download,
     * 100 at the end, or -1 on failure.
     */
    private void broadcastProgress(int jobId, int percent) {
        Intent intent = new Intent();
        intent.setAction("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS");
        intent.putExtra("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS_JOB_ID_KEY", jobId);
        intent.putExtra("com.talrovel.client.common.BROADCAST_DOWNLOAD_PROGRESS_PERCENT_KEY", percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
