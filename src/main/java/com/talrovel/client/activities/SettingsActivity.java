/*
 * Builds the settings list from PreferenceItem rows. onCreate wires each row once through show(),
 * which fills the title and caption and hooks the row's check box, seek bar or click to the item.
 * onResume then re-reads the rows whose values other screens change, so returning from the billing
 * day screen shows the new day. The two frequency seek bars reschedule their periodic work through
 * ServiceScheduler when the user moves them, and the log level row rewrites only the level bits of
 * the log flags. The static builder gives notifications an action that opens this screen.
 */
package com.talrovel.client.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrovel.accuroam.AppResources;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.protocol.ConnectPromptPolicy;
import com.talrovel.accuroam.core.protocol.StartupOption;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.ConfigFlags;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.EnterBillingDayActivity;
import com.talrovel.client.common.activities.SendLogsActivity;
import com.talrovel.client.common.activities.ui.EnumChoiceDialogListener;
import com.talrovel.client.common.activities.ui.NetworkModeDialogListener;
import com.talrovel.client.common.activities.ui.OpenHotspotDialogListener;
import com.talrovel.client.common.activities.ui.PreferenceItem;
import com.talrovel.client.utils.ServiceScheduler;
import com.br.vivo.travelwifi.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The settings screen: start-up, hotspot, usage meter, notification and background options, each
 * stored as a preference as soon as it changes, and the screens for the hotspot update, logs,
 * devices and licence.
 */
public class SettingsActivity extends BaseActivityWithTransition {

