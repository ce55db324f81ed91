/*
 * Static helpers that move the user between screens and run app start-up chores.
 * handleMenuSelection turns a ScreenType into an Intent or a dialog, and setupNavigationDrawer
 * fills the drawer from two parallel resource arrays, filters them through isMenuItemHidden and
 * maps a clicked row back to a ScreenType. That mapping uses ScreenType.values()[code], so enum
 * order, enum codes, DRAWER_ICONS positions and the drawer_list_map values must stay in step. The
 * gate checks (registration, new terms, service credentials) return true only when they launched a
 * screen for a result, which lets the caller stop its own flow. The broadcast helpers start SDK,
 * analytics and initialization work, and the keyboard helpers hide the soft keyboard on touch.
 */
package com.talrovel.client.activities.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.search.CountryCity;
import com.talrovel.accuroam.core.support.AnalyticsApi;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.DatabaseFiles;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.client.AccuROAMApp;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.activities.AcceptNewTermsAndConditionsActivity;
import com.talrovel.client.activities.CheckBalanceActivity;
import com.talrovel.client.activities.ConnectionHistoryActivity;
import com.talrovel.client.activities.DownloadedAreasActivity;
import com.talrovel.client.activities.GiveFeedbackActivity;
import com.talrovel.client.activities.HowToConnectActivity;
import com.talrovel.client.activities.NetworksListActivity;
import com.talrovel.client.activities.NetworksMapActivity;
import com.talrovel.client.activities.PassportBundlesActivity;
import com.talrovel.client.activities.PassportHelpActivity;
import com.talrovel.client.activities.PurchasePackageActivity;
import com.talrovel.client.activities.RedeemVoucherActivity;
import com.talrovel.client.activities.RegisterActivity;
import com.talrovel.client.activities.RegisterByEmailActivity;
import com.talrovel.client.activities.SettingsActivity;
import com.talrovel.client.activities.StatusActivity;
import com.talrovel.client.activities.TermsAndConditionsActivity;
import com.talrovel.client.activities.UsernamePasswordEntryActivity;
import com.talrovel.client.activities.WelcomeGuide;
import com.talrovel.client.common.activities.AbstractNetworksListActivity.SearchMode;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.receivers.OnBootReceiver;
import com.talrovel.client.registration.VoucherLogin;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every field and method is static, and all context comes in through the
 * Activity or Context arguments.
 */
public class Navigation {

    private static final String LOG_TAG = FeatureFlags.logTag(Navigation.class);

    /**
     * Refreshes the analytics configuration off the main thread; the first Context argument is
     * required, any exception is logged and swallowed, and the result is always null, so nothing
     * is posted back to the UI.
     */
    static class InitAnalyticsTask extends AsyncTask<Context, Void, Long> {
        @Override
        protected Long doInBackground(Context... params) {
            try {
                // sendBootBroadcast passes the application context here; calling execute with no
                // arguments would make params[0] throw, and the catch below would only log it.
                AnalyticsApi api = new AnalyticsApi(params[0]);
                api.refreshConfiguration(true);
            }
            catch (Exception e) {
                if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception in InitAnalyticsAsyncTask.doInBackground", e);
            }
            return null;
        }
    }

    /**
     * Each code equals the constant's declaration position (0 to 19). The drawer converts a code
     * back with values()[code] and indexes DRAWER_ICONS with it, so reordering or inserting
     * constants without updating both breaks the mapping.
     */
    public enum ScreenType {
        STATUS_SCREEN(0),
        HOTSPOTS_SCREEN(1),
        PLANS_SCREEN(2),
        HELP_SCREEN(3),
        SETTINGS_SCREEN(4),
        ACTIVATE_SCREEN(5),
        TERMS_SCREEN(6),
        WELCOME_SCREEN(7),
        CONTACT_SCREEN(8),
        EXTERNAL_URL(9),
        EXTERNAL_URL2(10),
        DOWNLOADED_AREAS(11),
        SIGNIN_SCREEN(12),
        CONNECTION_HISTORY(13),
        REGISTER(14),
        REDEEM_VOUCHER(15),
        CHECK_BALANCE(16),
        HOW_TO_CONNECT(17),
        PURCHASE_PACKAGE(18),
        GIVE_FEEDBACK(19);

