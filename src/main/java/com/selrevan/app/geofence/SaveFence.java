package com.selrevan.app.geofence;

import org.json.JSONObject;

/** One save, as a register-able geofence centre. */
public final class SaveFence {
  public final String id;
  public final double lat;
  public final double lng;

  public SaveFence(String id, double lat, double lng) {
    this.id = id;
    this.lat = lat;
    this.lng = lng;
  }

  /** Parse one {id,lat,lng} entry, or null if it is malformed. */
  public static SaveFence fromJson(JSONObject o) {
    if (o == null) return null;
    // An empty default id and NaN coordinates mark missing fields, and any of them rejects the
    // entry.
    String id = o.optString("id", "");
    double lat = o.optDouble("lat", Double.NaN);
    double lng = o.optDouble("lng", Double.NaN);
    if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)) return null;
    // Out-of-range coordinates are rejected, for example lat 91 or lng -181.
    if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
    return new SaveFence(id, lat, lng);
  }
}
