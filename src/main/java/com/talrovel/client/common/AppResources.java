/*
 * Groups named int identifiers into static nested classes, one class per kind, so other code can
 * write a qualified name such as AppResources.Strings.accept instead of the raw number. Apart from
 * Styleable, no code runs at run time: every scalar field is a static final int with a literal
 * initializer, which makes it a compile-time constant that the Java compiler copies into each
 * class that reads it. A changed value therefore reaches callers only once they are recompiled,
 * and the constants can serve as case labels in a switch. Styleable pairs int arrays, filled once
 * by its static initializer, with index constants that must stay in step with the order of the
 * array elements.
 */
package com.talrovel.client.common;

/**
 * AppResources acts only as a namespace: it is final, declares no fields or methods of its own,
 * and all of its members are static nested classes, so nothing here creates an instance. The same
 * field name can appear in several nested classes with unrelated values. For example,
 * accept_button is 2131230811 in Drawable2, 2131821064 in Style and 2131296316 in Id, so the
 * nested class named in a reference decides which number a caller gets.
 */
public final class AppResources {

    /**
     * Holds 136 identifiers whose values climb strictly from 2131230811 on the first field to
     * 2131231417 on the last, in the same order as the names sort, so no two fields in this class
     * share a value. The span from first to last covers 607 numbers, so most of it belongs to no
     * field. The largest single jump is the 240 between feedback_button_background (2131230923)
     * and footer_bg (2131231163).
     */
    public static final class Drawable2 {
        public static final int accept_button=2131230811;
        public static final int accordion_footer_bg=2131230812;
        public static final int accordion_footer_border=2131230813;
        public static final int accordion_footer_solid=2131230814;
        public static final int accordion_header_bg=2131230815;
        public static final int accordion_header_border=2131230816;
        /**
         * 2131230817 belongs to no field here, so accordion_header_solid sits two above
         * accordion_header_border (2131230816) rather than one. Code that stepped from one
         * identifier to the next by adding 1 would land on an unnamed number at this point.
         */
        public static final int accordion_header_solid=2131230818;
        public static final int accordion_header_solid_inner=2131230819;
        public static final int accordion_header_solid_outer=2131230820;
        public static final int accordion_item_bg=2131230821;
        public static final int accordion_item_border=2131230822;
        public static final int accordion_item_solid=2131230823;
        public static final int accordion_section=2131230824;
        public static final int accordion_section_border=2131230825;
        public static final int accordion_section_solid=2131230826;
        public static final int accordion_subsection_item_bg=2131230827;
        public static final int accu_not_auth=2131230828;
        /**
         * arrow_down is six above the field before it (2131230828), so 2131230829 to 2131230833
         * are unassigned in this class. Gaps of this kind recur throughout and carry no meaning
         * that the code relies on.
         */
        public static final int arrow_down=2131230834;
        public static final int att_progress_bar=2131230835;
        public static final int balloon_overlay_bg_selector=2131230845;
        public static final int balloon_overlay_close=2131230846;
        public static final int balloon_overlay_focused=2131230847;
        public static final int balloon_overlay_unfocused=2131230848;
        public static final int black_transparent=2131230853;
        public static final int black_transparent_bottom=2131230854;
        public static final int black_transparent_middle=2131230855;
        public static final int black_transparent_top=2131230856;
        public static final int btn_toggle_off=2131230861;
        public static final int btn_toggle_on=2131230862;
        public static final int connection_state_widget_background=2131230887;
        public static final int cutout_menu_background=2131230897;
        public static final int cutout_menu_item_bullet=2131230898;
        public static final int cutout_menu_item_tv_bg=2131230899;
        public static final int cutout_menu_scroll_down=2131230900;
        public static final int cutout_menu_scroll_up=2131230901;
        public static final int cutout_menu_search_icon=2131230902;
        public static final int decline_button=2131230903;
        public static final int down=2131230915;
        public static final int edittext_background=2131230917;
        public static final int empty=2131230919;
        public static final int feedback_button=2131230922;
        public static final int feedback_button_background=2131230923;
        /**
         * footer_bg, footer_border and footer_solid take three consecutive values, 2131231163 to
         * 2131231165. They follow the jump of 240 after feedback_button_background, and the next
         * field, green_button, resumes at 2131231169.
         */
        public static final int footer_bg=2131231163;
        public static final int footer_border=2131231164;
        public static final int footer_solid=2131231165;
        public static final int green_button=2131231169;
        public static final int grey_button=2131231170;
        public static final int grey_separator=2131231171;
        public static final int header_bg=2131231172;
        public static final int header_border=2131231173;
        public static final int header_solid=2131231174;
        public static final int header_solid_inner=2131231175;
        public static final int header_solid_outer=2131231176;
        public static final int ic_action_globe=2131231189;
        public static final int ic_btn_search=2131231192;
        public static final int ic_btn_search_go=2131231193;
        public static final int ic_expand_less_white_24dp=2131231202;
        public static final int ic_expand_more_white_24dp=2131231203;
        public static final int ic_launcher=2131231207;
        public static final int ic_launcher_old=2131231208;
        public static final int ic_list_view=2131231209;
        public static final int ic_maps_indicator_current_position=2131231212;
        public static final int ic_menu_globe=2131231214;
        public static final int ic_menu_hotspots=2131231216;
        public static final int ic_menu_hotspots_in_wifi_range=2131231217;
        public static final int ic_menu_hotspots_out_wifi_range=2131231218;
        public static final int ic_menu_more=2131231220;
        public static final int ic_menu_mylocation=2131231221;
        public static final int ic_menu_refresh=2131231223;
        public static final int ic_search_white_24dp=2131231234;
        public static final int map_marker=2131231254;
        public static final int negative_button_colour=2131231284;
        public static final int network_overlay_border=2131231285;
        public static final int normal_button=2131231287;
        public static final int normal_button_shape=2131231288;
        public static final int offline_infowindow_bubble=2131231301;
        public static final int osm_direction_arrow=2131231303;
        public static final int osm_my_location=2131231308;
        public static final int placemark=2131231321;
        public static final int positive_button_colour=2131231323;
        public static final int section=2131231325;
        public static final int section_border=2131231326;
        public static final int section_solid=2131231327;
        public static final int shadow_rect=2131231329;
        public static final int shape_window_dim=2131231331;
        public static final int status_view_gradient_bg=2131231335;
        public static final int text_progress=2131231337;
        public static final int text_progress_background=2131231338;
        public static final int title_bar_background=2131231349;
        public static final int up=2131231353;
        /**
         * Starts the longest unbroken run in this class: the 29 fields from
         * v1_accept_button_background (2131231355) through v1_search_background_map (2131231383)
         * each take the next number. After that run, 2131231384 is skipped before v1_signal_s1.
         */
        public static final int v1_accept_button_background=2131231355;
        public static final int v1_accept_button_pressed_background=2131231356;
        public static final int v1_border_right=2131231357;
        public static final int v1_button=2131231358;
        public static final int v1_checkbox=2131231359;
        public static final int v1_checkbox_off=2131231360;
        public static final int v1_checkbox_off_disabled=2131231361;
        public static final int v1_checkbox_on=2131231362;
        public static final int v1_checkbox_on_disabled=2131231363;
        public static final int v1_current_network=2131231364;
        public static final int v1_current_network_auth_failed=2131231365;
        public static final int v1_decline_base=2131231366;
        public static final int v1_decline_button_background=2131231367;
        public static final int v1_decline_button_pressed_background=2131231368;
        public static final int v1_dialog_header=2131231369;
        public static final int v1_disabled_button_background=2131231370;
        public static final int v1_edittext_background=2131231371;
        public static final int v1_gray_button=2131231372;
        public static final int v1_logo_globe=2131231373;
        public static final int v1_map_button_background=2131231374;
        public static final int v1_more=2131231375;
        public static final int v1_more_disabled=2131231376;
        public static final int v1_more_enabled=2131231377;
        public static final int v1_progress_bar_background=2131231378;
        public static final int v1_progress_bar_fill=2131231379;
        public static final int v1_register_balloon=2131231380;
        public static final int v1_registration_background=2131231381;
        public static final int v1_search_background_list=2131231382;
        public static final int v1_search_background_map=2131231383;
        /**
         * v1_signal_s1 to v1_signal_s4 take the consecutive values 2131231385 to 2131231388, and
         * v1_signal_sg_1 to v1_signal_sg_4 continue at 2131231389 to 2131231392. As a result,
         * v1_signal_s1 + 3 equals v1_signal_s4, and v1_signal_s4 + 1 equals v1_signal_sg_1.
         */
        public static final int v1_signal_s1=2131231385;
        public static final int v1_signal_s2=2131231386;
        public static final int v1_signal_s3=2131231387;
        public static final int v1_signal_s4=2131231388;
        public static final int v1_signal_sg_1=2131231389;
        public static final int v1_signal_sg_2=2131231390;
        public static final int v1_signal_sg_3=2131231391;
        public static final int v1_signal_sg_4=2131231392;
        public static final int v1_spinner_background=2131231393;
        public static final int v2_accept_button_background=2131231394;
        public static final int v2_decline_button_background=2131231395;
        public static final int v2_disabled_button_background=2131231396;
        /**
         * The values follow the character order of the names, not the number in the suffix. wifi_1
         * is 2131231411, wifi_10 is 2131231412 and wifi_11 is 2131231413, so wifi_11 is wifi_1 +
         * 2, not wifi_1 + 10, and a suffix cannot be turned into an offset from wifi_1.
         */
        public static final int wifi_1=2131231411;
        public static final int wifi_10=2131231412;
        public static final int wifi_11=2131231413;
        public static final int world_fi_logo=2131231416;
        public static final int world_fi_logo_small=2131231417;
    }
    
