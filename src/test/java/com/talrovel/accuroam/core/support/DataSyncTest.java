/*
 * Runs the app's data sync twice against the data stub. The first run must request every resource,
 * from master to the help and EULA archives, and fill local state. That state covers two
 * countries, three seed hotspots, the SIM SSID, the master etag and an unpacked EULA file. The
 * second run, with that state kept, must request only master.
 */
package com.talrovel.accuroam.core.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.AbstractDao;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.FreshApp;
import com.talrovel.accuroam.core.dao.CountryDao;
import com.talrovel.accuroam.core.dao.EtagDao;
import com.talrovel.accuroam.core.dao.SeedHotspotDao;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.stubserver.DataStub;
import com.talrovel.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        // process-wide singletons of the app: start on this test's database and preferences
        for (Field field : new Field[] {AbstractDao.DatabaseHelper.class.getDeclaredField("instance"),
                AccuRoamPreferences.class.getDeclaredField("cachedStore")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        FeatureFlags.initialise(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void firstSyncFillsDatabaseAndSecondFetchesNothingNew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FreshApp.syncData(app);

        // containsAll ignores order and repeats, so only that each request was made is checked.
        assertTrue(DataStub.requests.containsAll(Arrays.asList("master", "config", "country", "seed", "seedcity",
                "venue", "ssid_info", "ssid_handling", "ssid_routing", "ssid_routing_rule/1", "region/1", "package_list",
                "help/android.tar.gz", "help/android_passport.tar.gz", "eula/android.tar.gz")));
        assertEquals(2, new CountryDao(app).getAllCountries().size());
        // Ids 10, 11 and 12 must all resolve to info rows.
        assertEquals(3, new SeedHotspotDao(app).getInfoByIds(Arrays.asList(10, 11, 12)).size());
        assertEquals("TravelWiFi-SIM", new SsidInfoDao(app).getBySsidId(2).getSsid());
        assertNotNull(new EtagDao(app).getEtag("master_etag"));
        // eula_url holds a directory into which eula.html must have been unpacked; if the
        // preference were null, File would treat eula.html as a bare relative path and the check
        // would fail.
        assertTrue(new File(AccuRoamPreferences.getString(app, "eula_url", null), "eula.html").isFile());

        // Clearing the log leaves only the second run's requests in it.
        DataStub.requests.clear();
        FreshApp.syncData(app);
        // An exact one-element list: a repeated master request or any other fetch fails the check.
        assertEquals(Collections.singletonList("master"), DataStub.requests);
    }
}
