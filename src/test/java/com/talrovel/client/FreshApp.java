/*
 * Helpers shared by Robolectric tests. reset clears static singletons between tests. launch,
 * upgradeCallHome, syncData and the run helpers drive the app's real entry points, then wait a
 * bounded number of rounds for the background work. registered seeds the state a finished
 * registration leaves. Most waits alternate Thread.sleep with idling the main looper, because the
 * app's work runs on AsyncTask threads that post results back to that looper.
 */
package com.talrovel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.support.KeyPairStorage;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.client.activities.MasterListPendingActivity;
import com.talrovel.client.activities.PermissionsInfoActivity;
import com.talrovel.client.activities.StatusActivity;
import com.talrovel.client.service.CallHomeJobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Points the app's process-wide database and preference singletons at this test's application, drops its SSID cache; runs the data sync. */
public final class FreshApp {

    /** Lets the app's start task (and any task still running) finish first, so it cannot overwrite what the test sets up. */
    public static void reset() throws Exception {
        // Draining comes before clearing, so a task still running cannot rebuild the singletons
        // from the old state after they are nulled.
        drainTasks();
        // Both static fields become null, so the next access builds a new database helper and
        // preference store for this test's application.
        for (Field field : new Field[] {AbstractDao.DatabaseHelper.class.getDeclaredField("instance"),
                AccuRoamPreferences.class.getDeclaredField("cachedStore")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The SSID cache is emptied in place: the field is read and cleared, never reassigned.
        Field ssidCache = WifiProfileManager.class.getDeclaredField("accuRoamSsidCache");
        ssidCache.setAccessible(true);
        ((Map<?, ?>) ssidCache.get(null)).clear();
        // Runs after the stores are cleared, so it reads against the fresh ones.
        FeatureFlags.initialise(RuntimeEnvironment.getApplication());
    }

    /**
     * The launcher's start screen once the user has granted the phone, SMS and location permissions: the permissions screen
     * that it opens first returns at once, and the screen goes on.
     */
    public static ActivityController<StatusActivity> launch(Application app) {
        // With phone, SMS and both location permissions granted, PermissionsInfoActivity finishes
        // during create, and the assert below relies on that.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume; pause then holds the status screen while its
        // permission request is answered.
        ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class, launch).setup().pause();
        // The request StatusActivity started for a result is replayed into a
        // PermissionsInfoActivity built from the same intent.
        IntentForResult asked = shadowOf(status.get()).getNextStartedActivityForResult();
        Activity permissions = Robolectric.buildActivity(PermissionsInfoActivity.class, asked.intent).create().get();
        assertTrue(permissions.isFinishing());
        // That activity's result code goes back to StatusActivity as if the platform returned it,
        // and resuming lets the screen go on past the permission step.
        shadowOf(status.get()).receiveResult(asked.intent, shadowOf(permissions).getResultCode(), null);
        return status.resume();
    }

    /**
     * The app was upgraded: the platform tells the app's receiver, which calls home and syncs the hotspot data
     * (ssid_info) from the stand-in server; waits (bounded) until the sync is through.
     */
    public static void callHomeAfterUpgrade() throws Exception {
        upgradeCallHome(RuntimeEnvironment.getApplication());
        // help_url is set by the sync. The loop polls every 100 ms for at most 100 rounds, about
        // ten seconds, and returns even if the value never appears, leaving the caller's asserts
        // to fail.
        for (int i = 0; i < 100 && AccuRoamPreferences.getString(RuntimeEnvironment.getApplication(), "help_url", "").isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Waits (bounded) until AsyncTask's serial executor, which runs the app's tasks, has nothing left:
     * the tasks queued so far, those they queue and those the main looper's broadcasts start.
     */
    public static void drainTasks() throws Exception {
        // mTasks is the serial executor's private queue of waiting tasks, read by reflection.
        final Field queued = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mTasks");
        queued.setAccessible(true);
        final AtomicBoolean empty = new AtomicBoolean();
        // Each round idles the main looper, then queues a probe behind whatever waits. The loop
        // ends once a probe finds the queue empty and the looper idle, or after 50 rounds.
        for (int round = 0; round < 50 && !(empty.get() && ShadowLooper.shadowMainLooper().isIdle()); round++) {
            ShadowLooper.idleMainLooper();
            final CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs the probe only after the tasks queued ahead of it. It reads
            // the queue under the executor's lock, so empty means nothing was queued behind the
            // probe.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                synchronized (AsyncTask.SERIAL_EXECUTOR) {
                    try {
                        empty.set(((Collection<?>) queued.get(AsyncTask.SERIAL_EXECUTOR)).isEmpty());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
                done.countDown();
            });
            // Waits for the probe in 50 ms steps, up to 1200 times (about a minute), idling the
            // main looper in between so results the tasks post there are delivered.
            for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the app's tasks did not finish", done.getCount() == 0);
        }
        // Fifty rounds with tasks still queued each time counts as an app that never stops
        // queueing.
        assertTrue("the app keeps queueing tasks", empty.get());
    }

    /**
     * The app's call home after an upgrade of a registered app (PACKAGE_REPLACED as the platform sends it; no package:
     * data, as Robolectric registers manifest receivers by their actions only): it syncs the stand-in's hotspot data.
     */
    public static void upgradeCallHome(Application app) {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED);
        // EXTRA_UID is this process's uid, as the platform adds it to the broadcast.
        replaced.putExtra(Intent.EXTRA_UID, Process.myUid());
        app.sendBroadcast(replaced);
        // Only delivers the broadcast; waiting for the sync it starts is left to the caller.
        ShadowLooper.idleMainLooper();
    }

    /** The parameters the platform hands a job service for this job. */
    public static JobParameters jobParameters(JobInfo job) throws Exception {
        // JobParameters is built by reflection from the declared constructor with the most
        // parameters, so no signature has to be named here.
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        // Each int parameter gets the job id, each boolean false, a PersistableBundle the job's
        // extras, and anything else null. For example, (int, PersistableBundle, boolean) receives
        // (id, extras, false).
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? (Object) false
                    : types[i] == PersistableBundle.class ? job.getExtras() : null;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    /**
     * Opens the "updating hotspots" screen, which starts the call home service, runs that service (the data sync)
     * and closes the screen.
     */
    public static void syncData(Application app) throws InterruptedException {
        // Running the screen through destroy starts the call home service, which the next call
        // runs.
        Robolectric.buildActivity(MasterListPendingActivity.class).setup().pause().stop().destroy();
        runStartedCallHome(app);
    }

    /** Runs the call home service that a screen started (as the platform runs it) until it stops; delivers its broadcasts. */
    public static void runStartedCallHome(Application app) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Intent started;
        // Skips other started services until the call home one. A CallHomeWakefulService start
        // must be pending for this loop to end.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!CallHomeWakefulService.class.getName().equals(started.getComponent().getClassName()));
        // startCommand(0, 1) delivers the started intent with no flags as start id 1.
        Service service = Robolectric.buildIntentService(CallHomeWakefulService.class, started).create().startCommand(0, 1).get();
        // Polls every 100 ms, up to 300 times (about 30 seconds), idling the main looper so that
        // posts from the service's worker thread are handled.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(); // what it broadcast last
    }

    /** Runs the app's scheduled call home, job 2 of CallHomeJobService, as the platform runs it, until it finishes. */
    public static void runCallHomeJob(Application app) throws Exception {
        // Job id 2 must be pending and must target CallHomeJobService.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(2);
        assertTrue("no call home scheduled", job != null && CallHomeJobService.class.getName().equals(job.getService().getClassName()));
        CallHomeJobService service = Robolectric.buildService(CallHomeJobService.class).create().get();
        // onStartJob must return true: the work goes on after the call returns, until the service
        // marks the job finished.
        assertTrue(service.onStartJob(jobParameters(job)));
        for (int i = 0; i < 300 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100)); // as time goes by: a paused frame may hold the looper
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /** The device as RegistrationService leaves it: a ready SIM, the key pairs, the user name "u4711". */
    public static void registered(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
        // The SIM serial set here equals lastUccid below, so a comparison of the two finds no
        // swap.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8935101234567890123");
        // Two RSA 2048 key pairs are generated: the first is saved whole, and of the second only
        // the public key is saved.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPairStorage.saveKeyPair(app, generator.generateKeyPair(), generator.generateKeyPair().getPublic(), "214011234567890");
        AccuRoamPreferences.setString(app, "lastUccid", "8935101234567890123");
        AccuRoamPreferences.setString(app, "working_uuid", "6f1c2d3e4a5b");
        AccuRoamPreferences.setString(app, "working_username", "u4711");
        AccuRoamPreferences.setInt(app, "password_hash_size", 8);
        AccuRoamPreferences.setInt(app, "server_key_rev", 1);
        AccuRoamPreferences.setBoolean(app, "registered", true);
    }
}
