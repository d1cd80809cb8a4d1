/*
 * Drives each CookingChannels method through the bridge and checks the results against the
 * shadows' alarms and notifications and against the pending call. Each test starts from a fresh
 * app and schedules reminders that are either due a minute ahead or already past. It then calls
 * cancel, clearAll, sync, reconcile or report and checks which reminder ids remain pending and
 * which alarms are armed. Rejections are matched by their exact message, and the stored state is
 * checked afterwards to show that a rejected batch changes nothing.
 */
package com.dalvevia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The web side's reminder calls on CookingChannels. */
public class CookingChannelsTest extends AppTest {
  /**
   * Fixed once for each test instance, one minute ahead, so alarm trigger times can be compared
   * exactly against it.
   */
  private final long later = System.currentTimeMillis() + 60_000;

  /**
   * Reads the ids from the pending call's data and sorts them so that comparisons ignore order.
   */
  private List<Integer> pendingIds() throws Exception {
    JSONObject answer = call("CookingChannels", "pending", new JSONObject());
    JSONArray notifications = answer.getJSONObject("data").getJSONArray("notifications");
    List<Integer> ids = new ArrayList<>();
    for (int index = 0; index < notifications.length(); index++) ids.add(notifications.getJSONObject(index).getInt("id"));
    Collections.sort(ids);
    return ids;
  }

  /**
   * Builds cancel options that hold only ids, each wrapped as {id: n}.
   */
  private static JSONObject ids(int... ids) throws Exception {
    JSONArray items = new JSONArray();
    for (int id : ids) items.put(new JSONObject().put("id", id));
    return new JSONObject().put("notifications", items);
  }

  @Test
  public void scheduleArmsFutureRemindersAndPostsOverdueOnes() throws Exception {
    // Two future reminders give two alarms at exactly their dueAt times, and both show as pending.
    assertTrue(schedule(reminder(11, "s1", 1, later), reminder(12, "s1", 2, later + 1000)).getBoolean("success"));
    List<Long> triggers = new ArrayList<>();
    for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
      triggers.add(alarm.getTriggerAtMs());
    }
    Collections.sort(triggers);
    assertEquals(Arrays.asList(later, later + 1000), triggers);
    assertEquals(Arrays.asList(11, 12), pendingIds());

    // Due one second ago, so schedule posts it at once instead of arming an alarm, and it does not
    // join the pending list.
    JSONObject overdue = reminder(13, "s1", 3, System.currentTimeMillis() - 1000);
    assertTrue(schedule(overdue).getBoolean("success"));
    assertNotNull(shadowOf(notifications()).getNotification(13));
    assertEquals(Arrays.asList(11, 12), pendingIds());

