package com.talrovel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.support.KeyPairStorage;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.client.activities.MasterListPendingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Points the app's process-wide database and preference singletons at this test's application, drops its SSID cache. */
public final class FreshApp {

    /** Lets the app's start task (and any task still running) finish first, so it cannot overwrite what the test sets up. */
    public static void reset() throws Exception {
        drainTasks();
        for (Field field : new Field[] {AbstractDao.DatabaseHelper.class.getDeclaredField("instance"),
                AccuRoamPreferences.class.getDeclaredField("cachedStore")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Field ssidCache = WifiProfileManager.class.getDeclaredField("accuRoamSsidCache");
        ssidCache.setAccessible(true);
        ((Map<?, ?>) ssidCache.get(null)).clear();
        AccuRoamPreferences.setContext(RuntimeEnvironment.getApplication());
        FeatureFlags.initialise(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits (bounded) until AsyncTask's serial executor, which runs the app's tasks, has nothing left:
     * the tasks queued so far, those they queue and those the main looper's broadcasts start.
     */
    public static void drainTasks() throws Exception {
        final Field queued = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mTasks");
        queued.setAccessible(true);
        final AtomicBoolean empty = new AtomicBoolean();
        for (int round = 0; round < 50 && !(empty.get() && ShadowLooper.shadowMainLooper().isIdle()); round++) {
            ShadowLooper.idleMainLooper();
            final CountDownLatch done = new CountDownLatch(1);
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
            for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                ShadowLooper.idleMainLooper();
            }
            assertTrue("the app's tasks did not finish", done.getCount() == 0);
        }
        assertTrue("the app keeps queueing tasks", empty.get());
    }

    /** Opens the "updating hotspots" screen, which starts the call home service, runs that service and closes the screen. */
    public static void runCallHomeOf(Application app) throws InterruptedException {
        Robolectric.buildActivity(MasterListPendingActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!CallHomeWakefulService.class.getName().equals(started.getComponent().getClassName()));
        Service service = Robolectric.buildIntentService(CallHomeWakefulService.class, started).create().startCommand(0, 1).get();
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The device as RegistrationService leaves it: a ready SIM, the key pairs, the user name "u4711". */
    public static void registered(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8935101234567890123");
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
