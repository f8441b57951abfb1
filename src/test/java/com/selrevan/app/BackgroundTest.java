/*
 * Checks the geofence jobs end to end under Robolectric. Each test fires a transition, an error or
 * a boot through the stub Play services, then lets Host.runWork drive WorkManager until every
 * GeofenceWorker job has finished. It then inspects three things: what the stub API server
 * recorded, the fences the stub registry holds and the plugin's store. The tests share static
 * stubs, which Host's constructor resets, so every test starts from the state set up in started.
 */
package com.selrevan.app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static com.selrevan.stubs.PlayServices.FENCES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selrevan.app.geofence.SaveFence;
import com.selrevan.stubs.ApiServer;
import com.selrevan.stubs.PlayServices;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background jobs as the device runs them: the registered PendingIntent reaches
 * GeofenceReceiver, which queues GeofenceWorker with WorkManager; the worker calls the API server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  private Host host;
  /**
   * The only server user; tests read its fixes and arrivals to see what the worker sent.
   */
  private final ApiServer.User user = new ApiServer.User();

  /** Signed in and started at 52.52,13.405 with one save; the server also knows a save further on. */
  @Before public void started() throws Exception {
    host = new Host();
    shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    user.saves.add(new SaveFence("near", 52.521, 13.406));
    user.saves.add(new SaveFence("far", 52.533, 13.423));
    Host.SERVER.users.put("t", user);
    // The base URL points at the stub server, so the worker's calls reach Host.SERVER under token
    // t.
    host.call("setAuth", "{\"token\":\"t\",\"apiBaseUrl\":\"" + Host.SERVER.url() + "\"}");
    host.call("start", "{\"lat\":52.52,\"lng\":13.405,\"saves\":[{\"id\":\"near\",\"lat\":52.521,\"lng\":13.406}]}");
    // The position Play services reports next: the moved job pings and re-centres on this fix
    // (52.532,13.421), not on the 52.53,13.42 of the crossing, as
    // movedPingsFetchesAndReRegistersAroundTheNewFix asserts.
    PlayServices.position = Host.at(52.532, 13.421);
  }

  private List<WorkInfo> move() throws Exception {
    // Exits wt-moved while also naming wt-save-near; the moved exit outranks the save, so one
    // moved job pings, fetches and re-registers.
    PlayServices.cross(host.app, GEOFENCE_TRANSITION_EXIT, Host.at(52.53, 13.42), "wt-moved", "wt-save-near");
    return host.runWork();
  }

  private String fences() {
    // Request ids of the first registered set only, in the stub's key order; "none" once
    // everything is removed, as after a 401 or background-off.
    return FENCES.isEmpty() ? "none" : FENCES.values().iterator().next().keySet().toString();
  }

  private int queued(String name) throws Exception {
    // Idles the main looper first, so transitions delivered by broadcast have reached
    // GeofenceReceiver and queued their work before counting.
    shadowOf(Looper.getMainLooper()).idle();
    return WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get().size();
  }

  @Test public void aMovedExitWinsTheFirstEnteredSaveCountsAndErrorsQueueNothing() throws Exception {
    move(); // registers both saves
    PlayServices.cross(host.app, GEOFENCE_TRANSITION_EXIT, Host.at(52.53, 13.42), "wt-moved", "wt-save-near");
    PlayServices.cross(host.app, GEOFENCE_TRANSITION_ENTER, Host.at(52.521, 13.406), "wt-moved", "wt-save-near", "wt-save-far");
    // A delivery that carries only an error code, with no transition; it must queue nothing.
    FENCES.keySet().iterator().next().send(host.app, 0, new Intent().putExtra("gms_error_code", 1000));
    assertEquals(1, queued("wt-geofence-moved"));
    assertEquals(1, queued("wt-geofence-arrived-near"));
    assertEquals(0, queued("wt-geofence-arrived-far"));
    // Exactly two jobs run, the moved one and near's arrival, because runWork prunes what move()
    // already finished.
    assertEquals(2, host.runWork().size());
  }

  @Test public void movedPingsFetchesAndReRegistersAroundTheNewFix() throws Exception {
    move();
    assertEquals("[moved 52.532,13.421]", user.fixes.toString());
    // far is registered now because the server's fetch replaced the cached saves.
    assertEquals("[wt-moved, wt-save-far, wt-save-near]", fences());
    assertArrayEquals(new double[] { 52.532, 13.421 }, host.store().center(), 1e-9);
  }

  @Test public void arrivedSendsTheTriggeringFix() throws Exception {
    // An entry of one save queues an arrival whose fix is the crossing location, not
    // PlayServices.position set in started.
    PlayServices.cross(host.app, GEOFENCE_TRANSITION_ENTER, Host.at(52.5211, 13.4061), "wt-save-near");
    host.runWork();
    assertEquals("[arrived 52.5211,13.4061]", user.fixes.toString());
    assertEquals("[near]", user.arrivals.toString());
  }

  @Test public void bootRestoresTheFencesAroundTheStoredCentre() throws Exception {
    // Empties the registry as a reboot does; the restore uses the stored centre and the cached
    // saves, so far, known only to the server, stays unregistered.
    FENCES.clear();
    host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    host.runWork();
    assertEquals("[wt-moved, wt-save-near]", fences());
    assertEquals(52.52, FENCES.values().iterator().next().get("wt-moved").getLatitude(), 1e-9);
  }

  @Test public void a401SignsOut() throws Exception {
    // With no users, token t gets 401 from the server.
    Host.SERVER.users.clear();
    move();
    assertNull(host.store().token());
    assertEquals("none", fences());
  }

  @Test public void backgroundOffDisablesAndRemovesTheFences() throws Exception {
    user.backgroundOff = true;
    move();
    assertFalse(host.store().enabled());
    assertEquals("none", fences());
  }

  @Test public void anUnreachableServerIsRetriedThenGivenUpAfterThreeRuns() throws Exception {
    // /auth/location answers 503; the job ends SUCCEEDED after its third run, so giving up is
    // reported as success.
    Host.SERVER.down.add("/auth/location");
    WorkInfo work = move().get(0);
    assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
    assertEquals(3, work.getRunAttemptCount());
  }

  @Test public void aFailedFetchKeepsTheCachedSavesButAdvancesTheCentre() throws Exception {
    // Only the fetch fails: the ping still succeeds and the fences are rebuilt around the new
    // centre from the cached near save.
    Host.SERVER.down.add("/notifications/geofences");
    move();
    assertEquals("[wt-moved, wt-save-near]", fences());
    assertArrayEquals(new double[] { 52.532, 13.421 }, host.store().center(), 1e-9);
  }

  @Test public void workQueuedBeforeStopDoesNothing() throws Exception {
    // The moved exit is queued before stop but runs after it, so no ping may reach the server.
    PlayServices.cross(host.app, GEOFENCE_TRANSITION_EXIT, Host.at(52.53, 13.42), "wt-moved");
    host.call("stop", "{}");
    host.runWork();
    assertTrue(user.fixes.isEmpty());
  }
}