    // Posted once: the same reminder at its next step is not posted again.
    notifications().cancel(13);
    // Same id, session and timer with a new stepId; the check below shows it is not posted a
    // second time, even though the first notification was removed.
    overdue.getJSONObject("extra").put("stepId", "next");
    assertTrue(schedule(overdue).getBoolean("success"));
    assertNull(shadowOf(notifications()).getNotification(13));
  }

  @Test
  public void scheduleRejectsBadBatchesAndStoresNothing() throws Exception {
    // A blank session id makes the whole batch fail, including the valid reminder 11 sent
    // alongside it.
    JSONObject noSession = reminder(12, " ", 2, later);
    assertEquals("Invalid reminder ownership", error(schedule(reminder(11, "s1", 1, later), noSession)));
    assertEquals("Duplicate reminder ID", error(schedule(reminder(11, "s1", 1, later), reminder(11, "s1", 1, later))));
    // After both rejections nothing is pending and no alarm is armed, so validation finishes
    // before anything is stored.
    assertEquals(Collections.emptyList(), pendingIds());
    assertEquals(Collections.emptyList(), alarmIds());

    assertTrue(schedule(reminder(11, "s1", 1, later)).getBoolean("success"));
    // Reusing id 11 for timer 2 of the same session is refused while timer 1 holds it.
    assertEquals(
      "Notification ownership conflict: reminder ID belongs to another cooking timer",
      error(schedule(reminder(11, "s1", 2, later)))
    );

    // With exact alarms denied, the alarm message comes back; once notifications are disabled as
    // well, the notification message comes back instead, so the notification check runs first.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals("请先开启闹钟和提醒", error(schedule(reminder(12, "s1", 2, later))));
    shadowOf(notifications()).setNotificationsEnabled(false);
    assertEquals("请先允许通知并开启计时提醒类别", error(schedule(reminder(12, "s1", 2, later))));
    // Only the reminder accepted earlier remains.
    assertEquals(Arrays.asList(11), pendingIds());
  }

  @Test
  public void cancelRemovesOneAndABadIdChangesNothing() throws Exception {
    schedule(reminder(11, "s1", 1, later), reminder(12, "s1", 2, later));
    assertTrue(call("CookingChannels", "cancel", ids(11)).getBoolean("success"));
    assertEquals(Arrays.asList(12), pendingIds());
    assertEquals(Arrays.asList(12), alarmIds());

    JSONObject bad = ids(12);
    // One invalid id (0) in the batch rejects the whole cancel, so reminder 12 is kept.
    bad.getJSONArray("notifications").put(new JSONObject().put("id", 0));
    assertEquals("Invalid reminder ID", error(call("CookingChannels", "cancel", bad)));
    assertEquals(Arrays.asList(12), pendingIds());
    assertEquals(Arrays.asList(12), alarmIds());
  }

  @Test
  public void clearAllLeavesNothing() throws Exception {
    // Reminder 13 is overdue and is posted at once, so clearAll must remove the shown notification
    // as well as the stored and armed reminder.
    schedule(reminder(11, "s1", 1, later), reminder(13, "s2", 3, System.currentTimeMillis() - 1000));
    assertTrue(call("CookingChannels", "clearAll", new JSONObject()).getBoolean("success"));
    assertEquals(Collections.emptyList(), pendingIds());
    assertEquals(Collections.emptyList(), alarmIds());
    assertEquals(0, shadowOf(notifications()).size());
  }

  @Test
  public void syncDropsTheSessionsRemindersThatAreNotListed() throws Exception {
    schedule(reminder(11, "s1", 1, later), reminder(12, "s1", 2, later));
    // Session s1 now lists only reminder 11, so reminder 12, which s1 owned, is cancelled.
    JSONObject options = new JSONObject().put("sessionId", "s1")
      .put("notifications", new JSONArray().put(reminder(11, "s1", 1, later)))
      .put("ids", new JSONArray().put(11));
    assertTrue(call("CookingChannels", "sync", options).getBoolean("success"));
    assertEquals(Arrays.asList(11), pendingIds());
    assertEquals(Arrays.asList(11), alarmIds());
  }

  @Test
  public void reconcileDropsUnlistedSessions() throws Exception {
    schedule(reminder(11, "s1", 1, later), reminder(21, "s2", 1, later));
    // Only s1 is listed as live, so s2 and its reminder 21 are dropped.
    assertTrue(call("CookingChannels", "reconcile", new JSONObject().put("sessions", new JSONArray().put("s1"))).getBoolean("success"));
    assertEquals(Arrays.asList(11), pendingIds());
    assertEquals(Arrays.asList(11), alarmIds());
  }

  @Test
  public void reportListsRemindersAndTheCookingChannel() throws Exception {
    schedule(reminder(11, "s1", 1, later));
    JSONObject report = call("CookingChannels", "report", new JSONObject()).getJSONObject("data");
    // format names the report's layout; the current timers list holds reminder 11 as scheduled,
    // and the first channel entry reports the cooking channel's sound, vibration and importance.
    assertEquals("qinghe-reminder-evidence-v1", report.getString("format"));
    JSONObject timer = report.getJSONObject("current").getJSONObject("timers").getJSONArray("items").getJSONObject(0);
    assertEquals(11, timer.getInt("id"));
    assertEquals("scheduled", timer.getString("status"));
    JSONObject channel = report.getJSONArray("channels").getJSONObject(0);
    assertEquals("cooking_sound_vibrate_v2", channel.getString("id"));
    assertTrue(channel.getBoolean("sound") && channel.getBoolean("vibration"));
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getInt("importance"));
  }
}