    /**
     * Holds 777 identifiers that run upward from 2131755049 (accept) to 2131755942 (yes), in step
     * with the alphabetical order of the names. The span covers 894 numbers, so 117 of them belong
     * to no field here. For instance, 2131755051 and 2131755052 are absent between
     * account_checking_snackbar and account_disabled_snackbar. A reference such as
     * AppResources.Strings.accept compiles to the literal 2131755049 in the calling class.
     */
    public static final class Strings {
public static final int accept=2131755049;
public static final int account_checking_snackbar=2131755050;
public static final int account_disabled_snackbar=2131755053;
public static final int account_not_activated=2131755054;
public static final int account_send_email_again=2131755055;
public static final int account_try_again_action=2131755056;
public static final int account_unknown_snackbar=2131755057;
public static final int acquiring_log_progress_dialog_message=2131755058;
public static final int action_settings=2131755059;
public static final int activate_service=2131755060;
public static final int activation_sms_text=2131755061;
public static final int active_off_info=2131755062;
public static final int active_on_info=2131755063;
public static final int add_network_title=2131755064;
public static final int allowed_imsi_prefix=2131755065;
/**
 * Style also has a field named app_name, with the value 2131821073, while this one is 2131755066.
 * Writing the class in each reference is what keeps the two apart.
 */
public static final int app_name=2131755066;
public static final int application_reset_in_progress=2131755068;
public static final int att_customer_care_number=2131755069;
public static final int authenticated_info=2131755070;
public static final int authenticating_info=2131755071;
public static final int authentication_aborted_info=2131755072;
public static final int authentication_failed_info=2131755073;
public static final int auto_connect_open_description=2131755074;
public static final int auto_connect_open_enable=2131755075;
public static final int auto_login=2131755076;
public static final int auto_login_description=2131755077;
public static final int auto_login_enable=2131755078;
public static final int auto_login_title=2131755079;
public static final int auto_wifi_options_title=2131755080;
public static final int available_hotspots=2131755081;
public static final int background_keepalive_frequency_description=2131755082;
public static final int background_keepalive_frequency_title=2131755083;
public static final int background_profiles_frequency_description=2131755084;
public static final int background_profiles_frequency_title=2131755085;
/**
 * base_url, bitmask and branding_id step by two (2131755088, 2131755090, 2131755092), leaving
 * 2131755089 and 2131755091 unassigned. 2131755086 and 2131755087, just above
 * background_profiles_frequency_title (2131755085), are unassigned too.
 */
public static final int base_url=2131755088;
public static final int bitmask=2131755090;
public static final int branding_id=2131755092;
public static final int browser_portal_url=2131755093;
public static final int btn_bar_show_all_label=2131755094;
public static final int button_call_care=2131755095;
public static final int button_check_email=2131755096;
public static final int button_close=2131755097;
public static final int button_exit_setup=2131755098;
public static final int button_goto=2131755099;
public static final int button_later=2131755100;
public static final int button_okay=2131755101;
public static final int button_try_again=2131755102;
public static final int buy_button_text=2131755103;
public static final int buy_credit=2131755104;
public static final int calculate=2131755105;
public static final int call_text=2131755106;
public static final int cancel_button_text=2131755107;
public static final int change_email_text=2131755108;
public static final int charges_apply=2131755111;
/**
 * The ten check_balance_ fields take the consecutive values 2131755112 to 2131755121 in
 * alphabetical order, from check_balance_comms_error_text to check_balance_voucher_pack_name_text.
 */
public static final int check_balance_comms_error_text=2131755112;
public static final int check_balance_current_tab=2131755113;
public static final int check_balance_data_remaining_text=2131755114;
public static final int check_balance_error_title=2131755115;
public static final int check_balance_expired_tab=2131755116;
public static final int check_balance_expires_text=2131755117;
public static final int check_balance_intro=2131755118;
public static final int check_balance_time_remaining_text=2131755119;
public static final int check_balance_voucher_id_text=2131755120;
public static final int check_balance_voucher_pack_name_text=2131755121;
public static final int chooser_title=2131755122;
/**
 * chooser_title (2131755122) and conected_to_label (2131755142) are 20 apart. conected_to_label
 * sorts before the config_ group that starts at 2131755143, because after the shared "con" its
 * next letter 'e' comes before 'f'.
 */
public static final int conected_to_label=2131755142;
public static final int config_activation_shortcode=2131755143;
public static final int config_att_soc_url=2131755144;
public static final int config_call_home_server_url=2131755145;
public static final int config_check_balance_url=2131755146;
public static final int config_check_msisdn_url=2131755147;
public static final int config_create_user_url=2131755148;
public static final int config_help_url=2131755149;
public static final int config_hotspot_details_server_url=2131755150;
public static final int config_http_client_user_agent=2131755151;
public static final int config_internet_check_url=2131755152;
public static final int config_ipass_smartconnect_key=2131755153;
public static final int config_limit_allow_phone_countries=2131755154;
public static final int config_login_default_prefix=2131755155;
public static final int config_login_domain=2131755156;
public static final int config_mapview_default_latitude=2131755157;
public static final int config_mapview_default_longitude=2131755158;
public static final int config_mapview_osm_tiles_url=2131755159;
public static final int config_menu_external_purchase_url=2131755160;
public static final int config_menu_external_url=2131755161;
public static final int config_menu_external_url2=2131755162;
public static final int config_override_imsi=2131755163;
public static final int config_override_msisdn=2131755164;
public static final int config_passport_bundles_url=2131755165;
public static final int config_pin_call_home_server_url=2131755166;
public static final int config_pin_registration_certificate_url=2131755167;
public static final int config_pin_request_url=2131755168;
public static final int config_postid_url=2131755169;
public static final int config_redeem_voucher_url=2131755170;
public static final int config_registration_certificate_url=2131755171;
public static final int config_registration_eula_url=2131755172;
public static final int config_registration_shortcode=2131755173;
public static final int config_send_sms_url=2131755174;
public static final int config_voucher_http_client_authorization=2131755175;
public static final int configure_urls=2131755176;
public static final int confirm_registration_email_address=2131755177;
public static final int connect_button_text=2131755178;
public static final int connect_to_network_message=2131755179;
public static final int connect_to_network_title=2131755180;
public static final int connected_3rd_party_info=2131755181;
public static final int connected_overlay_accuroam_ssid_title=2131755182;
public static final int connected_overlay_accuroam_status_title=2131755183;
public static final int connected_overlay_available_network_title=2131755184;
public static final int connected_overlay_nonaccuroam_ssid_title=2131755185;
public static final int connected_overlay_not_connected_title=2131755186;
public static final int connected_to_network_message=2131755187;
public static final int connected_to_network_title=2131755188;
public static final int connecting_to_network_dialog_message=2131755189;
public static final int connecting_to_network_dialog_title=2131755190;
public static final int connection_attempts_no_history=2131755191;
/**
 * The six connection_status_card_quality_ fields take 2131755192 to 2131755197 in alphabetical
 * order: fair, good, not_set, poor, testing, unknown. Their numeric order therefore ranks nothing.
 * The two quality thresholds with similar names live in Integer with unrelated values (2131361804
 * and 2131361805).
 */
public static final int connection_status_card_quality_fair=2131755192;
public static final int connection_status_card_quality_good=2131755193;
public static final int connection_status_card_quality_not_set=2131755194;
public static final int connection_status_card_quality_poor=2131755195;
public static final int connection_status_card_quality_testing=2131755196;
public static final int connection_status_card_quality_unknown=2131755197;
public static final int connection_status_card_ssid_title=2131755198;
public static final int contact_us_popup_text_message=2131755199;
public static final int contact_us_popup_text_title=2131755200;
public static final int content_description_back_to_map=2131755201;
public static final int content_description_show_my_location=2131755202;
public static final int crash_reports_url=2131755203;
public static final int current_location_hint=2131755204;
public static final int decline=2131755208;
public static final int default_analytics_config_url=2131755209;
public static final int default_button_text=2131755210;
public static final int dialog_add_network=2131755211;
public static final int dialog_add_network_title=2131755212;
public static final int dialog_billing_day_info=2131755213;
public static final int dialog_billing_day_title=2131755214;
public static final int dialog_confirm_reregistration_message=2131755215;
public static final int dialog_confirm_reregistration_title=2131755216;
public static final int dialog_confirm_send_logs_message=2131755217;
public static final int dialog_confirm_send_logs_title=2131755218;
public static final int dialog_connect_network=2131755219;
public static final int dialog_connect_network_title=2131755220;
public static final int dialog_enable_gps_provider=2131755221;
public static final int dialog_enable_gps_provider_title=2131755222;
public static final int dialog_enable_network_provider=2131755223;
public static final int dialog_enable_network_provider_title=2131755224;
public static final int dialog_loading_message=2131755225;
public static final int dialog_loading_title=2131755226;
public static final int dialog_manage_network_changePassword=2131755227;
public static final int dialog_manage_network_connect=2131755228;
public static final int dialog_manage_network_remove=2131755229;
public static final int dialog_manage_network_title=2131755230;
public static final int dialog_new_terms_and_conditions_declined_message=2131755231;
public static final int dialog_new_terms_and_conditions_declined_title=2131755232;
public static final int disabling_wifi_info=2131755233;
public static final int done_button_text=2131755234;
public static final int download_area_caption_text=2131755235;
public static final int download_area_caption_text_failed=2131755236;
public static final int download_area_caption_text_in_progress=2131755237;
public static final int download_area_delete_message=2131755238;
public static final int download_area_delete_title=2131755239;
public static final int download_area_no_maps=2131755240;
public static final int drawer_close=2131755241;
public static final int drawer_open=2131755242;
public static final int eap_not_supported=2131755243;
public static final int eap_supported=2131755244;
public static final int email_client_not_found_error=2131755245;
public static final int email_invalid_message=2131755246;
public static final int email_mismatch_message=2131755247;
public static final int empty_password_text=2131755248;
public static final int enable_gp_button_text=2131755249;
public static final int enable_wifi_action=2131755250;
public static final int enabling_wifi_failed=2131755251;
public static final int enabling_wifi_info=2131755252;
public static final int error_title=2131755253;
public static final int ets_button_close=2131755254;
public static final int ets_manage_devices=2131755255;
public static final int ets_max_devices_reached=2131755256;
public static final int ets_renew_token=2131755257;
public static final int ets_token_expired=2131755258;
public static final int ets_whoops=2131755259;
public static final int explore=2131755260;
public static final int failed_to_get_log_message=2131755263;
public static final int failed_to_launch_browser_due_to_permissions=2131755264;
public static final int failed_to_launch_browser_general=2131755265;
public static final int feedback_choice_problem=2131755267;
public static final int feedback_choice_rate=2131755268;
public static final int feedback_description_hint=2131755269;
public static final int feedback_description_text=2131755270;
public static final int feedback_intro=2131755271;
public static final int feedback_problem_header=2131755272;
public static final int feedback_problem_type=2131755273;
public static final int feedback_rating_details_hint=2131755274;
public static final int feedback_rating_details_text=2131755275;
public static final int feedback_rating_intro=2131755276;
public static final int feedback_thanks_message=2131755277;
public static final int feedback_thanks_title=2131755278;
public static final int flight_mode_detected_dialog_message=2131755281;
public static final int flight_mode_detected_dialog_title=2131755282;
public static final int forgot_username_password=2131755283;
/**
 * google_play_service_message_title (2131755291) follows forgot_username_password (2131755283), so
 * the seven numbers 2131755284 to 2131755290 are unassigned here.
 */
public static final int google_play_service_message_title=2131755291;
public static final int guia_de_boas=2131755292;
public static final int hello_world=2131755293;
public static final int help_dialog_error_message=2131755294;
public static final int help_dialog_error_title=2131755295;
public static final int help_dialog_ssl_error_message=2131755296;
public static final int help_dialog_ssl_error_title=2131755297;
public static final int help_title=2131755298;
/**
 * hotspot_button_description is 2131755301, three above help_title (2131755298), which leaves
 * 2131755299 and 2131755300 unassigned.
 */
public static final int hotspot_button_description=2131755301;
public static final int hotspot_detail_server_error_message=2131755302;
public static final int hotspot_info_address=2131755303;
public static final int hotspot_info_connected=2131755304;
public static final int hotspot_info_display_name=2131755305;
public static final int hotspot_info_distance_unit_km=2131755306;
public static final int hotspot_info_distance_unit_miles=2131755307;
public static final int hotspot_info_distance_with_units_km=2131755308;
public static final int hotspot_info_distance_with_units_miles=2131755309;
public static final int hotspot_info_feedback=2131755310;
public static final int hotspot_info_feedback_could_not_connect=2131755311;
public static final int hotspot_info_feedback_description_hint=2131755312;
public static final int hotspot_info_feedback_no_hotspot=2131755313;
public static final int hotspot_info_feedback_no_internet=2131755314;
public static final int hotspot_info_feedback_other=2131755315;
public static final int hotspot_info_feedback_slow=2131755316;
public static final int hotspot_info_general=2131755317;
public static final int hotspot_info_heading=2131755318;
public static final int hotspot_info_navigate=2131755319;
public static final int hotspot_info_navigate_notes=2131755320;
public static final int hotspot_info_not_in_range=2131755321;
public static final int hotspot_info_null_distance=2131755322;
public static final int hotspot_info_security=2131755323;
public static final int hotspot_info_ssid=2131755324;
public static final int hotspot_info_streetview=2131755325;
public static final int hotspot_info_type_label=2131755326;
public static final int hotspot_info_view_add_button=2131755327;
public static final int hotspot_info_view_address_label=2131755328;
public static final int hotspot_info_view_business_name_label=2131755329;
public static final int hotspot_info_view_city_label=2131755330;
public static final int hotspot_info_view_connect_button=2131755331;
public static final int hotspot_info_view_country_label=2131755332;
public static final int hotspot_info_view_display_name_label=2131755333;
public static final int hotspot_info_view_eap_sim_label=2131755334;
public static final int hotspot_info_view_fax_label=2131755335;
public static final int hotspot_info_view_phone_label=2131755336;
public static final int hotspot_info_view_region_label=2131755337;
public static final int hotspot_info_view_venue_label=2131755338;
public static final int hotspot_info_view_website_label=2131755339;
public static final int hotspot_legend_autoconnect_off=2131755340;
public static final int hotspot_legend_autoconnect_on=2131755341;
public static final int hotspot_legend_message=2131755342;
public static final int hotspot_legend_open=2131755343;
public static final int hotspot_legend_portal=2131755344;
public static final int hotspot_legend_preferred=2131755345;
public static final int hotspot_list_header=2131755346;
/**
 * hotspot_locatior_find_wifi (2131755347) comes directly before hotspot_locator_address
 * (2131755348): the names first differ at 'i' versus 'o', and 'i' sorts earlier. Id has fields
 * named hotspot_locator_address, hotspot_locator_city and hotspot_locator_country, with values
 * 2131296532 to 2131296534 that are unrelated to these.
 */
public static final int hotspot_locatior_find_wifi=2131755347;
public static final int hotspot_locator_address=2131755348;
public static final int hotspot_locator_city=2131755349;
public static final int hotspot_locator_country=2131755350;
public static final int hotspot_locator_title=2131755351;
public static final int hotspot_map_header=2131755352;
public static final int hotspot_open=2131755353;
public static final int hotspot_portal=2131755354;
public static final int hotspot_preferred=2131755355;
public static final int hotspot_pwd=2131755356;
public static final int hotspot_types=2131755357;
public static final int hotspots=2131755358;
/**
 * The ten how_to_connect_ fields take 2131755359 to 2131755368. Within a step, a note_text name
 * comes before a text name because 'n' sorts before 't', so how_to_connect_1_note_text_1 is one
 * below how_to_connect_1_text_1.
 */
public static final int how_to_connect_1_note_text_1=2131755359;
public static final int how_to_connect_1_text_1=2131755360;
public static final int how_to_connect_1_text_2=2131755361;
public static final int how_to_connect_2_text_1=2131755362;
public static final int how_to_connect_3_note_text_1=2131755363;
public static final int how_to_connect_3_note_text_2=2131755364;
public static final int how_to_connect_3_sign_in=2131755365;
public static final int how_to_connect_3_sign_in_name=2131755366;
public static final int how_to_connect_3_text_1=2131755367;
public static final int how_to_connect_3_text_2=2131755368;
public static final int hs_progress_view_welcome_message=2131755369;
public static final int i_have_a_plan=2131755370;
public static final int imsi_not_allowed_dialog_button=2131755371;
public static final int imsi_not_allowed_dialog_msg=2131755372;
public static final int imsi_not_allowed_dialog_title=2131755373;
public static final int initial_hotspot_failed_message=2131755374;
public static final int initial_hotspot_failed_title=2131755375;
public static final int initial_hotspot_list_message=2131755376;
public static final int initial_hotspot_list_title=2131755377;
public static final int install_gp_button_text=2131755378;
public static final int ip_label=2131755379;
public static final int ipay88_additional_details=2131755380;
public static final int ipay88_additional_details_info=2131755381;
public static final int ipay88_backend_url=2131755382;
public static final int ipay88_country=2131755383;
public static final int ipay88_full_name=2131755384;
public static final int ipay88_merchant_code=2131755385;
public static final int ipay88_merchant_key=2131755386;
public static final int ipay88_payment_id=2131755387;
public static final int ipay88_phone_number=2131755388;
public static final int ipay88_purchase_fail_message=2131755389;
public static final int ipay88_purchase_fail_title=2131755390;
public static final int ipay88_purchase_success_message=2131755391;
public static final int ipay88_purchase_success_title=2131755392;
public static final int list_to_map_button_label=2131755393;
public static final int list_view_title_bar=2131755394;
/**
 * The seven log_level_ fields take 2131755395 to 2131755401 in alphabetical order: callhome_toast,
 * debug, error, info, none, verbose, warn. Comparing these numbers says nothing about how verbose
 * a level is. Integer.log_level (2131361864) is a separate identifier in another class.
 */
public static final int log_level_callhome_toast=2131755395;
public static final int log_level_debug=2131755396;
public static final int log_level_error=2131755397;
public static final int log_level_info=2131755398;
public static final int log_level_none=2131755399;
public static final int log_level_verbose=2131755400;
public static final int log_level_warn=2131755401;
public static final int logs_email_addr=2131755402;
public static final int logs_email_intro=2131755403;
public static final int logs_email_subject=2131755404;
public static final int manage_devices_connection_probem_title=2131755405;
public static final int manage_devices_dialog_error_message=2131755406;
public static final int manage_devices_dialog_ssl_error_message=2131755407;
public static final int manage_devices_dialog_ssl_error_title=2131755408;
public static final int manage_devices_title=2131755409;
public static final int manage_option_connect=2131755410;
public static final int manage_option_delete=2131755411;
public static final int manage_option_edit=2131755412;
public static final int map_download_button=2131755413;
public static final int map_download_name_message=2131755414;
public static final int map_download_name_title=2131755415;
public static final int map_download_queued=2131755416;
public static final int map_download_size=2131755417;
public static final int map_download_suggestion_prefix=2131755418;
public static final int map_download_too_big=2131755419;
public static final int map_download_too_many=2131755420;
public static final int map_is_offline=2131755421;
public static final int map_no_list_because_clusters=2131755423;
public static final int map_offline_widget_offline=2131755424;
public static final int map_offline_widget_online=2131755425;
public static final int map_to_list_button_label=2131755426;
public static final int maps_waiting_for_location=2131755431;
public static final int menu_activate_title=2131755432;
public static final int menu_download_title=2131755433;
public static final int menu_help_title=2131755434;
public static final int menu_help_welcome=2131755435;
public static final int menu_home_title=2131755436;
public static final int menu_my_location_title=2131755437;
public static final int menu_networks_title=2131755438;
public static final int menu_prices_title=2131755439;
public static final int menu_purchase_title=2131755440;
public static final int menu_search_title=2131755441;
public static final int menu_settings_title=2131755442;
public static final int menu_status_title=2131755443;
public static final int menu_terms_title=2131755444;
public static final int message_subject=2131755445;
public static final int more_hotspots_available=2131755446;
public static final int my_ets_new_token_link=2131755448;
public static final int myatt_link=2131755450;
public static final int nearby_hotspots_title_bar=2131755451;
public static final int need_a_plan=2131755452;
public static final int networks_list_accu_title=2131755453;
public static final int networks_list_nearby_title=2131755454;
public static final int networks_list_others_title=2131755455;
public static final int networks_list_view_go_to_map_view_text=2131755456;
public static final int networks_list_view_search_hint=2131755457;
public static final int networks_map_view_go_to_list_view_text=2131755458;
public static final int networks_map_view_search_hint=2131755459;
public static final int next=2131755460;
public static final int no=2131755461;
public static final int no_accuroam_results_found=2131755462;
public static final int no_email_message=2131755463;
public static final int no_hotspots_found=2131755464;
public static final int no_hotspots_found_nearby=2131755465;
public static final int no_hs_details_when_map_is_offline=2131755466;
public static final int no_install_token_available_dialog_message=2131755467;
public static final int no_install_token_available_dialog_title=2131755468;
public static final int no_permissions_available_dialog_message=2131755469;
public static final int no_permissions_available_dialog_title=2131755470;
public static final int no_valid_plan_view_heading=2131755472;
public static final int no_valid_plan_view_text_1=2131755473;
public static final int no_valid_plan_view_text_2=2131755474;
public static final int no_valid_plan_view_text_3=2131755475;
public static final int not_allowed_imsi_prefix=2131755476;
/**
 * The notification_ fields are sparse. They take 2131755488, 2131755493, 2131755494, 2131755501 to
 * 2131755505, 2131755511, 2131755514, 2131755515 and 2131755519, so most numbers in that stretch
 * belong to no field here.
 */
public static final int notification_complete_auth_in_browser_message=2131755488;
public static final int notification_connected_to_accu_but_not_autorizing_as_license_not_accepted_message=2131755493;
public static final int notification_connected_to_accu_but_not_autorizing_as_license_not_accepted_title=2131755494;
public static final int notification_hotspots_list_update_content_text=2131755501;
public static final int notification_hotspots_list_update_content_title=2131755502;
public static final int notification_hotspots_list_update_error_content_text=2131755503;
public static final int notification_hotspots_list_update_in_progress_content_text=2131755504;
public static final int notification_hotspots_list_update_ticker=2131755505;
public static final int notification_internal_error_title=2131755511;
public static final int notification_new_terms_and_conditions_message=2131755514;
public static final int notification_new_terms_and_conditions_title=2131755515;
public static final int notification_wispr_error_message=2131755519;
public static final int offline_map_disable_warning=2131755528;
public static final int offline_mode_title=2131755529;
public static final int open_hotspots=2131755530;
public static final int open_hotspots_caption=2131755531;
public static final int package_name_pretext=2131755532;
public static final int passport_bundles_title=2131755533;
public static final int password_change_title=2131755534;
public static final int password_label_validation_error=2131755535;
public static final int permission_blocked_cancel_button=2131755541;
public static final int permission_blocked_intro=2131755542;
public static final int permission_blocked_settings_button=2131755543;
public static final int permission_blocked_title=2131755544;
public static final int permission_blocked_toast_msg=2131755545;
public static final int permission_denied_toast_msg=2131755546;
public static final int permission_location_required_snackbar=2131755547;
public static final int permission_request_contacts_text=2131755548;
public static final int permission_request_contacts_title=2131755549;
public static final int permission_request_intro=2131755550;
public static final int permission_request_location_text=2131755551;
public static final int permission_request_location_title=2131755552;
public static final int permission_request_phone_status_text=2131755553;
public static final int permission_request_phone_status_title=2131755554;
public static final int permission_request_sms_text=2131755555;
public static final int permission_request_sms_title=2131755556;
public static final int permission_request_storage_text=2131755557;
public static final int permission_request_storage_title=2131755558;
public static final int permission_request_title=2131755559;
public static final int permission_storage_notification=2131755560;
public static final int permissions_info_cancel_button=2131755561;
public static final int permissions_info_ok_button=2131755562;
public static final int pin_reg_enter_phone_number=2131755563;
public static final int pin_reg_enter_pin=2131755564;
public static final int pin_reg_request_message=2131755565;
public static final int please_wait=2131755566;
public static final int portal_hotspots=2131755567;
public static final int portal_hotspots_caption=2131755568;
public static final int processing=2131755569;
/**
 * The 23 purchase_ fields fill 2131755571 to 2131755593 without a gap. They run from
 * purchase_24_hr_pass to purchase_wifi, with digits sorting before letters, and re_register
 * continues at 2131755594.
 */
public static final int purchase_24_hr_pass=2131755571;
public static final int purchase_24_hr_price=2131755572;
public static final int purchase_30_day_pass=2131755573;
public static final int purchase_30_day_price=2131755574;
public static final int purchase_access_problem_dialog_message=2131755575;
public static final int purchase_access_problem_dialog_title=2131755576;
public static final int purchase_ask_me_later=2131755577;
public static final int purchase_billing_failed_to_launch_purchase_dialog_message=2131755578;
public static final int purchase_billing_failed_to_query_inventory_dialog_message=2131755579;
public static final int purchase_billing_helper_problem_dialog_message=2131755580;
public static final int purchase_billing_not_complete_dialog_message=2131755581;
public static final int purchase_billing_not_complete_exceeded_dialog_message=2131755582;
public static final int purchase_billing_problem_dialog_title=2131755583;
public static final int purchase_billing_setup_problem_dialog_message=2131755584;
public static final int purchase_free_trial=2131755585;
public static final int purchase_loading_packages_text=2131755586;
public static final int purchase_package_buy_button=2131755587;
public static final int purchase_package_choice=2131755588;
public static final int purchase_package_comms_error_text=2131755589;
public static final int purchase_package_explanation=2131755590;
public static final int purchase_purchasing_progress_text=2131755591;
public static final int purchase_subscription=2131755592;
public static final int purchase_wifi=2131755593;
public static final int re_register=2131755594;
public static final int redeem_button_text=2131755595;
public static final int redeem_comms_error_text=2131755596;
public static final int redeem_error_title=2131755597;
public static final int redeem_success_text_with_params=2131755598;
public static final int redeem_success_text_without_params=2131755599;
public static final int redeem_success_title=2131755600;
public static final int redeem_voucher_enter_number_hint=2131755601;
public static final int redeem_voucher_enter_number_text=2131755602;
public static final int redeem_voucher_title=2131755603;
public static final int register_fail_send_logs_caption=2131755604;
public static final int register_info_links=2131755605;
public static final int register_progress_line1=2131755606;
public static final int register_progress_line2=2131755607;
public static final int register_requires_data_notice=2131755608;
public static final int register_sms_instructions=2131755609;
public static final int register_toc_message=2131755610;
public static final int register_toc_privacy_policy=2131755611;
public static final int register_toc_use_policy=2131755612;
public static final int register_touch_to_register=2131755613;
public static final int register_view_description=2131755614;
public static final int register_view_heading=2131755615;
public static final int register_view_register_button_text=2131755616;
public static final int register_view_require_msisdn=2131755617;
public static final int register_view_require_msisdn_title=2131755618;
public static final int register_view_send_sms=2131755619;
public static final int register_view_text=2131755620;
public static final int register_view_title_bar=2131755621;
public static final int register_view_welcome_message=2131755622;
public static final int register_view_welcome_text_2=2131755623;
public static final int register_view_welcome_text_3=2131755624;
public static final int register_view_welcome_text_4=2131755625;
public static final int register_view_welcome_text_5=2131755626;
public static final int register_view_welcome_text_6=2131755627;
public static final int register_view_welcome_title=2131755628;
public static final int registration_by_email_precursor=2131755629;
public static final int registration_by_email_successful_message=2131755630;
public static final int registration_cancelled_by_user=2131755631;
/**
 * The nine registration_dialog_ fields take 2131755632 to 2131755640 in alphabetical order, from
 * generating_keys to storing_data. Their numbers do not tell which message is used first.
 */
public static final int registration_dialog_generating_keys=2131755632;
public static final int registration_dialog_ok=2131755633;
public static final int registration_dialog_progress_please_wait=2131755634;
public static final int registration_dialog_progress_title=2131755635;
public static final int registration_dialog_retrieving_certificate=2131755636;
public static final int registration_dialog_sending_sms=2131755637;
public static final int registration_dialog_sms_sent=2131755638;
public static final int registration_dialog_sms_sent_failed=2131755639;
public static final int registration_dialog_storing_data=2131755640;
public static final int registration_email=2131755641;
public static final int registration_email_address=2131755642;
public static final int registration_email_invalid_message=2131755643;
public static final int registration_email_invalid_title=2131755644;
public static final int registration_email_message=2131755645;
public static final int registration_email_mismatch_message=2131755646;
public static final int registration_email_mismatch_title=2131755647;
public static final int registration_email_title=2131755648;
public static final int registration_error_title=2131755649;
/**
 * The twelve registration_failed_ fields take the consecutive values 2131755650 to 2131755661,
 * ending with registration_failed_title.
 */
public static final int registration_failed_billing_day_declined=2131755650;
public static final int registration_failed_generic=2131755651;
public static final int registration_failed_generic_with_result_code=2131755652;
public static final int registration_failed_group_id=2131755653;
public static final int registration_failed_message_sms_send=2131755654;
public static final int registration_failed_no_sim_card_present=2131755655;
public static final int registration_failed_protocol_or_storage_error=2131755656;
public static final int registration_failed_server_response_retrival=2131755657;
public static final int registration_failed_service_unavailable=2131755658;
public static final int registration_failed_soc_declined=2131755659;
public static final int registration_failed_terms_and_conditions_declined=2131755660;
public static final int registration_failed_title=2131755661;
public static final int registration_mac_wifi_off=2131755662;
public static final int registration_mac_wifi_title=2131755663;
public static final int registration_progress_view_welcome_message=2131755664;
public static final int registration_progress_view_welcome_title=2131755665;
public static final int registration_screen_msg=2131755666;
public static final int registration_sms_configurable_lead_text=2131755667;
public static final int registration_successful_message=2131755668;
public static final int registration_successful_title=2131755669;
public static final int registration_view_explanation=2131755670;
public static final int registration_view_msg=2131755671;
public static final int registration_view_msg_default=2131755672;
public static final int registration_view_to=2131755673;
public static final int regulation=2131755674;
public static final int ringtone_dialog_title=2131755675;
public static final int roaming_dissabled_action=2131755677;
public static final int sample_sign_in_network_name=2131755678;
public static final int save_button_text=2131755680;
public static final int search_for_hotspots=2131755681;
public static final int search_geocoding_failed=2131755682;
public static final int search_hotspots=2131755684;
public static final int search_in_progress=2131755685;
public static final int search_list_input_hint=2131755686;
public static final int search_list_to_many_hotspots_found=2131755687;
public static final int search_map_input_hint=2131755688;
public static final int search_map_too_many_hotspots_found=2131755689;
public static final int security_label=2131755691;
public static final int see_netowrks_around_action=2131755692;
public static final int select_city=2131755693;
public static final int select_country=2131755694;
public static final int select_email_client=2131755695;
public static final int send=2131755696;
/**
 * settings_application_details is 2131755701, five above send (2131755696), so 2131755697 to
 * 2131755700 are unassigned here.
 */
public static final int settings_application_details=2131755701;
public static final int settings_background_title=2131755702;
public static final int settings_change_email=2131755703;
public static final int settings_config_title=2131755704;
public static final int settings_email_address=2131755705;
public static final int settings_enable_notifications_caption=2131755706;
public static final int settings_enabling_wifi_progress_dialog_message=2131755707;
public static final int settings_enabling_wifi_progress_dialog_title=2131755708;
public static final int settings_header=2131755709;
public static final int settings_hotspot_progress_dialog_message=2131755710;
public static final int settings_hotspot_progress_dialog_title=2131755711;
public static final int settings_hotspot_update_failure_dialog_title=2131755712;
public static final int settings_item_active_caption=2131755713;
public static final int settings_item_active_title=2131755714;
public static final int settings_item_allow_roaming_caption=2131755715;
public static final int settings_item_allow_roaming_title=2131755716;
public static final int settings_item_application_version=2131755717;
public static final int settings_item_auto_wifi_option=2131755718;
public static final int settings_item_auto_wifi_option_caption=2131755719;
public static final int settings_item_automatic_startup_caption=2131755720;
public static final int settings_item_automatic_startup_title=2131755721;
public static final int settings_item_billing_day_not_defined=2131755722;
public static final int settings_item_billing_day_text=2131755723;
public static final int settings_item_billing_day_title=2131755724;
public static final int settings_item_dts_id=2131755725;
public static final int settings_item_enable_notifications_title=2131755726;
public static final int settings_item_ets_id=2131755727;
public static final int settings_item_last_hotspot_update_failure_title=2131755728;
public static final int settings_item_last_hotspot_update_title=2131755729;
public static final int settings_item_license=2131755730;
public static final int settings_item_license_agreement=2131755731;
public static final int settings_item_license_caption=2131755732;
public static final int settings_item_manage_devices=2131755733;
public static final int settings_item_manage_devices_caption=2131755734;
public static final int settings_item_notification_ringtone_title=2131755735;
public static final int settings_item_notify_disconnects_title=2131755736;
public static final int settings_item_show_internet_connection_status_caption=2131755737;
public static final int settings_item_show_internet_connection_status_title=2131755738;
public static final int settings_item_testing_caption=2131755739;
public static final int settings_item_testing_title=2131755740;
public static final int settings_item_update_hotspot_information_caption=2131755741;
public static final int settings_item_update_hotspot_information_title=2131755742;
public static final int settings_item_usage_meter_caption=2131755743;
public static final int settings_item_usage_meter_title=2131755744;
public static final int settings_item_vibrate_on_connection_title=2131755745;
public static final int settings_log_level_caption=2131755746;
public static final int settings_log_level_dialog_header=2131755747;
public static final int settings_log_level_title=2131755748;
public static final int settings_logs_title=2131755749;
public static final int settings_manage_devices_title=2131755750;
public static final int settings_map_title=2131755751;
public static final int settings_notification_ringtone_caption=2131755752;
public static final int settings_notifications=2131755753;
public static final int settings_notifications_title=2131755754;
public static final int settings_notify_disconnects_caption=2131755755;
public static final int settings_reregister_caption=2131755756;
public static final int settings_reregister_title=2131755757;
public static final int settings_reset_section_header=2131755758;
public static final int settings_reset_title=2131755759;
public static final int settings_send_logs_caption=2131755760;
public static final int settings_send_logs_title=2131755761;
public static final int settings_service_account_title=2131755762;
public static final int settings_settings_title=2131755763;
public static final int settings_testing_title=2131755764;
public static final int settings_vibrate_on_connection_caption=2131755765;
/**
 * The two settongs_ fields (2131755766 and 2131755767) sit between
 * settings_vibrate_on_connection_caption (2131755765) and show_open_hotspots (2131755768).
 * "settings" and "settongs" first differ at 'i' versus 'o'.
 */
public static final int settongs_item_update_hotspot_confirmation_dialog_question=2131755766;
public static final int settongs_item_update_hotspot_confirmation_dialog_title=2131755767;
public static final int show_open_hotspots=2131755768;
public static final int show_open_hotspots_description=2131755769;
public static final int show_password_label=2131755770;
public static final int sign_up_for_username_button=2131755771;
public static final int sign_up_for_username_text=2131755772;
public static final int signal_label=2131755773;
public static final int signin_dismiss=2131755774;
public static final int signin_launch_native=2131755775;
public static final int signin_problem_label=2131755776;
public static final int signin_status_authenticated=2131755777;
public static final int signin_status_authenticating=2131755778;
public static final int signin_status_authentication_failed=2131755779;
public static final int signin_status_not_accuroam=2131755780;
public static final int signin_title=2131755781;
public static final int skip=2131755782;
public static final int sms_message_not_received=2131755783;
public static final int sms_message_not_received_text_1=2131755784;
public static final int sms_message_not_received_text_2=2131755785;
public static final int sms_popup_text_message=2131755786;
/**
 * Id also has search_for_hotspots, with the value 2131296778. The two fields share only a name, so
 * a reference must name Strings or Id to get the intended number.
 */
public static final int sms_popup_text_title=2131755787;
public static final int speed_label=2131755788;
public static final int spinner_select_city_dialog_title=2131755789;
public static final int spinner_select_country_dialog_title=2131755790;
public static final int splash_loading=2131755791;
public static final int ssid_label=2131755792;
public static final int starting_at=2131755793;
public static final int state_label=2131755794;
public static final int status_connected=2131755796;
public static final int status_connecting=2131755797;
public static final int status_help_toast=2131755798;
public static final int status_label_networks_section=2131755799;
public static final int status_label_open_networks_section=2131755800;
public static final int status_label_search_section=2131755801;
public static final int status_screen_connected=2131755808;
public static final int status_screen_find_wifi=2131755809;
public static final int status_screen_network=2131755810;
public static final int status_screen_search_button=2131755811;
public static final int status_screen_search_label_1=2131755812;
public static final int status_screen_search_label_2=2131755813;
public static final int status_screen_strength=2131755814;
public static final int status_view_counters=2131755815;
public static final int status_view_counters_usage_no_data_text=2131755816;
public static final int status_view_counters_usage_text=2131755817;
public static final int status_view_hotspots=2131755818;
public static final int status_view_hotspots_connected=2131755819;
public static final int status_view_hotspots_network=2131755820;
public static final int status_view_hotspots_strength=2131755821;
public static final int status_view_or=2131755822;
public static final int status_view_please_select_city_toast=2131755823;
public static final int status_view_quick_settings=2131755824;
public static final int status_view_quick_settings_auto_connect=2131755825;
public static final int status_view_quick_settings_enable_notifications=2131755826;
public static final int status_view_quick_settings_enable_wifi_caption=2131755827;
public static final int status_view_quick_settings_enable_wifi_title=2131755828;
public static final int status_view_search=2131755829;
public static final int status_view_search_button=2131755830;
public static final int status_view_search_within_button=2131755831;
public static final int street_not_found=2131755832;
public static final int street_out_of_range=2131755833;
public static final int street_server_error=2131755834;
public static final int stripe_publishable_key=2131755835;
public static final int stripe_purchase_url=2131755836;
public static final int subscription_bottom_button_label=2131755837;
public static final int subscription_message=2131755838;
public static final int subscription_top_button_label=2131755839;
public static final int tap_to_enable_usage_meter=2131755840;
public static final int tap_to_enable_wi_fi=2131755841;
public static final int tap_to_setup=2131755842;
public static final int tariffs=2131755843;
public static final int terms_and_cond=2131755844;
public static final int terms_and_conditions_button_accept=2131755845;
public static final int terms_and_conditions_button_decline=2131755846;
public static final int terms_and_conditions_dialog_error_message=2131755847;
public static final int terms_and_conditions_dialog_error_title=2131755848;
public static final int terms_and_conditions_file=2131755849;
public static final int terms_and_conditions_title=2131755850;
public static final int terms_and_conds_text=2131755851;
/**
 * The 24 test_screen_ fields here fill 2131755852 to 2131755875 without a gap. The similarly named
 * test_screen_*_label fields in Id take 2131296880 to 2131296892, which are unrelated numbers.
 */
public static final int test_screen_call_home_url=2131755852;
public static final int test_screen_error_label=2131755853;
public static final int test_screen_hotspot_details=2131755854;
public static final int test_screen_imsi=2131755855;
public static final int test_screen_imsi_required=2131755856;
public static final int test_screen_internet_check_url=2131755857;
public static final int test_screen_invalid_imsi=2131755858;
public static final int test_screen_invalid_msisdn=2131755859;
public static final int test_screen_invalid_realm=2131755860;
public static final int test_screen_msisdn=2131755861;
public static final int test_screen_msisdn_required=2131755862;
public static final int test_screen_password_mismatch=2131755863;
public static final int test_screen_password_required=2131755864;
public static final int test_screen_realm=2131755865;
public static final int test_screen_register_url=2131755866;
public static final int test_screen_reset_defaults=2131755867;
public static final int test_screen_reset_defaults_title=2131755868;
public static final int test_screen_sms_message=2131755869;
public static final int test_screen_sms_number=2131755870;
public static final int test_screen_title=2131755871;
public static final int test_screen_username_required=2131755872;
public static final int test_screen_wispr_password=2131755873;
public static final int test_screen_wispr_password_confirm=2131755874;
public static final int test_screen_wispr_username=2131755875;
public static final int this_may_take=2131755876;
public static final int this_may_take_hotspots=2131755877;
/**
 * Id.time_remaining is 2131296916, while this one is 2131755878. They are two distinct constants
 * that happen to share a name.
 */
public static final int time_remaining=2131755878;
public static final int title_activity_downloaded_areas=2131755880;
public static final int title_bar_hs_info=2131755881;
public static final int title_bar_part_1=2131755882;
public static final int title_bar_part_2=2131755883;
public static final int unable_to_show_maps_at_this_time=2131755885;
public static final int uninstall=2131755886;
public static final int uninstall_dialog_button=2131755887;
public static final int uninstall_dialog_msg=2131755888;
public static final int uninstall_dialog_title=2131755889;
public static final int uninstall_package=2131755890;
public static final int unknown_hotspot_location=2131755892;
public static final int unstable_connection_action=2131755893;
public static final int unstable_connection_snackbar=2131755894;
public static final int update_configuration_failed_generic=2131755895;
public static final int update_configuration_failed_generic_with_result_code=2131755896;
public static final int update_configuration_failed_protocol_or_storage_error=2131755897;
public static final int update_configuration_failed_server_response_retrival=2131755898;
public static final int update_configuration_failed_service_unavailable=2131755899;
public static final int update_configuration_failed_update_client_app=2131755900;
public static final int update_gp_button_text=2131755901;
public static final int use_callhome=2131755902;
public static final int username_screen_email=2131755903;
public static final int username_screen_email_required=2131755904;
public static final int username_screen_error_label=2131755905;
public static final int username_screen_msisdn=2131755906;
public static final int username_screen_msisdn_already_assigned=2131755907;
public static final int username_screen_not_valid_msisdn=2131755908;
public static final int username_screen_password=2131755909;
public static final int username_screen_password_confirm=2131755910;
public static final int username_screen_password_mismatch=2131755911;
public static final int username_screen_password_required=2131755912;
public static final int username_screen_username=2131755913;
public static final int username_screen_username_required=2131755914;
public static final int username_success_sms_text=2131755915;
public static final int username_success_text=2131755916;
public static final int username_success_title=2131755917;
public static final int verify_wifi_access=2131755918;
public static final int verify_wifi_button_text=2131755919;
public static final int verify_wifi_view_heading=2131755920;
public static final int verify_wifi_view_text=2131755921;
public static final int want_enable_wifi=2131755922;
public static final int want_enable_wifi_title=2131755923;
public static final int want_register_again=2131755924;
public static final int want_register_again_title=2131755925;
/**
 * welcome_guide_title is 2131755927, two above want_register_again_title (2131755925), so
 * 2131755926 is unassigned. The welcome_ fields then run without a gap to welcome_title_5
 * (2131755939).
 */
public static final int welcome_guide_title=2131755927;
public static final int welcome_text_1_1=2131755928;
public static final int welcome_text_1_2=2131755929;
public static final int welcome_text_2_1=2131755930;
public static final int welcome_text_3_1=2131755931;
public static final int welcome_text_4_1=2131755932;
public static final int welcome_text_5_1=2131755933;
public static final int welcome_text_5_2=2131755934;
public static final int welcome_title_1=2131755935;
public static final int welcome_title_2=2131755936;
public static final int welcome_title_3=2131755937;
public static final int welcome_title_4=2131755938;
public static final int welcome_title_5=2131755939;
public static final int wifi_button_description=2131755940;
public static final int wifi_dissabled_info=2131755941;
/**
 * yes holds the largest value in this class, 2131755942. no, by contrast, sits at 2131755461
 * because of where its name sorts.
 */
public static final int yes=2131755942;
    }

