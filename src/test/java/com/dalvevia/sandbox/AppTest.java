/*
 * Base for Robolectric tests that start the real MainActivity and talk to its plugins through the
 * androidBridge JavaScript interface that the web page uses. start sets a WebView package and
 * allows exact alarms, runs the subclass's beforeStart hook, then builds the activity. post sends
 * a JSON message under a fresh numeric callback id. answer then pumps every looper through await
 * until the last script evaluated in the WebView is a fromNative call carrying that id. The
 * remaining helpers build reminders and read alarms, notifications and capture files through the
 * Android shadows.
 */
package com.dalvevia.sandbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does, and calls its plugins as Capacitor's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppTest {
  /**
   * Prefix of the script the bridge evaluates to deliver a result; answer strips it and the
   * closing parenthesis to reach the JSON message.
   */
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  /**
   * JUnit makes a new instance for each test, so this starts at zero and the first callback id of
   * every test is "1".
   */
  private int callbacks;

  /** Work to do before the app starts, such as files that load() finds. */
  protected void beforeStart() throws Exception {}

  @Before
  public void start() throws Exception {
    // A current WebView package is set before the activity is built, because bridge setup runs
    // inside setup() below.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Exact alarms start out allowed; tests that need the denied case turn this off themselves.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // The hook runs before setup() so that MainActivity's startup work, such as clearing old
    // captures, finds the files it prepares.
    beforeStart();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Posts a call to the bridge and returns the callback id, without waiting. */
  protected String post(String plugin, String method, JSONObject options) throws Exception {
    // Pre-increment gives ids 1, 2, 3 and so on within a test.
    String callbackId = Integer.toString(++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", plugin).put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Calls a plugin method and returns what the bridge hands back to the web side. */
  protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** Runs every looper, the plugins' thread among them, until the check gives something. */
  protected <T> T await(Callable<T> check) throws Exception {
    // 500 rounds, each sleeping 2 ms, allow about one second of wall time plus the looper work
    // before the wait fails.
    for (int round = 0; round < 500; round++) {
      // Idling every looper, not only the main one, lets work posted to the plugins' handler
      // thread run, along with its replies on the main thread.
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
      // Only a non-null result ends the wait; a check that returns null keeps polling.
      T result = check.call();
      if (result != null) return result;
      Thread.sleep(2);
    }
    throw new AssertionError("Nothing came: " + check);
  }

  /** Runs every looper once. */
  protected void idle() throws Exception {
    // Boolean.TRUE is never null, so this runs exactly one round.
    await(() -> Boolean.TRUE);
  }

  /** Waits until the web side receives a message for the callback id. */
  protected JSONObject answer(String callbackId) throws Exception {
    return await(() -> {
      // Only the most recent script counts; earlier messages are not kept anywhere.
      String script = shadowOf(webView()).getLastEvaluatedJavascript();
      if (script == null || !script.startsWith(FROM_NATIVE)) return null;
      // For a script such as window.Capacitor.fromNative({...}), the JSON sits between the prefix
      // and the final character, which is the closing parenthesis.
      JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
      // An answer for another callback id counts as nothing yet, so polling continues.
      return callbackId.equals(message.optString("callbackId")) ? message : null;
    });
  }

  /** The message of a rejected call's answer. */
  protected static String error(JSONObject answer) throws Exception {
    // Rejected answers carry the reject text under error.message.
    return answer.getJSONObject("error").getString("message");
  }

  protected NotificationManager notifications() {
    return activity.getSystemService(NotificationManager.class);
  }

  protected AlarmManager alarms() {
    return activity.getSystemService(AlarmManager.class);
  }

  /** MealCameraPlugin's folder for capture files. */
  protected static File captureDirectory() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "meal-camera");
  }

  /** A cooking reminder as the web side sends it. */
  protected static JSONObject reminder(int id, String session, int timer, long dueAt) throws Exception {
    // Every reminder uses the sound-and-vibrate channel and carries its session and timer ids in
    // extra, which the ownership checks and the session cleanup in the tests depend on.
    return new JSONObject().put("id", id).put("title", "Timer " + timer).put("body", "Step done").put("dueAt", dueAt)
      .put("channelId", "cooking_sound_vibrate_v2")
      .put("extra", new JSONObject().put("sessionId", session).put("timerId", timer).put("stepId", "step"));
  }

  /** Calls CookingChannels.schedule with the reminders. */
  protected JSONObject schedule(JSONObject... reminders) throws Exception {
    return call("CookingChannels", "schedule", new JSONObject().put("notifications", new JSONArray(reminders)));
  }

  /** The reminder ids that the armed alarms carry, sorted. */
  protected List<Integer> alarmIds() {
    List<Integer> ids = new ArrayList<>();
    for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
      // Each alarm's PendingIntent holds the reminder id as the int extra "id"; an alarm without
      // that extra would read as 0.
      ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
    }
    Collections.sort(ids);
    return ids;
  }

  private WebView webView() {
    return activity.getBridge().getWebView();
  }
}
