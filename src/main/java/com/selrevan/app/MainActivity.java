/*
 * Starts Capacitor's bridge with the geofence plugin registered, before super.onCreate builds the
 * bridge, so the page can call it.
 */
package com.selrevan.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.selrevan.app.geofence.WannaTryGeofencePlugin;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WannaTryGeofencePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