    /**
     * Holds 68 identifiers that rise strictly from 2131820744 to 2131821179 in the order of their
     * names, so each value is unique within the class. The first step, from LightThemeSelector to
     * accept_button, is a jump of 320.
     */
    public static final class Style {
/**
 * LightThemeSelector comes first because an upper-case letter has a lower character code than any
 * lower-case letter. Every other name here starts in lower case.
 */
public static final int LightThemeSelector=2131820744;
public static final int accept_button=2131821064;
public static final int accordion_header_text=2131821065;
public static final int app_name=2131821073;
public static final int black_button_holder=2131821075;
public static final int configuration_screen_text_view=2131821080;
/**
 * decline_button exists under the same name in Drawable2 (2131230903), here (2131821085) and in Id
 * (2131296463). small_decline_button (2131821139) is a further, separate Style field.
 */
public static final int decline_button=2131821085;
public static final int emailHolder=2131821086;
public static final int feedback_button=2131821087;
public static final int loading_dialog=2131821097;
public static final int main_menu_focused_item=2131821098;
public static final int main_menu_item=2131821099;
public static final int map_legend_tv=2131821100;
public static final int map_list_width=2131821101;
public static final int margins=2131821102;
public static final int margins_wrap_height=2131821103;
public static final int no_accordion_settings_section=2131821105;
public static final int no_accordion_settings_section_header=2131821106;
public static final int no_accordion_settings_section_icon=2131821107;
public static final int no_accordion_settings_section_text=2131821108;
public static final int normal_dialog_header=2131821109;
public static final int normal_dialog_text=2131821110;
public static final int ok_button=2131821113;
public static final int paragraph_text=2131821114;
public static final int paragraph_text_no_width=2131821115;
public static final int paragraph_text_terms=2131821116;
public static final int perms_details=2131821120;
public static final int perms_header=2131821121;
public static final int perms_info=2131821122;
public static final int purchase_package_details_text_view=2131821123;
public static final int purchase_package_name_text_view=2131821124;
public static final int purchase_package_price_text_view=2131821125;
public static final int purchase_package_sub_details_text_view=2131821126;
public static final int regsitration_welcome=2131821131;
public static final int settings_list_header=2131821132;
public static final int settings_list_item_header=2131821133;
public static final int settings_list_item_text=2131821134;
public static final int settings_one_line_item_text=2131821135;
public static final int small_accept_button=2131821138;
public static final int small_decline_button=2131821139;
/**
 * Layout.splash_screen is 2131493037, while this Style field is 2131821141. Both are reached by
 * the same simple name and differ only in the enclosing class.
 */
public static final int splash_screen=2131821141;
public static final int terms_and_conditions_box=2131821143;
public static final int terms_and_conditions_message=2131821144;
public static final int timer_text=2131821145;
/**
 * The v1_ fields run from 2131821150 to 2131821171 with two holes. 2131821155 is unassigned before
 * v1_att_spinner, and 2131821162 is unassigned between v1_list_search_background and
 * v1_map_search_background.
 */
public static final int v1_accordion_section_content=2131821150;
public static final int v1_add_network_label=2131821151;
public static final int v1_add_network_value=2131821152;
public static final int v1_att_button=2131821153;
public static final int v1_att_gray_button=2131821154;
public static final int v1_att_spinner=2131821156;
public static final int v1_button_border=2131821157;
public static final int v1_checkbox=2131821158;
public static final int v1_dialog_header=2131821159;
public static final int v1_edittext=2131821160;
public static final int v1_list_search_background=2131821161;
public static final int v1_map_search_background=2131821163;
public static final int v1_medium_white_text=2131821164;
public static final int v1_networks_list_item_header=2131821165;
public static final int v1_plain_button=2131821166;
public static final int v1_progress_bar=2131821167;
public static final int v1_section_button=2131821168;
public static final int v1_settings_info_item_header=2131821169;
public static final int v1_settings_list_item_header=2131821170;
public static final int v1_settings_list_item_text=2131821171;
/**
 * The three voucher_details_ fields take 2131821176 to 2131821178, after a gap of four numbers
 * following v1_settings_list_item_text (2131821171).
 */
public static final int voucher_details_header=2131821176;
public static final int voucher_details_progress_bar=2131821177;
public static final int voucher_details_text_view=2131821178;
public static final int white_button_small_text=2131821179;
    }