        private final int code;
        ScreenType(final int code){
            this.code = code;
        }
        /**
         * Compared against the integers in the drawer_list_map resource, both to build the drawer
         * and to find the header title.
         */
        public int getCode(){ return code; }
    }

    // Drawer icons indexed by the codes in drawer_list_map
    public static final Integer[] DRAWER_ICONS = {
            R.drawable.nav_status,      //0
            R.drawable.nav_hotspots,    //1
            R.drawable.nav_plans,       //2
            R.drawable.nav_help,        //3
            R.drawable.nav_settings,    //4
            R.drawable.nav_activate,    //5
            R.drawable.nav_terms,       //6
            R.drawable.nav_guide,       //7
            R.drawable.nav_contact,     //8
            R.drawable.nav_external_url,//9
            R.drawable.nav_external_url2,//10
            R.drawable.nav_offline,     //11
            R.drawable.nav_offline,     //12
            R.drawable.nav_history,     //13
            R.drawable.nav_status,      //14
            R.drawable.nav_register,      //15
            R.drawable.nav_plans,      //16
            R.drawable.nav_plans,      //17
            R.drawable.nav_help,      //18
            R.drawable.nav_plans      //19
    };

    /**
     * Passes a null city, so the map activity receives no country-city extra and searches only by
     * the given mode.
     */
    public static void openNetworksMap(Context context, SearchMode search) {
        openNetworksMapFiltered2(context, search, null);
    }

    public static void openNetworksMapFiltered(Context context, SearchMode search, CountryCity cc) {
            openNetworksMapFiltered2(context, search, cc);
    }

    /**
     * The search mode travels as its ordinal, so the receiving activity has to map it back through
     * SearchMode.values(). Reordering SearchMode changes what an intent that is already pending
     * means.
     */
    public static void openNetworksList(Context context,  SearchMode search,
                                           CountryCity cc, ArrayList<Integer> hotspotList) {
        Intent intent = new Intent(context, NetworksListActivity.class);
        intent.putExtra(NetworksListActivity.EXTRA_MAP_LIST_SEARCH_TYPE, search.ordinal());
        intent.putIntegerArrayListExtra(NetworksListActivity.EXTRA_HOTSPOT_LIST_DIRECT, hotspotList);
        // Stores the getResultLimit value under this key, for example 100 when WifiUtils reports
        // the connection as online and 10 when it does not.
        intent.putExtra(NetworksListActivity.EXTRA_CONNECTION_OFFLINE_MODE, getResultLimit(context));
        context.startActivity(intent);
    }

    public static void openNetworksMapFiltered2(Context context,  SearchMode search,
                                                CountryCity cc) {
        Intent intent = new Intent(context, NetworksMapActivity.class);
        intent.putExtra(NetworksListActivity.EXTRA_MAP_LIST_SEARCH_TYPE, search.ordinal());
        // With CLEAR_TOP plus SINGLE_TOP, an existing map activity in the task has everything
        // above it cleared and gets the intent through onNewIntent instead of a second instance
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra is added only for a non-null filter, so the receiver can treat its absence as
        // an unfiltered search.
        if (cc != null) {
            intent.putExtra(NetworksListActivity.EXTRA_HOTSPOT_COUNTRY_CITY_SEARCH_PARAMS,
                    cc);
        }
        context.startActivity(intent);
    }

