/*
 * Stores cooking-timer reminders as JSON records in private SharedPreferences, keyed by their
 * numeric id. It arms each one as an alarm-clock alarm that broadcasts back to this receiver, and
 * posts the notification when that alarm fires, when boot or package-replaced recovery runs, or
 * when schedule finds the reminder already overdue. Three more stores move with it: an owner store
 * that ties each id to a session and timer (plus deliveredAt once posted), a failure store, and
 * the plugin's NotificationStorage, whose entries and alarms get cleared. Every entry point takes
 * one static lock. A record moves from scheduled to received to posted, or to failed, and its
 * token ties each alarm broadcast to the exact record it was armed for.
 */
package com.dalvevia.sandbox;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One receiver handles both the reminder alarm broadcasts and the system boot/package-replaced
 * broadcasts; the static methods are how the rest of the app drives reminders.
 */
public class CookingReminder extends BroadcastReceiver {
  /**
   * Each value is a reminder's JSON text, keyed by its id in decimal.
   */
  private static final String STORE = "cooking-reminders-v1";
  /**
   * Guards every read-modify-write across the stores; schedule calls publish and sync calls
   * schedule and cancel while already holding it, which works because Java monitors are reentrant.
   */
  private static final Object LOCK = new Object();

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  private static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static AlarmManager alarms(Context context) {
    return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  /**
   * Returns null when no record exists for the id; a malformed stored string surfaces as
   * JSONException.
   */
  private static JSONObject read(Context context, int id) throws JSONException {
    String value = store(context).getString(Integer.toString(id), null);
    return value == null ? null : new JSONObject(value);
  }

  private static void save(Context context, JSONObject reminder) throws JSONException {
    // commit writes synchronously and reports failure as false; turning that into an exception
    // sends callers into their failure handling instead of carrying on with unsaved state.
    if (!store(context).edit().putString(Integer.toString(reminder.getInt("id")), reminder.toString()).commit()) {
      throw new IllegalStateException("无法保存提醒状态");
    }
  }

  /**
   * The request code is the id and the data URI carries the token, so a record with a new token
   * yields a distinct PendingIntent; cancelling an alarm needs the record that armed it, not a
   * newer one.
   */
  private static PendingIntent alarmIntent(Context context, JSONObject reminder) throws JSONException {
    Intent intent = new Intent(context, CookingReminder.class)
      .setAction("com.dalvevia.sandbox.REMINDER")
      .setData(Uri.parse("qinghe://reminder/" + reminder.getInt("id") + "/" + reminder.getString("token")))
      .putExtra("id", reminder.getInt("id"))
      .putExtra("token", reminder.getString("token"));
    return PendingIntent.getBroadcast(context, reminder.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void arm(Context context, JSONObject reminder, String source) throws JSONException {
    // Supplied as the alarm-clock show intent for the system UI; every reminder shares request
    // code 0, so they all resolve to the same PendingIntent.
    PendingIntent show = PendingIntent.getActivity(
      context,
      0,
      new Intent(context, MainActivity.class)
        .setAction("com.dalvevia.sandbox.SHOW_TIMERS")
        .setData(Uri.parse("qinghe://timers"))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // The trigger time is clamped to now, so a dueAt that slipped into the past while arming fires
    // immediately rather than being passed as an earlier time.
    alarms(context).setAlarmClock(new AlarmManager.AlarmClockInfo(Math.max(System.currentTimeMillis(), reminder.getLong("dueAt")), show), alarmIntent(context, reminder));
    // The alarm is already set at this point; a failure to record armedAt and armSource is
    // swallowed and does not undo it.
    try {
      reminder.put("armedAt", System.currentTimeMillis()).put("armSource", source).put("alarmMethod", "alarm-clock");
      save(context, reminder);
    } catch (Exception ignored) {}
  }

  /**
   * Checks only the payload's shape, without touching the device; a missing key makes get throw
   * JSONException before any of these checks.
   */
  private static void validatePayload(JSONObject reminder) throws JSONException {
    Object rawId = reminder.get("id");
    Object rawDueAt = reminder.get("dueAt");
    // The id must be a positive whole number within int range: 3.5 gives doubleValue 3.5 against
    // intValue 3 and fails, and 0 or -2 fail the last test.
    if (!(rawId instanceof Number) || ((Number) rawId).doubleValue() != ((Number) rawId).intValue() || ((Number) rawId).intValue() <= 0) {
      throw new IllegalArgumentException("Invalid reminder ID");
    }
    // dueAt is epoch milliseconds and must be finite, whole and positive; NaN is caught by
    // isFinite before the whole-number test.
    if (!(rawDueAt instanceof Number) || !Double.isFinite(((Number) rawDueAt).doubleValue()) || ((Number) rawDueAt).doubleValue() != ((Number) rawDueAt).longValue() || ((Number) rawDueAt).longValue() <= 0) {
      throw new IllegalArgumentException("Invalid reminder deadline");
    }
    if (!(reminder.get("title") instanceof String) || !(reminder.get("body") instanceof String)) {
      throw new IllegalArgumentException("Invalid reminder text");
    }
    // Exactly four channel names pass, for example cooking_sound_vibrate_v2 or
    // cooking_silent_still_v2.
    if (!reminder.getString("channelId").matches("cooking_(sound|silent)_(vibrate|still)_v2")) {
      throw new IllegalArgumentException("Invalid cooking channel");
    }
    JSONObject extra = reminder.getJSONObject("extra");
    Object timerId = extra.get("timerId");
    Object stepId = extra.get("stepId");
    // Ownership needs a non-blank sessionId, a positive whole timerId and a non-blank stepId.
    if (
      !(extra.get("sessionId") instanceof String) || extra.getString("sessionId").trim().isEmpty()
      || !(timerId instanceof Number) || ((Number) timerId).doubleValue() != ((Number) timerId).intValue() || ((Number) timerId).intValue() <= 0
      || !(stepId instanceof String) || ((String) stepId).trim().isEmpty()
    ) throw new IllegalArgumentException("Invalid reminder ownership");
  }

  /**
   * Adds the device checks to validatePayload and creates the channel if needed, with sound taken
   * from the cooking_sound_ prefix and vibration from the _vibrate_ segment.
   */
  private static void validate(Context context, JSONObject reminder) throws JSONException {
    validatePayload(reminder);
    String channelId = reminder.getString("channelId");
    CookingChannelsPlugin.ensureCookingChannel(context, channelId, "烹饪计时提醒", channelId.startsWith("cooking_sound_"), channelId.contains("_vibrate_"));
    NotificationManager notificationManager = manager(context);
    if (notificationManager == null || !notificationManager.areNotificationsEnabled() || notificationManager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE) {
      throw new IllegalStateException("请先允许通知并开启计时提醒类别");
    }
    // The exact-alarm permission is demanded only for a future dueAt on Android 12 and later; an
    // overdue reminder is posted at once and never armed.
    if (alarms(context) == null || (
      reminder.getLong("dueAt") > System.currentTimeMillis() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms(context).canScheduleExactAlarms()
    )) {
      throw new IllegalStateException("请先开启闹钟和提醒");
    }
  }

  private static boolean same(JSONObject current, JSONObject next) throws JSONException {
    if (current == null || "failed".equals(current.optString("status"))) return false;
    // Once a reminder is posted, only id and dueAt decide sameness. Edited text, channel or step
    // then does not cause a second delivery, while a new dueAt does. A failed record never counts
    // as the same, so it is always rescheduled.
    String[] keys = "posted".equals(current.optString("status"))
      ? new String[] { "id", "dueAt" }
      : new String[] { "id", "title", "body", "dueAt", "channelId" };
    // Values are compared as their text, so an id stored as 5 and sent as 5.0 reads as "5" against
    // "5.0" and counts as different.
    for (String key : keys) if (!current.get(key).toString().equals(next.get(key).toString())) return false;
    JSONObject oldExtra = current.optJSONObject("extra");
    JSONObject newExtra = next.optJSONObject("extra");
    // When either side lacks extra, the two are the same only if both lack it.
    if (oldExtra == null || newExtra == null) return oldExtra == newExtra;
    // sessionId and timerId must always match, while stepId is ignored once the current record is
    // posted.
    return oldExtra.optString("sessionId").equals(newExtra.optString("sessionId"))
      && oldExtra.optString("timerId").equals(newExtra.optString("timerId"))
      && ("posted".equals(current.optString("status")) || oldExtra.optString("stepId").equals(newExtra.optString("stepId")));
  }

  /**
   * Rejects reusing an id for a different session or timer, checking it against both the stored
   * reminder's extra and the owner record, which can outlive the reminder; stepId may differ.
   */
  private static void checkOwnership(Context context, JSONObject reminder, JSONObject current) throws JSONException {
    JSONObject next = reminder.getJSONObject("extra");
    String raw = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE).getString(Integer.toString(reminder.getInt("id")), null);
    JSONObject saved = raw == null ? null : new JSONObject(raw);
    for (JSONObject owner : new JSONObject[] {current == null ? null : current.getJSONObject("extra"), saved}) {
      if (owner != null && (!next.getString("sessionId").equals(owner.getString("sessionId")) || next.getInt("timerId") != owner.getInt("timerId"))) {
        throw new IllegalArgumentException("Notification ownership conflict: reminder ID belongs to another cooking timer");
      }
    }
  }

  /**
   * First validates and classifies every entry, so a bad entry aborts the batch before anything is
   * written. Only then does it save owners and reminders, arm future alarms, and post overdue
   * ones.
   */
  static void schedule(Context context, JSONArray reminders) throws JSONException {
    synchronized (LOCK) {
      if (reminders == null) throw new IllegalArgumentException("Missing notifications");
      HashSet<Integer> ids = new HashSet<>();
      ArrayList<JSONObject> items = new ArrayList<>();
      ArrayList<JSONObject> previous = new ArrayList<>();
      for (int index = 0; index < reminders.length(); index++) {
        // Round-trips through text to get a copy, so the put calls below never alter the caller's
        // array.
        JSONObject validated = new JSONObject(reminders.getJSONObject(index).toString());
        validatePayload(validated);
        int id = validated.getInt("id");
        // Two entries with the same id in one batch are rejected outright.
        if (!ids.add(id)) throw new IllegalArgumentException("Duplicate reminder ID");
        JSONObject current = read(context, id);
        checkOwnership(context, validated, current);
        // An unchanged reminder is left out of items, so it is neither rewritten nor re-armed; a
        // posted one is skipped entirely, while a pending one is still validated so revoked
        // permissions are reported.
        if (same(current, validated)) {
          if ("posted".equals(current.optString("status"))) continue;
          validate(context, validated);
          continue;
        }
        validate(context, validated);
        // An overdue reminder that was already delivered is recorded as posted instead of being delivered again.
        if (current == null && id > 0 && validated.getLong("dueAt") <= System.currentTimeMillis()) {
          String rawOwner = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE).getString(Integer.toString(id), null);
          JSONObject owner = rawOwner == null ? null : new JSONObject(rawOwner);
          // Counts as already delivered when the owner record matches this session and timer and
          // carries a deliveredAt, or when an active notification with this id is showing on the
          // same channel.
          boolean published =
            (owner != null &&
             owner.optString("sessionId").equals(validated.getJSONObject("extra").optString("sessionId")) &&
             owner.optInt("timerId") == validated.getJSONObject("extra").optInt("timerId") &&
             owner.optLong("deliveredAt", 0) > 0);
          if (!published) {
            for (StatusBarNotification item : manager(context).getActiveNotifications()) {
              if (item.getId() == id && validated.getString("channelId").equals(item.getNotification().getChannelId())) published = true;
            }
          }
          if (published) {
            // postedAt reuses the owner's deliveredAt when present. A null previous entry makes
            // rollback delete this record rather than restore one.
            validated.put("token", UUID.randomUUID().toString()).put("status", "posted")
              .put("postedAt", owner == null ? System.currentTimeMillis() : owner.optLong("deliveredAt", System.currentTimeMillis()));
            items.add(validated);
            previous.add(null);
            continue;
          }
        }
        // A fresh token means alarms armed for the old record no longer match this one, either in
        // their PendingIntent or in publish's token check.
        validated.put("token", UUID.randomUUID().toString()).put("status", "scheduled").put("scheduledAt", System.currentTimeMillis());
        items.add(validated);
        previous.add(current);
      }
      SharedPreferences owners = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE);
      // Snapshots the owner entries before writing them, so rollback can restore each one; a null
      // value means there was none.
      HashMap<Integer, String> previousOwnerRecords = new HashMap<>();
      for (JSONObject item : items) {
        if (item.getInt("id") > 0) previousOwnerRecords.put(item.getInt("id"), owners.getString(Integer.toString(item.getInt("id")), null));
      }
      try {
        SharedPreferences.Editor ownerEditor = owners.edit();
        for (JSONObject item : items) {
          if (item.getInt("id") > 0) {
            // The owner record is a copy of extra plus id and channelId, and it gains deliveredAt
            // for a reminder recorded as posted.
            JSONObject owner = new JSONObject(item.getJSONObject("extra").toString())
              .put("id", item.getInt("id"))
              .put("channelId", item.getString("channelId"));
            if ("posted".equals(item.optString("status"))) owner.put("deliveredAt", item.getLong("postedAt"));
            ownerEditor.putString(Integer.toString(item.getInt("id")), owner.toString());
          }
        }
        // Owners are committed before reminders, and alarms are armed only once both commits
        // succeed.
        if (!ownerEditor.commit()) throw new IllegalStateException("无法保存提醒归属");
        SharedPreferences.Editor editor = store(context).edit();
        for (JSONObject item : items) editor.putString(Integer.toString(item.getInt("id")), item.toString());
        if (!editor.commit()) throw new IllegalStateException("无法保存提醒任务");
        for (JSONObject item : items) {
          // Overdue items are not armed here; they are posted after the commit, further down.
          if (!"posted".equals(item.optString("status")) && item.getLong("dueAt") > System.currentTimeMillis()) {
            arm(context, item, "schedule");
          }
        }
      } catch (RuntimeException | JSONException error) {
        // Record the failure, then roll the whole batch back to the previous reminders and owners.
        SharedPreferences failures = context.getSharedPreferences("cooking-reminder-failures-v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor failureEditor = failures.edit();
        // Each batch item is copied into the failure store with status failed and an error
        // category from failureCode.
        for (JSONObject item : items) {
          failureEditor.putString(
            Integer.toString(item.getInt("id")),
            new JSONObject(item.toString())
              .put("status", "failed")
              .put("failedAt", System.currentTimeMillis())
              .put("error", failureCode(error))
              .toString()
          );
        }
        // The result of this commit is not checked, so the rollback below runs either way.
        failureEditor.commit();
        SharedPreferences.Editor editor = store(context).edit();
        // Cancels any alarm armed in this batch, using the new token's intent, then restores the
        // previous record or removes one that did not exist before.
        for (int index = 0; index < items.size(); index++) {
          JSONObject item = items.get(index);
          JSONObject old = previous.get(index);
          try {
            alarms(context).cancel(alarmIntent(context, item));
          } catch (Exception ignored) {}
          if (old == null) editor.remove(Integer.toString(item.getInt("id")));
          else editor.putString(Integer.toString(old.getInt("id")), old.toString());
        }
        SharedPreferences.Editor ownerEditor = owners.edit();
        for (Map.Entry<Integer, String> entry : previousOwnerRecords.entrySet()) {
          if (entry.getValue() == null) ownerEditor.remove(Integer.toString(entry.getKey()));
          else ownerEditor.putString(Integer.toString(entry.getKey()), entry.getValue());
        }
        // Both restores are attempted before either result is checked; if one fails, the original
        // error becomes the cause of the IllegalStateException.
        boolean restoredOwners = ownerEditor.commit();
        boolean restored = editor.commit();
        if (!restoredOwners || !restored) throw new IllegalStateException("提醒批次回滚保存失败", error);
        throw error;
      }
      // Old records carry old tokens and therefore distinct PendingIntents, so their alarms would
      // stay set without this; publish would already ignore them on token mismatch.
      for (JSONObject old : previous) if (old != null) alarms(context).cancel(alarmIntent(context, old));
      String deliveryError = null;
      for (JSONObject item : items) {
        // Successful items lose any failure record left by an earlier attempt.
        context.getSharedPreferences("cooking-reminder-failures-v1", Context.MODE_PRIVATE).edit().remove(Integer.toString(item.getInt("id"))).commit();
        if ("posted".equals(item.optString("status"))) continue;
        int id = item.getInt("id");
        // Removes any notification still showing under this id before a rescheduled or overdue
        // reminder can post again.
        manager(context).cancel(id);
        // Overdue reminders are posted now, and the record is read back to confirm a positive
        // postedAt; otherwise the stored error category is kept.
        if (item.getLong("dueAt") <= System.currentTimeMillis()) {
          publish(context, id, item.getString("token"), "schedule-overdue");
          JSONObject latest = read(context, id);
          if (latest == null || !"posted".equals(latest.optString("status")) || latest.optLong("postedAt", 0) <= 0) {
            deliveryError = latest == null ? "无法读取提醒投递结果" : latest.optString("error", "系统未提交计时提醒");
          }
        }
      }
      // Thrown only after every item is handled, so earlier items stay saved and only the last
      // delivery error is reported.
      if (deliveryError != null) throw new IllegalStateException(deliveryError);
    }
  }

  /**
   * Boot or package replacement triggers recovery of every pending reminder; any other intent is
   * treated as a reminder alarm, and a missing id defaults to 0, which publish ignores.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      ReminderDiagnostics.capture(context, "beforeSystemRecovery");
      restore(context);
      return;
    }
    publish(context, intent.getIntExtra("id", 0), intent.getStringExtra("token"), "alarm-broadcast");
  }

  /**
   * Package-visible entry point that records the delivery source as unknown.
   */
  static void publish(Context context, int id, String token) {
    publish(context, id, token, "unknown");
  }

  /**
   * Posts one reminder only if the caller's token matches the stored one, marking it received
   * before notify and posted after.
   */
  private static void publish(Context context, int id, String token, String source) {
    if (id <= 0) return;
    synchronized (LOCK) {
    JSONObject reminder = null;
    try {
      reminder = read(context, id);
      // A missing record, a stale token or an already posted record makes this a no-op, so a
      // repeated alarm or a restore pass never posts twice.
      if (reminder == null || token == null || !token.equals(reminder.optString("token")) || "posted".equals(reminder.optString("status"))) return;
      reminder.put("status", "received").put("receivedAt", System.currentTimeMillis()).put("deliverySource", source);
      // Saving received before posting keeps the record in pending and restore, which still retry
      // it if the process dies before notify.
      save(context, reminder);
      String channelId = reminder.getString("channelId");
      CookingChannelsPlugin.ensureCookingChannel(context, channelId, "烹饪计时提醒", channelId.startsWith("cooking_sound_"), channelId.contains("_vibrate_"));
      // Permission and channel importance are checked again at delivery, because the user may have
      // changed them since scheduling.
      if (!manager(context).areNotificationsEnabled() || manager(context).getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE)
        throw new IllegalStateException("通知权限或提醒类别已关闭");
      // Request code id and a data URI carrying the token make each reminder's tap intent
      // distinct.
      PendingIntent tap = PendingIntent.getActivity(
        context,
        id,
        new Intent(context, MainActivity.class)
          .setAction(Intent.ACTION_MAIN)
          .setData(Uri.parse("qinghe://tap/" + id + "/" + token))
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra("LocalNotificationId", id)
          .putExtra("LocalNotificationUserAction", "tap")
          .putExtra("LocalNotficationObject", reminder.toString())
          .putExtra("LocalNotificationRepeating", true),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      String body = reminder.getString("body");
      Notification notification = new Notification.Builder(context, reminder.getString("channelId"))
        .setSmallIcon(R.drawable.ic_stat_timer)
        .setColor(Color.rgb(24, 141, 114))
        .setContentTitle(reminder.getString("title"))
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setCategory(Notification.CATEGORY_REMINDER)
        .setContentIntent(tap)
        .setOnlyAlertOnce(true)
        .setAutoCancel(true)
        .build();
      manager(context).notify(id, notification);
      long postedAt = System.currentTimeMillis();
      reminder.put("status", "posted").put("postedAt", postedAt);
      save(context, reminder);
      if (id > 0) {
        SharedPreferences owners = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE);
        JSONObject owner = new JSONObject(reminder.getJSONObject("extra").toString())
          .put("id", id)
          .put("channelId", reminder.getString("channelId"))
          .put("deliveredAt", postedAt);
        // The delivery receipt lets a later schedule of the same overdue reminder recognise it as
        // delivered instead of posting it again.
        if (!owners.edit().putString(Integer.toString(id), owner.toString()).commit()) throw new IllegalStateException("无法保存投递回执");
      }
    } catch (Exception error) {
      if (reminder != null) {
        try {
          // If postedAt is already set, the notification went out and only later bookkeeping
          // failed, so the status stays posted and nothing retries it.
          reminder.put("status", reminder.optLong("postedAt", 0) > 0 ? "posted" : "failed").put("failedAt", System.currentTimeMillis()).put("error", failureCode(error));
          save(context, reminder);
        } catch (Exception ignored) {}
      }
    }
    }
  }

  /**
   * Returns every reminder still waiting: status scheduled or received with a positive id.
   */
  static JSONArray pending(Context context) throws JSONException {
    synchronized (LOCK) {
      JSONArray tasks = new JSONArray();
      for (Object value : store(context).getAll().values()) {
        JSONObject task = new JSONObject((String) value);
        if (task.getInt("id") > 0 && ("scheduled".equals(task.optString("status")) || "received".equals(task.optString("status")))) tasks.put(task);
      }
      return tasks;
    }
  }

  /**
   * Validates all ids before changing anything, and duplicate ids collapse in the set.
   */
  static void cancel(Context context, JSONArray items) throws JSONException {
    synchronized (LOCK) {
      HashSet<Integer> ids = new HashSet<>();
      if (items == null) throw new IllegalArgumentException("Missing notifications");
      for (int index = 0; index < items.length(); index++) {
        Object value = items.getJSONObject(index).get("id");
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue() || ((Number) value).intValue() <= 0) {
          throw new IllegalArgumentException("Invalid reminder ID");
        }
        ids.add(((Number) value).intValue());
      }
      SharedPreferences.Editor editor = store(context).edit();
      for (int id : ids) {
        JSONObject reminder = read(context, id);
        // Rebuilding the matching alarm intent needs the stored token, so a missing record skips
        // the alarm cancel; its legacy entry and shown notification are still cleared.
        if (reminder != null) alarms(context).cancel(alarmIntent(context, reminder));
        clearLegacy(context, id, true);
        editor.remove(Integer.toString(id));
      }
      // Reminder removals commit first; if the failure-store commit fails afterwards, those
      // removals stand.
      if (!editor.commit()) throw new IllegalStateException("无法清除提醒任务");
      SharedPreferences failures = context.getSharedPreferences("cooking-reminder-failures-v1", Context.MODE_PRIVATE);
      SharedPreferences.Editor failureEditor = failures.edit();
      for (int id : ids) failureEditor.remove(Integer.toString(id));
      if (!failureEditor.commit()) throw new IllegalStateException("无法清除提醒错误记录");
    }
  }

  /**
   * Collects ids from the reminder store, the plugin's storage and the owner store, clearing
   * alarms, legacy entries and notifications for each. It then empties all four stores and removes
   * every notification this app is showing.
   */
  static void clearAll(Context context) throws JSONException {
    synchronized (LOCK) {
      for (Object value : store(context).getAll().values()) {
        JSONObject reminder = new JSONObject((String) value);
        alarms(context).cancel(alarmIntent(context, reminder));
        clearLegacy(context, reminder.getInt("id"), true);
      }
      for (String id : new NotificationStorage(context).getSavedNotificationIds()) clearLegacy(context, Integer.parseInt(id), true);
      for (String id : context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE).getAll().keySet()) {
        clearLegacy(context, Integer.parseInt(id), true);
      }
      if (!store(context).edit().clear().commit()) throw new IllegalStateException("无法清除提醒记录");
      if (!context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE).edit().clear().commit()) {
        throw new IllegalStateException("无法清除提醒记录");
      }
      if (!context.getSharedPreferences("cooking-reminder-failures-v1", Context.MODE_PRIVATE).edit().clear().commit()) {
        throw new IllegalStateException("无法清除提醒记录");
      }
      if (!context.getSharedPreferences("cooking-reminder-evidence-v1", Context.MODE_PRIVATE).edit().clear().commit()) {
        throw new IllegalStateException("无法清除提醒记录");
      }
      manager(context).cancelAll();
    }
  }

  /**
   * FLAG_NO_CREATE returns null when no matching publisher intent exists, so the probe never
   * creates one; cancel says whether a notification showing under the id is removed too.
   */
  private static void clearLegacy(Context context, int id, boolean cancel) {
    PendingIntent pending = PendingIntent.getBroadcast(
      context,
      id,
      new Intent(context, TimedNotificationPublisher.class),
      PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
    );
    if (pending != null) {
      alarms(context).cancel(pending);
      pending.cancel();
    }
    new NotificationStorage(context).deleteNotification(Integer.toString(id));
    if (cancel) manager(context).cancel(id);
  }

  /**
   * Drops owner records of this session whose ids are not in keep, along with their legacy entries
   * and shown notifications.
   */
  private static void cleanupOwners(Context context, String sessionId, Set<Integer> keep) throws JSONException {
    SharedPreferences owners = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = owners.edit();
    for (Map.Entry<String, ?> entry : owners.getAll().entrySet()) {
      JSONObject owner = new JSONObject((String) entry.getValue());
      int id = owner.getInt("id");
      if (sessionId.equals(owner.optString("sessionId")) && !keep.contains(id)) {
        clearLegacy(context, id, true);
        editor.remove(entry.getKey());
      }
    }
    if (!editor.commit()) throw new IllegalStateException("无法清除提醒归属");
  }

  /**
   * Reconciles one session against the list of ids that should exist. Each supplied item must
   * belong to that session and be in the list, and every item is validated before anything
   * changes. Then come schedule, cancellation of this session's reminders not listed, and owner
   * cleanup; for example, desired [1, 2] with items for id 1 cancels a stored id 3 from the same
   * session.
   */
  static void sync(Context context, String sessionId, JSONArray items, JSONArray ids) throws JSONException {
    synchronized (LOCK) {
      if (items == null || ids == null) throw new IllegalArgumentException("Missing reminder reconciliation");
      HashSet<Integer> desired = new HashSet<>();
      for (int index = 0; index < ids.length(); index++) desired.add(ids.getInt(index));
      HashSet<Integer> ownedIds = new HashSet<>();
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        validatePayload(item);
        if (!ownedIds.add(item.getInt("id"))) throw new IllegalArgumentException("Duplicate reminder ID");
        if (!sessionId.equals(item.getJSONObject("extra").getString("sessionId")) || !desired.contains(item.getInt("id"))) {
          throw new IllegalArgumentException("Reminder session mismatch");
        }
        JSONObject current = read(context, item.getInt("id"));
        checkOwnership(context, item, current);
        // A reminder that is unchanged and already posted skips the device checks, since it will
        // not be delivered again.
        if (!same(current, item) || !"posted".equals(current.optString("status"))) validate(context, item);
      }
      NotificationStorage storage = new NotificationStorage(context);
      for (String id : storage.getSavedNotificationIds()) {
        JSONObject saved = storage.getSavedNotificationAsJSObject(id);
        JSONObject extra = saved == null ? null : saved.optJSONObject("extra");
        if (extra != null && sessionId.equals(extra.optString("sessionId"))) {
          // Legacy entries for this session are always removed, but their shown notification is
          // cancelled only when the id is no longer wanted.
          clearLegacy(context, saved.getInt("id"), !desired.contains(saved.getInt("id")));
        }
      }
      schedule(context, items);
      JSONArray stale = new JSONArray();
      for (Object value : store(context).getAll().values()) {
        JSONObject saved = new JSONObject((String) value);
        if (saved.getInt("id") > 0 && sessionId.equals(saved.getJSONObject("extra").optString("sessionId")) && !desired.contains(saved.getInt("id"))) {
          stale.put(new JSONObject().put("id", saved.getInt("id")));
        }
      }
      cancel(context, stale);
      cleanupOwners(context, sessionId, desired);
    }
  }

  /**
   * Keeps only the listed sessions, removing every other session's legacy entries, reminders,
   * owner records and shown notifications.
   */
  static void reconcile(Context context, JSONArray desiredArray) throws JSONException {
    synchronized (LOCK) {
      if (desiredArray == null) throw new IllegalArgumentException("Missing sessions");
      HashSet<String> desired = new HashSet<>();
      for (int index = 0; index < desiredArray.length(); index++) desired.add(desiredArray.getString(index));
      NotificationStorage storage = new NotificationStorage(context);
      for (String id : storage.getSavedNotificationIds()) {
        JSONObject saved = storage.getSavedNotificationAsJSObject(id);
        JSONObject extra = saved == null ? null : saved.optJSONObject("extra");
        if (extra != null && !desired.contains(extra.optString("sessionId"))) clearLegacy(context, saved.getInt("id"), true);
      }
      JSONArray stale = new JSONArray();
      for (Object value : store(context).getAll().values()) {
        JSONObject saved = new JSONObject((String) value);
        // optString gives an empty string when sessionId is absent, so such a record survives only
        // if the empty string is listed.
        if (saved.getInt("id") > 0 && !desired.contains(saved.getJSONObject("extra").optString("sessionId"))) {
          stale.put(new JSONObject().put("id", saved.getInt("id")));
        }
      }
      cancel(context, stale);
      SharedPreferences owners = context.getSharedPreferences("cooking-notification-owners-v1", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = owners.edit();
      for (Map.Entry<String, ?> entry : owners.getAll().entrySet()) {
        JSONObject owner = new JSONObject((String) entry.getValue());
        if (!desired.contains(owner.optString("sessionId"))) {
          clearLegacy(context, owner.getInt("id"), true);
          editor.remove(entry.getKey());
        }
      }
      if (!editor.commit()) throw new IllegalStateException("无法清除提醒归属");
    }
  }

  /**
   * The order matters because SecurityException, IllegalArgumentException and
   * IllegalStateException all extend RuntimeException; a NumberFormatException, for example, is an
   * IllegalArgumentException and maps to argument-error.
   */
  private static String failureCode(Throwable error) {
    if (error instanceof SecurityException) return "security-error";
    if (error instanceof IllegalArgumentException) return "argument-error";
    if (error instanceof IllegalStateException) return "state-error";
    if (error instanceof RuntimeException) return "runtime-error";
    if (error instanceof JSONException) return "json-error";
    return "unknown-error";
  }

  /**
   * Removes everything stored under id -31003: any alarm from its record, a matching ReminderProbe
   * broadcast, its notification, its store and failure entries, and the probe preferences. Each
   * block has its own try, so one failure does not skip the rest.
   */
  private static void discardLegacyCheck(Context context) {
    try {
      JSONObject legacy = read(context, -31003);
      if (legacy != null) {
        PendingIntent probe = alarmIntent(context, legacy);
        alarms(context).cancel(probe);
        probe.cancel();
      }
      Intent ping = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".ReminderProbe");
      PendingIntent pending = PendingIntent.getBroadcast(
        context,
        -31003,
        ping,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
      );
      if (pending != null) {
        alarms(context).cancel(pending);
        pending.cancel();
      }
    } catch (Exception ignored) {}
    try {
      NotificationManager manager = manager(context);
      if (manager != null) manager.cancel(-31003);
    } catch (RuntimeException ignored) {}
    try {
      store(context).edit().remove(Integer.toString(-31003)).commit();
      context.getSharedPreferences("cooking-reminder-failures-v1", Context.MODE_PRIVATE)
        .edit()
        .remove(Integer.toString(-31003))
        .commit();
      context.getSharedPreferences("qinghe-reminder-probe-v1", Context.MODE_PRIVATE).edit().clear().commit();
    } catch (RuntimeException ignored) {}
  }

  /**
   * Runs after boot or package replacement, since AlarmManager alarms do not survive a reboot.
   * Overdue pending reminders are posted now and future ones are re-armed with their existing
   * token.
   */
  static void restore(Context context) {
    synchronized (LOCK) {
    discardLegacyCheck(context);
    for (Object value : store(context).getAll().values()) {
      JSONObject reminder = null;
      try {
        reminder = new JSONObject((String) value);
        // Posted and failed records, and any with a non-positive id, are left untouched.
        if (reminder.getInt("id") <= 0 || !("scheduled".equals(reminder.optString("status")) || "received".equals(reminder.optString("status")))) continue;
        if (reminder.getLong("dueAt") <= System.currentTimeMillis()) {
          publish(context, reminder.getInt("id"), reminder.getString("token"), "restore-overdue");
        } else {
          arm(context, reminder, "restore");
        }
      } catch (Exception error) {
        // One bad record is marked failed without stopping recovery of the others.
        if (reminder != null) {
          try {
            reminder.put("status", "failed").put("failedAt", System.currentTimeMillis()).put("error", failureCode(error));
            save(context, reminder);
          } catch (Exception ignored) {}
        }
      }
    }
    }
  }
}
