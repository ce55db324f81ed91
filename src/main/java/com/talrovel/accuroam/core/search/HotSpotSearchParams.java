/*
 * Holds an immutable hotspot search area (centre, latitude and longitude spans, accuracy, area
 * type and a seed-search flag) and persists it in preferences. Every constructor call writes the
 * new instance through storeParams: Java serialization, then Base64 without line breaks, under the
 * key "b64_hotspot_search_task_params". loadParams reverses those steps, and storeDefaultMapCentre
 * writes a default instance only while that key holds nothing.
 */
package com.talrovel.accuroam.core.search;

import android.content.Context;
import android.util.Base64;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Params used to search for hotspots by latitude/longitude.
 */
public class HotSpotSearchParams implements Serializable {
  public static final String logTag = AccuRoamPreferences.getTag(HotSpotSearchParams.class);

  private static Object deserialize(final String base64String) throws IOException, ClassNotFoundException {
    final byte[] raw = Base64.decode(base64String, Base64.NO_WRAP);
    ByteArrayInputStream bis = new ByteArrayInputStream(raw);
    ObjectInputStream ois = new ObjectInputStream(bis);
    final Object obj = ois.readObject();
    ois.close();
    return obj;
  }

  private static String serialize(final Serializable obj) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(obj);
    // Closing the object stream before toByteArray flushes its buffered data into the byte buffer;
    // reading the buffer first could give an incomplete stream.
    oos.close();
    return new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));
  }


  private static void storeParams(final Context context, final HotSpotSearchParams params) {
    try {
      if (params == null) {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "MAPPING: HotSpotSearchTaskParams storeAsB64String setting null");
        }
        AccuRoamPreferences.setString(context, "b64_hotspot_search_task_params", null);
      } else {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "MAPPING: HotSpotSearchTaskParams storeAsB64String setting "+params.toString());
        }
        AccuRoamPreferences.setString(context, "b64_hotspot_search_task_params", serialize(params));
      }
    } catch (Exception e) {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(logTag, "There was a problem writing HotSpotSearchTaskParams to DB");
      }
    }
  }

  public static void storeDefaultMapCentre(Context context, double latitudeCenter, double longitudeCenter) {
    String b64SearchParams = AccuRoamPreferences.getStringOrNull(context, "b64_hotspot_search_task_params");
    // A centre is written only when no params have been stored; an existing value, even one with a
    // different centre, is left as it is.
    if (b64SearchParams == null) {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(logTag, "MAPPING: HotSpotSearchTaskParams initStoredMapCentreToDefault setting " + latitudeCenter + "," + longitudeCenter);
      }
      // Builds the default with spans 1 and 1, accuracy 500, area type NORMAL and no forced seed
      // search.
      HotSpotSearchParams params = new HotSpotSearchParams(context, latitudeCenter, longitudeCenter, 1, 1, 500, SearchAreaType.NORMAL, false);
      try {
        AccuRoamPreferences.setString(context, "b64_hotspot_search_task_params", serialize(params));
      } catch (Exception e) {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "There was a problem writing HotSpotSearchTaskParams to DB");
        }
      }
    } else {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(logTag, "MAPPING: HotSpotSearchTaskParams initStoredMapCentreToDefault no need to set default");
      }
    }
  }

  public static HotSpotSearchParams loadParams(final Context context) {
    try {
      String b64SearchParams = AccuRoamPreferences.getStringOrNull(context, "b64_hotspot_search_task_params");
      if (b64SearchParams == null) {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "MAPPING: getFromB64String getting null");
        }
        return null;
      } else {
        if (AppLog.debugEnabled) {
          AppLog.logDebug(logTag, "MAPPING: getFromB64String getting "+deserialize(b64SearchParams).toString());
        }
        // Any failure, including a stored object of another class failing this cast, lands in the
        // catch and yields null, so callers get null both for absent params and for unreadable
        // ones.
        return (HotSpotSearchParams)deserialize(b64SearchParams);
      }
    } catch (Exception e) {
      if (AppLog.debugEnabled) {
        AppLog.logDebug(logTag, "There was a problem getting HotSpotSearchTaskParams from DB");
      }
      return null;
    }
  }

  /**
   * Context is used only in the constructor and is not kept as a field, so serializing an instance
   * writes just these seven values.
   */
  private final double lat;
  private final double lng;
  private final double latitudeSpan;
  private final double longitudeSpan;
  private final int accuracy;
  private final SearchAreaType searchAreaType;
  private final boolean forceSeedSearch;

  /**
   * Persisting is a side effect of construction: building an instance also writes it under the
   * shared preferences key.
   */
  public HotSpotSearchParams(Context context, final double lat, final double lng, double latitudeSpan,
                             double longitudeSpan, int accuracy,
                             final SearchAreaType nearAreaType,
                             final boolean forceSeedSearch) {
    this.lat = lat;
    this.lng = lng;
    this.latitudeSpan = latitudeSpan;
    this.longitudeSpan = longitudeSpan;
    this.accuracy = accuracy;
    this.searchAreaType = nearAreaType;
    this.forceSeedSearch = forceSeedSearch;
    storeParams(context, this);
  }

  private LatLng2 getLatLng() {
    return new LatLng2(lat, lng);
  }

  @Override
  public String toString() {
    return "toLatLng: " + getLatLng() + ", latitudeSpan: " + latitudeSpan + ", longitudeSpan: " +
        longitudeSpan + ", accuracy: " +
        accuracy + ", searchAreaType: " + searchAreaType + ", forceSeedSearch: " + forceSeedSearch;
  }

  /**
   *
   * @return accuracy of the search position
   */
  public int getAccuracy() {
    return accuracy;
  }

  /**
   * returns the latitude span of the region of interest
   *
   * @return the latitude span (delta) of the region of interest.
   */
  public double getLatitudeSpan() {
    return latitudeSpan;
  }

  /**
   * returns the longitude span of the region of interest
   *
   * @return the longitude span (delta) of the region of interest.
   */
  public double getLongitudeSpan() {
    return longitudeSpan;
  }

  public LatLng2 getMapCentre() {
    // A value of -1 in either coordinate marks a missing centre: lat -1 with lng 10 returns null,
    // while lat 10 with lng 20 returns that point.
    if ((lat != -1) && (lng != -1)) {
      return getLatLng();
    } else {
      return null;
    }
  }

  public SearchAreaType getSearchAreaType() {
    return searchAreaType;
  }


  /**
   * Enum constants are serialized by name, so renaming or removing one makes stored params that
   * use it fail to load, and loadParams then returns null.
   */
  public enum SearchAreaType {NORMAL, NEAR_AREA};
}
