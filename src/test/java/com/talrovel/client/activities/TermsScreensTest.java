package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.activities.ui.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TermsScreensTest {

    private static ShadowWebView web(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web_view));
    }

    private static String title(Activity terms) {
        return ((TextView) terms.findViewById(R.id.terms_eula_header).findViewById(R.id.foldText)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Activity caller) throws Exception {
        Intent next = shadowOf(caller).getNextStartedActivity();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void termsEulaPlansAndNoPlanScreensOpenWithTheirContent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NoValidPlanActivity noPlan = Robolectric.buildActivity(NoValidPlanActivity.class).setup().get();
        assertTrue(noPlan.findViewById(R.id.goto_button).isEnabled());
        // the no-plan text's link opens the plans page with a back button
        TextView text = (TextView) noPlan.findViewById(R.id.text_with_link);
        assertTrue(text.isShown());
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
        assertEquals(app.getString(R.string.config_passport_bundles_url), web(open(noPlan)).getLastLoadedUrl());

        Navigation.handleMenuSelection(noPlan, Navigation.ScreenType.STATUS_SCREEN, Navigation.ScreenType.HOW_TO_CONNECT, null);
        ViewGroup slide = (ViewGroup) ((ViewGroup) open(noPlan).findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals(app.getString(R.string.how_to_connect_1_text_1), ((TextView) slide.getChildAt(0)).getText().toString());

        Navigation.handleMenuSelection(noPlan, Navigation.ScreenType.STATUS_SCREEN, Navigation.ScreenType.TERMS_SCREEN, null);
        Activity terms = open(noPlan);
        assertEquals(app.getString(R.string.terms_and_conditions_title), title(terms));
        assertTrue(terms.findViewById(R.id.close_button).isShown());

        Navigation.handleMenuSelection(noPlan, Navigation.ScreenType.STATUS_SCREEN, Navigation.ScreenType.PLANS_SCREEN, null);
        Activity plans = open(noPlan);
        if (plans instanceof TermsAndConditionsActivity) {
            assertEquals(app.getString(R.string.tariffs), title(plans));
            assertEquals("file:///android_asset/tariffs.html", web(plans).getLastLoadedUrl());
        } else {
            assertEquals(app.getString(R.string.config_passport_bundles_url), web(plans).getLastLoadedUrl());
        }

        Activity eula = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals(app.getString(R.string.config_registration_eula_url), web(eula).getLastLoadedUrl());

        AccuRoamPreferences.setString(app, "updateTermsAndConditions", "<p>New terms 2027</p>");
        assertTrue(Navigation.launchAcceptTermsIfUpdated(noPlan));
        assertTrue(web(open(noPlan)).getLastLoadDataWithBaseURL().data.contains("New terms 2027"));
    }

    @Test
    public void backOnTheRegistrationTermsReturnsToTheGuideUnaccepted() {
        // As AbstractRegisterActivity opens the bundled terms after the welcome guide; 10003 shows the guide again.
        Intent termsIntent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditionsActivity.class);
        termsIntent.putExtra("LOAD_LOCAL_FILES", true);
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, termsIntent).setup().get();
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        assertEquals(10003, shadowOf(terms).getResultCode());
        assertFalse(AccuRoamPreferences.getBoolean(terms, "termsAndConditionsAccepted"));
    }
}
