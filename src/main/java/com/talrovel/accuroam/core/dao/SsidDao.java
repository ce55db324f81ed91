/*
 * Maps SsidConfig network settings between the "ssid" table and SsidConfig objects, covering auth
 * type, priority, EAP failure state, credentials, realm, routing prefix, hotspot category, user
 * agent and ban time. Booleans are stored as 1 or 0 and the auth type as its numeric code, and
 * fromCursor reverses both conversions. deleteAll is overridden so the table is cleared inside one
 * transaction.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SsidDao extends AbstractDao<SsidConfig> {

    private static final String TAG = AccuRoamPreferences.getTag(SsidDao.class);

    private Context mContext;

    public SsidDao(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "ssid";
    }

    @Override
    public List<SsidConfig> fromCursor(final Cursor cur) {
        // Empty list when the cursor is null or has no rows.
        List<SsidConfig> res = new ArrayList<>();

        if (cur != null) {
            int idxId = cur.getColumnIndex("ssid_id");
            int idxSsid = cur.getColumnIndex("ssid");
            int idxBannedTill = cur.getColumnIndex("banned_till");
            int idxHidden = cur.getColumnIndex("hidden");
            int idxAuthType = cur.getColumnIndex("authtype");
            int idxSsidPriority = cur.getColumnIndex("ssid_priority");
            int idxEapConsecutiveFails = cur.getColumnIndex("eap_consecutive_fails");
            int idxEapWifiConfigZap = cur.getColumnIndex("eap_wifi_config_zap");
            int idxEapFailed = cur.getColumnIndex("eap_failed");
            int idxPassword = cur.getColumnIndex("password");
            int idxRealm = cur.getColumnIndex("realm");
            int idxRoutingPrefix = cur.getColumnIndex("routing_prefix");
            int idxCategory = cur.getColumnIndex("hotspot_category");
            int idxUserAgent = cur.getColumnIndex("ua");
            int idxIgnoreWisp = cur.getColumnIndex("ignore_wisp_in_redirect");

            if (cur.moveToFirst()) {
                do {
                    SsidConfig row = new SsidConfig();
                    row.setSsidId(cur.getInt(idxId));
                    row.setSsid(cur.getString(idxSsid));
                    // The stored code is mapped back to an SsidAuthType through
                    // getAuthTypesByCode, and any exception during that lookup falls back to WISPR
                    // so the row still loads.
                    try {
                        row.setAuthType(SsidConfig.getAuthTypesByCode().get(cur.getInt(idxAuthType)));
                    } catch (Exception e) {
                        row.setAuthType(SsidConfig.SsidAuthType.WISPR);
                    }
                    // Only a stored 1 reads as true; 0 and any other value read as false.
                    row.setHidden(cur.getInt(idxHidden) == 1);
                    row.setSsidPriority(cur.getInt(idxSsidPriority));
                    row.setEapConsecutiveFails(cur.getInt(idxEapConsecutiveFails));
                    row.setEapWifiConfigZap(cur.getInt(idxEapWifiConfigZap) == 1);
                    row.setEapFailed(cur.getInt(idxEapFailed) == 1);

                    // A NULL banned_till leaves bannedTill unset; otherwise the long is used as
                    // epoch milliseconds for the Date, so 0 gives the epoch start.
                    if (!cur.isNull(idxBannedTill)) {
                        row.setBannedTill(new Date(cur.getLong(idxBannedTill)));
                    }

                    row.setPassword(cur.getString(idxPassword));
                    row.setRoutingPrefix(cur.getString(idxRoutingPrefix));
                    row.setRealm(cur.getString(idxRealm));
                    row.setHotspotCategory(cur.getInt(idxCategory));
                    row.setUserAgent(cur.getString(idxUserAgent));
                    row.setIgnoreWispInRedirect(cur.getInt(idxIgnoreWisp) == 1);

                    res.add(row);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    @Override
    public int deleteAll() {
        return runInTransaction(new DaoWriter<Integer>() {
            @Override
            public Integer execute(final SQLiteDatabase db) {
                int res = 0;

                // A null where clause targets every row of the table, and the method returns what
                // db.delete reports.
                res += db.delete(getTableName(), null, null);

                return res;
            }
        });
    }

    @Override
    public ContentValues toContentValues(final SsidConfig item) {
        ContentValues res = new ContentValues();

        res.put("ssid_id", item.getSsidId());
        res.put("ssid", item.getSsid());
        // Booleans are written as 1 or 0, matching the == 1 checks in fromCursor.
        res.put("hidden", item.isHidden() ? 1 : 0);
        res.put("ignore_wisp_in_redirect", item.isIgnoreWispInRedirect() ? 1 : 0);
        // The auth type is stored by its code, which fromCursor turns back into an enum through
        // getAuthTypesByCode.
        res.put("authtype", item.getAuthType().getCode());
        res.put("ssid_priority", item.getSsidPriority());
        res.put("eap_consecutive_fails", item.getEapConsecutiveFails());
        res.put("eap_wifi_config_zap", item.isEapWifiConfigZap() ? 1 : 0);
        res.put("eap_failed", item.isEapFailed() ? 1 : 0);
        res.put("password", item.getPassword());
        res.put("realm", item.getRealm());
        res.put("ua", item.getUserAgent());
        res.put("routing_prefix", item.getRoutingPrefix());
        res.put("hotspot_category", item.getHotspotCategory());

        return res;
    }
}
