package com.selrevan.app.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encrypted on-device store for the native-geofence layer: the bearer token and
 * API base, plus geofence state (saves cache, centre, enabled flag), kept in an
 * EncryptedSharedPreferences file.
 *
 * The data is persisted, so the geofence registration and its centre survive
 * process death and reboot.
 */
public final class GeofenceStore {
  private static final String TAG = "WtGeofence";
  private static final String FILE = "wt_geofence_secure";

  // Token keys.
  private static final String TOKEN = "token";
  private static final String API   = "api";

  // Geofence state keys.
  private static final String ENABLED = "enabled";
  private static final String LAT     = "lat";
  private static final String LNG     = "lng";
  private static final String SAVES   = "saves"; // JSON array of {id,lat,lng}

  /**
   * Cached for the process. Once it is set, later calls ignore the context passed in.
   */
  private static GeofenceStore instance;

  private final SharedPreferences prefs;

  private GeofenceStore(SharedPreferences prefs) { this.prefs = prefs; }

  public static synchronized GeofenceStore get(Context ctx) {
    if (instance != null) return instance;
    Context app = ctx.getApplicationContext();
    SharedPreferences prefs = open(app);
    if (prefs == null) {
      // Corrupt/incompatible keystore entry — wipe and retry once. If it still
      // fails there is no usable storage backend, so refuse to store anything.
      app.deleteSharedPreferences(FILE);
      prefs = open(app);
    }
    // Callers read null as "native layer inactive" and do nothing.
    if (prefs == null) return null;
    instance = new GeofenceStore(prefs);
    return instance;
  }

  /** Open the encrypted file, or null when Keystore/encryption init fails. */
  private static SharedPreferences open(Context app) {
    try {
      String key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
      return EncryptedSharedPreferences.create(
          FILE, key, app,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception e) {
      Log.w(TAG, "encrypted storage unavailable: " + e.getClass().getSimpleName());
      return null;
    }
  }

  // ── token/auth ──────────────────────────────────────────────────────────
  public String token()  { return prefs.getString(TOKEN, null); }
  public String api()    { return prefs.getString(API, null); }
  public boolean enabled() { return prefs.getBoolean(ENABLED, false); }

  public boolean hasAuth() { return token() != null && api() != null; }

  /** Store the token and API base, or clear both when either is null. */
  public void setAuth(String token, String api) {
    SharedPreferences.Editor e = prefs.edit();
    if (token == null || api == null) {
      e.remove(TOKEN).remove(API);
    } else {
      e.putString(TOKEN, token).putString(API, trimSlash(api));
    }
    // apply() persists asynchronously, but readers in this process see the new values at once.
    e.apply();
  }

  /** Drop just the bearer. Keeps enabled and centre. */
  public void clearToken() { prefs.edit().remove(TOKEN).apply(); }

  public void setEnabled(boolean on) { prefs.edit().putBoolean(ENABLED, on).apply(); }

  // ── centre (last-registered geofence centre) ────────────────────────────
  /** {lat,lng} of the last registered centre, or null if never registered. */
  public double[] center() {
    String la = prefs.getString(LAT, null);
    String lo = prefs.getString(LNG, null);
    if (la == null || lo == null) return null;
    // Stored as strings so Double.toString round-trips exactly. An unparseable value reads the
    // same as never registered.
    try { return new double[] { Double.parseDouble(la), Double.parseDouble(lo) }; }
    catch (NumberFormatException e) { return null; }
  }

  public void setCenter(double lat, double lng) {
    prefs.edit()
        .putString(LAT, Double.toString(lat))
        .putString(LNG, Double.toString(lng))
        .apply();
  }

  // ── saves cache ─────────────────────────────────────────────────────────
  public List<SaveFence> saves() {
    List<SaveFence> out = new ArrayList<>();
    try {
      // A missing key parses as an empty array, giving an empty list.
      JSONArray arr = new JSONArray(prefs.getString(SAVES, "[]"));
      for (int i = 0; i < arr.length(); i++) {
        // Malformed entries are dropped one by one; the rest of the cache is kept.
        SaveFence f = SaveFence.fromJson(arr.optJSONObject(i));
        if (f != null) out.add(f);
      }
    } catch (Exception e) {
      // Corrupt cache — treat as empty.
    }
    return out;
  }

  public void setSaves(List<SaveFence> saves) {
    JSONArray arr = new JSONArray();
    for (SaveFence f : saves) {
      try {
        JSONObject o = new JSONObject();
        o.put("id", f.id);
        o.put("lat", f.lat);
        o.put("lng", f.lng);
        // JSONObject.put throws on NaN or infinite doubles, which lands in the catch below.
        arr.put(o);
      } catch (Exception e) {
        // skip an unserialisable entry rather than dropping the whole cache
      }
    }
    prefs.edit().putString(SAVES, arr.toString()).apply();
  }

  /** Wipe all stored state. */
  public void clearAll() { prefs.edit().clear().apply(); }

  private static String trimSlash(String s) {
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }
}
