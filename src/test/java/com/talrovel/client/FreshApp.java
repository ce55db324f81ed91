package com.talrovel.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.support.WifiProfileManager;
import com.talrovel.client.activities.MasterListPendingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Points the app's process-wide database and preference singletons at this test's application, drops its SSID cache; runs the data sync. */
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

    /** Opens the "updating hotspots" screen, which starts the call home service, and runs that service: the data sync. */
    public static void syncData(Application app) throws InterruptedException {
        Robolectric.buildActivity(MasterListPendingActivity.class).setup();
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
}
