/*
 * Tests what happens after scheduling: the alarm broadcast posting the notification, recovery
 * after a reboot, and a tap on the notification reaching the web side. The test sends each alarm's
 * PendingIntent by hand, as AlarmManager would. It reads the evidence report from
 * CookingChannels.report to check each reminder's status and delivery source, both now and in the
 * snapshot taken before recovery.
 */
package com.dalvevia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Alarms firing, reboot recovery and the notification tap. */
public class ReminderDeliveryTest extends AppTest {
  /** The armed alarm's broadcast, delivered as AlarmManager would. */
  private PendingIntent onlyAlarm() {
    // Fails unless exactly one alarm is armed, so rescheduling must replace the old alarm rather
    // than add a second one.
    assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    return shadowOf(alarms()).getScheduledAlarms().get(0).operation;
  }

  /** The reminder's record in the evidence report: now, or in the snapshot of that name. */
  private JSONObject record(int id, String snapshot) throws Exception {
    JSONObject report = call("CookingChannels", "report", new JSONObject()).getJSONObject("data");
    // A null snapshot reads the current state; any other name reads that entry under
    // snapshotsBeforeRecovery.
    JSONObject taken = snapshot == null ? report.getJSONObject("current") : report.getJSONObject("snapshotsBeforeRecovery").getJSONObject(snapshot);
    JSONArray items = taken.getJSONObject("timers").getJSONArray("items");
    for (int index = 0; index < items.length(); index++) {
      if (items.getJSONObject(index).getInt("id") == id) return items.getJSONObject(index);
    }
    throw new AssertionError("No record of reminder " + id);
  }

  @Test
  public void alarmPostsTheReminderOnceAndOnlyWithItsCurrentToken() throws Exception {
    long dueAt = System.currentTimeMillis() + 60_000;
    schedule(reminder(11, "s1", 1, dueAt));
    PendingIntent stale = onlyAlarm();
    // Rescheduling reminder 11 replaces its alarm; the earlier PendingIntent can still be sent,
    // but it must post nothing.
    schedule(reminder(11, "s1", 1, dueAt + 1000));
    stale.send();
    idle();
    assertEquals(0, shadowOf(notifications()).size());

    PendingIntent alarm = onlyAlarm();
    alarm.send();
    // The posted notification carries the reminder's channel, title and body and the app's small
    // icon, and the reminder's record moves to posted.
    Notification posted = await(() -> shadowOf(notifications()).getNotification(11));
    assertEquals("cooking_sound_vibrate_v2", posted.getChannelId());
    assertEquals("Timer 1", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Step done", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_timer, posted.getSmallIcon().getResId());
    assertEquals("posted", record(11, null).getString("status"));

    // After the user removes the notification, the same alarm firing again does not post it again.
    notifications().cancel(11);
    alarm.send();
    idle();
    assertNull(shadowOf(notifications()).getNotification(11));
  }

  @Test
  public void bootRearmsFutureRemindersAndPostsOverdueOnes() throws Exception {
    long now = System.currentTimeMillis();
    schedule(reminder(11, "s1", 1, now + 600_000), reminder(12, "s1", 2, now + 1000));
    // The phone is off: its alarms are gone, and reminder 12 falls due meanwhile.
    for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) alarms().cancel(alarm.operation);
    // Sleeps until 100 ms after reminder 12 falls due, so at boot reminder 12 is overdue while
    // reminder 11 is still about ten minutes ahead.
    Thread.sleep(Math.max(0, now + 1100 - System.currentTimeMillis()));

    // The boot broadcast alone drives recovery: reminder 12 is posted with source restore-overdue,
    // reminder 11 gets a new alarm, and the snapshot taken before recovery still shows 12 as
    // scheduled.
    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    await(() -> shadowOf(notifications()).getNotification(12));
    assertEquals("restore-overdue", record(12, null).getString("deliverySource"));
    assertEquals(Arrays.asList(11), alarmIds());
    assertEquals("scheduled", record(12, "beforeSystemRecovery").getString("status"));
  }

  @Test
  public void tapReachesTheWebSideListener() throws Exception {
    // The listener is registered on the LocalNotifications plugin under its own callback id, and
    // the tap event arrives under that id.
    String listener = post("LocalNotifications", "addListener", new JSONObject().put("eventName", "localNotificationActionPerformed"));
    schedule(reminder(11, "s1", 1, System.currentTimeMillis() - 1000));
    // The notification's content intent targets MainActivity; passing it to newIntent acts like
    // the user tapping it while the activity is running.
    Intent tap = shadowOf(shadowOf(notifications()).getNotification(11).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    controller.newIntent(tap);

    JSONObject event = answer(listener).getJSONObject("data");
    // The event reports the action as tap and carries the reminder's id.
    assertEquals("tap", event.getString("actionId"));
    assertEquals(11, event.getJSONObject("notification").getInt("id"));
  }
}