    /**
     * Holds 66 identifiers rising from 2131492892 (accordion_footer) to 2131493062 (yes_no_view)
     * in name order. The five accordion_ fields take 2131492892 to 2131492896 without a gap, and
     * 2131492897 is unassigned before activate_email_widget.
     */
    public static final class Layout {
public static final int accordion_footer=2131492892;
public static final int accordion_header=2131492893;
public static final int accordion_header_no_button=2131492894;
public static final int accordion_item_header=2131492895;
public static final int accordion_section=2131492896;
public static final int activate_email_widget=2131492898;
public static final int activate_service_widget=2131492899;
public static final int alert_dialog_choice=2131492900;
public static final int background_hotspot_progress_screen=2131492905;
public static final int check_email_now_dialog=2131492910;
public static final int connected_network_overlay=2131492912;
public static final int cutout_menu=2131492917;
public static final int email_selection_item=2131492936;
public static final int embedded_progress_bar=2131492937;
public static final int enter_billing_day=2131492938;
public static final int hotspot_info_item=2131492948;
public static final int hotspot_info_view=2131492949;
public static final int hotspots_list_item=2131492951;
public static final int hotspots_list_item_header=2131492952;
public static final int licence_view=2131492962;
/**
 * Id.list_view is 2131296590, while this one is 2131492963. The two have the same name and
 * unrelated values.
 */
public static final int list_view=2131492963;
public static final int main=2131492964;
public static final int map_balloon_overlay_complex=2131492967;
public static final int map_balloon_overlay_simple_titled=2131492968;
public static final int map_balloon_overlay_simple_titled_snipped=2131492969;
public static final int message_view=2131492973;
public static final int network_add=2131492976;
public static final int network_manage=2131492977;
public static final int network_password_change=2131492978;
public static final int networks_list_header=2131492979;
public static final int networks_list_item=2131492980;
public static final int networks_list_section=2131492981;
public static final int networks_map_view=2131492983;
/**
 * networks_view is 2131492984 here and 2131296665 in Id. networks_map_view, just above, is
 * 2131492983.
 */
public static final int networks_view=2131492984;
public static final int offline_bubble=2131493002;
public static final int pins_legend_dialog=2131493007;
public static final int progress_bar_dialog=2131493008;
public static final int progress_dialog=2131493009;
public static final int purchase_credit_screen=2131493012;
public static final int register_logo_layout=2131493017;
public static final int register_view=2131493018;
public static final int registration_progress_view=2131493020;
public static final int settings_list_header=2131493025;
public static final int settings_one_line_list_item=2131493026;
public static final int settings_one_line_white_button=2131493027;
public static final int settings_one_line_white_button_small_text=2131493028;
public static final int settings_one_line_with_checkbox_list_item=2131493029;
public static final int settings_screen=2131493030;
public static final int settings_seekbar_with_description=2131493031;
public static final int settings_two_lines_info_item=2131493032;
public static final int settings_two_lines_list_item=2131493033;
public static final int settings_two_lines_with_checkbox_list_item=2131493034;
public static final int settings_two_lines_with_dropdown_list_item=2131493035;
/**
 * The seven fields from signin_view to status_screen_search_section take the consecutive values
 * 2131493036 to 2131493042. After that, terms_and_conditions_view at 2131493045 resumes after two
 * unassigned numbers.
 */
public static final int signin_view=2131493036;
public static final int splash_screen=2131493037;
public static final int status_quick_settings_item_with_checkbox=2131493038;
public static final int status_screen=2131493039;
public static final int status_screen_network_item=2131493040;
public static final int status_screen_networks_section=2131493041;
public static final int status_screen_search_section=2131493042;
public static final int terms_and_conditions_view=2131493045;
public static final int test_configuration=2131493047;
public static final int text_input_dialog=2131493048;
public static final int title_bar=2131493049;
public static final int web_view_message_dialog=2131493055;
/**
 * yes_no_view holds the largest value in this class. The four Id fields whose names start with
 * yes_no_view_ are separate numbers, 2131296969 to 2131296972.
 */
public static final int yes_no_view=2131493062;
    }

