/*
 * Fakes Play services for Robolectric tests: availability follows installed, the geofencing client
 * records fences into FENCES, and cross sends their PendingIntents transition intents.
 */
package com.selrevan.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services, a program on the device that Robolectric lacks: Robolectric
 * shadows of its availability check and of the geofencing and fused-location clients, with the
 * device's side (is the service there, where the device is, which fences it crosses).
 */
public final class PlayServices {
  /** The fences registered with each PendingIntent, by request id. */
  public static final Map<PendingIntent, Map<String, Geofence>> FENCES = new LinkedHashMap<>();
  /** Whether the device has Play services. */
  public static boolean installed = true;
  /** The device's current position, or null when it has none. */
  public static Location position;

  private PlayServices() {}

  /** A new device: Play services there, no position, no fences. */
  public static void reset() {
    installed = true;
    position = null;
    FENCES.clear();
  }

  /** Sends each PendingIntent holding any of {@code ids} the event the service would send. */
  public static void cross(Context ctx, int transition, Location at, String... ids) throws Exception {
    for (Map.Entry<PendingIntent, Map<String, Geofence>> e : FENCES.entrySet()) {
      ArrayList<byte[]> list = new ArrayList<>();
      for (String id : ids) {
        Geofence fence = e.getValue().get(id);
        if (fence == null) continue;
        Parcel p = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(p, 0);
        list.add(p.marshall());
        p.recycle();
      }
      if (list.isEmpty()) continue;
      e.getKey().send(ctx, 0, new Intent()
          .putExtra("com.google.android.location.intent.extra.transition", transition)
          .putExtra("com.google.android.location.intent.extra.geofence_list", list)
          .putExtra("com.google.android.location.intent.extra.triggering_location", at));
    }
  }

  @Implements(GoogleApiAvailability.class)
  public static class Availability {
    @Implementation protected int isGooglePlayServicesAvailable(Context context) {
      // Gives only SUCCESS or SERVICE_MISSING, while the real check can also report an outdated or
      // disabled service.
      return installed ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
  }

  @Implements(LocationServices.class)
  public static class Locations {
    @Implementation protected static GeofencingClient getGeofencingClient(Context context) {
      return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
          new Class<?>[] { GeofencingClient.class }, (self, method, args) -> {
            if (method.getName().equals("addGeofences")) {
              Map<String, Geofence> set = FENCES.computeIfAbsent((PendingIntent) args[1], k -> new LinkedHashMap<>());
              for (Geofence g : ((GeofencingRequest) args[0]).getGeofences()) set.put(g.getRequestId(), g);
            } else if (method.getName().equals("removeGeofences") && args[0] instanceof PendingIntent) {
              FENCES.remove(args[0]);
            } else {
              // Removing by a list of request ids throws here, while the real client removes those
              // fences.
              throw new UnsupportedOperationException(method.getName());
            }
            return Tasks.forResult(null);
          });
    }

    @Implementation protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
      return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
          new Class<?>[] { FusedLocationProviderClient.class }, (self, method, args) -> {
            if (!method.getName().equals("getCurrentLocation") && !method.getName().equals("getLastLocation")) {
              throw new UnsupportedOperationException(method.getName());
            }
            // Completes at once with a copy of position and ignores the priority and cancellation
            // token that the real getCurrentLocation honours.
            return Tasks.forResult(position == null ? null : new Location(position));
          });
    }
  }
}