    /**
     * activityCompat is an options bundle for the launch; when it is null the plain startActivity
     * overload is used. hideMenu adds the hide-menu extra only when true, so the extra is never
     * present with a false value.
     */
    public static void openMapWithLastSearch(Context context, Bundle activityCompat,
                                             boolean hideMenu) {
        Intent intent = new Intent(context, NetworksMapActivity.class);
        intent.putExtra(NetworksListActivity.EXTRA_MAP_LIST_SEARCH_TYPE,
                SearchMode.SEARCH_BASED_ON_LAST_MAP.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (hideMenu) {
            intent.putExtra(NetworksListActivity.EXTRA_HIDE_MENU, true);
        }
        if (activityCompat == null) {
            context.startActivity(intent);
        } else {
            context.startActivity(intent, activityCompat);
        }
    }

    /**
     * NEW_TASK allows a non-Activity context here, and CLEAR_TOP with SINGLE_TOP reuses a status
     * screen already in the task instead of stacking a new one.
     */
    public static void openStatus(Context context) {
        Intent intent = new Intent(context, StatusActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Allows more results when online than offline: a connected device gets 100 and an offline one
     * gets 10.
     */
    private static int getResultLimit(Context context){
        if (WifiUtils.isConnectionOnline(context)) {
            return 100;
        } else {
            return 10;
        }
    }

    /**
     * Returns true only when the activity uses a drawer, its layout has drawer_layout, and the
     * start-side drawer was open and has just been closed. In every other case nothing is touched
     * and the result is false.
     */
    public static boolean closeDrawerIfOpen(Activity activity) {
        if (FeatureFlags.usesDrawer(activity)) {
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            // A null check covers layouts that lack the drawer view even though the drawer feature
            // flag is on.
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawers();
                return true;
            }
        }
        return false;
    }

    /**
     * The SMS composer opens only after the user dismisses the dialog, because the launch happens
     * in the overridden onClosed callback and not when show is called.
     */
    public static void showActivationSmsDialog(final Activity activity) {
        MessageDialog messageDialog = new MessageDialog(
                activity,
                activity.getString(R.string.sms_popup_text_title),
                activity.getString(R.string.sms_popup_text_message),
                activity.getString(R.string.button_okay)
        ) {
            @Override
            public void onClosed() {
                String recipient = activity.getString(R.string.config_activation_shortcode);
                // Uri.fromParts with the sms scheme addresses the configured shortcode, and the
                // sms_body extra carries the prefilled activation text.
                Intent msgIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.fromParts("sms", recipient, null));
                msgIntent.putExtra("sms_body", activity.getString(R.string.activation_sms_text));
                activity.startActivity(msgIntent);
            }
        };
        messageDialog.show();
    }

    /**
     * Always returns true. Selecting the screen already shown does nothing, and any other target
     * opens a screen, dialog or browser and may finish the calling activity afterwards.
     * optionsBundle is only handed on to startMenuActivity.
     */
    public static boolean handleMenuSelection(final Activity activity,
                                              final ScreenType current,
                                              final ScreenType target,
                                              Bundle optionsBundle) {

        if (target != current) {
            // A null target would throw NullPointerException at this switch. SIGNIN_SCREEN has no
            // case, so it opens nothing but still reaches the finish check below.
            switch (target) {
                case CONTACT_SCREEN:
                    // contentBase stays null unless the core FeatureFlags check passes. In that
                    // case it points at the bundled asset folder, and the message is wrapped by
                    // HtmlUtils.wrapHtml before being shown.
                    String contentBase = null;
                    String contact_message = activity.getString(R.string.contact_us_popup_text_message);
                    if (com.talrovel.accuroam.core.support.FeatureFlags.isVivo(activity)) {
                        contentBase = "file:///android_asset/vivo-webpages/";
                        contact_message = HtmlUtils.wrapHtml(activity.getString(R.string.contact_us_popup_text_message));
                    }
                    // The fourth argument is inline CSS for the dialog content, and the fifth is
                    // the base path computed above.
                    WebViewMessageDialog contactDialog = new WebViewMessageDialog(activity,
                            activity.getString(R.string.contact_us_popup_text_title),
                            contact_message, "* { color: black; }\n" +
                            " p { text-align: justify; }\n" +
                            " h1 {color: #fcb314; font-size: 0.9em; }\n", contentBase);
                    contactDialog.show();
                    break;
                case PURCHASE_PACKAGE:
                    final Intent purchaseIntent = new Intent(activity, PurchasePackageActivity.class);
                    startMenuActivity(activity, purchaseIntent, optionsBundle);
                    break;
                case GIVE_FEEDBACK:
                    final Intent feedbackIntent = new Intent(activity, GiveFeedbackActivity.class);
                    startMenuActivity(activity, feedbackIntent, optionsBundle);
                    break;
                // The URL comes from a configuration string resource. SecurityException is caught
                // before the general Exception, and it must be: Java rejects a subclass catch
                // placed after its superclass. Each failure shows its own snackbar text.
                case EXTERNAL_URL:
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.config_menu_external_url))));
                    }
                    catch (SecurityException se) {
                        if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "SecurityException launching browser", se);
                        Snackbar.make(activity.findViewById(R.id.coordinator), R.string.failed_to_launch_browser_due_to_permissions, Snackbar.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception launching browser", e);
                        Snackbar.make(activity.findViewById(R.id.coordinator), R.string.failed_to_launch_browser_general, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                // Same handling as EXTERNAL_URL, but the URL is read from the second configuration
                // string.
                case EXTERNAL_URL2:
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.config_menu_external_url2))));
                    }
                    catch (SecurityException se) {
                        if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "SecurityException launching browser", se);
                        Snackbar.make(activity.findViewById(R.id.coordinator), R.string.failed_to_launch_browser_due_to_permissions, Snackbar.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        if (AppLog.errorEnabled) AppLog.logError(LOG_TAG, "Exception launching browser", e);
                        Snackbar.make(activity.findViewById(R.id.coordinator), R.string.failed_to_launch_browser_general, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case HOTSPOTS_SCREEN:
                    // Reopens the map with the last map search; because openNetworksMap clears the
                    // task above any existing map activity, that instance is reused.
                    openNetworksMap(activity, SearchMode.SEARCH_BASED_ON_LAST_MAP);
                    break;
                case PLANS_SCREEN:
                    Intent plansIntent;
                    // Under the core flag, plans are shown as the tariff view of the terms screen,
                    // driven by string-keyed extras that the terms activity must read under the
                    // same names. Otherwise the bundles screen is opened.
                    if (com.talrovel.accuroam.core.support.FeatureFlags.isVivo(activity)) {
                        plansIntent = new Intent(activity, TermsAndConditionsActivity.class);
                        plansIntent.putExtra("LOAD_LOCAL_FILES", true);
                        plansIntent.putExtra("SHOW_TARIFF", true);
                        plansIntent.putExtra("SHOW_CLOSE_BUTTON", true);
                    } else {
                        plansIntent = new Intent(activity, PassportBundlesActivity.class);
                    }
                    startMenuActivity(activity, plansIntent, optionsBundle);
                    break;
                case TERMS_SCREEN:
                    final Intent termsIntent = new Intent(activity, TermsAndConditionsActivity.class);
                    // The same string keys as the plans branch, but without SHOW_TARIFF, so this
                    // shows plain terms.
                    termsIntent.putExtra("LOAD_LOCAL_FILES", true);
                    termsIntent.putExtra("SHOW_CLOSE_BUTTON", true);
                    startMenuActivity(activity, termsIntent, optionsBundle);
                    break;
                case WELCOME_SCREEN:
                    final Intent welcomeIntent = new Intent(activity, WelcomeGuide.class);
                    startMenuActivity(activity, welcomeIntent, optionsBundle);
                    break;
                case SETTINGS_SCREEN:
                    final Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                    startMenuActivity(activity, settingsIntent, optionsBundle);
                    break;
                case DOWNLOADED_AREAS:
                    final Intent downloadedAreasIntent = new Intent(activity, DownloadedAreasActivity.class);
                    startMenuActivity(activity, downloadedAreasIntent, optionsBundle);
                    break;
                case STATUS_SCREEN:
                    final Intent statusIntent = new Intent(activity, StatusActivity.class);
                    // These flags reuse a status screen that is already in the task, so returning
                    // to status does not stack a duplicate.
                    statusIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startMenuActivity(activity, statusIntent, optionsBundle);
                    break;
                case HELP_SCREEN:
                    final Intent helpIntent = new Intent(activity, PassportHelpActivity.class);
                    startMenuActivity(activity, helpIntent, optionsBundle);
                    break;
                case HOW_TO_CONNECT:
                    final Intent howToConnectIntent = new Intent(activity, HowToConnectActivity.class);
                    startMenuActivity(activity, howToConnectIntent, optionsBundle);
                    break;
                case CONNECTION_HISTORY:
                    final Intent connectHistoryIntent = new Intent(activity, ConnectionHistoryActivity.class);
                    startMenuActivity(activity, connectHistoryIntent, optionsBundle);
                    break;
                case REGISTER:
                    final Intent registerIntent;
                    registerIntent = new Intent(activity, RegisterActivity.class);
                    startMenuActivity(activity, registerIntent, optionsBundle);
                    break;
                case REDEEM_VOUCHER:
                    final Intent voucherIntent = new Intent(activity, RedeemVoucherActivity.class);
                    startMenuActivity(activity, voucherIntent, optionsBundle);
                    break;
                case CHECK_BALANCE:
                    final Intent checkBalanceIntent = new Intent(activity, CheckBalanceActivity.class);
                    startMenuActivity(activity, checkBalanceIntent, optionsBundle);
                    break;
                case ACTIVATE_SCREEN:
                    // Opens a dialog instead of an activity, which is why ACTIVATE_SCREEN is
                    // exempt from the finish check below.
                    showActivationSmsDialog(activity);
                    break;
            }
            // In drawer mode the current screen is closed, except when leaving Status or when only a dialog or browser was opened
            if (!FeatureFlags.usesCutoutMenu(activity) && current != ScreenType.STATUS_SCREEN &&
                    target != ScreenType.ACTIVATE_SCREEN && target != ScreenType.CONTACT_SCREEN && target != ScreenType.EXTERNAL_URL) {
                // Example in drawer mode: moving from HELP_SCREEN to SETTINGS_SCREEN starts
                // settings and then finishes help. In cutout-menu mode the current screen is never
                // finished.
                activity.finish();
            }
        }
        // The caller cannot tell a no-op selection from a real navigation, because both return
        // true.
        return true;
    }

    /**
     * Logs the intent at debug level and then starts it.
     */
    private static void startMenuActivity(Activity parent, Intent intent, Bundle optionsBundle){
        if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "startActivityForMenu() for intent " + intent);
        parent.startActivity(intent);
    }

    // Sets up the drawer list, the navigation button and the header title for the given screen
    public static void setupNavigationDrawer(final Activity activity, final ScreenType current) {
        // The whole method does nothing when FeatureFlags.usesDrawer is false.
        int[] drawer_list_map;
        String[] drawer_list;
        if (FeatureFlags.usesDrawer(activity)) {

            // drawer_list (labels) and drawer_list_map (ScreenType codes) are parallel: label i
            // belongs to code i. The map must be at least as long as the label list, or the loop
            // below indexes past its end.
            drawer_list = activity.getResources().getStringArray(R.array.drawer_list);
            drawer_list_map = activity.getResources().getIntArray(R.array.drawer_list_map);

            final ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
            final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);


            // codes stays parallel to items, so an adapter position can be turned back into a code
            // after hidden entries are dropped. Example: for the map [0,1,11,4] with 11 hidden,
            // items holds 3 rows and position 2 gives code 4, which is SETTINGS_SCREEN.
            final List<Integer> codes = new ArrayList<>();
            final List<DrawerItem> items = new ArrayList<>();

            for (int i=0; i < drawer_list.length; ++i){
                int code = drawer_list_map[i];
                // hasMap is false here, so ACTIVATE_SCREEN is never filtered out of the drawer by
                // this call.
                if (!isMenuItemHidden(activity, code, false)) {
                    // Requires every code in the map to lie between 0 and 19, or DRAWER_ICONS
                    // throws ArrayIndexOutOfBoundsException.
                    int icon = DRAWER_ICONS[code];
                    items.add(new DrawerItem(icon, drawer_list[i]));
                    codes.add(code);
                }
            }

            // In cutout-menu mode the drawer is locked shut and gets no adapter; the navigation
            // button acts as a map shortcut instead.
            if (FeatureFlags.usesCutoutMenu(activity)) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            else {
                // Set the adapter for the list view
                drawerList.setAdapter(new DrawerItemAdapter(activity,
                        R.layout.drawer_item,
                        items));

                drawerList.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                                    @Override
                                    public void onDrawerClosed(View drawerView) {
                                        super.onDrawerClosed(drawerView);
                                    }
                                });

                                // Depends on each code equalling its enum ordinal; a code outside
                                // the constants' range throws here when the row is tapped.
                                ScreenType st = ScreenType.values()[codes.get(position)];
                                // handleMenuSelection may already have finished the activity, but
                                // the drawer is still closed in the next line.
                                handleMenuSelection(activity, current, st, null);
                                drawer.closeDrawer(drawerList);
                            }
                        });
            }

            ImageButton menuButton = (ImageButton) activity.findViewById(R.id.navigation_button);

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In cutout mode the button leaves for the map and finishes the current
                    // screen. On the map screen itself it only logs a warning.
                    if (FeatureFlags.usesCutoutMenu(activity)) {
                        if (current == ScreenType.HOTSPOTS_SCREEN) {
                            if (AppLog.errorEnabled) AppLog.logWarn(LOG_TAG, "Didn't expect to be able to hit this - OnClickListener should have been overwritten in NetworksMapActivity");
                        } else {
                            openNetworksMap(activity, SearchMode.SEARCH_BASED_ON_LAST_MAP);
                            activity.finish();
                        }
                    }
                    else if (drawer.isDrawerOpen(Gravity.LEFT)) {
                        // Otherwise the button toggles the left drawer open or closed.
                        drawer.closeDrawer(Gravity.LEFT);
                    } else {
                        drawer.openDrawer(Gravity.LEFT);
                    }
                }
            });

            TextView headerView = (TextView) activity.findViewById(R.id.navigation_header);
            if (current != ScreenType.SIGNIN_SCREEN) {
                // Finds the current screen's code in the map and uses the label at the same index,
                // with line breaks turned into spaces, so a label such as "Help\nCenter" becomes
                // "Help Center". If the code is not in the map, the header text is left as it was.
                int i = 0;
                for (; i < drawer_list_map.length; ++i) {
                    if (current.getCode() == drawer_list_map[i]) {
                        String s = drawer_list[i].replace('\n', ' ');
                        headerView.setText(s);
                        break;
                    }
                }
            }
            else {
                // SIGNIN_SCREEN gets its own title string instead of a drawer label.
                headerView.setText(activity.getString(R.string.signin_title));

            }
        }
    }

    // Whether the menu entry with the given code is left out of the drawer
    public static boolean isMenuItemHidden(Activity activity, int code, boolean hasMap){
        // The checks run in order and the first match hides the item. Downloaded areas are hidden
        // only on API 21 or newer when offline maps are not allowed, so on API 19 they stay
        // visible whatever the flag says.
        if ((Build.VERSION.SDK_INT >= 21 && !FeatureFlags.allowsOfflineMaps(activity)) &&
                code == ScreenType.DOWNLOADED_AREAS.getCode()) {
            return true;
        }
        // Connection history is hidden whenever the FeatureFlags check reports it is not shown.
        if (!FeatureFlags.showsConnectionHistory(activity) && code == ScreenType.CONNECTION_HISTORY.getCode()) {
            return true;
        }
        // Register is hidden once the registered preference is true.
        if (AccuRoamPreferences.getBoolean(activity, "registered") &&
            code == ScreenType.REGISTER.getCode()  ) {
            return true;
        }
        // Activation is hidden only when the caller says a map is present; this file itself always
        // passes false.
        if (hasMap && code == ScreenType.ACTIVATE_SCREEN.getCode()) {
            return true;
        }
        return false;
    }

    public static void sendBootBroadcast(Activity activity) {

        // Works through the application context so that the analytics task and the broadcast do
        // not hold on to the activity.
        Context context = activity.getApplicationContext();
        if (AccuRoamPreferences.getBoolean(context, "registered")) {
            // The SDK is set up synchronously before the analytics task is queued, and both happen
            // only for registered users.
            AccuROAMApp.initSdk(activity);

            new InitAnalyticsTask().execute(context);
        }

        // An explicit intent to OnBootReceiver, sent with every call whether or not the user is
        // registered, and marked by the statredByUs extra set to true.
        Intent intent = new Intent(activity, OnBootReceiver.class);
        intent.putExtra("statredByUs", true);
        context.sendBroadcast(intent);
    }

    public static void sendInitializeBroadcast(Activity activity) {
        // The action is built from the package name plus a fixed suffix. The intent goes out
        // through LocalBroadcastManager, so only receivers registered with it in this process can
        // get it.
        Intent initIntent = new Intent(activity.getPackageName() + ".receivers.ACTION_INITIALIZE");
        initIntent.putExtra("EXTRA_ATTEMPT_AUTHORIZATION", true);
        initIntent.setComponent(new ComponentName(activity, OnNetworkStateChangeReceiver.class));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(initIntent);
    }

    /**
     * Returns true only when the flavor needs service credentials and the stored username is
     * blank; then the entry screen starts and its result comes back with request code 4352. Only
     * the username is checked here, not the password.
     */
    public static boolean promptUsernamePasswordEntry(Activity activity) {
        if (FeatureFlags.requiresServiceUsernamePassword(activity)) {
            String serviceUsername = AccuRoamPreferences.getServiceUsername(activity);
            if (StringUtils.isBlank(serviceUsername)) {
                Intent intent = new Intent(activity, UsernamePasswordEntryActivity.class);
                activity.startActivityForResult(intent, 4352);
                return true;
            }
        }
        return false;
    }

    public static void loginWithStoredCredentials(Activity activity) {
        if (FeatureFlags.requiresServiceUsernamePassword(activity)) {
            String serviceUsername = AccuRoamPreferences.getServiceUsername(activity);
            String servicePassword = AccuRoamPreferences.getServicePassword(activity);
            // Logs in only when both the username and the password are non-blank; otherwise the
            // method does nothing.
            if (!(StringUtils.isBlank(serviceUsername) || StringUtils.isBlank(servicePassword))) {
                new VoucherLogin(activity, serviceUsername, servicePassword).login(null);
            }
        }
    }

    /**
     * Any non-null value under updateTermsAndConditions triggers the acceptance screen, which
     * returns with request code 1536; the value itself is not used.
     */
    public static boolean launchAcceptTermsIfUpdated(Activity activity) {
        String requestCodeStr = AccuRoamPreferences.getStringOrNull(activity, "updateTermsAndConditions");
        if (requestCodeStr != null) {
            Intent intent = new Intent(activity, AcceptNewTermsAndConditionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, 1536);
            return true;
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentFocusView = activity.getCurrentFocus();
        // When no view has focus there is no window token to pass, so nothing is done.
        if (currentFocusView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    /**
     * Walks the view tree and attaches a touch listener that hides the keyboard to every view
     * that is not an EditText. EditText views keep their own behavior.
     *
     * @param activity
     * @param view
     */
    public static void attachHideKeyboardListener(final Activity activity, View view) {
        // Each qualifying view's existing touch listener is replaced. A ViewGroup that contains
        // EditText children still gets the listener itself, and views added after this call are
        // not covered.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the event unconsumed, so the view still handles the
                    // touch in its usual way after the keyboard is hidden.
                    return false;
                }
            });
        }
        // Depth-first recursion visits every descendant of the starting view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                attachHideKeyboardListener(activity, child);
            }
        }
    }

    public static boolean isActivated(Activity activity) {
        // Both conditions are needed: a registered user whose database is not usable counts as not
        // activated.
        return DatabaseFiles.isDatabaseUsable(activity) && AccuRoamPreferences.getBoolean(activity, "registered");
    }

    public static boolean isAccessAllowed(Activity activity) {
        // Flavors that do not require registration are always allowed in; the others need
        // isActivated to be true.
        if (!FeatureFlags.requiresRegistration(activity)) {
            return true;
        } else {
            return isActivated(activity);
        }
    }

    /**
     * Check whether the current user is registered and redirect to register screen if not, and the app flavor requires registration to be granted access.
     * @param activity the Activity that this check is being performed from
     * @return true if not registered and redirected, false otherwise
     */
    public static boolean redirectToRegistration(Activity activity) {
        if (FeatureFlags.requiresRegistration(activity) && !isActivated(activity)) {
            // Clears the stored terms acceptance before leaving, so terms must be accepted again
            // during registration.
            AccuRoamPreferences.setBoolean(activity, "termsAndConditionsAccepted", false);
            Intent intent;
            if (AccuRoamPreferences.isEmailRegistration(activity)) {
                // Email registration also sets ignore_sim_swap to true before opening the email
                // form; other flavors open the standard register screen.
                AccuRoamPreferences.setBoolean(activity, "ignore_sim_swap", true);
                intent = new Intent(activity, RegisterByEmailActivity.class);
            }
            else {
                intent = new Intent(activity, RegisterActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same value 1024 goes both into the intent extra and into the request code, so
            // the launched screen and onActivityResult both see it.
            intent.putExtra("extraRequestCode", 1024);
            activity.startActivityForResult(intent, 1024);
            return true;
        }
        return false;
    }
}