    /**
     * Holds 22 identifiers from 2131165261 to 2131165454, rising in the order of the names. Their
     * relative size follows spelling alone: small_text_size (2131165447) is numerically greater
     * than large_text_size (2131165349).
     */
    public static final class Dimen {
public static final int app_name_text_size=2131165261;
public static final int button_radius=2131165263;
public static final int button_text_size=2131165264;
public static final int drawer_width=2131165323;
public static final int email_holder_width=2131165324;
public static final int heading_text_size=2131165338;
public static final int large_text_size=2131165349;
public static final int main_menu_item_focused_text_size=2131165356;
public static final int main_menu_item_text_size=2131165358;
/**
 * The three map_cluster_ fields take 2131165367 to 2131165369 in alphabetical order: text_height,
 * x_padding, y_padding.
 */
public static final int map_cluster_text_height=2131165367;
public static final int map_cluster_x_padding=2131165368;
public static final int map_cluster_y_padding=2131165369;
public static final int normal_text_size=2131165422;
public static final int paragraph_text_text_size=2131165440;
public static final int perms_details_text_size=2131165441;
public static final int perms_header_text_size=2131165442;
public static final int perms_info_text_size=2131165443;
public static final int registration_welcome_text_size=2131165444;
public static final int small_text_size=2131165447;
public static final int terms_and_conditions_message_text_size=2131165452;
public static final int timer_text_text_size=2131165453;
public static final int title_bar_text_size=2131165454;
    }

