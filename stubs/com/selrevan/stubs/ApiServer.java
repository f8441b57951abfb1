package com.selrevan.stubs;

import android.location.Location;
import android.net.Uri;

import com.selrevan.app.geofence.SaveFence;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, which can't be had here: the two calls GeofenceWorker makes,
 * on 127.0.0.1 at an ephemeral port. POST /auth/location records a fix and, for an "arrived" fix
 * within 250 m of that save, an arrival; GET /notifications/geofences answers the user's saves
 * nearest the point, at most 99. An unknown bearer token gets 401.
 */
public final class ApiServer implements AutoCloseable {
  public static final class User {
    public final List<SaveFence> saves = new ArrayList<>();
    public volatile boolean backgroundOff;
    /** Each fix as "trigger lat,lng". */
    public final List<String> fixes = new ArrayList<>();
    public final List<String> arrivals = new ArrayList<>();

    @Override public String toString() {
      return "fixes " + fixes + ", arrivals " + arrivals + ", backgroundOff " + backgroundOff;
    }
  }

  /** Users by bearer token. */
  public final Map<String, User> users = new ConcurrentHashMap<>();
  /** Paths that answer 503, as a server that is down would. */
  public final Set<String> down = ConcurrentHashMap.newKeySet();
  private final HttpServer http;

  public ApiServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  @Override public void close() {
    http.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    User user = auth == null || !auth.startsWith("Bearer ") ? null : users.get(auth.substring(7));
    int code = 200;
    JSONObject data = new JSONObject();
    try {
      if (down.contains(path)) {
        code = 503;
      } else if (user == null) {
        code = 401;
      } else if (path.equals("/auth/location") && ex.getRequestMethod().equals("POST")) {
        JSONObject fix = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        location(user, fix.getString("trigger"), fix.getDouble("lat"), fix.getDouble("lng"), fix.optString("saveId", null));
        data.put("backgroundOff", user.backgroundOff);
      } else if (path.equals("/notifications/geofences") && ex.getRequestMethod().equals("GET")) {
        Uri uri = Uri.parse(ex.getRequestURI().toString());
        data.put("saves", nearest(user, Double.parseDouble(uri.getQueryParameter("lat")),
            Double.parseDouble(uri.getQueryParameter("lng"))));
      } else {
        code = 404;
      }
    } catch (Exception e) {
      code = 400;
    }
    byte[] body = ("{\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static synchronized void location(User user, String trigger, double lat, double lng, String saveId) {
    user.fixes.add(trigger + " " + lat + "," + lng);
    if (!"arrived".equals(trigger) || saveId == null) return;
    for (SaveFence save : user.saves) {
      if (save.id.equals(saveId) && metres(lat, lng, save) <= 250) user.arrivals.add(saveId);
    }
  }

  private static synchronized JSONArray nearest(User user, double lat, double lng) throws Exception {
    List<SaveFence> sorted = new ArrayList<>(user.saves);
    sorted.sort(Comparator.comparingDouble(s -> metres(lat, lng, s)));
    JSONArray out = new JSONArray();
    for (SaveFence s : sorted.subList(0, Math.min(99, sorted.size()))) {
      out.put(new JSONObject().put("id", s.id).put("lat", s.lat).put("lng", s.lng));
    }
    return out;
  }

  private static float metres(double lat, double lng, SaveFence save) {
    float[] out = new float[1];
    Location.distanceBetween(lat, lng, save.lat, save.lng, out);
    return out[0];
  }
}
