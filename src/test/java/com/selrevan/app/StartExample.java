/*
 * Walks a whole session and prints it instead of asserting, showing each step's answer, the
 * server's users and the registered fences. The calls before setAuth and before permission is
 * granted show the rejections. The start with saves includes one at latitude 95, which
 * SaveFence.fromJson drops. After the page's calls it plays the device: a moved exit, a museum
 * entry, a reboot that empties the registry and the restore that follows. It ends with a stop that
 * forgets everything.
 */
package com.selrevan.app;

import static com.selrevan.stubs.PlayServices.FENCES;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.WorkInfo;

import com.google.android.gms.location.Geofence;
import com.selrevan.app.geofence.SaveFence;
import com.selrevan.stubs.ApiServer;
import com.selrevan.stubs.PlayServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not part of the test run: launches the app, plays the page's and the device's
 * part through every job, and prints each step with its answer and what the API server and the
 * geofencing service hold after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private Host host;

  @Test public void run() throws Exception {
    host = new Host();
    ApiServer.User user = new ApiServer.User();
    user.saves.add(new SaveFence("cafe", 52.5205, 13.4060));
    user.saves.add(new SaveFence("museum", 52.5300, 13.4200));
    // bakery exists only on the server, so it is registered only after a fetch.
    user.saves.add(new SaveFence("bakery", 52.5330, 13.4230));
    Host.SERVER.users.put("token-1", user);

    step("isSupported", "{}");
    step("permissionStatus", "{}");
    // Answered with the "permission" error, since nothing is granted yet.
    step("start", "{\"lat\":52.52,\"lng\":13.405}");
    String id = host.post("requestBackgroundPermission", "{}");
    // Two dialogs, foreground then background.
    host.answerPermissions(true);
    host.answerPermissions(true);
    show("requestBackgroundPermission, allowed twice", host.answer(id));
    JSONObject answer = host.call("openSettings", "{}");
    Intent settings = shadowOf(host.app).getNextStartedActivity();
    show("openSettings", answer + "\n  started: " + settings.getAction() + " " + settings.getData());
    // setAuth strips the trailing slash, as PluginTest checks.
    step("setAuth", "{\"token\":\"token-1\",\"apiBaseUrl\":\"" + Host.SERVER.url() + "/\"}");
    step("start", "{\"lat\":52.52,\"lng\":13.405,\"saves\":[{\"id\":\"cafe\",\"lat\":52.5205,\"lng\":13.406},"
        + "{\"id\":\"museum\",\"lat\":52.53,\"lng\":13.42},{\"id\":\"broken\",\"lat\":95,\"lng\":13.4}]}");

    // The fix that the moved job will send and re-centre on; the crossing below reports the same
    // location.
    PlayServices.position = Host.at(52.5320, 13.4210);
    PlayServices.cross(host.app, Geofence.GEOFENCE_TRANSITION_EXIT, PlayServices.position, "wt-moved");
    show("the device leaves wt-moved at 52.532,13.421", work());
    PlayServices.cross(host.app, Geofence.GEOFENCE_TRANSITION_ENTER, Host.at(52.5301, 13.4201), "wt-save-museum");
    show("the device enters wt-save-museum", work());
    // Empties the fence registry, as a reboot does.
    FENCES.clear();
    show("reboot: Android drops every fence", "-");
    host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    show("BOOT_COMPLETED, restore work run", work());
    step("stop", "{\"forget\":true}");
  }

  private void step(String method, String options) throws Exception {
    show(method + " " + options, host.call(method, options));
  }

  private String work() throws Exception {
    List<String> runs = new ArrayList<>();
    // runWork prunes earlier jobs, so each line lists only this step's work, with its final state
    // and run count.
    for (WorkInfo info : host.runWork()) runs.add(info.getState() + " after " + info.getRunAttemptCount() + " run(s)");
    return "work " + runs;
  }

  private static void show(String step, Object answer) {
    List<String> fences = new ArrayList<>();
    for (Map<String, Geofence> set : FENCES.values()) {
      for (Geofence g : set.values()) {
        fences.add(String.format("%s@%.4f,%.4f r%.0f", g.getRequestId(), g.getLatitude(), g.getLongitude(), g.getRadius()));
      }
    }
    // The users print through User.toString.
    System.out.println("> " + step + "\n  answer: " + answer + "\n  server: " + Host.SERVER.users + "\n  fences: " + fences);
  }
}