    /**
     * Holds 62 identifiers that rise from 2131099674 (accept_button_text) to 2131099890
     * (white_50_alpha) in the order of their names.
     */
    public static final class Color {
public static final int accept_button_text=2131099674;
public static final int action_bar_dark=2131099675;
public static final int action_bar_light=2131099676;
public static final int att_primary_blue=2131099677;
public static final int att_primary_orange=2131099678;
public static final int att_secondary_blue=2131099679;
public static final int att_secondary_dark_blue=2131099680;
public static final int att_secondary_gray=2131099681;
public static final int att_secondary_gray_50_alpha=2131099682;
public static final int att_secondary_orange=2131099683;
public static final int att_separator=2131099684;
public static final int black=2131099689;
public static final int border_color=2131099690;
public static final int dark_app_color=2131099720;
public static final int dialog_header_bg=2131099736;
public static final int dialog_header_fg=2131099737;
public static final int dot_active=2131099743;
public static final int dot_inactive=2131099744;
public static final int grey_text=2131099754;
public static final int header_border_shadow=2131099755;
public static final int header_color=2131099756;
public static final int header_text_color=2131099757;
public static final int highlight_app_color=2131099758;
public static final int main_menu_font_colour_selected=2131099767;
public static final int main_menu_font_colour_unselected=2131099768;
public static final int menu_bg_bottom=2131099785;
public static final int menu_bg_top=2131099786;
public static final int normal_button_color=2131099813;
public static final int notification_color=2131099815;
public static final int primary_app_color=2131099827;
public static final int purchasable_item_bg_color=2131099836;
public static final int search_text_color=2131099841;
public static final int section_color=2131099846;
public static final int switch_color=2131099850;
public static final int toast_background=2131099860;
public static final int toast_color=2131099861;
public static final int v1_bottom_footer=2131099864;
public static final int v1_bottom_footer_transparent=2131099865;
/**
 * Drawable2 also has v1_current_network, with the value 2131231364, while this Color field is
 * 2131099866. The nested class name is all that separates them.
 */
public static final int v1_current_network=2131099866;
public static final int v1_dark_dialog_text=2131099867;
public static final int v1_decline_button_text=2131099868;
public static final int v1_dialog_background=2131099869;
public static final int v1_dialog_gray_text=2131099870;
/**
 * v1_dialog_header is declared three times with three numbers: 2131231369 in Drawable2, 2131821159
 * in Style and 2131099871 here.
 */
public static final int v1_dialog_header=2131099871;
public static final int v1_dialog_value_text=2131099872;
public static final int v1_error_label=2131099873;
public static final int v1_eula_footer=2131099874;
public static final int v1_hyperlink_blue=2131099875;
public static final int v1_light_background_color=2131099876;
public static final int v1_light_header_text=2131099877;
public static final int v1_navigation_background_normal=2131099878;
public static final int v1_navigation_background_pressed=2131099879;
public static final int v1_open_networks_list_text=2131099880;
public static final int v1_partner_networks_list_text=2131099881;
public static final int v1_portal_networks_list_text=2131099882;
public static final int v1_registration_dark_blue=2131099883;
public static final int v1_registration_light_blue=2131099884;
public static final int v1_registration_middle_blue=2131099885;
public static final int v1_search_background=2131099886;
public static final int v1_subsection_color=2131099887;
/**
 * white and white_50_alpha take 2131099889 and 2131099890. 2131099888 is unassigned after
 * v1_subsection_color (2131099887).
 */
public static final int white=2131099889;
public static final int white_50_alpha=2131099890;
    }
    
