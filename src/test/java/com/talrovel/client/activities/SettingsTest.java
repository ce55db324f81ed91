package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptPolicy;
import com.talrovel.accuroam.core.support.WifiUtils;

import com.talrovel.client.FreshApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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

        boolean before = AccuRoamPreferences.getBoolean(app, "automaticStartup");
        settings.findViewById(R.id.settings_automatic_startup).findViewById(R.id.list_complex_checkbox).performClick();
        assertEquals(!before, AccuRoamPreferences.getBoolean(app, "automaticStartup"));

        settings.findViewById(R.id.settings_open_hotspots).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = findList(dialog.getWindow().getDecorView());
        choices.performItemClick(null, ConnectPromptPolicy.SHOW_AND_AUTO.ordinal(), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(WifiUtils.isAutoConnectOpenHotspots(app));
        assertFalse(dialog.isShowing());
    }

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
