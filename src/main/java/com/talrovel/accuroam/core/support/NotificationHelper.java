/*
 * Builds Android notifications for connection state, SIM changes, call-home, account and
 * hotspot-database events, and posts or cancels them by fixed integer ids. Every post goes through
 * postNotification, which drops it when AccuRoamPreferences.isNotifyOnlyWhenRoaming is true and
 * WifiUtils.isRoaming is false. Status-type messages share id 6 through postStatusNotification,
 * which also requires the "showInternetConnectionStatus" preference. Most public notify and clear
 * methods return at once when AccuRoamPreferences.isInitialized() is true. The static
 * connectedNotified flag, shared by notifyConnected2, notifyDisconnect2 and notifyAuthFailure2,
 * makes a connect announced once and a disconnect only after a connect.
 */
package com.talrovel.accuroam.core.support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.talrovel.accuroam.AppResources;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.protocol.StartupOption;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.service.ServiceMessageException;
import com.talrovel.accuroam.core.text.validation.StringUtils;

/**
 * Class to help with posting status notifications
 */

public class NotificationHelper {

    /**
     * Channel ids: notifications built with connectionStatusChange false use the general channel,
     * and those built with true use the connection-status channel.
     */
    private static String generalChannelId = "accuroam_channel_general";
    private static String connectionChannelId = "accuroam_channel_connection_status";
    /**
     * Android vibration pattern: wait 100 ms, then vibrate 250 ms; it is used only for
     * connection-status notifications.
     */
    private static  long[] vibratePattern = {100, 250};
    /**
     * Becomes true once a connected notification has been raised and stays so until a disconnect
     * or an auth failure resets it; being static, it is shared by all callers in the process.
     */
    private static boolean connectedNotified = false;
    private static final String logTag = AccuRoamPreferences.getTag(NotificationHelper.class);

    /**
     * Initialise channel settings. Required for Android O
     */
    public static void initChannels(Context context, boolean forceReinitialize) {
        // Notification channels exist only from API 26, so older versions skip channel creation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAllChannels(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String channelId, String channelName, String channelDescription, boolean isConnectionStatusChange) {
        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Setting up notification channel: " + channelId + ", isConnectionStatusChange: " + isConnectionStatusChange);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels are created with low importance; their names and descriptions come from
        // string resources.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription(channelDescription);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createAllChannels(Context context) {
        createChannel(context, generalChannelId, context.getString(AppResources.StringRes.notification_channel_general),
                context.getString(AppResources.StringRes.notification_channel_general_desc), false);
        createChannel(context, connectionChannelId, context.getString(AppResources.StringRes.notification_channel_connection_status),
                context.getString(AppResources.StringRes.notification_channel_connection_status_desc), true);
    }

    public static void openChannelSettings(Context context) {

        Intent intent;
        // On O and later this opens the settings screen for the connection-status channel only;
        // earlier versions open the app's general notification settings. The package extra is
        // added in both cases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, connectionChannelId);
        }
        else {
            intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * @param connectionStatusChange True if this notification is associated with a connection status change
     */

    public static Notification buildNotification(Context context, String title, String message, boolean connectionStatusChange) {
        return buildNotificationWithAction(context, title, message, connectionStatusChange, null);
    }

    public static Notification buildNotificationWithAction(Context context, String title, String message, boolean connectionStatusChange, NotificationCompat.Action action) {
        PendingIntent pendingIntent = null;

        // A tap target is attached only while preferences report not initialised. The status
        // screen class is looked up by name; if it cannot be loaded, the error is logged and the
        // notification is built with no content intent.
        if (!AccuRoamPreferences.isInitialized()) {
            try {
                Intent intent = new Intent(context, Class.forName("com.talrovel.client.activities.StatusActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (ClassNotFoundException e) {
                if (AppLog.errorEnabled) AppLog.logError(logTag, "Did not resolve expected class", e);
            }
        }

        // connectionStatusChange selects the channel and also decides, further down, whether
        // vibration and a custom sound apply.
        String channelToUse = connectionStatusChange ? connectionChannelId : generalChannelId;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelToUse);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);

        // Notification icon, etc
        builder.setSmallIcon( AppResources.DrawableRes.ic_stat_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.MipmapRes.ic_launcher))
                .setContentTitle((CharSequence) title)
                .setContentText(message)
                .setColor(ContextCompat.getColor(context, AppResources.ColorRes.notification_color))
                .setContentIntent(pendingIntent);

        if (action != null) {
            builder.addAction(action);
        }

        if(connectionStatusChange) {
            // Vibration needs the "vibrateOnConnection" preference. The sound comes from the
            // "notificationRingtone" string and is skipped when that string is null or empty.
            if(AccuRoamPreferences.getBoolean(context, "vibrateOnConnection")) {
                builder.setVibrate(vibratePattern);
            }

            String soundUri = AccuRoamPreferences.getStringOrNull(context, "notificationRingtone");
            if (!StringUtils.isEmpty(soundUri)) {
                if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Setting notification sound to " + soundUri);
                Uri uri = Uri.parse(soundUri);
                builder.setSound(uri);
            }
        }

        return builder.build();
    }