    /**
     * The action added to the account notification raised by the call home services; it opens
     * this screen.
     */
    public static NotificationCompat.Action buildSettingsNotification(Context context) {
        // NEW_TASK lets the activity start from outside an existing task, as it does when launched
        // from a notification.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls share one PendingIntent and
        // refresh its extras; FLAG_IMMUTABLE stops the receiver from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(AppResources.DrawableRes.ic_stat_icon,
                context.getString(R.string.notification_settings_action_text), pendingIntent).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.SETTINGS_SCREEN);

        show(new PreferenceItem(findViewById(R.id.settings_wifi_startup),
                getString(R.string.settings_item_auto_wifi_option), getString(R.string.settings_item_auto_wifi_option_caption),
                new NetworkModeDialogListener(this, R.string.settings_item_auto_wifi_option,
                        getResources().getStringArray(R.array.auto_wifi_options), StartupOption.getStartupOption(this))));
        show(new PreferenceItem(findViewById(R.id.settings_automatic_startup),
                getString(R.string.settings_item_automatic_startup_title), getString(R.string.settings_item_automatic_startup_caption),
                "automaticStartup", this));
        show(new PreferenceItem(findViewById(R.id.settings_open_hotspots),
                getString(R.string.open_hotspots), getString(R.string.open_hotspots_caption),
                new OpenHotspotDialogListener(this, R.string.open_hotspots,
                        getResources().getStringArray(R.array.open_hotspots_options), ConnectPromptPolicy.DEFAULT_POLICY)));
        show(new PreferenceItem(findViewById(R.id.settings_portal_hotspots),
                getString(R.string.portal_hotspots), getString(R.string.portal_hotspots_caption),
                new EnumChoiceDialogListener(this, R.string.portal_hotspots,
                        getResources().getStringArray(R.array.portal_hotspots_options), ConnectPromptMode.DEFAULT_MODE)));

        // Both rows below pass a null description, so show() hides their caption.
        show(new PreferenceItem(findViewById(R.id.settings_notify_disconnects),
                getString(R.string.settings_item_notify_disconnects_title), null, "notifyDisconnects", this));
        show(new PreferenceItem(findViewById(R.id.settings_vibrate),
                getString(R.string.settings_item_vibrate_on_connection_title), null, "vibrateOnConnection", this));

        // A new frequency takes effect at once: the periodic work is scheduled again.
        View profilesView = findViewById(R.id.settings_profiles_frequency);
        show(new PreferenceItem(profilesView,
                getString(R.string.background_profiles_frequency_title), getString(R.string.background_profiles_frequency_description),
                "backgroundProfilesFrequencyLevel", this, getResources().getStringArray(R.array.background_profiles_frequency_stops),
                (TextView) profilesView.findViewById(R.id.list_complex_value_description),
                new RescheduleListener() {
                    @Override
                    void reschedule() {
                        // This runs on every user step of the bar, not only on release, so
                        // dragging across several stops schedules the work several times.
                        ServiceScheduler.startWifiProfilesManagingPeriodic(SettingsActivity.this);
                    }
                }));
        View keepaliveView = findViewById(R.id.settings_keepalive_frequency);
        show(new PreferenceItem(keepaliveView,
                getString(R.string.background_keepalive_frequency_title), getString(R.string.background_keepalive_frequency_description),
                "backgroundKeepaliveFrequencyLevel", this, getResources().getStringArray(R.array.background_keepalive_frequency_stops),
                (TextView) keepaliveView.findViewById(R.id.list_complex_value_description),
                new RescheduleListener() {
                    @Override
                    void reschedule() {
                        // Same wiring as the profiles row, for the keepalive work.
                        ServiceScheduler.startWisprKeepalivePeriodic(SettingsActivity.this);
                    }
                }));

        // opens() wraps a fixed intent; the row's caption is filled in onResume from the stored
        // billing day.
        show(new PreferenceItem(findViewById(R.id.settings_billing_day),
                getString(R.string.settings_item_billing_day_title), null,
                opens(new Intent(this, EnterBillingDayActivity.class))));
        show(new PreferenceItem(findViewById(R.id.settings_usage_meter),
                getString(R.string.settings_item_usage_meter_title), getString(R.string.settings_item_usage_meter_caption),
                "usageMeterEnabled", this));

        show(new PreferenceItem(findViewById(R.id.settings_update_configuration),
                getString(R.string.settings_item_update_hotspot_information_title),
                getString(R.string.settings_item_update_hotspot_information_caption),
                opens(new Intent(this, MasterListPendingActivity.class))));
        // These rows are read-only, with no listener; their caption and visibility come from
        // showCaption in onResume.
        show(new PreferenceItem(findViewById(R.id.settings_last_update),
                getString(R.string.settings_item_last_hotspot_update_title), null));
        show(new PreferenceItem(findViewById(R.id.settings_last_update_failure),
                getString(R.string.settings_item_last_hotspot_update_failure_title), null));
        show(new PreferenceItem(findViewById(R.id.settings_send_logs_button),
                getString(R.string.settings_send_logs_title), getString(R.string.settings_send_logs_caption),
                opens(new Intent(this, SendLogsActivity.class))));
        // Hides the whole log level section unless ConfigFlags enables it; the row inside is wired
        // either way.
        findViewById(R.id.settings_log_level).setVisibility(ConfigFlags.showLogLevelSection() ? View.VISIBLE : View.GONE);
        show(new PreferenceItem(findViewById(R.id.settings_change_log_level),
                getString(R.string.settings_log_level_title), getString(R.string.settings_log_level_caption),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The flags are read on every tap, so the dialog always starts from the
                        // current value.
                        chooseLogLevel();
                    }
                }));

        // The devices page is the one the registration or a call home names.
        int devices = AccuRoamPreferences.getStringOrNull(this, "manage_devices_url") != null ? View.VISIBLE : View.GONE;
        // A null stored URL hides both the section header and its row.
        findViewById(R.id.settings_section_manage_devices).setVisibility(devices);
        findViewById(R.id.settings_manage_devices).setVisibility(devices);
        // The web view receives the page type as an enum ordinal, so reordering WebViewType
        // changes the page that opens.
        show(new PreferenceItem(findViewById(R.id.settings_manage_devices),
                getString(R.string.settings_item_manage_devices), getString(R.string.settings_item_manage_devices_caption),
                opens(new Intent(this, EtsRegisterDeviceWebViewActivity.class).putExtra("EXTRA_ETS_REGISTER_DEVICE_WEB_VIEW_TYPE",
                        EtsRegisterDeviceWebViewActivity.WebViewType.ETS_MAX_DEVICES_REACHED.ordinal()))));
        show(new PreferenceItem(findViewById(R.id.settings_license_agreement),
                getString(R.string.settings_item_license_agreement), getString(R.string.settings_item_license_caption),
                opens(new Intent(this, LicenseActivity.class))));
    }

    /**
     * The values that other screens change: the billing day, the usage meter and the times of the
     * last hotspot update and of its last failure.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate and on every return, so these values are read from preferences
        // again each time, including the usage meter check box. A billing day of -1 means unset; 0
        // or more is shown as the number, so 15 is shown as "15".
        int billingDay = AccuRoamPreferences.getInt(this, "billing_day", -1);
        showCaption(R.id.settings_billing_day,
                billingDay > -1 ? String.valueOf(billingDay) : getString(R.string.settings_item_billing_day_not_defined));
        ((CheckBox) findViewById(R.id.settings_usage_meter).findViewById(R.id.list_complex_checkbox))
                .setChecked(AccuRoamPreferences.getBoolean(this, "usageMeterEnabled"));
        // With no stored time, or a time of 0, the text is null and the row is hidden.
        showCaption(R.id.settings_last_update, formatTime("lastHotspotUpdate"));
        showCaption(R.id.settings_last_update_failure, formatTime("lastHotspotUpdateFailure"));
    }

    /**
     * Shows the text under the item's title; an item without a text is hidden.
     */
    private void showCaption(int itemId, String text) {
        View item = findViewById(itemId);
        item.setVisibility(text == null ? View.GONE : View.VISIBLE);
        TextView caption = (TextView) item.findViewById(R.id.list_complex_caption);
        caption.setText(text);
        // The caption is made visible again because show() hid it for rows created with a null
        // description, which both time rows are.
        caption.setVisibility(View.VISIBLE);
    }

    private String formatTime(String key) {
        long time = AccuRoamPreferences.getLong(this, key, -1);
        // Both the -1 default and 0 count as never; the text uses the default date and time style
        // of the device locale.
        return time > 0 ? DateFormat.getDateTimeInstance().format(new Date(time)) : null;
    }

    /**
     * The intent is built once in onCreate and reused for every tap.
     */
    private AdapterView.OnItemClickListener opens(final Intent intent) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(intent);
            }
        };
    }

    /**
     * The log level is the low bits of the stored log flags (0 none to 5 verbose); the other flags
     * stay as they are.
     */
    private void chooseLogLevel() {
        // The full flags value is kept, not just the level, so the other bits can be written back
        // unchanged.
        final int flags = AppLog.getLogLevel(this);
        final int mask = ConfigFlags.Flag.LOG_LEVEL.getMask();
        String[] levels = {getString(R.string.log_level_none), getString(R.string.log_level_error),
                getString(R.string.log_level_warn), getString(R.string.log_level_info),
                getString(R.string.log_level_debug), getString(R.string.log_level_verbose)};
        new AlertDialog.Builder(this).setTitle(R.string.settings_log_level_dialog_header)
                .setSingleChoiceItems(levels, Math.min(flags & mask, levels.length - 1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list index equals the level because levels is ordered 0 to 5.
                        // Example: picking which = 2 (warn) clears the level bits, keeps all other
                        // bits and sets the level to 2.
                        AppLog.init(getApplicationContext(), (flags & ~mask) | which);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fills the item's row and connects its check box, seek bar or click to the item's listener.
     */
    private void show(final PreferenceItem item) {
        // Rows whose layout has no check box or seek bar skip those parts.
        View view = item.getView();
        ((TextView) view.findViewById(R.id.list_complex_title)).setText(item.getLabel());
        TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
        caption.setText(item.getDescription());
        // A null description hides the caption line; showCaption later shows it again for the time
        // rows.
        caption.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_complex_checkbox);
        if (checkBox != null) {
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(item.getCheckedListener());
        }
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.list_complex_seekbar);
        if (seekBar != null) {
            // Bar positions run from 0 to count - 1, so four stops give a maximum of 3.
            seekBar.setMax(item.getChoiceCount() - 1);
            // The progress is set before the listener is attached, so this initial value never
            // reaches the listener.
            seekBar.setProgress(item.getProgress());
            seekBar.setOnSeekBarChangeListener(item.getSeekBarListener());
        }
        if (item.getItemClickListener() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item listener is an AdapterView callback; the row calls it with no
                    // parent and position 0, and none of the listeners here read those arguments.
                    item.getItemClickListener().onItemClick(null, v, 0, 0);
                }
            });
        }
    }

    /**
     * A seek bar listener that reacts only to moves made by the user; the start and stop of
     * tracking are ignored.
     */
    private abstract static class RescheduleListener implements SeekBar.OnSeekBarChangeListener {
        abstract void reschedule();

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes that do not come from the user pass without rescheduling.
            if (fromUser) {
                reschedule();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
