/*
 * Builds a fresh device and app for each test and drives the plugin the way the page and the OS
 * would. The constructor resets the static stubs and the persistent store, installs the keystore
 * provider, puts WorkManager in test mode, fakes a WebView package and launches MainActivity, so a
 * Host must exist before any other call. post writes a bridge message into Capacitor's JavaScript
 * interface, and answer waits for the matching fromNative callback. await is the shared loop that
 * idles the main looper until a condition holds or 20 seconds pass.
 */
package com.selrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;
import com.selrevan.app.geofence.GeofenceStore;
import com.selrevan.app.geofence.GeofenceWorker;
import com.selrevan.stubs.AndroidKeyStore;
import com.selrevan.stubs.ApiServer;
import com.selrevan.stubs.PlayServices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, shared by the tests and the start example: the device (keystore, WebView
 * package, WorkManager) and the page, which calls the plugin through Capacitor's bridge.
 */
public final class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  /** The app's API server, one for the run; each new Host empties it. */
  public static final ApiServer SERVER = start();
  public final MainActivity activity;
  private final WebView webView;
  /**
   * Makes callback ids unique within one Host: call1, call2 and so on.
   */
  private int calls;

  /** Sets the device up and launches the app. */
  public Host() {
    SERVER.users.clear();
    SERVER.down.clear();
    PlayServices.reset();
    // Must come before store() on the next line, because that opens the encrypted store, which
    // needs a keystore provider.
    AndroidKeyStore.install();
    GeofenceStore store = store();
    if (store != null) store.clearAll(); // the store outlives a test; the device is new
    // A single-thread executor runs the workers off the test thread, while the task executor runs
    // WorkManager's bookkeeping inline; runWork polls for the outcome.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setTaskExecutor(new SynchronousExecutor()).build());
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.android.webview";
    webViewPackage.versionName = "120.0";
    // Gives the launching bridge a current WebView package to read, which Robolectric does not
    // supply on its own.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() runs the activity through create and resume, so the plugin is registered and the
    // bridge's WebView exists for the next line.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call as the page would; returns its callback id. */
  public String post(String method, String options) {
    // Pre-increment, so the first id is call1. The message below is the JSON that the page side
    // posts to the androidBridge interface.
    String id = "call" + ++calls;
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"WannaTryGeofence\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** The answer to call {@code id} as it comes back through the bridge. */
  public JSONObject answer(String id) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    // A one-element array lets the lambda hand the parsed answer out.
    JSONObject[] answer = new JSONObject[1];
    await(() -> {
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // Keeps polling while the last script is something else or answers a different call id.
      if (js == null || !js.startsWith(prefix)) return false;
      // For example, window.Capacitor.fromNative({"callbackId":"call1",...}) yields the object
      // between the prefix and the closing parenthesis.
      answer[0] = new JSONObject(js.substring(prefix.length(), js.length() - 1));
      return answer[0].getString("callbackId").equals(id);
    });
    return answer[0];
  }

  public GeofenceStore store() {
    return GeofenceStore.get(app);
  }

  /**
   * Waits inline for the answer, so a call that opens a permission dialog needs post,
   * answerPermissions and answer instead; otherwise nothing answers the dialog.
   */
  public JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  /** Answers the pending permission dialog: each permission it asks for granted, or denied. */
  public void answerPermissions(boolean allow) throws Exception {
    // Capacitor asks from its own thread, and Android marks the request as pending only after
    // starting the dialog: answering before that mark would cancel the next request at once.
    await(() -> ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest"));
    // Robolectric records the dialog as a started activity whose extras name the permissions asked
    // for.
    Intent request = shadowOf(activity).getNextStartedActivity();
    String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Also grants them on the application, so later permission checks agree with the result
    // delivered.
    if (allow) shadowOf(app).grantPermissions(names);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Runs the queued geofence work, the network there, retries included, until all of it is finished. */
  public List<WorkInfo> runWork() throws Exception {
    WorkManager work = WorkManager.getInstance(app);
    // Drops jobs finished in earlier rounds, so the returned list holds only this round's work.
    work.pruneWork();
    await(() -> {
      boolean finished = true;
      // WorkManager tags each request with its worker's class name, so this finds every
      // GeofenceWorker job under any unique name.
      for (WorkInfo info : work.getWorkInfosByTag(GeofenceWorker.class.getName()).get()) {
        if (info.getState() == WorkInfo.State.ENQUEUED) {
          // In test mode, delays and constraints never pass on their own. Releasing them on each
          // poll lets a retry, which returns to ENQUEUED, run again at once.
          WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
          WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
        }
        // True only once every job is SUCCEEDED, FAILED or CANCELLED.
        finished &= info.getState().isFinished();
      }
      return finished;
    });
    return work.getWorkInfosByTag(GeofenceWorker.class.getName()).get();
  }

  public static Location at(double lat, double lng) {
    Location l = new Location("fused");
    l.setLatitude(lat);
    l.setLongitude(lng);
    return l;
  }

  /**
   * Wraps the checked IOException so that SERVER can be set in a static field initialiser.
   */
  private static ApiServer start() {
    try {
      return new ApiServer();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  interface Condition {
    boolean met() throws Exception;
  }

  /** Idles the main looper, where Capacitor's answers and Play services' callbacks run, until {@code c} holds. */
  static void await(Condition c) throws Exception {
    // The 20-second limit turns a hang into a test failure.
    long end = System.currentTimeMillis() + 20_000;
    do {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      // Sleeps and idles before the first check, so the condition is never tested without at least
      // one idle, and the worker thread gets time to run.
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    } while (!c.met());
  }
}