    /**
     * Each of the three builders here loads a title and description string and builds a
     * general-channel notification with no action; only the managing-profiles and call-home ones
     * are posted in this class, both under id 1.
     */
    public static Notification buildManagingProfilesNotification(Context context) {
        final CharSequence title = context.getString(AppResources.StringRes.notification_managing_profiles_title);
        final CharSequence message = context.getString(AppResources.StringRes.notification_managing_profiles_description);
        return buildNotification(context, (String)title, (String)message, false);
    }

    public static Notification buildWisprKeepaliveNotification(Context context) {
        final CharSequence title = context.getString(AppResources.StringRes.notification_wispr_keepalive_title);
        final CharSequence message = context.getString(AppResources.StringRes.notification_wispr_keepalive_description);
        return buildNotification(context, (String)title, (String)message, false);
    }

    public static Notification buildCallHomeNotification(Context context) {
        final CharSequence title = context.getString(AppResources.StringRes.notification_call_home_title);
        final CharSequence message = context.getString(AppResources.StringRes.notification_call_home_description);
        return buildNotification(context, (String)title, (String)message, false);
    }

    public static void notifyManagingProfiles(Context context) {
        // Posted without an isInitialized check and under id 1, the same id that call-home uses
        // and that clearCallHome cancels, so each notice replaces the other.
        postNotification(context, 1, buildManagingProfilesNotification(context));
    }

    public static void notifyAccountDisabled(Context context, NotificationCompat.Action browserAction) {

        // Returns without posting when AccuRoamPreferences.isInitialized() is true; the account
        // notice uses id 8, which clearAccountDisabled cancels.
        if (AccuRoamPreferences.isInitialized()) return;

        final CharSequence title = context.getString(AppResources.StringRes.account_disabled_notification_title);
        final CharSequence message = context.getString(AppResources.StringRes.account_disabled_notification_text);
        Notification n = buildNotificationWithAction(context, (String)title, (String)message, false, browserAction);
        postNotification(context, 8, n);
    }

