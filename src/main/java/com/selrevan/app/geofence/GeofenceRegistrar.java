package com.selrevan.app.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the self-relocating fence set with the platform geofencing service.
 *
 * Android caps geofences at 100 per app, so the client keeps exactly ONE shallow
 * "moved" fence (large radius) centred on the last re-centred point, plus up
 * to 99 persistent saves (250m each). Moving 1000m fires the shallow fence, which
 * re-registers the nearest 99 around the new centre. Saves beyond the nearest 99
 * are not registered until they become nearby.
 *
 * The geofence PendingIntent fires {@link GeofenceReceiver}.
 */
public final class GeofenceRegistrar {

  public static final String MOVED_ID = "wt-moved";
  public static final String SAVE_PREFIX = "wt-save-";
  public static final float SAVE_RADIUS_M = 250f;
  public static final float MOVED_RADIUS_M = 1000f;
  /**
   * 99 saves plus the single moved fence fill the 100-fence platform limit.
   */
  public static final int MAX_SAVES = 99;

  private GeofenceRegistrar() {}

  /** Foreground (+ on 29+ granted background access) location permission present. */
  public static boolean hasPermission(Context ctx) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return false;
    // Below API 29 there is no separate background permission, so fine location alone is enough.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  /** PendingIntent targeting {@link GeofenceReceiver}. */
  static PendingIntent pendingIntent(Context ctx) {
    Intent intent = new Intent(ctx, GeofenceReceiver.class);
    intent.setAction(GeofenceReceiver.ACTION);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // From API 31 a PendingIntent must declare its mutability. The geofencing service adds event
    // extras to this intent, so it has to be mutable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
    // Request code 0 with a fixed component and action returns the same PendingIntent on every
    // call. That is what lets removeGeofences(pi) find the set registered earlier.
    return PendingIntent.getBroadcast(ctx, 0, intent, flags);
  }

  /** The nearest {@link #MAX_SAVES} saves to (lat,lng) — the set the OS can hold. */
  static List<SaveFence> nearest(double lat, double lng, List<SaveFence> saves) {
    List<SaveFence> sorted = new ArrayList<>(saves);
    // Sorts a copy by straight-line distance, so the caller's list is untouched. With fewer than
    // 99 saves all are returned; an empty list yields an empty list.
    Collections.sort(sorted, (a, b) -> Float.compare(metres(lat, lng, a), metres(lat, lng, b)));
    return new ArrayList<>(sorted.subList(0, Math.min(MAX_SAVES, sorted.size())));
  }

  private static float metres(double lat, double lng, SaveFence f) {
    float[] out = new float[1];
    Location.distanceBetween(lat, lng, f.lat, f.lng, out);
    return out[0];
  }

  /**
   * Clear the existing set and register {@code [wt-moved@(lat,lng)] + nearest-99 saves}.
   * Returns the chained remove-then-add task.
   */
  public static Task<Void> register(Context ctx, double lat, double lng, List<SaveFence> saves) {
    Context app = ctx.getApplicationContext();
    if (!hasPermission(app)) {
      // Returns a failed task instead of throwing, so awaiting callers get the error through
      // Tasks.await.
      return Tasks.forException(new SecurityException("location permission missing"));
    }
    GeofencingClient client = LocationServices.getGeofencingClient(app);

    List<Geofence> fences = new ArrayList<>();
    fences.add(new Geofence.Builder()
        .setRequestId(MOVED_ID)
        .setCircularRegion(lat, lng, MOVED_RADIUS_M)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
        .setNotificationResponsiveness(120000) // 2 min
        .build());
    for (SaveFence sf : nearest(lat, lng, saves)) {
      fences.add(new Geofence.Builder()
          .setRequestId(SAVE_PREFIX + sf.id)
          .setCircularRegion(sf.lat, sf.lng, SAVE_RADIUS_M)
          .setExpirationDuration(Geofence.NEVER_EXPIRE)
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
          .setNotificationResponsiveness(60000) // 60 s
          .build());
    }

    GeofencingRequest request = new GeofencingRequest.Builder()
        .setInitialTrigger(0) // no initial trigger on registration
        .addGeofences(fences)
        .build();
    PendingIntent pi = pendingIntent(app);

    // removeGeofences first so a re-register never accumulates duplicates.
    return client.removeGeofences(pi).continueWithTask(t -> client.addGeofences(request, pi));
  }

  /** Remove all registered geofences. */
  public static Task<Void> removeAll(Context ctx) {
    Context app = ctx.getApplicationContext();
    return LocationServices.getGeofencingClient(app).removeGeofences(pendingIntent(app));
  }
}
