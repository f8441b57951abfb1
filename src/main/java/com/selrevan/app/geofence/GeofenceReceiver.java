package com.selrevan.app.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Fires when the device exits the shallow "moved" boundary or enters a save's
 * 250m boundary. Matched events are queued for {@link GeofenceWorker}, which
 * does the network work.
 *
 * This receiver makes no network call itself.
 */
public class GeofenceReceiver extends BroadcastReceiver {
  public static final String ACTION = "in.wannatry.app.GEOFENCE";
  private static final String TAG = "WtGeofence";

  @Override public void onReceive(Context context, Intent intent) {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    // No event, an error, or a null fence list leaves nothing to act on. Only the error case is
    // logged.
    if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
      if (event != null && event.hasError()) {
        Log.w(TAG, "geofence error " + event.getErrorCode());
      }
      return;
    }

    Location location = event.getTriggeringLocation();
    int transition = event.getGeofenceTransition();

    boolean deviceMoved = false;
    String crossedSaveId = null;

    for (Geofence fence : event.getTriggeringGeofences()) {
      String id = fence.getRequestId();
      // A moved exit wins over any save entry in the same event, because the moved job
      // re-registers the whole set.
      if (GeofenceRegistrar.MOVED_ID.equals(id) && transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
        deviceMoved = true;
      } else if (id.startsWith(GeofenceRegistrar.SAVE_PREFIX)
          && transition == Geofence.GEOFENCE_TRANSITION_ENTER
          && crossedSaveId == null) {
        // Only the first matching save is kept. For example, "wt-save-abc" yields save id "abc".
        crossedSaveId = id.substring(GeofenceRegistrar.SAVE_PREFIX.length());
      }
    }

    if (deviceMoved) {
      // Re-centring and re-picking the nearest 99 is the job of the worker, which
      // has the network.
      GeofenceWorker.enqueue(context, GeofenceWorker.KIND_MOVED, location, null);
    } else if (crossedSaveId != null) {
      // One unique job per save, so a jittery boundary doesn't stack duplicates.
      GeofenceWorker.enqueue(context, GeofenceWorker.KIND_ARRIVED, location, crossedSaveId);
    }
  }
}
