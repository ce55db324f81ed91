package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.br.vivo.travelwifi.R;
import com.talrovel.client.FreshApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutRegistrationOpensRegisterScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StatusActivity.class.getName(), launch.getComponent().getClassName());

        StatusActivity status = FreshApp.launch((Application) app).get();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // the Register button waits for the screen's probe (RegistrationTest)
        View title = register.findViewById(R.id.register_view_welcome_title);
        assertTrue(title.isShown());
    }
}
