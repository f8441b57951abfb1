/*
 * Bridges a Capacitor WebView to Android geofencing around saved places. start turns the supplied
 * saves into SaveFence objects and stores them with the enabled flag. It then takes a center from
 * the caller or from one fused location read and hands it to place, which registers fences through
 * GeofenceRegistrar. The permission flow asks for foreground location first, then chains the
 * background request through Capacitor permission callbacks, and resolves with status() at each
 * exit. stop either wipes the store or only disables it, then removes all registered fences.
 */
package com.selrevan.app.geofence;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved-place geofencing bridge. Reports {@code supported:false} when Google
 * Play services or the geofence store are unavailable. {@code start} centers
 * the regions on the user's current position. Android 10+ background location
 * is requested separately via {@link #requestBackgroundPermission}.
 */
@CapacitorPlugin(
    name = "WannaTryGeofence",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION })
    }
)
public class WannaTryGeofencePlugin extends Plugin {

    @PluginMethod
    public void isSupported(PluginCall call) {
        // Supported only when Play services report SUCCESS and GeofenceStore.get returns non-null;
        // any other Play result yields false.
        int play = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        JSObject ret = new JSObject();
        ret.put("supported", play == ConnectionResult.SUCCESS && GeofenceStore.get(getContext()) != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void permissionStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /**
     * Foreground location is requested first, then background in a separate
     * request. Ask foreground, then chain background; resolve with the
     * final status either way.
     */
    @PluginMethod
    public void requestBackgroundPermission(PluginCall call) {
        // Background cannot be granted without foreground, so foreground is asked first; the
        // string "afterForeground" must match the @PermissionCallback method name, because
        // Capacitor looks the callback up by that name.
        if (!foregroundGranted()) {
            requestPermissionForAlias("location", call, "afterForeground");
            return;
        }
        askBackground(call);
    }

    @PermissionCallback
    private void afterForeground(PluginCall call) {
        // A declined foreground prompt still resolves rather than rejects, and no background
        // prompt follows; the returned status shows foreground false.
        if (!foregroundGranted()) {
            call.resolve(status());
            return;
        }
        askBackground(call);
    }

    private void askBackground(PluginCall call) {
        // Below Android 10 backgroundGranted mirrors foreground, so this branch resolves without a
        // second prompt.
        if (backgroundGranted()) {
            call.resolve(status());
            return;
        }
        requestPermissionForAlias("background", call, "afterBackground");
    }

    @PermissionCallback
    private void afterBackground(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void setAuth(PluginCall call) {
        GeofenceStore store = GeofenceStore.get(getContext());
        if (store == null) {
            call.reject("unsupported");
            return;
        }
        store.setAuth(call.getString("token"), call.getString("apiBaseUrl"));
        call.resolve();
    }

    /**
     * Center the regions on the user's current position: {@code lat/lng} when
     * the WebView supplies them, else a one-shot fused balanced-power read.
     * Stores the supplied saves as well.
     */
    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        GeofenceStore store = GeofenceStore.get(ctx);
        if (store == null) {
            call.reject("unsupported");
            return;
        }
        if (!GeofenceRegistrar.hasPermission(ctx)) {
            call.reject("permission");
            return;
        }

        List<SaveFence> fences = new ArrayList<>();
        // A missing "saves" defaults to an empty array, so start still runs and replaces the
        // stored saves with an empty list; entries for which SaveFence.fromJson returns null are
        // dropped silently.
        JSArray saves = call.getArray("saves", new JSArray());
        for (int i = 0; i < saves.length(); i++) {
            SaveFence fence = SaveFence.fromJson(saves.optJSONObject(i));
            if (fence != null) fences.add(fence);
        }

        // Saves and the enabled flag are stored before any location is known, so they stay stored
        // even if the lookup or registration later fails.
        store.setEnabled(true);
        store.setSaves(fences);

        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        // Both coordinates must be present; if only one is supplied, the fused read is used
        // instead.
        if (lat != null && lng != null) {
            place(call, store, lat, lng);
            return;
        }
        // One-shot read whose token source is never cancelled; a null location and a failed task
        // both reject with "no-location".
        LocationServices.getFusedLocationProviderClient(ctx)
            .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, new CancellationTokenSource().getToken())
            .addOnSuccessListener(location -> {
                if (location != null) {
                    place(call, store, location.getLatitude(), location.getLongitude());
                } else {
                    call.reject("no-location");
                }
            })
            .addOnFailureListener(e -> call.reject("no-location"));
    }

    private void place(PluginCall call, GeofenceStore store, double lat, double lng) {
        // The center is stored before registration and is kept even if registration fails with
        // "register-failed".
        store.setCenter(lat, lng);
        GeofenceRegistrar.register(getContext(), lat, lng, store.saves())
            .addOnSuccessListener(v -> {
                JSObject ret = new JSObject();
                ret.put("ok", true);
                // Reports the save count capped at GeofenceRegistrar.MAX_SAVES, plus one; for
                // example, 3 saves under a larger cap report 4.
                ret.put("fences", Math.min(GeofenceRegistrar.MAX_SAVES, store.saves().size()) + 1);
                call.resolve(ret);
            })
            .addOnFailureListener(e -> call.reject("register-failed"));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        GeofenceStore store = GeofenceStore.get(ctx);
        if (store != null) {
            // getBoolean defaults to false, so "forget" must be true to wipe the store; otherwise
            // only the enabled flag is cleared and saves and auth are kept.
            if (Boolean.TRUE.equals(call.getBoolean("forget", false))) {
                store.clearAll();
            } else {
                store.setEnabled(false);
            }
        }
        // Fences are removed even when the store is null, and the call resolves on completion
        // whether removal succeeded or failed, so stop never rejects.
        GeofenceRegistrar.removeAll(ctx).addOnCompleteListener(t -> call.resolve());
    }

    private boolean foregroundGranted() {
        // Only FINE is checked, so a coarse-only grant counts as not granted.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean backgroundGranted() {
        // Before Android 10 there is no separate background permission, so this follows the
        // foreground result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return foregroundGranted();
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private JSObject status() {
        JSObject ret = new JSObject();
        boolean foreground = foregroundGranted();
        // Background is reported only alongside foreground, and "granted" always equals
        // "background".
        boolean granted = foreground && backgroundGranted();
        ret.put("foreground", foreground);
        ret.put("background", granted);
        ret.put("granted", granted);
        return ret;
    }
}
