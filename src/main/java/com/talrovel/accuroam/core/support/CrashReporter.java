/*
 * Adjusts ACRA crash reporting after start-up: it sends pending reports, changes the upload URL,
 * switches reporting on or off and chooses which report fields are collected. Every public method
 * first reads the "acra_was_initialised" preference. When that flag is false, the method logs a
 * warning and leaves ACRA untouched, so these calls do nothing until that flag has been set.
 * Changes are made by editing the ACRA.getConfig() object and passing it back to ACRA.init. Any
 * exception is caught and printed, so callers never see a failure.
 */
package com.talrovel.accuroam.core.support;

import android.app.Application;
import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConstants;
import org.acra.ReportField;

/**
 * Class for interaction with ACRA library
 */
public class CrashReporter {
    private static final String logTag = AccuRoamPreferences.getTag(CrashReporter.class);

    /**
     * Selects the report contents in applyReportContent through ConfigFlags.getReportType();
     * getCode exposes a fixed integer per mode: 0, 1 and 2.
     */
    public enum ReportMode {
        STACK_TRACE_ONLY_ACRA_REPORT(0),
        DEFAULT_ACRA_REPORT_NO_LOGCAT(1),
        DEFAULT_ACRA_REPORT(2);

        private final int code;

        ReportMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Field set for DEFAULT_ACRA_REPORT_NO_LOGCAT: device, memory, settings and user details, with
     * no LOGCAT entry in the list.
     */
    private static final ReportField fullReportFields[] = {ReportField.REPORT_ID,
            ReportField.APP_VERSION_CODE,
            ReportField.APP_VERSION_NAME,
            ReportField.PACKAGE_NAME,
            ReportField.FILE_PATH,
            ReportField.PHONE_MODEL,
            ReportField.BRAND,
            ReportField.PRODUCT,
            ReportField.ANDROID_VERSION,
            ReportField.BUILD,
            ReportField.TOTAL_MEM_SIZE,
            ReportField.AVAILABLE_MEM_SIZE,
            ReportField.CUSTOM_DATA,
            ReportField.IS_SILENT,
            ReportField.STACK_TRACE,
            ReportField.INITIAL_CONFIGURATION,
            ReportField.CRASH_CONFIGURATION,
            ReportField.DISPLAY,
            ReportField.USER_COMMENT,
            ReportField.USER_EMAIL,
            ReportField.USER_APP_START_DATE,
            ReportField.USER_CRASH_DATE,
            ReportField.DUMPSYS_MEMINFO,
            ReportField.INSTALLATION_ID,
            ReportField.DEVICE_FEATURES,
            ReportField.ENVIRONMENT,
            ReportField.SHARED_PREFERENCES,
            ReportField.SETTINGS_SYSTEM,
            ReportField.SETTINGS_SECURE,
            ReportField.SETTINGS_GLOBAL
    };

    /* minimal report */
    private static final ReportField stackTraceReportFields[] = {ReportField.APP_VERSION_CODE,
            ReportField.ANDROID_VERSION,
            ReportField.PHONE_MODEL,
            ReportField.CUSTOM_DATA,
            ReportField.STACK_TRACE};

    public static void checkReportsOnStart(Context context) {
        try {
            // Pending reports are handed to ACRA only once the initialised flag is set; otherwise
            // the method returns after the warning.
            boolean acraInitialised = AccuRoamPreferences.getBoolean(context, "acra_was_initialised");
            if (!acraInitialised) {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra not initialised, cant send crash logs");
                return;
            }
            ACRA.getErrorReporter().checkReportsOnApplicationStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateReportUrl(Context ctx, Application app, String url) {
        try {
            // The URL is saved before the initialised check, so it is kept in preferences even
            // when ACRA cannot be updated yet.
            AccuRoamPreferences.setString(ctx, "crash_reports_url", url);

            boolean acraInitialised = AccuRoamPreferences.getBoolean(ctx, "acra_was_initialised");
            if (!acraInitialised) {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra not initialised, URL not updated");
                return;
            }

            if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra URL updated to " + url);
            ACRAConfiguration config = ACRA.getConfig();
            // Edits the live configuration in place, then passes it to ACRA.init again.
            config.setFormUri(url);
            ACRA.init(app, config);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyEnabledState(Context ctx, Application app) {
        try {
            boolean acraInitialised = AccuRoamPreferences.getBoolean(ctx, "acra_was_initialised");
            if (!acraInitialised) {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra not initialised, No bitmask updates applied");
                return;
            }

            // ConfigFlags.enableAcra() is read twice: once for the log line and once for
            // setEnabled.
            if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra enabled " + ConfigFlags.enableAcra());
            ACRA.getErrorReporter().setEnabled(ConfigFlags.enableAcra());

            // Report content is applied again each time the enabled state is applied, even when
            // reporting is being turned off.
            applyReportContent(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyReportContent(Application app) {
        try {
            ACRAConfiguration config = ACRA.getConfig();
            // Maps mode to fields: NO_LOGCAT gives fullReportFields, STACK_TRACE_ONLY gives the
            // five stackTraceReportFields, and any other value, including DEFAULT_ACRA_REPORT or
            // null, gives ACRA's default field list.
            ReportMode reportType = ConfigFlags.getReportType();

            if (reportType == ReportMode.DEFAULT_ACRA_REPORT_NO_LOGCAT) {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra set report to DEFAULT_ACRA_REPORT_NO_LOGCAT");
                config.setCustomReportContent(fullReportFields);

            } else if (reportType == ReportMode.STACK_TRACE_ONLY_ACRA_REPORT) {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra set report to STACK_TRACE_ONLY_ACRA_REPORT");
                config.setCustomReportContent(stackTraceReportFields);

            } else {
                if (AppLog.warnEnabled) AppLog.logWarn(logTag, "Acra set report to DEFAULT_REPORT_FIELDS");
                config.setCustomReportContent(ACRAConstants.DEFAULT_REPORT_FIELDS);
            }

            // Passes the edited configuration back to ACRA.init, the same way updateReportUrl
            // does.
            ACRA.init(app, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
