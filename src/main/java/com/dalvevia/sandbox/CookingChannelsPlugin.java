/*
 * Exposes cooking reminder operations to the web side through Capacitor. Each @PluginMethod reads
 * its options from the PluginCall and hands them to CookingReminder or ReminderDiagnostics, and
 * answer turns the outcome into exactly one resolve or one reject. complete adapts steps that
 * return nothing by returning null, which answer resolves with no data. ensureCookingChannel is a
 * static helper that configures and registers a notification channel; Android keeps a channel's
 * sound and vibration once it exists, so re-creating it under the same id with other settings does
 * not change them.
 */
package com.dalvevia.sandbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Callable;

/** The cooking notification channels, and the web side's way to CookingReminder and ReminderDiagnostics. */
@CapacitorPlugin(name = "CookingChannels")
public class CookingChannelsPlugin extends Plugin {
  /** Creates the channel at high importance, with the default sound and vibration only where asked. */
  static void ensureCookingChannel(Context context, String id, String name, boolean sound, boolean vibrate) {
    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    // Both sound arguments are null together when sound is off, which makes the channel silent;
    // the default URI and default audio attributes together give the system notification sound.
    channel.setSound(sound ? Settings.System.DEFAULT_NOTIFICATION_URI : null, sound ? Notification.AUDIO_ATTRIBUTES_DEFAULT : null);
    channel.enableVibration(vibrate);
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
  }

  /** Resolves with the step's result (nothing for null), or rejects with the thrown message. */
  private static void answer(PluginCall call, Callable<JSObject> step) {
    try {
      JSObject result = step.call();
      // A null result, which every step passed through complete returns, resolves with no data
      // instead of a null object.
      if (result == null) call.resolve();
      else call.resolve(result);
    } catch (Exception error) {
      // Any exception becomes a rejection whose text is the exception's message; the tests compare
      // these texts exactly, so changing a message changes what the web side sees.
      call.reject(error.getMessage());
    }
  }

  /** A step that answers with nothing. */
  private interface Step {
    void run() throws Exception;
  }

  /**
   * Wraps a Step so that it returns null, letting operations with no result share answer's resolve
   * and reject handling.
   */
  private static void complete(PluginCall call, Step step) {
    answer(call, () -> {
      step.run();
      return null;
    });
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    // The call resolves only after schedule returns normally; anything it throws rejects the call
    // with that message.
    complete(call, () -> CookingReminder.schedule(getContext(), call.getArray("notifications")));
  }

  @PluginMethod
  public void pending(PluginCall call) {
    answer(call, () -> new JSObject().put("notifications", CookingReminder.pending(getContext())));
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    complete(call, () -> CookingReminder.cancel(getContext(), call.getArray("notifications")));
  }

  @PluginMethod
  public void clearAll(PluginCall call) {
    complete(call, () -> CookingReminder.clearAll(getContext()));
  }

  @PluginMethod
  public void sync(PluginCall call) {
    // Takes the session id, that session's current reminders and the ids to keep; the tests show
    // that the session's reminders missing from the list are cancelled.
    complete(call, () -> CookingReminder.sync(getContext(), call.getString("sessionId"), call.getArray("notifications"), call.getArray("ids")));
  }

  @PluginMethod
  public void reconcile(PluginCall call) {
    complete(call, () -> CookingReminder.reconcile(getContext(), call.getArray("sessions")));
  }

  @PluginMethod
  public void report(PluginCall call) {
    // report returns an org.json object, which is converted here so the bridge can send it as the
    // call's data.
    answer(call, () -> JSObject.fromJSONObject(ReminderDiagnostics.report(getContext())));
  }
}
