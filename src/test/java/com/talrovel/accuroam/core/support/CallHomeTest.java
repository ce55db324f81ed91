/*
 * Covers the call home: the report the app sends and the settings it stores from the reply. The
 * stub's settings map shapes the reply, and CallHomeStub.reports keeps each report received. Each
 * test sets the reply, triggers the call home through an app upgrade or through the job scheduled
 * at boot, and then checks stored preferences, the next started activity or the scheduled job.
 * Every test first marks the user registered.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.FreshApp;
import com.talrovel.client.activities.AcceptNewTermsAndConditionsActivity;
import com.talrovel.client.activities.StatusActivity;
import com.talrovel.client.service.CallHomeJobService;
import com.talrovel.stubserver.CallHomeStub;
import com.talrovel.stubserver.StubServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CallHomeTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        FreshApp.reset();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void replyWithNewTermsOpensThemAtNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        // The value comes back in preferences under updateTermsAndConditions, checked after the
        // launch.
        stub.settings.put("callhome.update_terms_and_conditions", "<p>New terms, version 2</p>");

        // the app was upgraded: the platform tells the app's receiver, which calls home
        FreshApp.upgradeCallHome(app);

        // Exactly one report: the upgrade calls home once.
        assertEquals(1, CallHomeStub.reports.size());
        assertTrue(CallHomeStub.reports.get(0).contains("device_type="));
        StatusActivity status = FreshApp.launch(app).get();
        // StatusActivity starts the terms screen itself, and Robolectric records the started
        // intent instead of launching it.
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(AcceptNewTermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("<p>New terms, version 2</p>", AccuRoamPreferences.getStringOrNull(app, "updateTermsAndConditions"));
        // after a boot the periodic call home is scheduled: job 2 (outside-session timer) of CallHomeJobService
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast so its receiver has run before the pending jobs are read.
        ShadowLooper.idleMainLooper();
        // getPendingJob returns null when nothing was scheduled with id 2, and the next line then
        // throws.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(2);
        assertEquals(CallHomeJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void crashReportsUrlFromTheScheduledCallHomeIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        String url = "http://localhost:" + StubServer.PORT + "/crash-reports/v2";
        stub.settings.put("callhome.crash_reports_url", url);

        // the periodic call home scheduled at boot, run as the platform runs the job
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The job scheduled at boot is run directly; its call home stores the crash reports URL
        // taken from the reply.
        FreshApp.runCallHomeJob(app);
        assertEquals(url, AccuRoamPreferences.getStringOrNull(app, "crash_reports_url"));
        // One report in total: booting and running the job together call home once.
        assertEquals(1, CallHomeStub.reports.size());
    }

    @Test
    public void phoneInBrazilSendsItsLocationWithDecimalPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setBoolean(app, "registered", true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-23.55);
        here.setLongitude(-46.6333);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Locale locale = Locale.getDefault();
        // Portuguese for Brazil uses a comma as the decimal separator, so a locale-dependent
        // format would write -23,550000.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            FreshApp.runCallHomeJob(app);
        } finally {
            // Restored in finally, so later tests keep the original default locale even if the
            // call home throws.
            Locale.setDefault(locale);
        }
        // The report is URL-encoded, so it is decoded before matching; -23.55 and -46.6333 must
        // appear with six decimals and points, as -23.550000 and -46.633300.
        assertTrue(URLDecoder.decode(CallHomeStub.reports.get(0), "UTF-8").contains("geo_loc=(lat:-23.550000,lng:-46.633300)"));
    }
}