    /**
     * Holds 215 identifiers rising strictly from 2131296316 (accept_button) to 2131296972
     * (yes_no_view_yes_button), so each value is unique within the class. Names mix camelCase and
     * underscores, but the values still follow plain character-code order. In that order, an
     * upper-case letter (codes 65 to 90) comes before '_' (code 95), which comes before a
     * lower-case letter.
     */
    public static final class Id {
public static final int accept_button=2131296316;
public static final int accordion_view=2131296317;
public static final int addCancelButton=2131296348;
public static final int addNetworkButton=2131296349;
public static final int alternative_accuroam_connection=2131296355;
public static final int available_ssid=2131296365;
public static final int balloon_inner_layout=2131296368;
public static final int balloon_item_snippet=2131296369;
public static final int balloon_item_title=2131296370;
public static final int balloon_main_layout=2131296371;
/**
 * billingDayCancelButton, billingDayEditText and billingDayOkButton take 2131296374 to 2131296376,
 * and billing_day_info_label follows at 2131296377. 'D' sorts before '_', so the camelCase names
 * come first.
 */
public static final int billingDayCancelButton=2131296374;
public static final int billingDayEditText=2131296375;
public static final int billingDayOkButton=2131296376;
public static final int billing_day_info_label=2131296377;
public static final int bubble_description=2131296382;
public static final int bubble_image=2131296383;
public static final int bubble_layout=2131296384;
public static final int bubble_subdescription=2131296386;
public static final int bubble_title=2131296387;
public static final int buttons=2131296391;
public static final int call_home_relative_layout=2131296394;
public static final int call_home_url=2131296395;
public static final int cancelButton1=2131296396;
public static final int caption=2131296400;
public static final int check_button=2131296407;
public static final int city_progress_bar=2131296411;
public static final int close_img_button=2131296415;
public static final int configurable_urls=2131296418;
public static final int configure_urls_button=2131296419;
public static final int connected=2131296420;
public static final int connected_accuroam_info=2131296421;
public static final int connected_accuroam_ssid=2131296422;
public static final int connected_accuroam_status=2131296423;
public static final int connected_non_accuroam_info=2131296425;
public static final int connected_non_accuroam_ssid=2131296426;
public static final int connectionIpAddress=2131296428;
public static final int connectionIpAddressLabel=2131296429;
public static final int connectionSpeed=2131296430;
public static final int connectionSpeedLabel=2131296431;
public static final int connectionState=2131296432;
public static final int connectionStateLabel=2131296433;
public static final int cutout_menu_background=2131296456;
public static final int decline_button=2131296463;
public static final int default_button=2131296466;
public static final int download_overlay=2131296481;
public static final int editText1=2131296483;
public static final int email_address=2131296486;
public static final int example_get_by_id=2131296495;
public static final int foldButton=2131296515;
public static final int foldIcon=2131296516;
public static final int foldText=2131296517;
public static final int hotspot_details=2131296530;
public static final int hotspot_locator_address=2131296532;
public static final int hotspot_locator_city=2131296533;
public static final int hotspot_locator_country=2131296534;
public static final int hotspot_relative_layout=2131296535;
public static final int hotspotsItemLayout=2131296537;
public static final int imageView1=2131296546;
public static final int imsi=2131296556;
public static final int imsi_relative_layout=2131296557;
public static final int internet_check_url=2131296559;
public static final int internet_relative_layout=2131296560;
public static final int iv1=2131296565;
public static final int later_button=2131296568;
public static final int list_caption=2131296580;
public static final int list_complex_caption=2131296581;
public static final int list_complex_checkbox=2131296582;
public static final int list_complex_image_view=2131296583;
public static final int list_complex_seekbar=2131296584;
public static final int list_complex_title=2131296585;
public static final int list_complex_value_description=2131296586;
public static final int list_header=2131296587;
public static final int list_header_title=2131296588;
public static final int list_view=2131296590;
public static final int mainlayout=2131296595;
public static final int maps_networks_list_section_search_result=2131296608;
public static final int master_view=2131296611;
public static final int menu_help=2131296614;
public static final int menu_home=2131296615;
public static final int menu_networks=2131296618;
public static final int menu_search=2131296620;
public static final int menu_settings=2131296621;
public static final int menu_status=2131296622;
public static final int message=2131296625;
public static final int message_view_close_button=2131296626;
public static final int message_view_message=2131296627;
public static final int message_view_title=2131296628;
public static final int msisdn=2131296631;
public static final int msisdn_relative_layout=2131296632;
/**
 * network (2131296640) directly precedes network_item_signal (2131296641), because a name that is
 * a prefix of another sorts before it. The network_item_ fields then run to 2131296644.
 */
public static final int network=2131296640;
public static final int network_item_signal=2131296641;
public static final int network_item_ssid=2131296642;
public static final int network_item_status=2131296643;
public static final int network_item_title=2131296644;
public static final int network_manage_option=2131296645;
public static final int network_password=2131296646;
public static final int network_security=2131296647;
public static final int network_security_label=2131296648;
public static final int network_signal=2131296649;
public static final int network_signal_label=2131296650;
public static final int network_ssid=2131296651;
public static final int network_ssid_label=2131296652;
public static final int networks_container=2131296653;
public static final int networks_header=2131296654;
public static final int networks_list_header_spinner=2131296656;
public static final int networks_list_header_title=2131296657;
public static final int networks_map_view_show_my_location_button=2131296664;
public static final int networks_view=2131296665;
public static final int no_connection=2131296667;
public static final int no_hotspots_message=2131296669;
public static final int no_results_found=2131296671;
public static final int now_button=2131296678;
public static final int online_map=2131296682;
public static final int pass_24_hr=2131296700;
public static final int pass_30_day=2131296701;
public static final int passwordLabel=2131296703;
public static final int please_enable_wifi=2131296713;
public static final int progressBar1=2131296723;
public static final int quick_settings_enable_notifications=2131296727;
public static final int quick_settings_enable_wifi=2131296728;
public static final int ratingBar1=2131296731;
public static final int realm=2131296735;
public static final int realm_relative_layout=2131296736;
public static final int register_relative_layout=2131296738;
public static final int register_url=2131296739;
public static final int register_view_register_button=2131296741;
public static final int register_view_welcome_message=2131296744;
public static final int register_view_welcome_title=2131296745;
public static final int registrationProgressBar=2131296746;
public static final int registration_progress_view_welcome_message=2131296748;
public static final int registration_progress_view_welcome_title=2131296749;
public static final int resend_button=2131296751;
/**
 * saveNetworkButton (2131296761) sits just below save_button (2131296762), because 'N' has a lower
 * character code than '_'.
 */
public static final int saveNetworkButton=2131296761;
public static final int save_button=2131296762;
public static final int search_by_city_button=2131296775;
public static final int search_for_hotspots=2131296778;
public static final int search_nearby_button=2131296781;
public static final int secondTextView=2131296785;
public static final int section_address=2131296786;
public static final int section_content=2131296787;
public static final int section_general=2131296788;
public static final int section_progress_bar=2131296789;
public static final int seekBar1=2131296790;
public static final int settings_billing_day=2131296796;
public static final int settings_change_log_level=2131296798;
public static final int settings_client_version=2131296799;
public static final int settings_enable_notifications=2131296800;
public static final int settings_ets_id=2131296801;
public static final int settings_last_update=2131296803;
public static final int settings_last_update_failure=2131296804;
public static final int settings_license_agreement=2131296805;
public static final int settings_log_level=2131296806;
public static final int settings_manage_devices=2131296807;
public static final int settings_notify_disconnects=2131296808;
public static final int settings_reregister=2131296813;
public static final int settings_section_configuration_details=2131296815;
public static final int settings_section_general=2131296816;
public static final int settings_section_license=2131296817;
public static final int settings_section_manage_devices=2131296818;
public static final int settings_section_notifications=2131296819;
public static final int settings_section_reset=2131296820;
public static final int settings_send_logs_button=2131296822;
public static final int settings_update_configuration=2131296824;
public static final int settings_usage_meter=2131296825;
public static final int settings_vibrate=2131296826;
public static final int settings_wifi_startup=2131296827;
public static final int showPasswordCheckbox=2131296831;
public static final int show_password_layout=2131296833;
public static final int sms_message=2131296838;
public static final int sms_message_relative_layout=2131296839;
public static final int sms_number=2131296840;
public static final int sms_relative_layout=2131296841;
/**
 * The four status_section_ fields take the consecutive values 2131296859 to 2131296862 in
 * alphabetical order: nearby, quick_settings, search, usage_meter.
 */
public static final int status_section_nearby=2131296859;
public static final int status_section_quick_settings=2131296860;
public static final int status_section_search=2131296861;
public static final int status_section_usage_meter=2131296862;
public static final int strength=2131296864;
public static final int terms_buttons_layout=2131296877;
public static final int terms_eula_header=2131296878;
public static final int test_screen_call_home_url_label=2131296880;
public static final int test_screen_hotspot_details_label=2131296881;
public static final int test_screen_imsi_label=2131296882;
public static final int test_screen_internet_check_url_label=2131296883;
public static final int test_screen_msisdn_label=2131296884;
public static final int test_screen_realm_label=2131296885;
public static final int test_screen_register_url_label=2131296886;
public static final int test_screen_sms_message_label=2131296887;
public static final int test_screen_sms_number_label=2131296888;
public static final int test_screen_title=2131296889;
/**
 * test_screen_wispr_password_confirm_label (2131296890) comes before
 * test_screen_wispr_password_label (2131296891), because after "password_" the letter 'c' sorts
 * before 'l'.
 */
public static final int test_screen_wispr_password_confirm_label=2131296890;
public static final int test_screen_wispr_password_label=2131296891;
public static final int test_screen_wispr_username_label=2131296892;
public static final int textDialog=2131296895;
public static final int text_input_cancel_button=2131296904;
public static final int text_input_message=2131296905;
public static final int text_input_ok_button=2131296906;
public static final int text_input_title=2131296908;
public static final int text_input_value=2131296909;
public static final int time_remaining=2131296916;
public static final int title=2131296919;
public static final int top_view=2131296929;
public static final int tv1=2131296937;
public static final int usage_meter=2131296941;
public static final int view_title=2131296948;
public static final int web_view=2131296955;
public static final int wispr_password=2131296960;
public static final int wispr_password_confirm=2131296961;
public static final int wispr_password_confirm_relative_layout=2131296962;
public static final int wispr_password_relative_layout=2131296963;
public static final int wispr_username=2131296964;
public static final int wispr_username_relative_layout=2131296965;
/**
 * The yes_no_view_ fields take 2131296969 to 2131296972 in the order message, no_button, title,
 * yes_button. That is alphabetical order, with no link to where each item appears.
 */
public static final int yes_no_view_message=2131296969;
public static final int yes_no_view_no_button=2131296970;
public static final int yes_no_view_title=2131296971;
public static final int yes_no_view_yes_button=2131296972;
    }

