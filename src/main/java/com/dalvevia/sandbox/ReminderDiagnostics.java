/*
 * Collects diagnostic evidence about cooking reminders as JSON. snapshot reads stored timer and
 * failure records from two preference stores, cleans each one with safeRecord, and adds whether
 * the next system alarm clock belongs to this app. capture saves such a snapshot under an event
 * name. report combines app and OS details, a fresh snapshot, all saved snapshots, the
 * notification, exact-alarm and power state, and the matching notification channels and active
 * notifications.
 */
package com.dalvevia.sandbox;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderDiagnostics {
  /**
   * Snapshots are keyed by event name, so capturing the same event again overwrites the earlier
   * one.
   */
  private static final String STORE = "cooking-reminder-evidence-v1";
  private static final int LIMIT = 50;
  private static final String[] FIELDS = new String[] {
    "id", "status", "scheduledAt", "armedAt", "armSource", "alarmMethod", "dueAt",
    "receivedAt", "postedAt", "failedAt", "error", "deliverySource", "channelId",
  };

  private static SharedPreferences evidence(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  /**
   * Copies only the listed fields whose values are numbers, strings or booleans; an error string
   * outside the fixed set becomes legacy-error, e.g. json-error is kept but timeout is replaced.
   */
  static JSONObject safeRecord(JSONObject source) throws Exception {
    JSONObject output = new JSONObject();
    for (String field : FIELDS) {
      Object value = source.opt(field);
      if ("error".equals(field) && value instanceof String &&
          !((String) value).matches("(security|argument|state|runtime|json|unknown)-error")) {
        value = "legacy-error";
      }
      if (value instanceof Number || value instanceof String || value instanceof Boolean) {
        output.put(field, value);
      }
    }
    return output;
  }

  private static JSONObject records(Context context, String name) throws Exception {
    ArrayList<JSONObject> records = new ArrayList<>();
    int unreadable = 0;
    Map<String, ?> values = context
        .getSharedPreferences(name, Context.MODE_PRIVATE)
        .getAll();
    for (Object value : values.values()) {
      try {
        // A non-string or malformed value counts as unreadable; a record with a missing or
        // non-positive id is skipped without being counted.
        JSONObject record = new JSONObject((String) value);
        if (record.optInt("id") <= 0) continue;
        records.add(safeRecord(record));
      } catch (Exception ignored) {
        unreadable += 1;
      }
    }
    // Sorts newest first by the larger of scheduledAt and failedAt, where a missing field counts
    // as 0.
    records.sort(
        Comparator.comparingLong(
                (JSONObject record) -> Math.max(
                    record.optLong("scheduledAt"),
                    record.optLong("failedAt")))
            .reversed());
    JSONArray items = new JSONArray();
    // At most LIMIT records are listed, while total still counts every readable record.
    for (int index = 0; index < Math.min(LIMIT, records.size()); index++) {
      items.put(records.get(index));
    }
    return new JSONObject()
        .put("total", records.size())
        .put("shown", items.length())
        .put("unreadable", unreadable)
        .put("items", items);
  }

  private static JSONObject snapshot(Context context) throws Exception {
    JSONObject output = new JSONObject()
        .put("at", System.currentTimeMillis())
        .put("timers", records(context, "cooking-reminders-v1"))
        .put("scheduleFailures", records(context, "cooking-reminder-failures-v1"));
    try {
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      AlarmManager.AlarmClockInfo next = manager == null ? null : manager.getNextAlarmClock();
      // A trigger time is reported only when this package created the alarm's show intent.
      boolean ownedNext = next != null && next.getShowIntent() != null &&
          context.getPackageName().equals(next.getShowIntent().getCreatorPackage());
      output.put("nextAlarmClockBelongsToApp", ownedNext);
      if (ownedNext) output.put("nextAlarmClockAt", next.getTriggerTime());
    } catch (RuntimeException ignored) {
      output.put("nextAlarmClockQueryUnavailable", true);
    }
    return output;
  }

  static void capture(Context context, String event) {
    try {
      // commit writes synchronously, and any failure is swallowed, so capture never throws to its
      // caller.
      evidence(context).edit().putString(event, snapshot(context).toString()).commit();
    } catch (Exception ignored) {
      // Diagnostic failures are ignored.
    }
  }

  static JSONObject report(Context context) throws Exception {
    PackageManager packages = context.getPackageManager();
    PackageInfo info = packages.getPackageInfo(context.getPackageName(), 0);
    JSONObject report = new JSONObject()
        .put("format", "qinghe-reminder-evidence-v1")
        .put(
            "versionCode",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                info.getLongVersionCode() :
                info.versionCode)
        .put("androidApi", Build.VERSION.SDK_INT)
        .put("timeZone", TimeZone.getDefault().getID())
        .put(
            "note",
            "postedAt 仅代表已提交 Android；不证明卓易通横幅或铃声。时间为 Unix 毫秒。每组最多展示最近50条，不限制实际计时数量。")
        .put("current", snapshot(context));
    JSONObject before = new JSONObject();
    // Non-string entries are skipped, but a saved string that is not valid JSON makes report
    // throw.
    for (Map.Entry<String, ?> entry : evidence(context).getAll().entrySet()) {
      if (entry.getValue() instanceof String) {
        before.put(entry.getKey(), new JSONObject((String) entry.getValue()));
      }
    }
    report.put("snapshotsBeforeRecovery", before);
    NotificationManager notifications =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    report.put(
        "notificationsAllowed",
        notifications != null && notifications.areNotificationsEnabled());
    // Below API 31 no exact-alarm grant exists, so any available alarm service reports true.
    report.put(
        "exactAlarmsAllowed",
        alarms != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()));
    if (power != null) {
      report
          .put("deviceIdle", power.isDeviceIdleMode())
          .put("powerSave", power.isPowerSaveMode())
          .put(
              "batteryOptimizationExempt",
              power.isIgnoringBatteryOptimizations(context.getPackageName()));
    }
    JSONArray channels = new JSONArray();
    JSONArray activeNotifications = new JSONArray();
    if (notifications != null) {
      for (NotificationChannel channel : notifications.getNotificationChannels()) {
        // The pattern accepts four channel ids, such as cooking_sound_still_v2; the same pattern
        // together with a positive id filters the active notifications.
        if (channel.getId().matches("cooking_(sound|silent)_(vibrate|still)_v2")) {
          channels.put(new JSONObject()
              .put("id", channel.getId())
              .put("importance", channel.getImportance())
              .put("sound", channel.getSound() != null)
              .put("vibration", channel.shouldVibrate()));
        }
      }
      for (StatusBarNotification notification : notifications.getActiveNotifications()) {
        String channelId = notification.getNotification().getChannelId();
        if (channelId != null &&
            channelId.matches("cooking_(sound|silent)_(vibrate|still)_v2") &&
            notification.getId() > 0) {
          activeNotifications.put(new JSONObject()
              .put("id", notification.getId())
              .put("channelId", channelId)
              .put("postTime", notification.getPostTime()));
        }
      }
    }
    return report
        .put("channels", channels)
        .put("androidActiveNotifications", activeNotifications);
  }
}
