/*
 * Builds and handles the overflow menu used when the app runs without a navigation drawer; with a
 * drawer, both methods do nothing. prepareMenu inflates the full menu and then shows, hides or
 * sets an icon on each item, depending on operator branding and configuration. handleMenuItem maps
 * a selected item id to the screen or action it starts.
 */
package com.talrovel.client.activities.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talrovel.accuroam.core.support.BrandingUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.HowToConnectActivity;
import com.talrovel.client.activities.SettingsActivity;
import com.talrovel.client.activities.StatusActivity;
import com.talrovel.client.activities.TermsAndConditionsActivity;
import com.talrovel.client.activities.WelcomeGuide;
import com.talrovel.client.common.activities.AbstractNetworksListActivity;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.br.vivo.travelwifi.R;

public class MenuHelper {

    private final static String TAG = FeatureFlags.logTag(MenuHelper.class);

    /**
     * Only the menu items that prepareMenu looks up; RegressionTestingMenu has no matching item,
     * so it is skipped.
     */
    public enum MenuEntry {
        Status, Hotspots, Settings, Help, Home, Search, MobilyScan, RegressionTestingMenu, Activate, Prices
    }

    @Deprecated
    public static boolean prepareMenu(final Context context, final MenuInflater menuInflater, final Menu menu) {
        // Inflation is skipped when no inflater is given, so the menu must already contain the
        // items for them to be found.
        if (!FeatureFlags.usesDrawer(context)) {
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.menu_all, menu);
            }
            for (MenuEntry entry : MenuEntry.values()) {
                MenuItem item = null;
                // Each entry's item is looked up by its resource id; a null result, from an id
                // missing in the inflated menu, leaves that entry untouched.
                if (entry.equals(MenuEntry.Status)) {
                    item = menu.findItem(R.id.menu_status);
                } else if (entry.equals(MenuEntry.Hotspots)) {
                    item = menu.findItem(R.id.menu_maps);
                } else if (entry.equals(MenuEntry.Settings)) {
                    item = menu.findItem(R.id.menu_settings);
                } else if (entry.equals(MenuEntry.Help)) {
                    item = menu.findItem(R.id.menu_help);
                } else if (entry.equals(MenuEntry.Activate)) {
                    item = menu.findItem(R.id.menu_activate);
                } else if (entry.equals(MenuEntry.Prices)) {
                    item = menu.findItem(R.id.menu_prices);
                } else if (entry.equals(MenuEntry.Home)) {
                    item = menu.findItem(R.id.menu_home);
                } else if (entry.equals(MenuEntry.Search)) {
                    item = menu.findItem(R.id.menu_search);
                } else if (entry.equals(MenuEntry.MobilyScan)) {
                    item = menu.findItem(R.id.menu_mobily_scan);
                } else if (!entry.equals(MenuEntry.RegressionTestingMenu)) {
                    continue;
                }
                if (item != null) {
                    if (entry.equals(MenuEntry.Settings)) {
                        item.setIcon(android.R.drawable.ic_menu_preferences);
                    } else if (entry.equals(MenuEntry.Hotspots) && BrandingUtils.isOperatorBranded(context)) {
                        item.setEnabled(false);
                        item.setVisible(false);
                    } else if (entry.equals(MenuEntry.Activate)) {
                        // Activate and Prices are the reverse of the others: they stay visible
                        // only in operator-branded builds.
                        if (!BrandingUtils.isOperatorBranded(context)){
                            item.setEnabled(false);
                            item.setVisible(false);
                        }
                    } else if (entry.equals(MenuEntry.Prices)) {
                        if (!BrandingUtils.isOperatorBranded(context)){
                            item.setEnabled(false);
                            item.setVisible(false);
                        }
                    } else if (entry.equals(MenuEntry.Help)) {
                        // if the HELP URL is empty hide the HELP option in the app overflow menu
                        if (context.getResources().getString(R.string.config_help_url).isEmpty()) {
                            item.setEnabled(false);
                            item.setVisible(false);
                        }
                        item.setIcon(android.R.drawable.ic_menu_help);
                    } else if (entry.equals(MenuEntry.Hotspots)) {
                        if (BrandingUtils.isOperatorBranded(context)){
                            item.setEnabled(false);
                            item.setVisible(false);
                        } else {
                            item.setIcon(R.drawable.ic_menu_hotspots);
                        }
                    } else if (entry.equals(MenuEntry.Status)) {
                        if (BrandingUtils.isOperatorBranded(context)){
                            item.setEnabled(false);
                            item.setVisible(false);
                        } else {
                            item.setIcon(android.R.drawable.ic_menu_info_details);
                        }
                    } else if (entry.equals(MenuEntry.Search)) {
                        if (BrandingUtils.isOperatorBranded(context)){
                            item.setEnabled(false);
                            item.setVisible(false);
                        } else {
                            item.setIcon(android.R.drawable.ic_menu_search);
                        }
                    } else {
                        // Entries with no branch of their own, Home and MobilyScan, are always
                        // hidden when present.
                        item.setEnabled(false);
                        item.setVisible(false);
                    }
                }
            }
        }
        // Always returns true, whether or not anything was changed.
        return true;
    }

    /**
     * Returns true when the item was handled here, and false when a drawer is in use or the id is
     * not one of these cases, so the caller can handle it.
     */
    public static boolean handleMenuItem(final Context context, final MenuItem item) {
        if (!FeatureFlags.usesDrawer(context)) {
            switch (item.getItemId()) {
            case R.id.menu_help:
                context.startActivity(new Intent(context, HowToConnectActivity.class));
                return true;
            case R.id.menu_maps:
                Navigation.openNetworksMap(context, AbstractNetworksListActivity.SearchMode.SEARCH_BASED_ON_LAST_MAP);
                return true;
            case R.id.menu_terms:
                final Intent termsAndConditionsIntent = new Intent(context, TermsAndConditionsActivity.class);
                // Terms and Prices open the same activity; the extras choose local files and a
                // close button, and SHOW_TARIFF makes it show prices.
                termsAndConditionsIntent.putExtra("LOAD_LOCAL_FILES", true);
                termsAndConditionsIntent.putExtra("SHOW_CLOSE_BUTTON", true);
                context.startActivity(termsAndConditionsIntent);
                return true;
            case R.id.menu_prices:
                final Intent pricesIntent = new Intent(context, TermsAndConditionsActivity.class);
                pricesIntent.putExtra("LOAD_LOCAL_FILES", true);
                pricesIntent.putExtra("SHOW_TARIFF", true);
                pricesIntent.putExtra("SHOW_CLOSE_BUTTON", true);
                context.startActivity(pricesIntent);
                return true;
            case R.id.menu_activate:
                // Activation runs in two steps: an info dialog first, and only when it is closed
                // does the SMS app open, addressed to the configured short code with the
                // activation text already filled in.
                new MessageDialog(context, context.getString(R.string.sms_popup_text_title),
                        context.getString(R.string.sms_popup_text_message), context.getString(R.string.button_okay)) {
                    @Override
                    public void onClosed() {
                        final String shortCode = context.getString(R.string.config_activation_shortcode);
                        final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", shortCode, null));
                        smsIntent.putExtra("sms_body", context.getString(R.string.activation_sms_text));
                        context.startActivity(smsIntent);
                    }
                }.show();
                return true;
            case R.id.menu_welcome:
                context.startActivity(new Intent(context, WelcomeGuide.class));
                return true;
            case R.id.menu_settings:
                context.startActivity(new Intent(context, SettingsActivity.class));
                return true;
            // Status, Home and Search all bring StatusActivity to the top, clearing any activities
            // above it.
            case R.id.menu_status:
                final Intent statusIntent = new Intent(context, StatusActivity.class);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(statusIntent);
                return true;
            case R.id.menu_home:
                final Intent homeIntent = new Intent(context, StatusActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(homeIntent);
                return true;
            case R.id.menu_search:
                final Intent searchIntent = new Intent(context, StatusActivity.class);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(searchIntent);
                return true;
            }
        }
        return false;
    }
}
