package com.selrevan.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example: launches the app and plays the page's part, printing each call with its answer. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test public void run() throws Exception {
    Host host = new Host();
    for (String method : new String[] { "isSupported", "permissionStatus" }) {
      System.out.println(method + " -> " + host.call(method, "{}"));
    }
  }
}
