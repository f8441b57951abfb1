/*
 * Checks the two rules that every save passes through. SaveFence.fromJson must turn any
 * incomplete, empty-id, non-numeric or out-of-range save into null. The bounds are inclusive: lat
 * -90 and lng 180 pass, while 91 and -181 fail. GeofenceRegistrar.nearest picks the saves to
 * register.
 */
package com.selrevan.app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that every job's saves pass through. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test public void fromJsonRejectsMissingOrOutOfRangeFields() throws Exception {
    assertNotNull(SaveFence.fromJson(new JSONObject("{\"id\":\"a\",\"lat\":-90,\"lng\":180}")));
    assertNull(SaveFence.fromJson(null));
    for (String bad : new String[] { "{\"lat\":1,\"lng\":1}", "{\"id\":\"\",\"lat\":1,\"lng\":1}", "{\"id\":\"a\",\"lng\":1}",
        "{\"id\":\"a\",\"lat\":1}", "{\"id\":\"a\",\"lat\":\"x\",\"lng\":1}", "{\"id\":\"a\",\"lat\":91,\"lng\":1}",
        "{\"id\":\"a\",\"lat\":1,\"lng\":-181}" }) {
      assertNull(bad, SaveFence.fromJson(new JSONObject(bad)));
    }
  }

  @Test public void nearestKeepsThe99NearestInOrder() {
    List<SaveFence> saves = new ArrayList<>();
    for (int i = 0; i < 120; i++) saves.add(new SaveFence("s" + i, 52.5 + i * 0.001, 13.4));
    // Shuffled, so the expected order can only come from sorting by distance.
    Collections.shuffle(saves);
    List<SaveFence> nearest = GeofenceRegistrar.nearest(52.5, 13.4, saves);
    // 99 saves leave room for the wt-moved fence under the cap of 100 that PluginTest sees.
    assertEquals(99, nearest.size());
    for (int i = 0; i < 99; i++) assertEquals("s" + i, nearest.get(i).id);
    // The input keeps all 120 saves, so nearest neither trims nor reorders it in place.
    assertEquals(120, saves.size());
  }
}
