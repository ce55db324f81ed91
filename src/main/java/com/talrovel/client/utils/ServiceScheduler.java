/*
 * Schedules three repeating background tasks (Wi-Fi profile management, WISPr keepalive and call
 * home) and replaces any earlier schedule for the same task. Each start method builds a
 * PendingIntent for a wakeful service below Android O or a foreground service from O on. It then
 * cancels the matching JobScheduler job and AlarmManager alarm before scheduling again, so calling
 * it twice leaves one schedule, not two. From Lollipop on, Wi-Fi profiles use a job when the
 * period is at least 900 s and call home always uses a job; everything else uses an inexact
 * repeating alarm. Periods are in seconds except for call home, which works in milliseconds until
 * it reaches an alarm.
 */
package com.talrovel.client.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.NotificationHelper;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.service.WifiProfilesManagingWakefulService;
import com.talrovel.accuroam.core.service.WisprKeepaliveWakefulService;
import com.talrovel.client.activities.SettingsActivity;
import com.talrovel.client.service.CallHomeForegroundService;
import com.talrovel.client.service.CallHomeJobService;
import com.talrovel.client.service.WifiProfilesForegroundService;
import com.talrovel.client.service.WifiProfilesJobService;
import com.talrovel.client.service.WisprKeepaliveForegroundService;
import com.br.vivo.travelwifi.R;

public class ServiceScheduler {

    private static final String logTag = AccuRoamPreferences.getTag(ServiceScheduler.class);