    public static void clearAccountDisabled(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "clearAccountDisabled");
        cancelNotification(context, 8);
    }

    public static void notifyCallHome(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "notifyCallHome");
        // Uses id 1, which clearCallHome cancels directly through NotificationManager.
        postNotification(context, 1, buildCallHomeNotification(context));
    }

    public static void clearCallHome(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    // Subscriber ID changed, inform user
    public static void notifySimChange(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "notifySimChange()");

        String title = context.getString(AppResources.StringRes.notification_imsi_changed_title);
        String message = context.getString(AppResources.StringRes.notification_imsi_changed_message);
        // Routed through notifyStatus as a non-status, non-disconnect message with id 1; when
        // status notifications are on, it is posted under the status id 6 instead.
        notifyStatus(context, title, message, 1, false, false);
    }

    public static void notifyDisconnect2(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "notifyDisconnect(): prevStatusNotificationWasConnect:" + connectedNotified);

        // Does nothing unless a connected notification was shown; the flag is cleared first, so
        // repeated disconnect calls post at most once.
        if (connectedNotified) {
            connectedNotified = false;
            boolean statusNotificationsEnabled = AccuRoamPreferences.getBoolean(context, "showInternetConnectionStatus");
            boolean disconnectNotifyEnabled = AccuRoamPreferences.getBoolean(context, "notifyDisconnects");

            // With status notifications on and disconnect notices wanted, it posts the disconnect
            // text under id 6 and then checks whether the hotspot database warning applies; in
            // every other case the status notification is removed.
            if (statusNotificationsEnabled) {
                if (disconnectNotifyEnabled) {
                    final CharSequence title = context.getString(AppResources.StringRes.notification_disconnected_title);
                    final CharSequence message = context.getString(AppResources.StringRes.notification_disconnected_message);
                    postStatusNotification(context, (String)title, (String)message, false, true, null);
                    notifyDatabaseIncomplete(context);
                } else {
                    clearConnectionStatus(context);
                }
            } else {
                clearConnectionStatus(context);

            }

        }
    }

    public static void notifyConnected2(Context context, boolean open) {

        if (AccuRoamPreferences.isInitialized()) return;

        // The database warning is cleared on every connect call, before the double-notify check.
        clearDatabaseIncomplete(context);

        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "notifyConnected(): prevStatusNotificationWasConnect:" + connectedNotified);

        if (connectedNotified) return; // Do not double-notify

        final CharSequence title = context.getString(AppResources.StringRes.notification_connected_title);
        final CharSequence message = context.getString(open ? AppResources.StringRes.notification_connected_open_message : AppResources.StringRes.notification_connected_message);
        postStatusNotification(context, (String)title, (String)message, true, false, null);
        // The flag is set even if nothing was posted, for example because status notifications are
        // off or postNotification skipped the post while not roaming.
        connectedNotified = true;
    }


    /**
     * Notify WISPR authentication failure
     */
    public static void notifyAuthFailure2(Context context) {
        if (AccuRoamPreferences.isInitialized()) return;

        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "notifyAuthFailure()");

        NotificationCompat.Action browserAction = null;
        // When "open_browser_portal" is set, adds an action that opens "browser_portal_url" in a
        // browser, using request code 0 and no flags.
        if((Boolean)AccuRoamPreferences.getBoolean(context, "open_browser_portal")){
            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW , Uri.parse(AccuRoamPreferences.getStringOrNull(context, "browser_portal_url")));
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, browserIntent, 0);
            browserAction = new NotificationCompat.Action.Builder(AppResources.DrawableRes.ic_stat_icon, context.getString(AppResources.StringRes.notification_browser_action_text), notifyPendingIntent).build();
        }

        final CharSequence title = context.getString(AppResources.StringRes.notification_wispr_error_title);
        final CharSequence message = context.getString(AppResources.StringRes.notification_wispr_error_message);
        // Posted as a disconnect-type status message under id 6; clearing connectedNotified
        // afterwards lets the next connect be announced again.
        postStatusNotification(context, (String)title, (String)message, false, true, browserAction);
        connectedNotified = false;
    }

    private static boolean hasConnectionError(Context context) {
        // Reports an error only when the SIM check throws ServiceMessageException; SIM-free
        // setups, a passing check and any other ServiceException all count as no error.
        if (FeatureFlags.isSimFree(context)) {
            return false;
        }
        try {
            SimCredentials.verifySim2(context, false);
            return false;
        } catch (ServiceMessageException e) {
            return true;
        } catch (ServiceException e) {
            return false;
        }
    }

    /**
     * Notify the user about a change of status
     *
     * @param connectionStatusChange True if this should always receive a notification.
     * @param disconnectedTitle      True if the message consitutes a disconnection message
     */
    public static void notifyStatus(Context context, String notificationTitle, String message, int notificationId, boolean connectionStatusChange, boolean disconnectedTitle) {

        boolean statusNotificationsEnabled = AccuRoamPreferences.getBoolean(context, "showInternetConnectionStatus");

        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "statusNotificationsEnabled:" + statusNotificationsEnabled + " Notification message " + message);

        // If this message is not a disconnect-related message, ensure
        // that it always gets raised. Otherwise, we need to check
        // whether the user wants it raised or not
        if (disconnectedTitle) {
            // Disconnect messages are filtered by "notifyDisconnects". When it is off, the generic
            // status notification is refreshed instead, if status notifications are on, and
            // nothing else is posted.
            boolean disconnectNotifyEnabled = AccuRoamPreferences.getBoolean(context, "notifyDisconnects");

            if (AppLog.infoEnabled) AppLog.logInfo(logTag, "disconnectedTitle:" + disconnectedTitle + ", disconnectNotifyEnabled:" + disconnectNotifyEnabled);

            // User does not want to be told about disconnects
            if (!disconnectNotifyEnabled) {
                if (statusNotificationsEnabled) {
                    notifyConnectionStatus(context);
                }
                return;
            }
        }

        // User wishes to be told about no internet or disconnections.
        if (statusNotificationsEnabled) {
            // With status notifications on, the message goes to id 6 whatever notificationId was
            // passed; otherwise it is posted under notificationId. For example,
            // notifyCallHomeRegister passes id 3: with status notifications off the notice appears
            // as id 3, and with them on it replaces the id 6 status.
            postStatusNotification(context, notificationTitle, message, connectionStatusChange, disconnectedTitle, null);
        } else {
            // Either flag puts the fallback notification on the connection-status channel, which
            // also brings its vibration and sound settings.
            boolean changeFlag = connectionStatusChange | disconnectedTitle;
            try {
                Notification notification = buildNotification(context, notificationTitle, message, changeFlag);
                if (notification != null) {
                    postNotification(context, notificationId, notification);
                }
            } catch (NullPointerException e) {}
        }
    }


    public static void notifyConnectionStatus(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        boolean statusNotificationsEnabled = AccuRoamPreferences.getBoolean(context, "showInternetConnectionStatus");
        if (!statusNotificationsEnabled) return;

        // Reads the current connection state from preferences, with NOT_CONNECTED passed as the
        // default.
        ConnectionState state = AccuRoamPreferences.getEnumPreference(context, ConnectionState.NOT_CONNECTED);

        if (AppLog.infoEnabled) AppLog.logInfo(logTag, "Status notification. Status " + state.toString());

        // Title comes from "status_notification_title". It is replaced only in the SIM-error and
        // Wi-Fi-off cases, so the connected and unauthenticated messages use this stored title,
        // which may be null.
        String title = AccuRoamPreferences.getStringOrNull(context, "status_notification_title");
        String message;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The text depends on the connectivity/connection state
        if (hasConnectionError(context)) {
            title = context.getString(AppResources.StringRes.notification_imsi_changed_title);
            message = context.getString(AppResources.StringRes.notification_imsi_changed_message);
        } else if (!wm.isWifiEnabled()) {
            StartupOption opt = AccuRoamPreferences.getEnumPreference(context, StartupOption.getStartupOption(context));
            // With Wi-Fi off, a reminder is posted only when the startup option is ASK.
            if (opt != StartupOption.ASK) return; // Don't bother reminding the user of something they wanted it that way.
            title = context.getString(AppResources.StringRes.notification_enable_wifi_title);
            message = context.getString(AppResources.StringRes.notification_enable_wifi_message);
        } else if (ConnectionState.AUTHENTICATED.equals(state)) {
            message = context.getString(AppResources.StringRes.status_notification_connected_to_accu_message);
        } else {
            // States whose isAccuroamSession() is true get the not-authenticated message; any
            // other state returns without posting or clearing anything.
            if (state.isAccuroamSession()) {
                message = context.getString(AppResources.StringRes.status_notification_not_autenthicated);
            } else if (ConnectionState.CONNECTED_USER_OPEN.equals(state) ||
                    ConnectionState.CONNECTED_USER_SECURE.equals(state)) {
                // Connections to the user's own open or secure networks are not notified here
                return;
            } else {
                // Other state, not currently handled
                return;
            }
        }

        // Posted under id 6 with no action, as a non-disconnect message.
        postStatusNotification(context, title, message, false, false, null);
    }

    private static void postStatusNotification(Context context, String notificationTitle, String message, boolean connectionStatusChange, boolean disconnectedTitle, NotificationCompat.Action action) {
        // The preference is checked again here, so callers that do not check it themselves are
        // still filtered.
        boolean statusNotificationsEnabled = AccuRoamPreferences.getBoolean(context, "showInternetConnectionStatus");
        if (!statusNotificationsEnabled) return;

        // Always built on the connection-status channel and posted under the single status id 6,
        // so each status message replaces the previous one.
        Notification notification = buildNotificationWithAction(context, notificationTitle, message, true, action);
        postNotification(context, 6, notification);
    }

    public static void notifyCallHomeRegister(Context context) {
        if (AccuRoamPreferences.isInitialized()) return;

        String title = context.getString(AppResources.StringRes.notification_call_home_title);
        String message = context.getString(AppResources.StringRes.notification_call_home_register_again);
        // Uses id 3 when status notifications are off; see notifyStatus for the other case.
        notifyStatus(context, title, message, 3, false, false);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id only, with no tag and no isInitialized check.
        nm.cancel(id);
    }

    public static void clearConnectionStatus(Context context) {

        if (AccuRoamPreferences.isInitialized()) return;

        // Removes whatever status message currently holds id 6.
        cancelNotification(context, 6);
    }

    private static void postNotification(Context context, int notificationId, Notification notification) {
        if (AccuRoamPreferences.isNotifyOnlyWhenRoaming(context)) {
            // The notification is dropped, not kept for later, when only-when-roaming is set and
            // the device is not roaming.
            if (WifiUtils.isRoaming(context) == false) {
                if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Not raising notification because we are not roaming");
                return;
            }
        }
        if (AppLog.debugEnabled) AppLog.logDebug(logTag, "Raising notification");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        nm.notify(notificationId, notification);
    }

    /**
     * Notify user if the local database is likely to be stopping handoffs from occurring.
     *
     * Called on disconnect when the hotspot database has not been updated since the last
     * failure or the last call home.
     */
    public static void notifyDatabaseIncomplete(Context context) {
        if (AccuRoamPreferences.isInitialized()) return;

        // Each timestamp defaults to -1 when unset.
        long lastCallHomeRequest = AccuRoamPreferences.getLong(context, "callHomeLastCallHomeRequestTimestamp", -1);
        long lastDatabaseUpdate = AccuRoamPreferences.getLong(context, "lastHotspotUpdate", -1);
        long lastDatabaseFailure = AccuRoamPreferences.getLong(context, "lastHotspotUpdateFailure", -1);

        AppLog.logDebug(logTag, "Database completion. last update" + lastDatabaseUpdate + " last failure " + lastDatabaseFailure + "  last call home." + lastCallHomeRequest);

        // Returns when no successful update has happened yet, so no warning is shown.
        if (lastDatabaseUpdate <= 0) {
            // Never completed a database update; do not notify the user that the database is incomplete.
            return;
        }

        // All good if our last update was after both our last failure and our last call home.
        if (lastDatabaseUpdate > lastDatabaseFailure && lastDatabaseUpdate > lastCallHomeRequest) return;

        // Reached when a failure or a call-home happened at or after the last update. Example:
        // update 500, failure 400, call-home 300 returns above; update 500, failure 600 reaches
        // this point and posts. Equal timestamps also post.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AccuRoamPreferences.getStringOrNull(context, "browser_portal_url")));
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, browserIntent, 0);
        NotificationCompat.Action browserAction = new NotificationCompat.Action.Builder(AppResources.DrawableRes.ic_stat_icon, context.getString(AppResources.StringRes.notification_browser_action_text), notifyPendingIntent).build();

        final CharSequence title = context.getString(AppResources.StringRes.database_incomplete_notification_title);
        final CharSequence message = context.getString(AppResources.StringRes.database_incomplete_notification_text);
        Notification n = NotificationHelper.buildNotificationWithAction(context, (String)title, (String)message, false, browserAction);

        // Id 9 is cancelled by clearDatabaseIncomplete and on every notifyConnected2 call.
        NotificationHelper.postNotification(context, 9,n);
    }

    public static void clearDatabaseIncomplete(Context context) {
        if (AccuRoamPreferences.isInitialized()) return;

        cancelNotification(context, 9);
    }
}
