/*
 * Stores seed hotspot rows in the "seedhotspot" table and reads them back in two shapes.
 * fromCursor yields HotspotDetails2 for storage round trips, and readInfoList yields display-ready
 * HotspotDetails, resolving city, country and venue type into names with per-row queries through
 * CityDao, CountryDao and VenueTypeDao. getInfoByIds builds an IN query over the requested ids and
 * hands the cursor to readInfoList. insertAll first enables a countries-update preference, then
 * writes the list in one transaction through a SeedHotspotWriter.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.City;
import com.talrovel.accuroam.core.dao.entity.CountryEntry;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.dao.entity.HotspotDetails2;
import com.talrovel.accuroam.core.dao.entity.VenueType;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SeedHotspotWriter;

import java.util.ArrayList;
import java.util.List;

public final class SeedHotspotDao extends AbstractDao<HotspotDetails2> {

    private Context mContext;

    public SeedHotspotDao(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "seedhotspot";
    }

    @Override
    public List<HotspotDetails2> fromCursor(final Cursor cur) {
        // Empty list when the cursor is null or has no rows.
        List<HotspotDetails2> res = new ArrayList<>();

        if (cur != null) {
            int idxId = cur.getColumnIndex("seedhotspot_id");
            int idxSsidId = cur.getColumnIndex("ssid_id");
            int idxCityId = cur.getColumnIndex("city_id");
            int idxDisplaySsid = cur.getColumnIndex("display_name");
            int venueTypeId = cur.getColumnIndex("venue_type_id");
            int idxDisplayName = cur.getColumnIndex("address");
            int idxLatitude = cur.getColumnIndex("lat");
            int idxLongitude = cur.getColumnIndex("long");
            int phone = cur.getColumnIndex("phone");
            int urlAx = cur.getColumnIndex("url");
            
            if (cur.moveToFirst()) {
                do {
                    HotspotDetails2 row = new HotspotDetails2();
                    row.setSeedhotspotIdValue((cur.getInt(idxId)));
                    row.setSsidId(cur.getInt(idxSsidId));
                    row.setSeedhotspotId(cur.getInt(idxCityId));
                    // display_name is read into ssid, address into displayName, phone into
                    // venueType and url into address, the same pairing toContentValues uses when
                    // writing those columns.
                    row.setSsid(cur.getString(idxDisplaySsid));
                    row.setCityId(cur.getInt(venueTypeId));
                    row.setDisplayName(cur.getString(idxDisplayName));
                    row.setVenueType(cur.getString(phone));
                    row.setAddress(cur.getString(urlAx));

                    // If either coordinate is NULL, both become 0, so a row never carries one
                    // coordinate without the other; for example, lat 12 with a NULL long reads as
                    // 0,0.
                    if (cur.isNull(idxLatitude) || cur.isNull(idxLongitude)) {
                        row.setLatitude((long) 0);
                        row.setLongitude((long) 0);
                    } else {
                        row.setLatitude((long) cur.getInt(idxLatitude));
                        row.setLongitude((long) cur.getInt(idxLongitude));
                    }
                    res.add(row);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    @Override
    public ContentValues toContentValues(final HotspotDetails2 item) {
        ContentValues res = new ContentValues();
        res.put("seedhotspot_id", item.getSeedhotspotIdValue());
        res.put("ssid_id", item.getSsidId());
        res.put("city_id", item.getSeedhotspotId());
        res.put("display_name", item.getSsid());
        res.put("venue_type_id", item.getVenueTypeId());
        res.put("address", item.getDisplayName());
        res.put("phone", item.getVenueType());
        res.put("url", item.getAddress());
        // Only latitude is checked for null; when it is null, both lat and long are written as SQL
        // NULL, which fromCursor then reads back as 0,0.
        if (item.getLatitudeOrNull() == null) {
            res.put("lat", (String) null);
            res.put("long", (String) null);
        } else {
            res.put("lat", item.getLatitude());
            res.put("long", item.getLongitude());
        }

        return res;
    }

    /**
     * For each row, loads the City by city_id, then the CountryEntry by that city's country id,
     * then the VenueType by venue_type_id, each through a new DAO built on this context. So every
     * row costs three extra lookups, and a null cursor or empty result gives an empty list.
     */
    public List<HotspotDetails> readInfoList(Cursor cur) {
        List<HotspotDetails> res = new ArrayList<>();

        if (cur != null) {
            int idxId = cur.getColumnIndex("seedhotspot_id");
            int idxCityId = cur.getColumnIndex("city_id");
            int idxDisplayName = cur.getColumnIndex("display_name");
            int venueTypeId = cur.getColumnIndex("venue_type_id");
            int idxAddress = cur.getColumnIndex("address");
            int idxPhone = cur.getColumnIndex("phone");
            int idxUrl = cur.getColumnIndex("url");

            if (cur.moveToFirst()) {
                do {
                    HotspotDetails row = new HotspotDetails();
                    int cityID = cur.getInt(idxCityId);
                    City city = new CityDao(context).getById(cityID);
                    // The country lookup needs the city found on the line above, so these two
                    // calls must stay in this order.
                    CountryEntry countryEntry = new CountryDao(context).getCountryById(city.getCountryId());
                    VenueType venueType = new VenueTypeDao(context).getById(cur.getInt(venueTypeId));

                    row.setCity(city.getName());
                    row.setCountry(countryEntry.getName());
                    row.setHotspotId((cur.getInt(idxId)));
                    row.setDisplayName(cur.getString(idxDisplayName));
                    // A venue type id with no match leaves the row's venue type unset instead of
                    // stopping the read.
                    if (venueType != null)
                        row.setVenueType(venueType.getVenueType());
                    row.setAddress(cur.getString(idxAddress));
                    row.setPhone(cur.getString(idxPhone));
                    row.setUrl(cur.getString(idxUrl));
                    res.add(row);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    /**
     * Results follow the order SQLite yields, not the order of ids, and an id with no row is
     * simply absent from the list.
     */
    public List<HotspotDetails> getInfoByIds(final List<Integer> ids) {
        return runReadOnly(new DaoWriter<List<HotspotDetails>>() {
            @Override
            public List<HotspotDetails> execute(final SQLiteDatabase db) {
                // Each id becomes one bound string argument, matched by position against the IN
                // placeholders; for example, [3, 8] gives {"3", "8"}.
                String[] args = new String[ids.size()];
                for (int i = 0; i < ids.size(); ++i) {
                    args[i] = Integer.toString(ids.get(i));
                }

                Cursor cursor = null;

                // If building or running the query throws, the exception is swallowed and cursor
                // stays null, so readInfoList returns an empty list.
                try {
                    String query = "SELECT * FROM " + getTableName() + " WHERE seedhotspot_id IN (" + placeholders(args.length) + ");";
                    cursor = db.rawQuery(query, args);
                } catch (Exception e) {
                    // do nothing
                }

                try {
                    return readInfoList(cursor);
                } finally {
                    // close is wrapped because cursor is null after a failed query, and the
                    // exception that follows is swallowed.
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
    }

    public void insertAll(final List<HotspotDetails2> items) {
        // The preference is enabled before the write starts, so it stays set even if the
        // transaction then fails.
        AccuRoamPreferences.enablePerformCountriesUpdate(context);
        runInTransaction(new SeedHotspotWriter(items, this));
    }
}
