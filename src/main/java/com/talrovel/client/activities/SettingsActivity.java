package com.talrovel.client.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrovel.accuroam.AppResources;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.protocol.ConnectPromptPolicy;
import com.talrovel.accuroam.core.protocol.StartupOption;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.EnumChoiceDialogListener;
import com.talrovel.client.common.activities.ui.NetworkModeDialogListener;
import com.talrovel.client.common.activities.ui.OpenHotspotDialogListener;
import com.talrovel.client.common.activities.ui.PreferenceItem;
import com.talrovel.client.utils.ServiceScheduler;
import com.br.vivo.travelwifi.R;

/**
 * The settings screen: start-up, hotspot, notification and background options, each stored as a
 * preference as soon as it changes.
 */
public class SettingsActivity extends BaseActivityWithTransition {

    /**
     * The action added to the account notification raised by the call home services; it opens
     * this screen.
     */
    public static NotificationCompat.Action buildSettingsNotification(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
                        ServiceScheduler.startWisprKeepalivePeriodic(SettingsActivity.this);
                    }
                }));
    }

    /**
     * Fills the item's row and connects its check box, seek bar or click to the item's listener.
     */
    private void show(final PreferenceItem item) {
        View view = item.getView();
        ((TextView) view.findViewById(R.id.list_complex_title)).setText(item.getLabel());
        TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
        caption.setText(item.getDescription());
        caption.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_complex_checkbox);
        if (checkBox != null) {
            checkBox.setChecked(item.isChecked());
            checkBox.setOnCheckedChangeListener(item.getCheckedListener());
        }
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.list_complex_seekbar);
        if (seekBar != null) {
            seekBar.setMax(item.getChoiceCount() - 1);
            seekBar.setProgress(item.getProgress());
            seekBar.setOnSeekBarChangeListener(item.getSeekBarListener());
        }
        if (item.getItemClickListener() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getItemClickListener().onItemClick(null, v, 0, 0);
                }
            });
        }
    }

    private abstract static class RescheduleListener implements SeekBar.OnSeekBarChangeListener {
        abstract void reschedule();

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
