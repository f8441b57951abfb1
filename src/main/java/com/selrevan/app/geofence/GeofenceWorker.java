package com.selrevan.app.geofence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background worker that turns a geofence transition into a server signal. It is
 * the single network path for all three geofence jobs so the auth, timeout, and
 * 401-disable logic live in one place:
 *
 *  - KIND_RESTORE — re-register the cached set around the stored centre.
 *  - KIND_MOVED   — the device exited the shallow geofence: get a fresh fix,
 *                   send it to /auth/location (source=background trigger=moved),
 *                   pull a fresh nearest-99 set, and re-register with the centre
 *                   advanced.
 *  - KIND_ARRIVED — a save's 250m geofence fired: send the triggering fix so the
 *                   server evaluates arrival.
 *
 * Transport/server failures are retried up to {@link #MAX_ATTEMPTS} runs, then
 * the job finishes silently.
 */
public class GeofenceWorker extends Worker {
  private static final String TAG = "WtGeofence";

  public static final String KIND_MOVED = "moved";
  public static final String KIND_ARRIVED = "arrived";
  public static final String KIND_RESTORE = "restore";

  private static final int MAX_ATTEMPTS = 3;
  private static final int TIMEOUT_MS = 20_000;
  /**
   * The sentinels are negative so they never collide with HTTP status codes.
   */
  private static final int UNREACHABLE = -1; // transport failure — retry
  private static final int STOPPED = -2;     // background off received — stop

  public GeofenceWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
    super(ctx, params);
  }

  /**
   * Queue a geofence job. {@code location} may be null for KIND_RESTORE. MOVED
   * /RESTORE queue under unique names with REPLACE so a flurry of boundary
   * crossings collapses into a single pending job; ARRIVED keeps one unique
   * job per save and KEEPs the first so duplicate enters don't stack.
   */
  public static void enqueue(Context ctx, String kind, Location location, String saveId) {
    Data.Builder data = new Data.Builder().putString("kind", kind);
    if (location != null) {
      data.putDouble("lat", location.getLatitude())
          .putDouble("lng", location.getLongitude())
          .putFloat("acc", location.getAccuracy());
    }
    if (saveId != null) data.putString("saveId", saveId);

    OneTimeWorkRequest.Builder req = new OneTimeWorkRequest.Builder(GeofenceWorker.class)
        .setInputData(data.build());
    // Without a network constraint, restore can run offline, for example right after a reboot.
    if (!KIND_RESTORE.equals(kind)) {
      // Restore is local registration work. Movement/arrival still need the network.
      req.setConstraints(new Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build());
    }

    String name;
    ExistingWorkPolicy existingWorkPolicy;
    if (KIND_ARRIVED.equals(kind)) {
      // One unique name per save. KEEP ignores further enters for that save while its job is
      // pending.
      name = "wt-geofence-arrived-" + saveId;
      existingWorkPolicy = ExistingWorkPolicy.KEEP;
    } else {
      name = "wt-geofence-" + kind;
      // REPLACE drops any pending job of the same kind, so the newest crossing's location is the
      // one used.
      existingWorkPolicy = ExistingWorkPolicy.REPLACE;
    }

    WorkManager.getInstance(ctx).enqueueUniqueWork(name, existingWorkPolicy, req.build());
  }

  @NonNull @Override public Result doWork() {
    Context ctx = getApplicationContext();
    GeofenceStore store = GeofenceStore.get(ctx);
    // Consent gate: a missing or disabled store means the native layer isn't
    // active — finish quietly without touching the network.
    if (store == null || !store.enabled()) return Result.success();
    if (!GeofenceRegistrar.hasPermission(ctx)) return Result.success(); // denied mid-flight

    String kind = getInputData().getString("kind");
    try {
      if (KIND_RESTORE.equals(kind)) return restore(store);
      // Restore needs no auth. Moved and arrived both call the server, so they stop here without a
      // token.
      if (!store.hasAuth()) return Result.success();
      if (KIND_MOVED.equals(kind)) return moved(store);
      if (KIND_ARRIVED.equals(kind)) return arrived(store);
      return Result.success();
    } catch (Exception e) {
      Log.w(TAG, kind + " failed: " + e.getClass().getSimpleName());
      // Retry a limited number of times, then finish silently.
      return getRunAttemptCount() + 1 < MAX_ATTEMPTS ? Result.retry() : Result.success();
    }
  }

  /** Re-register the cached set around the stored centre. */
  private Result restore(GeofenceStore store) throws Exception {
    double[] c = store.center();
    if (c == null) return Result.success(); // never registered — nothing to restore
    Tasks.await(GeofenceRegistrar.register(getApplicationContext(), c[0], c[1], store.saves()),
        30, TimeUnit.SECONDS);
    return Result.success();
  }

  /**
   * Moved crossing: ping the server with a fresh fix, then re-centre. The
   * crossing event is delivered asynchronously, so a fresh fix is preferred over
   * the crossing's own location.
   *
   * Only after the server is signalled do we advance the centre (set + re-register
   * with the new centre's nearest-99).
   */
  private Result moved(GeofenceStore store) throws Exception {
    // Fresh fix preferred; fall back to the crossing's own fix if it can't be had.
    double[] fix = currentLocation();
    // The input fix is absent when enqueue got a null location.
    if (fix == null) fix = triggering();
    if (fix == null) return Result.success(); // no location at all — nothing to do

    // Signal the server first.
    int code = sendLocation(store, fix, KIND_MOVED, null);
    // Both paths have already removed all geofences, and re-registering here would undo that.
    if (code == 401 || code == STOPPED) return Result.success(); // signed-out / disabled — handled inside
    // Re-register regardless of the ping outcome; retry only on transport/server
    // errors afterwards.
    List<SaveFence> fresh = fetchSaves(store, fix);
    // A 401 on the fetch has signed out and removed all geofences, as above.
    if (!store.hasAuth()) return Result.success();

    if (fresh != null) {
      store.setSaves(fresh); // on fetch failure the cached set is kept
    }
    // The centre advances even when the fetch failed, so the next moved fence is centred on this
    // fix.
    store.setCenter(fix[0], fix[1]);
    Tasks.await(GeofenceRegistrar.register(getApplicationContext(), fix[0], fix[1], store.saves()),
        30, TimeUnit.SECONDS);

    // Thrown only after re-registration, so a retry resends the ping around an already advanced
    // centre.
    if (code >= 500 || code == UNREACHABLE) throw new IOException("server " + code);
    return Result.success();
  }

  /**
   * Save geofence entered: prefer the triggering (entry, inside-radius) fix. Fall
   * back to a fresh fix only if the triggering fix is unavailable. The server
   * evaluates arrival.
   */
  private Result arrived(GeofenceStore store) throws Exception {
    double[] fix = triggering();
    if (fix == null) fix = currentLocation(); // fallback only — inside radius not guaranteed
    if (fix == null) return Result.success();

    int code = sendLocation(store, fix, KIND_ARRIVED, getInputData().getString("saveId"));
    // Other 4xx responses are treated as final and not retried.
    if (code >= 500 || code == UNREACHABLE) throw new IOException("server " + code);
    return Result.success();
  }

  private double[] triggering() {
    Data in = getInputData();
    // Presence is checked because the getDouble default of 0 is itself a valid coordinate.
    if (!in.getKeyValueMap().containsKey("lat")) return null;
    return new double[] { in.getDouble("lat", 0), in.getDouble("lng", 0) };
  }

  /**
   * Best-effort fresh fix: request a balanced-power current location, fall back to
   * the fused last-known. Blocks (we're already on a worker thread).
   */
  private double[] currentLocation() {
    try {
      FusedLocationProviderClient fused =
          LocationServices.getFusedLocationProviderClient(getApplicationContext());
      Location loc = Tasks.await(
          fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY,
              new CancellationTokenSource().getToken()),
          30, TimeUnit.SECONDS);
      // getCurrentLocation can yield null when no fix is available. The last-known fix may be
      // stale.
      if (loc == null) loc = Tasks.await(fused.getLastLocation(), 10, TimeUnit.SECONDS);
      if (loc == null) return null;
      return new double[] { loc.getLatitude(), loc.getLongitude() };
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * POST /auth/location. Returns the HTTP code (STOPPED/UNREACHABLE sentinels
   * for the non-HTTP outcomes). 401 clears the token; a {@code backgroundOff}
   * response disables this client and removes all geofences.
   */
  private int sendLocation(GeofenceStore store, double[] fix, String trigger, String saveId) {
    try {
      JSONObject body = new JSONObject();
      body.put("lat", fix[0]);
      body.put("lng", fix[1]);
      body.put("source", "background");
      body.put("trigger", trigger);
      if (saveId != null) body.put("saveId", saveId);

      HttpURLConnection conn = open(store, "/auth/location", "POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      if (code == 401) {
        conn.disconnect();
        stopForSignedOut(store);
        return 401;
      }
      if (code == 200) {
        // Server-driven consent off: back the native layer out entirely.
        JSONObject data = new JSONObject(read(conn)).optJSONObject("data");
        if (data != null && data.optBoolean("backgroundOff", false)) {
          conn.disconnect();
          store.setEnabled(false);
          // If this await throws, the catch returns UNREACHABLE and the job retries. enabled is
          // already false by then, so the retry exits at the consent gate.
          Tasks.await(GeofenceRegistrar.removeAll(getApplicationContext()), 30, TimeUnit.SECONDS);
          return STOPPED;
        }
      }
      conn.disconnect();
      return code;
    } catch (Exception e) {
      return UNREACHABLE;
    }
  }

  /**
   * GET /notifications/geofences → fresh nearest saves, or null on any failure.
   * A 401 signs out exactly like sendLocation.
   */
  private List<SaveFence> fetchSaves(GeofenceStore store, double[] fix) {
    try {
      HttpURLConnection conn = open(store,
          String.format(Locale.US, "/notifications/geofences?lat=%.6f&lng=%.6f",
              fix[0], fix[1]), "GET");
      int code = conn.getResponseCode();
      if (code == 401) {
        conn.disconnect();
        stopForSignedOut(store);
        return null;
      }
      // null tells moved() to keep the cached set.
      if (code != 200) {
        conn.disconnect();
        return null;
      }
      JSONObject data = new JSONObject(read(conn)).optJSONObject("data");
      JSONArray arr = data != null ? data.optJSONArray("saves") : null;
      // A missing array counts as failure, but an empty array replaces the cache with no saves.
      if (arr == null) return null;
      List<SaveFence> out = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        SaveFence f = SaveFence.fromJson(arr.optJSONObject(i));
        if (f != null) out.add(f);
      }
      return out;
    } catch (Exception e) {
      return null;
    }
  }

  /** Signed-out / revoked: drop the token and remove all geofences. */
  private void stopForSignedOut(GeofenceStore store) {
    store.clearToken();
    // The token is cleared first, so later runs stop at hasAuth even if removal fails.
    try {
      Tasks.await(GeofenceRegistrar.removeAll(getApplicationContext()), 30, TimeUnit.SECONDS);
    } catch (Exception ignored) { /* best effort */ }
  }

  private static HttpURLConnection open(GeofenceStore store, String path, String method)
      throws Exception {
    // Base and token are read per call. doWork has already checked that both are present.
    URL url = new URL(store.api() + path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(TIMEOUT_MS);
    conn.setReadTimeout(TIMEOUT_MS);
    conn.setRequestProperty("Authorization", "Bearer " + store.token());
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("X-Wt-Platform", "android");
    return conn;
  }

  /** Reads the response body as UTF-8, stopping once 512 KiB have been buffered. */
  private static String read(HttpURLConnection conn) throws Exception {
    try (InputStream in = conn.getInputStream();
         ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) > 0 && buf.size() < 512 * 1024) buf.write(chunk, 0, n);
      return buf.toString("UTF-8");
    }
  }
}
