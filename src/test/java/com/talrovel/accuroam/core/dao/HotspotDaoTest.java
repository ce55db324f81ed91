/*
 * Checks that the hotspot DAOs write rows to the Robolectric SQLite database and read them back.
 * Each test builds entities and writes them through a DAO, then reads them through the same DAO.
 * Plain details are read by id. Seed hotspots are read both through the joined info query and
 * through a raw full-table query. The seed test inserts the country, city and venue type first,
 * because the info it reads carries their names, looked up by id. setUp clears the shared database
 * helper before each test.
 */
package com.talrovel.accuroam.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails2;
import com.talrovel.accuroam.core.dao.entity.VenueType;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HotspotDaoTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, so the context is fetched per test.
        context = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton; start each test on this test's database.
        Field instance = AbstractDao.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Field.set ignores its object argument for a static field; null clears the cached helper
        // instance.
        instance.set(null, null);
    }

    @Test
    public void hotspotDetailsAreWrittenAndReadBack() {
        HotspotDetailsDao dao = new HotspotDetailsDao(context);
        HotspotDetails details = new HotspotDetails();
        details.setHotspotId(42);
        details.setDisplayName("Cafe Central");
        details.setVenueType("Cafe");
        details.setAddress("1 Main Street");
        details.setPhone("555-0100");
        details.setUrl("http://localhost/cafe");
        details.setCity("Lisbon");
        details.setCountry("Portugal");
        // A singleton list writes exactly one row, which the count check below relies on.
        dao.saveAll(Collections.singletonList(details));

        HotspotDetails read = dao.getById(42);
        assertEquals(42, read.getHotspotId());
        assertEquals("Cafe Central", read.getDisplayName());
        assertEquals("Cafe", read.getVenueType());
        assertEquals("1 Main Street", read.getAddress());
        assertEquals("555-0100", read.getPhone());
        assertEquals("http://localhost/cafe", read.getUrl());
        assertEquals("Lisbon", read.getCity());
        assertEquals("Portugal", read.getCountry());
        // countEntries yields a Long, so the expected 1 is boxed to compare as objects.
        assertEquals(Long.valueOf(1), dao.countEntries());
        // An id that was never written reads as null rather than throwing.
        assertNull(dao.getById(43));
    }

    @Test
    public void seedHotspotIsWrittenAndReadBackWithItsCityCountryAndVenueType() {
        CountryEntry country = new CountryEntry();
        country.setCountryId(7);
        country.setName("Portugal");
        // Country 7, city 3 in country 7 and venue type 5 are the ids the seed row below points
        // at.
        new CountryDao(context).insertCountries(Collections.singletonList(country));
        City city = new City();
        city.setCityId(3);
        city.setName("Lisbon");
        city.setCountryId(7);
        new CityDao(context).insertAll(Collections.singletonList(city));
        VenueType venueType = new VenueType();
        venueType.setVenueTypeId(5);
        venueType.setVenueType("Cafe");
        new VenueTypeDao(context).insertAll(Collections.singletonList(venueType));

        // The setters fill the seedhotspot columns in the order DataSync reads them: seedhotspot_id,
        // ssid_id, city_id, display_name, venue_type_id, address, lat, long, phone, url.
        HotspotDetails2 seed = new HotspotDetails2();
        seed.setSeedhotspotIdValue(11);
        seed.setSsidId(21);
        // Following the column order above, setSeedhotspotId fills city_id, so 3 links to Lisbon;
        // setCityId(5) two lines down fills venue_type_id, linking to Cafe.
        seed.setSeedhotspotId(3);
        seed.setSsid("Cafe Central");
        seed.setCityId(5);
        seed.setDisplayName("1 Main Street");
        seed.setLatitude(160000000L);
        seed.setLongitude(-38000000L);
        // setVenueType fills the phone column and setAddress fills url, in the same column order.
        seed.setVenueType("555-0100");
        seed.setAddress("http://localhost/cafe");
        final SeedHotspotDao dao = new SeedHotspotDao(context);
        dao.insertAll(Collections.singletonList(seed));

        // getInfoByIds resolves city 3 to Lisbon, its country 7 to Portugal and venue type 5 to
        // Cafe, so the info holds names rather than ids.
        List<HotspotDetails> infos = dao.getInfoByIds(Arrays.asList(11));
        assertEquals(1, infos.size());
        HotspotDetails info = infos.get(0);
        assertEquals(11, info.getHotspotId());
        assertEquals("Cafe Central", info.getDisplayName());
        assertEquals("Cafe", info.getVenueType());
        assertEquals("1 Main Street", info.getAddress());
        assertEquals("555-0100", info.getPhone());
        assertEquals("http://localhost/cafe", info.getUrl());
        assertEquals("Lisbon", info.getCity());
        assertEquals("Portugal", info.getCountry());

        // The raw table is read as well, to check the stored ids that the joined info replaces
        // with names.
        List<HotspotDetails2> rows = dao.runReadOnly(new DaoWriter<List<HotspotDetails2>>() {
            @Override
            public List<HotspotDetails2> execute(SQLiteDatabase db) {
                // All-null arguments select every column of every row.
                Cursor cursor = db.query(dao.getTableName(), null, null, null, null, null, null);
                try {
                    return dao.fromCursor(cursor);
                } finally {
                    // Closed in finally, so the cursor is released even if fromCursor throws.
                    cursor.close();
                }
            }
        });
        assertEquals(1, rows.size());
        HotspotDetails2 row = rows.get(0);
        assertEquals(11, row.getSeedhotspotIdValue());
        assertEquals(21, row.getSsidId());
        assertEquals(3, row.getSeedhotspotId());
        // getVenueTypeId reads back the 5 that was written through setCityId.
        assertEquals(5, row.getVenueTypeId());
        assertEquals("Cafe Central", row.getSsid());
        assertEquals(160000000L, row.getLatitude());
        assertEquals(-38000000L, row.getLongitude());
    }
}
