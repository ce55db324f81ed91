package com.talrovel.client;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.accuroam.core.support.WifiProfileManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** Points the app's process-wide database and preference singletons at this test's application, drops its SSID cache. */
public final class FreshApp {

    public static void reset() throws Exception {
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
}
