package com.talrovel.client;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AnalyticsApi;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.accuroam.core.support.CrashReporter;
import com.talrovel.accuroam.core.support.IPassSmartConnectManager;
import com.talrovel.accuroam.core.support.WifiBroadcastMonitor;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.vpn.ConnectionController;
import com.talrovel.client.common.AppResources;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;

/**
 * The Client Application.
 */
@ReportsCrashes(formUri = "") // ACRA is initialised in setupAcra() by calling ACRA.init(this);
public class AccuROAMApp extends Application {

    // Logging
    private static final String logTag = AccuRoamPreferences.getTag(AccuROAMApp.class);

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        // Retain Application Context.
        appContext = getApplicationContext();
        AccuRoamPreferences.setContext(appContext);

        // Enable StrictMode if configured.
        if (appContext.getResources().getInteger(AppResources.Integer.strict_mode) == 1) {
            // Only a strict_mode value of exactly 1 turns this on. The VM policy's penaltyDeath
            // kills the process on any leaked SQLite or closeable object.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                    .detectNetwork().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
        }

        // StrictMode is set before this so that disk and network access during the rest of
        // start-up is checked too.
        super.onCreate();

        // Set before the tasks start so that their debug logging follows the configured level.
        FeatureFlags.initLogging(appContext); // Set log level as soon as we can...

        // Setup ACRA (Automatic Crash Reporting Library) asynchronously.
        new AcraInitTask().execute((Void) null);

        // setup core services synchronously.
        initCoreServices();
    }

    // Setup/start core services (synchronously).
    private void initCoreServices() {
        (new WifiBroadcastMonitor(appContext)).start();
    }

    // Initialise the SDK.
    public static void initSdk(Context appContext){
        IPassSmartConnectManager.initialize2(appContext, new ConnectionController.ConnectionCallback() { });
    }

    /**
     * Handles asynchronous initialising of ACRA.
     */
    private class AcraInitTask extends AsyncTask<Void, Void, Long> {

        /**
         * Runs off the main thread in this order: ACRA, feature flags, SDK, analytics. A failure
         * in setupAcra is caught so the later steps still run.
         */
        protected Long doInBackground(Void... voidObject) {
            // Initialise ACRA, if enabled.
            if (ConfigFlags.initAcra()) {
                try {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(logTag, "ACRA init");
                    }

                    setupAcra();

                    // Written in both branches so that a value left from an earlier run is always
                    // replaced.
                    AccuRoamPreferences.setBoolean(appContext, "acra_was_initialised", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(logTag, "ACRA not init");
                }

                AccuRoamPreferences.setBoolean(appContext, "acra_was_initialised", false);

            }

            // Initialise any stored preferences for feature flags.
            FeatureFlags.initialise(appContext);

            // Initialise SDK.
            AccuROAMApp.initSdk(appContext);

            // Started last, so the analytics refresh begins only after feature flags and the SDK
            // are initialised.
            new AnalyticsInitTask().execute((Void) null);

            return null;

        }

    }
    
    /**
     * The report URL comes from the "crash_reports_url" preference, or from the resource string
     * when none is stored.
     */
    private void setupAcra() {
        // Must come before getErrorReporter() and applyEnabledState, which rely on ACRA being
        // initialised.
        ACRA.init(this);
        CrashReporter.applyEnabledState(appContext, this);

        // Create new sender which doesn't send over mobile data.
        // Get the URL from settings.
        MobileAwareReportSender sender = new MobileAwareReportSender(HttpSender.Method.POST, HttpSender.Type.FORM, AccuRoamPreferences.getString(appContext, "crash_reports_url", getString(com.talrovel.client.common.AppResources.Strings.crash_reports_url)), null);

        // Register the sender.
        ACRA.getErrorReporter().setReportSender(sender);
    }


    private class MobileAwareReportSender extends HttpSender {
        public MobileAwareReportSender(HttpSender.Method method, HttpSender.Type type, String formUri, Map<ReportField, String> mapping) {
            super(method, type, formUri, mapping);
        }

        @Override
        public void send(Context context, CrashReportData errorContent) {
            try {
                // When the device is online over mobile data, this call drops the report without
                // posting it.
                if (WifiUtils.isMobileOnline(context)) {
                    // On mobile data, don't send the crash report.
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(logTag, "Not sending acra crash report over Mobile data");
                    }
                } else {

                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(logTag, "Send crash report");
                    }

                    try {
                        // Send failures are logged here, and the outer catch covers a failing
                        // network check, so send() never throws.
                        super.send(context, errorContent);
                    } catch (Exception ex) {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(logTag, "Exception trying to send logs", ex);
                        }
                    }
                }
            } catch (Exception ex) {
                // Just in case check fails.
                AppLog.logError(logTag, "Would have crashed sending crash report!", ex);
            }
        }
    }


    private class AnalyticsInitTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... voidObject) {

            try {
                AnalyticsApi analyticsApi = new AnalyticsApi(appContext);
                analyticsApi.refreshConfiguration(true);
            } catch (Exception ex) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(logTag, "Exception in InitAnalyticsAsyncTask.doInBackground", ex);
                }
            }

            return null;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }
}
