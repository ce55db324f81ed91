/*
 * Re-exposes the generated R resource identifiers as int constants, grouped into nested classes by
 * resource kind: strings, one color, one drawable and four mipmaps. Each field is assigned
 * straight from the matching R field, so it carries the same identifier value and can be passed
 * wherever an Android resource id is expected, such as Context.getString. The classes hold no
 * state and need no call order; they only contain constants. Renaming or deleting a resource
 * removes its R field, and the matching line here then stops compiling.
 */
package com.talrovel.accuroam;

/**
 * Resource identifiers used by the application.
 */
public final class AppResources {

    /**
     * Provides constants for string resources.
     */
    public static final class StringRes {

        /**
         * The status_notification_ fields form one group by name prefix; each value is whatever id
         * R.string assigns, so nothing here fixes or checks the number itself.
         */
        public static final int status_notification_app_not_active_message =
                R.string.status_notification_app_not_active_message;

        public static final int status_notification_app_up_message =
                R.string.status_notification_app_up_message;

        public static final int status_notification_connected_to_accu_message =
                R.string.status_notification_connected_to_accu_message;

        public static final int status_notification_connected_to_home_message =
                R.string.status_notification_connected_to_home_message;

        /**
         * The field name keeps the exact spelling of the R.string entry it copies; changing one
         * side without the other breaks the build.
         */
        public static final int status_notification_not_autenthicated =
                R.string.status_notification_not_autenthicated;

        public static final int status_notification_title =
                R.string.status_notification_title;

        /**
         * The notification_call_home_ entries run from here to notification_call_home_description,
         * with app_name declared among them; the order of declaration has no effect on any value.
         */
        public static final int notification_call_home_check_connectivity =
                R.string.notification_call_home_check_connectivity;

        public static final int notification_call_home_contact_customer_support =
                R.string.notification_call_home_contact_customer_support;

        public static final int notification_call_home_please_try_later =
                R.string.notification_call_home_please_try_later;

        /**
         * app_name is the only string field whose name does not contain notification.
         */
        public static final int app_name = R.string.app_name;

        public static final int notification_call_home_register_again =
                R.string.notification_call_home_register_again;

        public static final int notification_call_home_title =
                R.string.notification_call_home_title;

        public static final int notification_call_home_description =
                R.string.notification_call_home_description;

        /**
         * Action labels such as this one and notification_settings_action_text are separate
         * resources from any title or message, so each label is looked up on its own.
         */
        public static final int notification_browser_action_text =
                R.string.notification_browser_action_text;

        public static final int notification_complete_auth_in_browser_message =
                R.string.notification_complete_auth_in_browser_message;

        public static final int notification_complete_auth_in_browser_title =
                R.string.notification_complete_auth_in_browser_title;

        public static final int notification_connected_open_message =
                R.string.notification_connected_open_message;

        public static final int notification_connected_message =
                R.string.notification_connected_message;

        public static final int notification_connected_title =
                R.string.notification_connected_title;

        /**
         * Channel name and channel description come as a pair for each of the two channel entries,
         * connection_status and general; both ids of a pair must exist in the resource files for
         * this class to compile.
         */
        public static final int notification_channel_connection_status =
                R.string.notification_channel_connection_status;

        public static final int notification_channel_connection_status_desc =
                R.string.notification_channel_connection_status_desc;

        public static final int notification_channel_general =
                R.string.notification_channel_general;

        public static final int notification_channel_general_desc =
                R.string.notification_channel_general_desc;

        public static final int notification_managing_profiles_title =
                R.string.notification_managing_profiles_title;

        public static final int notification_managing_profiles_description =
                R.string.notification_managing_profiles_description;

        /**
         * The wispr entries split into keepalive, ssid_mismatch, no_credit and error, each with
         * its own title field and a description or message field.
         */
        public static final int notification_wispr_keepalive_title =
                R.string.notification_wispr_keepalive_title;

        public static final int notification_wispr_keepalive_description =
                R.string.notification_wispr_keepalive_description;

        public static final int notification_wispr_ssid_mismatch_title =
                R.string.notification_wispr_ssid_mismatch_title;

        public static final int notification_wispr_ssid_mismatch_message =
                R.string.notification_wispr_ssid_mismatch_message;

        public static final int notification_wispr_no_credit_title =
                R.string.notification_wispr_no_credit_title;

        public static final int notification_wispr_no_credit_message =
                R.string.notification_wispr_no_credit_message;

        public static final int notification_enable_roaming_title =
                R.string.notification_enable_roaming_title;

        public static final int notification_enable_roaming_message =
                R.string.notification_enable_roaming_message;

        /**
         * The database_incomplete_ and account_disabled_ pairs end in title and text rather than
         * title and message; the suffix is simply part of the copied R name.
         */
        public static final int database_incomplete_notification_title =
                R.string.database_incomplete_notification_title;

        public static final int database_incomplete_notification_text =
                R.string.database_incomplete_notification_text;

        public static final int account_disabled_notification_title =
                R.string.account_disabled_notification_title;

        public static final int account_disabled_notification_text =
                R.string.account_disabled_notification_text;

        /**
         * notification_internal_error_message has no title field next to it in this class.
         */
        public static final int notification_internal_error_message =
                R.string.notification_internal_error_message;

        public static final int notification_imsi_not_detected_title =
                R.string.notification_imsi_not_detected_title;

        public static final int notification_imsi_not_detected_message =
                R.string.notification_imsi_not_detected_message;

        public static final int notification_no_static_username_password_title =
                R.string.notification_no_static_username_password_title;

        public static final int notification_no_static_username_password_message =
                R.string.notification_no_static_username_password_message;

        public static final int notification_imsi_changed_title =
                R.string.notification_imsi_changed_title;

        public static final int notification_imsi_changed_message =
                R.string.notification_imsi_changed_message;

        public static final int notification_enable_wifi_title =
                R.string.notification_enable_wifi_title;

        public static final int notification_enable_wifi_message =
                R.string.notification_enable_wifi_message;

        public static final int notification_settings_action_text =
                R.string.notification_settings_action_text;

        public static final int notification_disconnected_title =
                R.string.notification_disconnected_title;

        public static final int notification_disconnected_message =
                R.string.notification_disconnected_message;

        public static final int notification_wispr_error_title =
                R.string.notification_wispr_error_title;

        public static final int notification_wispr_error_message =
                R.string.notification_wispr_error_message;
    }

    /**
     * Provides constants for color resources.
     */
    public static final class ColorRes {

        /**
         * The single id in ColorRes; like every field here it is an int resource id, not a colour
         * value.
         */
        public static final int notification_color = R.color.notification_color;
    }

    /**
     * Provides constants for drawable resources.
     */
    public static final class DrawableRes {

        /**
         * An id taken from R.drawable and passed around as a plain int; turning it into an image
         * is left to the caller.
         */
        public static final int ic_stat_icon = R.drawable.ic_stat_icon;
    }

    /**
     * Provides constants for mipmap resources.
     */
    public static final class MipmapRes {

        /**
         * MipmapRes holds four ids read from R.mipmap: foreground, background, round and plain
         * launcher entries, each copied unchanged.
         */
        public static final int ic_launcher_foreground = R.mipmap.ic_launcher_foreground;

        public static final int ic_launcher_background = R.mipmap.ic_launcher_background;

        public static final int ic_launcher_round = R.mipmap.ic_launcher_round;

        public static final int ic_launcher = R.mipmap.ic_launcher;
    }
}
