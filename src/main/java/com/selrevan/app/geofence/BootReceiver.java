/*
 * Does no restore work itself: onReceive only queues GeofenceWorker's restore kind, so the
 * fetch-free re-registration runs later under WorkManager, outside the short window a broadcast
 * receiver gets.
 */
package com.selrevan.app.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Android drops every registered geofence at reboot. On BOOT_COMPLETED (the manifest's only filter)
 * this queues the restore job, which re-registers the cached saves around the stored centre.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    GeofenceWorker.enqueue(context, GeofenceWorker.KIND_RESTORE, null, null);
  }
}