    /**
     * Reads the stored frequency level (default 2), maps it to seconds and reschedules; a period
     * of 0 only cancels, leaving nothing scheduled.
     */
    public static void startWifiProfilesManagingPeriodic(Context context) {
        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "startWifiProfilesManagingServicePeriodic"); }

        PendingIntent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent svcIntent = new Intent(context, WifiProfilesManagingWakefulService.class);
            intent = getServicePendingIntent(context, svcIntent);
        } else {
            Intent svcIntent = new Intent(context, WifiProfilesForegroundService.class);
            intent = getForegroundServicePendingIntent(context, svcIntent);
        }

        // Cancelling job 1 first means a period that drops below 900 s, and so moves to an alarm,
        // does not leave the old job running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { cancelWifiProfilesJob(context); }

        // The PendingIntent equals the one used for any earlier alarm (same component, request
        // code 0), so this removes that alarm before a job or a new alarm takes over.
        cancelAlarm(context, intent);

        int backgroundProfilesFreqLevel = AccuRoamPreferences.getInt(context, "backgroundProfilesFrequencyLevel", 2);
        long period = convertProfilesLevelToPeriod(context, backgroundProfilesFreqLevel);
        if (period != 0) {
            // 900 s is 15 minutes; shorter periods, e.g. 300 s, go to the alarm path instead of a
            // job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && period >= 900) {
                scheduleWifiProfilesJob(context, period);
            } else {
                scheduleRepeatingAlarm(context, period, intent);
            }
        }
    }

    /**
     * Unlike the other tasks, keepalive always uses an alarm, so only the alarm needs cancelling
     * here.
     */
    public static void startWisprKeepalivePeriodic(Context context) {
        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "startWisprKeepaliveServicePeriodic"); }

        PendingIntent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent svcIntent = new Intent(context, WisprKeepaliveWakefulService.class);
            intent = getServicePendingIntent(context, svcIntent);
        } else {
            Intent svcIntent = new Intent(context, WisprKeepaliveForegroundService.class);
            intent = getForegroundServicePendingIntent(context, svcIntent);
        }

        cancelAlarm(context, intent);

        int backgroundKeepaliveFreqLevel = AccuRoamPreferences.getInt(context, "backgroundKeepaliveFrequencyLevel", 2);
        long period = convertKeepaliveLevelToPeriod(context, backgroundKeepaliveFreqLevel);

        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Starting WISPr keepalive, period is " + period + " secs"); }
        if (period != 0) {
            scheduleRepeatingAlarm(context, period, intent);
        }
    }

    /**
     * Converts the configured day count to milliseconds, falling back to 2 days if the lookup
     * throws: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. Schedule ID 2 is shared with
     * cancelCallHomeJob.
     */
    public static void scheduleCallHomeRepeat(Context context) {

        long period;
        long callHomeSessionTimerDays;
        try {
            callHomeSessionTimerDays = AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_CALL_HOME_OUTSIDE_SESSION_TIMER_DAYS);
        } catch (Exception e) {
            callHomeSessionTimerDays = 2;
        }
        period = callHomeSessionTimerDays * 24L * 60L * 60L * 1000L;

        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "Setting call home to repeat every " + period + " secs"); }

        startCallHomePeriodic(context, period, 2);
    }

    /**
     * Cancels only JobScheduler job 2, the ID scheduleCallHomeRepeat uses.
     */
    public static void cancelCallHomeJob(Context context) {
        cancelJob(context, 2);
    }

    /**
     * period is in milliseconds and scheduleID is the JobScheduler job ID; period 0 cancels
     * without rescheduling.
     */
    private static void startCallHomePeriodic(final Context context, long period, int scheduleID) {
        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "startCallHomeServicePeriodic"); }

        PendingIntent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Handler notifyMessengerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // arg2 holds outcome bit flags; FLAG_ACCOUNT_CHANGED is tested first, so when
                    // both flags are set the notification is cleared, not raised.
                    int outcome = msg.arg2;

                    if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "callhome gave us " + outcome); }

                    if ((outcome & CallHome.FLAG_ACCOUNT_CHANGED) != 0) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(logTag, "Need to clear notification of account disabled");
                        }
                        NotificationHelper.clearAccountDisabled(context);
                    } else if ((outcome & CallHome.FLAG_ACCOUNT_UPDATE) != 0) {
                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(logTag, "Need to raise notification of account disabled");
                        }
                        NotificationHelper.notifyAccountDisabled(context, SettingsActivity.buildSettingsNotification(context));
                    }
                }
            };

            Intent svcIntent = new Intent(context, CallHomeWakefulService.class);
            // A Messenger wrapping the handler travels as an extra so the service receiving the
            // intent can post its outcome back to handleMessage.
            svcIntent.putExtra("notifyMessenger", new Messenger(notifyMessengerHandler));
            intent = getServicePendingIntent(context, svcIntent);
        } else {
            Intent svcIntent = new Intent(context, CallHomeForegroundService.class);
            intent = getForegroundServicePendingIntent(context, svcIntent);
        }

        // Job and alarm are both cancelled before rescheduling so a change of period replaces the
        // old schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { cancelJob(context, scheduleID); }

        cancelAlarm(context, intent);

        if (period != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, call home uses a job for every non-zero period, with no 900 s
                // threshold.
                scheduleCallHomeJob(context, period, scheduleID);
            } else {
                // scheduleRepeatingAlarm takes seconds, so milliseconds are divided by 1000:
                // 172,800,000 ms becomes 172,800 s, which it multiplies back to milliseconds.
                scheduleRepeatingAlarm(context, period / 1000, intent);
            }
        }
    }

    @TargetApi(21)
    private static void cancelWifiProfilesJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job ID 1 has to match the ID used in scheduleWifiProfilesJob or the old job survives.
        js.cancel(1);
    }

    @TargetApi(21)
    private static void scheduleWifiProfilesJob(Context context, long period) {
        if (period != 0) {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "Setting new WifiProfilesJobService for " + period + " secs");
            }

            // No network is required; the period arrives in seconds, e.g. 900 becomes 900,000 ms.
            JobInfo j = new JobInfo.Builder(1, new ComponentName(context, WifiProfilesJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPeriodic(period * 1000)//convert from secs to ms
                    .build();

            js.schedule(j);
        }
    }

    @TargetApi(21)
    private static void cancelJob(Context context, int scheduleId) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(scheduleId);
    }

    @TargetApi(21)
    private static void scheduleCallHomeJob(Context context, long period, int scheduleId) {
        if (period != 0) {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "Setting new CallHomeJobService for " + period + " ms");
            }

            // This job needs some network connection; period is already milliseconds and is passed
            // unconverted.
            final JobInfo.Builder callHomeJobBuilder = new JobInfo.Builder(scheduleId, new ComponentName(context, CallHomeJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(period);

            JobInfo j = callHomeJobBuilder.build();
            js.schedule(j);
        }
    }

    //reuse an existing PendingIntent for the service if there is one, otherwise create it
    @TargetApi(26)
    private static PendingIntent getForegroundServicePendingIntent(Context context, Intent svcIntent) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists; only then is one
        // created. Request code 0 means every call for the same service resolves to the same
        // PendingIntent, which lets cancelAlarm match alarms set by earlier calls.
        PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, svcIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, svcIntent, 0);
        }
        return pendingIntent;
    }

    /**
     * Same lookup-then-create as the foreground variant, for plain service PendingIntents below
     * Android O.
     */
    private static PendingIntent getServicePendingIntent(Context context, Intent svcIntent) {
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, svcIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(context, 0, svcIntent, 0);
        }
        return pendingIntent;
    }

    private static void cancelAlarm(Context context, PendingIntent pendingIntent){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * period is in seconds; the first run is due immediately and repeats are inexact.
     * ELAPSED_REALTIME is the non-wakeup clock, so a sleeping device delivers the alarm once it
     * wakes.
     */
    private static void scheduleRepeatingAlarm(Context context, long period, PendingIntent pendingIntent) {
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (period != 0) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(logTag, "Setting new alarm for " + period + " secs");
            }

            //convert from secs to ms
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), period * 1000, pendingIntent);
        }
    }

    /**
     * level indexes the resource array of seconds, e.g. level 2 returns its third entry; a level
     * outside the array is caught and gives 300 s.
     */
    private static long convertProfilesLevelToPeriod(Context context, int level) {
        int[] periods = context.getResources().getIntArray(R.array.background_profiles_frequency_seconds);
        int result;
        try {
            result = periods[level];
        } catch (Exception e) {
            if (AppLog.errorEnabled) { AppLog.logError(logTag, "convertBackgroundProfilesFreqLevelToPeriod encountered exception", e); }
            result = 5 * 60;
        }

        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "convertBackgroundProfilesFreqLevelToPeriod: mapped level " + level + " to " + result + " seconds"); }
        return result;
    }

    /**
     * Same mapping as for profiles, using the keepalive array and a 120 s fallback for an
     * out-of-range level.
     */
    private static long convertKeepaliveLevelToPeriod(Context context, int level) {
        int[] periods = context.getResources().getIntArray(R.array.background_keepalive_frequency_seconds);
        int result;
        try {
            result = periods[level];
        } catch (Exception e) {
            if (AppLog.errorEnabled) { AppLog.logError(logTag, "convertBackgroundKeepaliveFreqLevelToPeriod encountered exception", e); }
            result = 2 * 60;
        }

        if (AppLog.debugEnabled) { AppLog.logDebug(logTag, "convertBackgroundKeepaliveFreqLevelToPeriod: mapped level " + level + " to " + result + " seconds"); }
        return result;
    }
}