    /**
     * Pairs each int array with index constants named after it. Each index gives a zero-based
     * position in that array: for example, Accordion_iconFolded (1) picks the second element. The
     * arrays are blank finals, declared without a value and assigned exactly once in the static
     * initializer below, so the compiler rejects the class if an assignment is removed or
     * repeated. Unlike the indexes, the arrays are not constant variables. Reading an array
     * therefore initializes Styleable and runs that block, while reading an index only copies its
     * literal into the caller.
     */
    public static final class Styleable {
/**
 * A two-element array: Accordion_iconExpanded (0) selects 2130968889 and Accordion_iconFolded (1)
 * selects 2130968890. Java names are case-sensitive, so this is a different field from the
 * lower-case accordion array further down, which has 11 elements.
 */
public static final int[] Accordion;
public static final int Accordion_iconExpanded=0;
public static final int Accordion_iconFolded=1;
/**
 * The fourteen index constants, from CutoutMenuView_backgroundResource (0) to
 * CutoutMenuView_sideOffset (13), match the fourteen elements of the array. For example,
 * CutoutMenuView_maxVisibleItems (8) selects the ninth element, 2130969017. Inserting an element
 * anywhere but the end shifts every later position, and each later index constant would then have
 * to rise by one to keep naming the same element.
 */
public static final int[] CutoutMenuView;
public static final int CutoutMenuView_backgroundResource=0;
public static final int CutoutMenuView_bulletPadding=1;
public static final int CutoutMenuView_bulletWidth=2;
public static final int CutoutMenuView_circleCentreYOffset=3;
public static final int CutoutMenuView_circleRadiusToHeightRatio=4;
public static final int CutoutMenuView_firstRadian=5;
public static final int CutoutMenuView_focusedItemOffset=6;
public static final int CutoutMenuView_lastRadian=7;
public static final int CutoutMenuView_maxVisibleItems=8;
public static final int CutoutMenuView_minDistanceFromSide=9;
public static final int CutoutMenuView_rimColor=10;
public static final int CutoutMenuView_rimPadding=11;
public static final int CutoutMenuView_rimThickness=12;
public static final int CutoutMenuView_sideOffset=13;
/**
 * ImageLabeledButton_iconLabel (0) and ImageLabeledButton_iconResource (1) select 2130968892 and
 * 2130968894. The lower-case image_labeled_button array below has matching index positions but
 * different elements (2130968900 and 2130968901), so using one array with the other's index yields
 * a different number.
 */
public static final int[] ImageLabeledButton;
public static final int ImageLabeledButton_iconLabel=0;
public static final int ImageLabeledButton_iconResource=1;
/**
 * The array has a single element, 2130968895, so ToggleImageLabeledButton_iconResourceOff (0) is
 * its only valid index. Reading index 1 would throw ArrayIndexOutOfBoundsException. The lower-case
 * toggle_image_labeled_button array holds 2130968902 instead.
 */
public static final int[] ToggleImageLabeledButton;
public static final int ToggleImageLabeledButton_iconResourceOff=0;
/**
 * Eleven elements, indexed from accordion_custom_font (0) to accordion_section_icons (10). For
 * example, accordion_initialise_to_closed (5) selects 2130968909 and accordion_section_bottom (6)
 * selects 2130969065, the first of five consecutive values that fill positions 6 to 10.
 */
public static final int[] accordion;
public static final int accordion_custom_font=0;
public static final int accordion_header_layout_fold_button_id=1;
public static final int accordion_header_layout_icon_id=2;
public static final int accordion_header_layout_id=3;
public static final int accordion_header_layout_label_id=4;
public static final int accordion_initialise_to_closed=5;
public static final int accordion_section_bottom=6;
public static final int accordion_section_container=7;
public static final int accordion_section_container_parent=8;
public static final int accordion_section_headers=9;
public static final int accordion_section_icons=10;
/**
 * fastscrollspinner_dialog_title (0) selects 2130968807 and fastscrollspinner_fast_scroll_enabled
 * (1) selects 2130968846, the two elements in the order assigned below.
 */
public static final int[] fastscrollspinner;
public static final int fastscrollspinner_dialog_title=0;
public static final int fastscrollspinner_fast_scroll_enabled=1;
/**
 * image_labeled_button_icon_label (0) picks 2130968900 and image_labeled_button_icon_resource (1)
 * picks 2130968901, which are consecutive numbers.
 */
public static final int[] image_labeled_button;
public static final int image_labeled_button_icon_label=0;
public static final int image_labeled_button_icon_resource=1;
public static final int[] toggle_image_labeled_button;
public static final int toggle_image_labeled_button_icon_resource_off=0;
    static {
    	// Runs once, when Styleable is initialized. Each assignment builds a new array whose
    	// length is the number of literals listed, and the order of those literals is what the
    	// index constants above refer to. Within each array the elements are in ascending order,
    	// and no literal appears in more than one of the eight arrays.
    	Accordion= new int[] {
    			2130968889, 2130968890
    	};
    	// Java allows the comma after the last literal, and it adds no element. The array
    	// therefore has 14 elements, matching indices 0 to 13.
    	CutoutMenuView= new int[] {
    			2130968627,
    			2130968656,
    			2130968657,
    			2130968749,
    			2130968751,
    			2130968852,
    			2130968854,
    			2130968927,
    			2130969017,
    			2130969020,
    			2130969054,
    			2130969055,
    			2130969056,
    			2130969078,
    	};
    	// 2130968893 lies between the two elements but is not in this array or any other array
    	// here, so the two positions are not consecutive numbers.
    	ImageLabeledButton=new int[]{
    			2130968892, 2130968894
    	};
    	ToggleImageLabeledButton= new int[] {
    			2130968895
    	};
    	// As with CutoutMenuView, the trailing comma adds nothing, so the length is 11 and matches
    	// indices 0 to 10.
    	accordion= new int[] {
    			2130968802,
    			2130968870,
    			2130968871,
    			2130968872,
    			2130968873,
    			2130968909,
    			2130969065,
    			2130969066,
    			2130969067,
    			2130969068,
    			2130969069,
    	};
    	fastscrollspinner= new int[] {
    		    2130968807, 2130968846
    		};
    	image_labeled_button= new int[] {
    		    2130968900, 2130968901
    		};
    	toggle_image_labeled_button= new int[] {
    		    2130968902
    		};
    }
    }

    /**
     * Holds 70 identifiers between 2131361797 and 2131361877, each used once. Unlike the other
     * classes, the listing order does not follow the values: the feature_ui_ group takes
     * 2131361811 to 2131361838 even though it is listed after fields valued 2131361839 to
     * 2131361856. Finding an unused number means checking the whole class. Because this nested
     * class is named Integer, the simple name Integer anywhere inside AppResources means this
     * class, so java.lang.Integer must be written out in full there.
     */
    public static final class Integer {
public static final int client_type=2131361797;
public static final int config_default_wifi_startup_option=2131361798;
public static final int config_mapview_default_zoom=2131361799;
public static final int config_mapview_max_width_meters=2131361800;
public static final int config_street_search_zoom=2131361801;
/**
 * config_voucher_type is 2131361803, which leaves 2131361802 unassigned after
 * config_street_search_zoom (2131361801).
 */
public static final int config_voucher_type=2131361803;
public static final int connection_status_card_quality_fair_threshold=2131361804;
public static final int connection_status_card_quality_poor_threshold=2131361805;
public static final int default_analytics_config_refresh_delta=2131361806;
public static final int default_background_keepalive_frequency_stop=2131361807;
public static final int default_background_profiles_frequency_stop=2131361808;
/**
 * Starts a group of 18 fields, up to feature_require_service_username_password, that take the
 * consecutive values 2131361839 to 2131361856. These numbers are higher than those of the
 * feature_ui_ fields listed after them.
 */
public static final int feature_allow_maps_before_registration=2131361839;
public static final int feature_call_home_hide_location=2131361840;
public static final int feature_call_home_send_working_username=2131361841;
public static final int feature_connection_ssl_skip_certificate_validation=2131361842;
public static final int feature_disconnect_after_failed_wispr=2131361843;
public static final int feature_email_registration=2131361844;
public static final int feature_enable_quality_measurements=2131361845;
public static final int feature_enforce_location_permission=2131361846;
public static final int feature_force_tls=2131361847;
public static final int feature_hotspot_do_not_use_location=2131361848;
public static final int feature_install_token_registration=2131361849;
public static final int feature_limit_map_search_to_bounding_box=2131361850;
public static final int feature_notify_only_when_roaming=2131361851;
public static final int feature_open_browser_portal=2131361852;
public static final int feature_purchase_provider=2131361853;
public static final int feature_registration_auto=2131361854;
public static final int feature_require_registration=2131361855;
public static final int feature_require_service_username_password=2131361856;
/**
 * The 28 feature_ui_ fields from here to feature_ui_uses_toolbar take 2131361811 to 2131361838
 * without a gap, while 2131361809 and 2131361810 are unassigned. Together with the group above and
 * feature_use_udid_for_imsi, they fill 2131361811 to 2131361857 continuously.
 */
public static final int feature_ui_action_bar_menu_enabled=2131361811;
public static final int feature_ui_allow_offline_maps=2131361812;
public static final int feature_ui_combined_open_auto_switch=2131361813;
public static final int feature_ui_direct_to_subscriber=2131361814;
public static final int feature_ui_drawer=2131361815;
public static final int feature_ui_imperial_distance=2131361816;
public static final int feature_ui_maps_split_screen=2131361817;
public static final int feature_ui_pin_registration=2131361818;
public static final int feature_ui_registration_show_success_popup=2131361819;
public static final int feature_ui_reregister_section_enabled=2131361820;
public static final int feature_ui_send_logs_on_registration_failure=2131361821;
public static final int feature_ui_show_clusters_as_pins=2131361822;
public static final int feature_ui_show_connection_history=2131361823;
public static final int feature_ui_show_feedback=2131361824;
public static final int feature_ui_show_hs_info_as_tooltip=2131361825;
public static final int feature_ui_show_list_view=2131361826;
public static final int feature_ui_show_map_as_status_screen=2131361827;
public static final int feature_ui_show_map_legend=2131361828;
public static final int feature_ui_status_quick_settings_enabled=2131361829;
public static final int feature_ui_status_search_section_enabled=2131361830;
public static final int feature_ui_street_search_enabled=2131361831;
public static final int feature_ui_terms_and_conditions_first=2131361832;
public static final int feature_ui_turn_on_open_partner=2131361833;
public static final int feature_ui_turn_on_open_portal_partner=2131361834;
public static final int feature_ui_usage_tracker=2131361835;
public static final int feature_ui_use_connected_network_overlay=2131361836;
public static final int feature_ui_use_cutout_menu=2131361837;
public static final int feature_ui_uses_toolbar=2131361838;
/**
 * feature_use_udid_for_imsi (2131361857) continues directly after
 * feature_require_service_username_password (2131361856), although five dozen lines separate them.
 */
public static final int feature_use_udid_for_imsi=2131361857;
/**
 * group_id (2131361859) and ignore_sim_swap (2131361861) each follow an unassigned number,
 * 2131361858 and 2131361860.
 */
public static final int group_id=2131361859;
public static final int ignore_sim_swap=2131361861;
public static final int is_vmtest_build=2131361862;
public static final int landscape_width_accordion=2131361863;
public static final int log_level=2131361864;
public static final int main_menu_focused_item_offset=2131361865;
public static final int main_menu_max_visible_items=2131361866;
public static final int max_downloaded_maps=2131361867;
/**
 * send_registration_sms_hidden is 2131361872 and strict_mode is 2131361875, so 2131361868 to
 * 2131361871 and 2131361873 to 2131361874 are unassigned.
 */
public static final int send_registration_sms_hidden=2131361872;
public static final int strict_mode=2131361875;
/**
 * These two fields hold the highest values in the class, 2131361876 and 2131361877, and come after
 * strict_mode even though their names would sort among the other feature_ui_ fields.
 */
public static final int feature_ui_show_autoconnect_option=2131361876;
public static final int feature_ui_show_partner_autoconnect_option=2131361877;
    }

    /**
     * Holds 20 identifiers with the consecutive values 2130903040 to 2130903059, with no gaps, in
     * the alphabetical order of the names. status_sections, the last field, equals
     * accordion_sections + 19.
     */
    public static final class Array {
public static final int accordion_sections=2130903040;
public static final int auto_wifi_options=2130903041;
/**
 * background_keepalive_frequency_seconds and background_keepalive_frequency_stops are adjacent
 * (2130903042 and 2130903043). The background_profiles_ pair follows at 2130903044 and 2130903045.
 */
public static final int background_keepalive_frequency_seconds=2130903042;
public static final int background_keepalive_frequency_stops=2130903043;
public static final int background_profiles_frequency_seconds=2130903044;
public static final int background_profiles_frequency_stops=2130903045;
public static final int drawer_list=2130903046;
public static final int drawer_list_map=2130903047;
/**
 * feedback_problem_choices and feedback_problem_ints take 2130903048 and 2130903049. The
 * hotspot_info_feedback_ pair repeats the pattern at 2130903050 and 2130903051, with choices one
 * below ints because 'c' sorts before 'i'.
 */
public static final int feedback_problem_choices=2130903048;
public static final int feedback_problem_ints=2130903049;
public static final int hotspot_info_feedback_choices=2130903050;
public static final int hotspot_info_feedback_ints=2130903051;
public static final int hotspot_info_sections=2130903052;
public static final int networks_list_sections=2130903053;
public static final int open_hotspots_options=2130903054;
public static final int portal_hotspots_options=2130903055;
public static final int purchase_sections=2130903056;
public static final int settings_sections=2130903057;
public static final int signal_levels=2130903058;
/**
 * status_sections holds the highest value, 2130903059. Reaching it needs no lookup beyond the
 * qualified name AppResources.Array.status_sections, which compiles to that literal.
 */
public static final int status_sections=2130903059;
    }
}
