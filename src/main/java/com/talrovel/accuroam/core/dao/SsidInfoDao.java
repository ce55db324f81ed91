/*
 * Reads and writes per-SSID settings in the ssid_info table: handling and routing rule ids,
 * priority, EAP failure counters and flags, a transitory flag and a ban time. Every operation
 * wraps its SQL in an anonymous DaoWriter, runs writes through runInTransaction and reads through
 * runReadOnly, and casts the returned Object to the expected type. fromCursor reads columns by
 * position, not by name. Each query must therefore return ssid_id, ssid, ssid_priority,
 * eap_consecutive_fails, eap_wifi_config_zap, eap_failed, banned_till, ssid_handling_id,
 * ssid_routing_rule_id, transitory in that order. The queries that list columns spell out this
 * order, while getBySsidId and getBySsid select all columns and rely on the table declaring them
 * in it.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SsidInfoWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SsidInfoDao extends AbstractDao<SsidSetting> {
    private Context mContext;
    private static final String LOG_TAG = 
        AccuRoamPreferences.getTag(SsidInfoDao.class);

    public SsidInfoDao(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Counts every row of ssid_info with DatabaseUtils.queryNumEntries and closes the helper once
     * the count is read.
     */
    public long count2() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        long count = DatabaseUtils.queryNumEntries(
                helper.getReadableDatabase(), getTableName());
        helper.close();
        return count;
    }
    
    /**
     * Overwrites every column that toContentValues supplies, ssid_id included, on the rows whose
     * ssid matches. banned_till is not among them and keeps its value. Returns the number of rows
     * changed, which is 0 when the ssid is absent.
     */
    public int updateBySsid(final String ssid, final SsidSetting ssidInfo) {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                // Values for WHERE clause.
                String whereClause = "ssid=?";
                String[] whereArgs = new String[] {
                    ssid
                };
                
                // Values to be updated.
                ContentValues values = toContentValues(ssidInfo);
                
                return db.update(getTableName(), values, 
                        whereClause, whereArgs);
            }
        };
        return (Integer) runInTransaction(writer);
    }
    
    public int deleteBySsidId(final int ssidId) {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                int deletedNum = 0;
                // ssidId is an int, so concatenating it yields a plain number clause such as
                // ssid_id=7.
                String ssidIdCond = "ssid_id=" + ssidId;
                int del = db.delete(getTableName(), ssidIdCond, null);
                deletedNum += del;
                return deletedNum;
            }
        };
        return (Integer) runInTransaction(writer);
    }
    
    public int deleteTransitory() {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                int deletedNum = 0;
                // Removes every transitory row, whether or not a hotspot still refers to it, and
                // returns how many rows were removed.
                String transitoryCond = "transitory"
                    + "=1";
                int del = db.delete(getTableName(), transitoryCond, null);
                deletedNum += del;
                return deletedNum;
            }
        };
        return (Integer) runInTransaction(writer);
    }
    
    public int deleteStaleTransitory() {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                int deletedNum = 0;
                // Keeps the transitory rows that a hotspot still refers to. Example: with
                // transitory rows of ssid_id 4 and 5 and one hotspot with ssid_id 4, only row 5 is
                // deleted and 1 is returned.
                String whereClause = "transitory"
                    + "=1"
                    + " AND NOT EXISTS"
                    + " (SELECT NULL FROM hotspot"
                    + " WHERE hotspot."
                    + "ssid_id=" + getTableName()
                    + ".ssid_id)";
                int del = db.delete(getTableName(), whereClause, null);
                deletedNum += del;
                return deletedNum;
            }
        };
        return (Integer) runInTransaction(writer);
    }
    
    /**
     * Stores bannedTill as milliseconds since the epoch on every row with this ssid. bannedTill
     * must be non-null, since getTime on null throws NullPointerException.
     */
    public int banSsid(final String ssid, final Date bannedTill) {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                String whereClause = "ssid=?";
                String[] whereArgs = new String[] {
                    ssid
                };
                
                ContentValues values = new ContentValues();
                values.put("banned_till", 
                        bannedTill.getTime());
                int updated = db.update(getTableName(), values, 
                        whereClause, whereArgs);
                return updated;
            }
        };
        return (Integer) runInTransaction(writer);
    }
    
    public int banAll(final Date bannedTill) {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("banned_till", 
                        bannedTill.getTime());
                // A null where clause makes the update apply to every row, so the ban covers all
                // SSIDs at once.
                return db.update(getTableName(), values, null, new String[0]);
            }
        };
        return (Integer) runInTransaction(writer);
    }

    /**
     * Zeroes both EAP counters on every row; resetEapFailed below clears only eap_failed.
     */
    public int resetEapFailures() {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("eap_consecutive_fails", 0);
                values.put("eap_wifi_config_zap", 0);
                return db.update(getTableName(), values, null, new String[0]);
            }
        };
        return (Integer) runInTransaction(writer);
    }

    public int resetEapFailed() {
        DaoWriter writer = new DaoWriter() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("eap_failed", 0);
                return db.update(getTableName(), values, null, new String[0]);
            }
        };
        return (Integer) runInTransaction(writer);
    }

    public void insertAll(List<SsidSetting> ssids) {
        // Inserting is left to SsidInfoWriter, which receives this DAO, inside one
        // runInTransaction call.
        runInTransaction(new SsidInfoWriter(ssids, this));
    }

    public Integer countHidden() {
        DaoWriter query = new DaoWriter() {
            private Integer queryHiddenCount(SQLiteDatabase db) {
                Integer result = 0;
                String idCol = getTableName() 
                    + ".ssid_handling_id";
                // Joins each ssid_info row to its ssid_handling row by ssid_handling_id and counts
                // those with hidden = 1. hidden is left unqualified, which SQLite accepts only
                // while just one of the two tables has that column. COUNT(*) yields one row, so
                // the result is read from the first row.
                String sql = "SELECT COUNT(*) AS res FROM " + getTableName() +
                    ",ssid_handling" +
                    " WHERE " + idCol + "=ssid_handling." +
                    "ssid_handling_id AND " +
                    "hidden = 1";
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    if (cursor != null) {
                        int idx = cursor.getColumnIndex("res");
                        if (cursor.moveToFirst()) {
                            result = cursor.getInt(idx);
                        }
                    }
                } finally {
                    cursor.close();
                }
                return result;
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryHiddenCount(db);
            }
        };
        return (Integer) runReadOnly(query);
    }

    public List<SsidSetting> getHiddenSsids() {
        DaoWriter query = new DaoWriter() {
            private List<SsidSetting> queryHiddenSsids(SQLiteDatabase db) {
                List<SsidSetting> result = new ArrayList<SsidSetting>();
                String idCol = getTableName() 
                    + ".ssid_handling_id";
                // ssid_handling_id is qualified with the table name because ssid_handling, brought
                // in by the join, has a column of the same name. The list keeps the positional
                // order that fromCursor reads.
                String sql = "SELECT ssid_id,"
                        + "ssid,"
                        + "ssid_priority,"
                        + "eap_consecutive_fails,"
                        + "eap_wifi_config_zap,"
                        + "eap_failed,"
                        + "banned_till,"
                        + getTableName()
                            + ".ssid_handling_id," 
                        + getTableName() 
                            + ".ssid_routing_rule_id," 
                        + "transitory"
                        + " FROM " + getTableName() +
                    ",ssid_handling" +
                    " WHERE " + idCol + "=ssid_handling." +
                    "ssid_handling_id AND " +
                    "hidden = 1";
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    if (cursor != null) {
                        result = fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
                return result;
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryHiddenSsids(db);
            }
        };
        return (List<SsidSetting>) runReadOnly(query);
    }

    public List<SsidSetting> getAll() {
        DaoWriter query = new DaoWriter() {
            private List<SsidSetting> queryAll(SQLiteDatabase db) {
                List<SsidSetting> result = new ArrayList<SsidSetting>();
                String sql = "SELECT ssid_id,"
                    + "ssid,"
                    + "ssid_priority,"
                    + "eap_consecutive_fails,"
                    + "eap_wifi_config_zap,"
                    + "eap_failed,"
                    + "banned_till,"
                    + "ssid_handling_id,"
                    + "ssid_routing_rule_id,"
                    + "transitory"
                    + " FROM " + getTableName();
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    if (cursor != null) {
                        result = fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
                return result;
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryAll(db);
            }
        };
        return (List<SsidSetting>) runReadOnly(query);
    }

    public List<SsidSetting> getByHandlingId(final int handlingId) {
        DaoWriter query = new DaoWriter() {
            private List<SsidSetting> queryByHandlingId(SQLiteDatabase db) {
                List<SsidSetting> result = new ArrayList<SsidSetting>();
                // handlingId is an int and goes into the SQL as a plain number; an id that matches
                // no rows gives an empty list.
                String sql = "SELECT ssid_id,"
                    + "ssid,"
                    + "ssid_priority,"
                    + "eap_consecutive_fails,"
                    + "eap_wifi_config_zap,"
                    + "eap_failed,"
                    + "banned_till,"
                    + "ssid_handling_id,"
                    + "ssid_routing_rule_id,"
                    + "transitory"
                    + " FROM " + getTableName() + " WHERE "
                    + "ssid_handling_id = " + handlingId;
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    if (cursor != null) {
                        result = fromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
                return result;
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryByHandlingId(db);
            }
        };
        return (List<SsidSetting>) runReadOnly(query);
    }

    public SsidSetting getBySsidId(final int ssidId) {
        DaoWriter query = new DaoWriter() {
            private SsidSetting querySsidId(SQLiteDatabase db) {
                // A null column array selects every column in table order, which fromCursor then
                // reads by position.
                String[] columns = null; // all
                String selection = "ssid_id=?";
                String[] selectionArgs = new String[] {
                    Integer.toString(ssidId)
                };
                String groupBy = null;
                String having = null;
                String orderBy = null;
                Cursor cursor = db.query(getTableName(), columns, selection,
                        selectionArgs, groupBy, having, orderBy);
                List<SsidSetting> ssids;
                try {
                    ssids = fromCursor(cursor);
                } finally {
                    cursor.close();
                }
                // The id is bound as a string argument, and first picks the result from the list
                // that fromCursor built.
                return (SsidSetting) first(ssids);
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return querySsidId(db);
            }
        };
        return (SsidSetting) runReadOnly(query);
    }

    public SsidSetting getBySsid(final String ssid) {
        DaoWriter query = new DaoWriter() {
            private SsidSetting queryBySsid(SQLiteDatabase db) {
                String[] columns = null; // all
                // If several rows share this ssid, the result is whichever one first picks from
                // the mapped list.
                String selection = "ssid=?";
                String[] selectionArgs = new String[] {
                    ssid
                };
                String groupBy = null;
                String having = null;
                String orderBy = null;
                Cursor cursor = db.query(getTableName(), columns, selection,
                        selectionArgs, groupBy, having, orderBy);
                List<SsidSetting> ssids;
                try {
                    ssids = fromCursor(cursor);
                } finally {
                    cursor.close();
                }
                return (SsidSetting) first(ssids);
            }
            
            @Override
            public Object execute(SQLiteDatabase db) {
                return queryBySsid(db);
            }
        };
        return (SsidSetting) runReadOnly(query);
    }

    @Override
    public ContentValues toContentValues(SsidSetting ssidInfo) {
        // Booleans are stored as 1 or 0. banned_till is not included, so writes built from these
        // values leave it untouched, and only banSsid and banAll set it.
        ContentValues values = new ContentValues();
        values.put("ssid_id", ssidInfo.getSsidId());
        values.put("ssid", ssidInfo.getSsid());
        values.put("ssid_handling_id", 
                ssidInfo.getHandlingId());
        values.put("ssid_routing_rule_id", 
                ssidInfo.getRoutingRule());
        values.put("ssid_priority", 
                ssidInfo.getSsidPriority());
        values.put("eap_consecutive_fails", 
                ssidInfo.getEapConsecutiveFails());
        values.put("eap_wifi_config_zap", 
                ssidInfo.isEapWifiConfigZap() ? 1 : 0);
        values.put("eap_failed", 
                ssidInfo.isEapFailed() ? 1 : 0);
        values.put("transitory", 
                ssidInfo.isTransitory() ? 1 : 0);

        return values;
    }
    
    @Override
    public List<SsidSetting> fromCursor(Cursor cursor) {
        List<SsidSetting> ssids = new ArrayList<SsidSetting>();
        if (cursor != null) {
            // Flags read back as true only when the stored value is exactly 1.
            if (cursor.moveToFirst()) {
                do {
                    SsidSetting ssidInfo = new SsidSetting();
                    ssidInfo.setSsidId(cursor.getInt(0));
                    ssidInfo.setSsid(cursor.getString(1));
                    ssidInfo.setHandlingId(cursor.getInt(7));
                    ssidInfo.setRoutingRule(cursor.getInt(8));
                    ssidInfo.setSsidPriority(cursor.getInt(2));
                    ssidInfo.setEapConsecutiveFails(cursor.getInt(3));
                    ssidInfo.setEapWifiConfigZap(cursor.getInt(4) == 1);
                    ssidInfo.setEapFailed(cursor.getInt(5) == 1);
                    ssidInfo.setTransitory(cursor.getInt(9) == 1);
                    // A NULL banned_till leaves the ban time unset instead of reading it as 0.
                    if (!cursor.isNull(6)) {
                        long bannedTill = cursor.getLong(6);
                        ssidInfo.setBannedTill(new Date(bannedTill));
                    }
                    ssids.add(ssidInfo);
                } while (cursor.moveToNext());
            }
        }
        return ssids;
    }

    @Override
    public String getTableName() {
        return "ssid_info";
    }
}
