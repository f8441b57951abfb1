/*
 * Calls each plugin method through the real bridge and checks the JSON answer and its side
 * effects: the store, the stub fence registry and the started activities. Each test gets a fresh
 * Host, and permissions stay ungranted until grant is called. data asserts success and returns the
 * answer's data; error asserts failure and returns the error message. This lets each test read as
 * a list of calls and expected results.
 */
package com.selrevan.app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.selrevan.stubs.PlayServices.FENCES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.selrevan.stubs.PlayServices;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's jobs, called as the page calls them: through MainActivity and Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private Host host;

  @Before public void launch() {
    host = new Host();
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject answer = host.call(method, options);
    // The whole answer is the failure message, so a failing call shows its error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // Null when the answer carries no data.
    return answer.optJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    JSONObject answer = host.call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private void grant(String... permissions) {
    // Grants at once on the application, with no dialog.
    shadowOf(host.app).grantPermissions(permissions);
  }

  @Test public void permissionStatusNeedsForegroundForBackground() throws Exception {
    assertEquals("{\"foreground\":false,\"background\":false,\"granted\":false}", data("permissionStatus", "{}").toString());
    // Background alone still reports all false; background turns true only once fine location is
    // granted as well.
    grant(ACCESS_BACKGROUND_LOCATION);
    assertEquals("{\"foreground\":false,\"background\":false,\"granted\":false}", data("permissionStatus", "{}").toString());
    grant(ACCESS_FINE_LOCATION);
    assertEquals("{\"foreground\":true,\"background\":true,\"granted\":true}", data("permissionStatus", "{}").toString());
  }

  @Test public void isSupportedNeedsPlayServices() throws Exception {
    assertTrue(data("isSupported", "{}").getBoolean("supported"));
    // Makes the stub report Play services as missing.
    PlayServices.installed = false;
    assertFalse(data("isSupported", "{}").getBoolean("supported"));
  }

  @Test public void requestBackgroundPermissionAsksForegroundThenBackground() throws Exception {
    // The foreground dialog is denied, so the call resolves without asking for background.
    String denied = host.post("requestBackgroundPermission", "{}");
    host.answerPermissions(false);
    assertFalse(host.answer(denied).getJSONObject("data").getBoolean("foreground"));

    // Two dialogs now, foreground and then background, and each answerPermissions answers one.
    String allowed = host.post("requestBackgroundPermission", "{}");
    host.answerPermissions(true);
    host.answerPermissions(true);
    assertTrue(host.answer(allowed).getJSONObject("data").getBoolean("granted"));
  }

  @Test public void openSettingsShowsTheAppsDetails() throws Exception {
    data("openSettings", "{}");
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals("package:com.selrevan.app", started.getDataString());
  }

  @Test public void setAuthStoresOrClears() throws Exception {
    data("setAuth", "{\"token\":\"t\",\"apiBaseUrl\":\"https://api.example/\"}");
    assertEquals("t", host.store().token());
    // The trailing slash of the base URL is dropped.
    assertEquals("https://api.example", host.store().api());
    // Without a token, the stored auth is cleared, base URL included.
    data("setAuth", "{\"apiBaseUrl\":\"https://api.example\"}");
    assertNull(host.store().api());
  }

  @Test public void startRegistersTheMovedFenceAndTheValidSaves() throws Exception {
    grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    JSONObject answer = data("start", "{\"lat\":52.52,\"lng\":13.405,\"saves\":[{\"id\":\"a\",\"lat\":52.521,\"lng\":13.406},"
        + "{\"id\":\"b\",\"lat\":52.53,\"lng\":13.42},{\"id\":\"\",\"lat\":52.5,\"lng\":13.4}]}");
    // The save with an empty id is dropped, leaving three fences: wt-moved plus a and b.
    assertEquals(3, answer.getInt("fences"));
    Map<String, Geofence> fences = FENCES.values().iterator().next();
    assertEquals("[wt-moved, wt-save-a, wt-save-b]", fences.keySet().toString());
    // wt-moved is centred on the lat/lng that was passed in.
    assertEquals(52.52, fences.get("wt-moved").getLatitude(), 1e-9);
    assertEquals(2, host.store().saves().size());
    assertTrue(host.store().enabled());
  }

  @Test public void startRejectsWithoutPermissionOrLocationAndCapsTheFences() throws Exception {
    // Permission is checked before location.
    assertEquals("permission", error("start", "{\"lat\":52.52,\"lng\":13.405}"));
    grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    // Half a point with no device position yet gives no-location.
    assertEquals("no-location", error("start", "{\"lat\":52.52}"));

    // With no lat/lng in the options, start centres on the device position (48.85,2.35).
    PlayServices.position = Host.at(48.85, 2.35);
    StringBuilder saves = new StringBuilder();
    for (int i = 0; i < 150; i++) saves.append(i == 0 ? "" : ",").append("{\"id\":\"s" + i + "\",\"lat\":48.8,\"lng\":2.3}");
    // 150 saves give 100 fences: wt-moved plus the 99 nearest, the cap RulesTest checks.
    assertEquals(100, data("start", "{\"saves\":[" + saves + "]}").getInt("fences"));
    assertEquals(100, FENCES.values().iterator().next().size());
    assertEquals(48.85, host.store().center()[0], 1e-9);
  }

  @Test public void stopRemovesTheFencesAndForgetsOnlyWhenAsked() throws Exception {
    grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    data("start", "{\"lat\":52.52,\"lng\":13.405,\"saves\":[{\"id\":\"a\",\"lat\":52.521,\"lng\":13.406}]}");
    // Removes the fences and disables tracking but keeps the saves; forget true also clears the
    // saves and the centre.
    data("stop", "{}");
    assertTrue(FENCES.isEmpty());
    assertFalse(host.store().enabled());
    assertEquals(1, host.store().saves().size());
    data("stop", "{\"forget\":true}");
    assertTrue(host.store().saves().isEmpty());
    assertNull(host.store().center());
  }
}
