/*
 * Checks that the settings screen writes the preferences the app reads: the automatic startup
 * toggle, the open and portal hotspot choices, the billing day and the manual hotspot update. The
 * billing day must then go out with the next call home. Each test starts from FreshApp.reset().
 * Tests that need a StubServer start it inside the test and stop it in a finally block, so a
 * failed assertion still stops the server. Dialog lists are found by walking the view tree with
 * findList, and item captions are read with caption.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.protocol.ConnectPromptPolicy;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.common.activities.EnterBillingDayActivity;
import com.talrovel.stubserver.CallHomeStub;
import com.talrovel.stubserver.DataStub;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @Test
    public void settingsChangeThePreferencesTheCodeReads() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Reads the value first so the test holds for whatever default the reset leaves; one click
        // must flip it.
        boolean before = AccuRoamPreferences.getBoolean(app, "automaticStartup");
        settings.findViewById(R.id.settings_automatic_startup).findViewById(R.id.list_complex_checkbox).performClick();
        assertEquals(!before, AccuRoamPreferences.getBoolean(app, "automaticStartup"));
    }

    @Test
    public void eachOpenAndPortalHotspotChoiceStoresItsOwnValue() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each row holds the setting's view ID, the label to pick in its dialog and the enum value
        // that pick must store. Each group ends with its Hide choice, so the checks after the loop
        // see those choices in effect.
        Object[][] picks = {
                {R.id.settings_open_hotspots, "Show and connect to open hotspots automatically", ConnectPromptPolicy.SHOW_AND_AUTO},
                {R.id.settings_open_hotspots, "Show open hotspots", ConnectPromptPolicy.SHOW_DONT_AUTO},
                {R.id.settings_open_hotspots, "Hide open hotspots", ConnectPromptPolicy.DONT_SHOW_DONT_AUTO},
                {R.id.settings_portal_hotspots, "Show and connect to portal hotspots automatically", ConnectPromptMode.SHOW_AND_AUTO},
                {R.id.settings_portal_hotspots, "Show portal hotspots", ConnectPromptMode.SHOW_DONT_AUTO},
                {R.id.settings_portal_hotspots, "Hide portal hotspots", ConnectPromptMode.DONT_SHOW_DONT_AUTO}};
        for (Object[] pick : picks) {
            // The array is typed Object, so the view ID is cast back to Integer before the lookup.
            settings.findViewById((Integer) pick[0]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Takes the first ListView found in the dialog's decor view, searching depth first.
            ListView choices = findList(dialog.getWindow().getDecorView());
            int at = 0;
            // Walks the adapter until an item equals the label, for example "Show open hotspots"
            // at whatever index the dialog lists it.
            while (!pick[1].equals(choices.getAdapter().getItem(at))) {
                at++;
            }
            // Clicks the row by position without a view; the dialog must then close.
            choices.performItemClick(null, at, 0);
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            // The label is the failure message, and the expected enum also tells getEnumPreference
            // which enum type to read.
            assertEquals(pick[1].toString(), pick[2], AccuRoamPreferences.getEnumPreference(app, (Enum) pick[2]));
        }
        // the open hotspots' last choice, "Hide", keeps them off the list and the map, and auto-connect off
        assertFalse(AccuRoamPreferences.getBooleanDefaultTrue(app, "showOpenHotspots"));
        assertFalse(WifiUtils.isAutoConnectOpenHotspots(app));
    }

    @Test
    public void billingDaySetInSettingsGoesWithTheNextCallHomeWhichNamesTheDevicesPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marked registered first; the devices item is still hidden because no call home has named
        // that page yet.
        AccuRoamPreferences.setBoolean(app, "registered", true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(controller.get().findViewById(R.id.settings_manage_devices).isShown());
        View billingDay = controller.get().findViewById(R.id.settings_billing_day);
        assertEquals(app.getString(R.string.settings_item_billing_day_not_defined), caption(billingDay));
        assertTrue(billingDay.isShown());
        billingDay.performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EnterBillingDayActivity.class.getName(), next.getComponent().getClassName());

        EnterBillingDayActivity enter = Robolectric.buildActivity(EnterBillingDayActivity.class, next).setup().get();
        EditText day = enter.findViewById(R.id.billingDayEditText);
        day.setText("45");
        assertEquals("31", day.getText().toString()); // no month has more days
        // A valid day is entered before OK so the stored value is 12.
        day.setText("12");
        enter.findViewById(R.id.billingDayOkButton).performClick();
        assertTrue(enter.isFinishing());
        // The caption is read again only after a pause and resume, so it must be refreshed from
        // the stored day on resume.
        controller.pause().resume();
        assertEquals("12", caption(billingDay));

        // Started only around the call home, and stopped in finally even if the call fails.
        StubServer stub = StubServer.start();
        try {
            FreshApp.callHomeAfterUpgrade(); // the next call home
        } finally {
            stub.stop();
        }
        // The first recorded report must carry billing_day=12; the report text is the failure
        // message.
        assertTrue(CallHomeStub.reports.get(0), CallHomeStub.reports.get(0).contains("billing_day=12"));
        // the call home named the devices page: Settings offers it, and the item opens that page
        SettingsActivity after = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(after.findViewById(R.id.settings_manage_devices).isShown());
        after.findViewById(R.id.settings_manage_devices).performClick();
        Intent open = shadowOf(after).getNextStartedActivity();
        WebView page = Robolectric.buildActivity(EtsRegisterDeviceWebViewActivity.class, open).setup().get().findViewById(R.id.web_view);
        // The opened page must be the stub's manage-devices address on its fixed port.
        assertEquals("http://localhost:" + StubServer.PORT + "/manage-devices", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = ManualNetworksTest.ShadowManagedDialogs.class)
    public void secondHotspotUpdateWithNothingNewClosesItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app registered so the update item is shown in Settings.
        FreshApp.registered(app);
        StubServer stub = StubServer.start();
        try {
            FreshApp.syncData(app); // the first update
            // Cleared after the first update, so any request seen later can only come from the
            // second one.
            DataStub.requests.clear();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            View update = settings.findViewById(R.id.settings_update_configuration);
            assertTrue(update.isShown());
            update.performClick();
            MasterListPendingActivity screen = Robolectric.buildActivity(MasterListPendingActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup().get();
            // Runs the call home the update button started; with the data already synced, it must
            // request nothing.
            FreshApp.runStartedCallHome(app);
            assertTrue(DataStub.requests.toString(), DataStub.requests.isEmpty()); // nothing new to download
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.initial_hotspot_list_title),
                    ((TextView) done.findViewById(R.id.message_view_title)).getText().toString());
            // Closing the done dialog must finish the pending screen.
            done.findViewById(R.id.message_view_close_button).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            stub.stop();
        }
    }

    /**
     * Reads the caption text of a settings list item, such as the billing day's "12".
     */
    private static String caption(View item) {
        return ((TextView) item.findViewById(R.id.list_complex_caption)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none;
     * callers do not check for null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
