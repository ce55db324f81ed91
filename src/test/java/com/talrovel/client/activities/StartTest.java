package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.FreshApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutRegistrationOpensRegisterScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StatusActivity.class.getName(), launch.getComponent().getClassName());

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, launch).setup().get();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // the Register button waits for the screen's probe (RegistrationTest)
        View title = register.findViewById(R.id.register_view_welcome_title);
        assertTrue(title.isShown());
    }

    @Test
    public void registeredDeviceWithoutServiceLoginIsAskedForIt() throws Exception {
        FreshApp.reset();
        Context app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true); // as a completed registration leaves it
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(status).getNextStartedActivityForResult();
        assertEquals(UsernamePasswordEntryActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertEquals(4352, prompt.requestCode);

        UsernamePasswordEntryActivity entry = Robolectric.buildActivity(UsernamePasswordEntryActivity.class, prompt.intent).setup().get();
        assertEquals(app.getString(R.string.username_screen_username),
                ((EditText) entry.findViewById(R.id.wispr_username)).getHint().toString());
        assertTrue(entry.findViewById(R.id.signup_button).isShown());
    }
}
