/*
 * Maps rows of the ssid_handling table to SsidHandling objects and back, and looks them up by
 * handling id or by EAP auth type. Each query runs inside runReadOnly with a DaoWriter callback
 * that turns the cursor into a list via fromCursor and closes it in finally. insertAll passes the
 * whole list to SsidHandlingWriter under runInTransaction. The password column is carried as the
 * hotspot key, and authtype is stored as the auth type's code.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.SsidHandling;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.SsidHandlingWriter;

import java.util.ArrayList;
import java.util.List;

public final class SsidHandlingDao extends AbstractDao<SsidHandling>  {
  public SsidHandlingDao(Context context) {
    super(context);
  }
  
  @Override
  public final List<SsidHandling> fromCursor(Cursor cursor) {
    List<SsidHandling> ssidHandlings = new ArrayList<SsidHandling>();
    
    if(cursor != null) {
      final int hiddenHandlingIdIndex = cursor.getColumnIndex("ssid_handling_id");
      final int hiddenIndex = cursor.getColumnIndex("hidden");
      final int hiddenAuthtypeIndex = cursor.getColumnIndex("authtype");
      final int passwordIndex = cursor.getColumnIndex("password");
      final int hotspotCategoryIndex = cursor.getColumnIndex("hotspot_category");
      
      if(cursor.moveToFirst()) {
        do {
          SsidHandling ssidHandling = new SsidHandling();
          ssidHandling.setHandlingId(cursor.getInt(hiddenHandlingIdIndex));
          
          // The stored auth code is mapped back through getAuthTypesByCode; if reading or mapping
          // throws, the row is given WISPR, so one bad value does not abort the whole list.
          try {
            ssidHandling.setAuthType(SsidHandling.getAuthTypesByCode().get(cursor.getInt(hiddenAuthtypeIndex)));
          } catch(Exception e) {
            ssidHandling.setAuthType(SsidHandling.HandlingAuthType.WISPR);
          }
          // hidden is written as 1 or 0, and only 1 reads back as true, so any other stored value
          // is treated as not hidden.
          ssidHandling.setHidden(cursor.getInt(hiddenIndex) == 1);
          
          ssidHandling.setHotspotKey(cursor.getString(passwordIndex));
          ssidHandling.setHotspotCategory(cursor.getInt(hotspotCategoryIndex));
          
          ssidHandlings.add(ssidHandling);
        } while(cursor.moveToNext());
      }
    }
    
    return ssidHandlings;
  }

  @Override
  public final ContentValues toContentValues(SsidHandling ssidHandling) {
    ContentValues values = new ContentValues();

    values.put("ssid_handling_id", ssidHandling.getHandlingId());
    values.put("hidden", ssidHandling.isHidden() ? 1 : 0);
    // Stores the enum's code, which fromCursor maps back through getAuthTypesByCode.
    values.put("authtype", ssidHandling.getAuthType().getCode());
    values.put("password", ssidHandling.getHotspotKey());
    values.put("hotspot_category", ssidHandling.getHotspotCategory());
    
    return values;
  }

  public void insertAll(List<SsidHandling> ssidHandlings) {
    runInTransaction(new SsidHandlingWriter(ssidHandlings, this));
  }

  public SsidHandling findById(final int id) {
    return runReadOnly(new DaoWriter<SsidHandling>(){
      @Override
      public SsidHandling execute(SQLiteDatabase db) {
        // The handling id is bound as a text parameter, and the list that fromCursor builds is
        // reduced to a single result with first.
        Cursor cursor = db.query(getTableName(), null, "ssid_handling_id=?",
            new String[] {Integer.toString(id)}, null, null, null);
        
        try {
          List<SsidHandling> ssidHandlings = fromCursor(cursor);
          return first(ssidHandlings);
        } finally {
          cursor.close();
        }
      }
    });
  }

  public List<SsidHandling> findEapNetworks() {
    return runReadOnly(new DaoWriter<List<SsidHandling>>(){
      @Override
      public List<SsidHandling> execute(SQLiteDatabase db) {
        // The IN list is built from the ordinals of the three EAP types joined by commas, so a row
        // matches when its stored authtype equals one of those enum positions.
        String eapNetworkTypes = SsidHandling.HandlingAuthType.EAP_SIM.ordinal() + "," +
            SsidHandling.HandlingAuthType.EAP_AKA.ordinal() + "," +
            SsidHandling.HandlingAuthType.EAP_AKA_PRIME.ordinal();
        
        List<SsidHandling> ssidHandlings = new ArrayList<SsidHandling>();
        final String query = "SELECT * FROM " + getTableName() + " WHERE authtype" +
            " IN (" + eapNetworkTypes + ")";
        
        Cursor cursor = db.rawQuery(query, null);
        try {
          // ssidHandlings starts as an empty list, so the method returns an empty list, not null,
          // when no row matches.
          if(cursor != null) {
            ssidHandlings = fromCursor(cursor);
          }
        } finally {
          cursor.close();
        }
        
        return ssidHandlings;
      }
    });
  }

  @Override
  public final String getTableName() {
    return "ssid_handling";
  }
}
