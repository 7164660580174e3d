/*
 * Runs as a started, unbound service that moves itself to the foreground with an ongoing,
 * low-priority notification, so the process keeps running while the app is in the background.
 * maybeStartSelf starts it and arms a repeating wakeup alarm that sends the same start intent
 * about every fifteen minutes. stopAndCancelAlarm undoes both, and it finds the alarm through the
 * identical PendingIntent that alarmIntent builds. Each start command rebuilds the notification in
 * the pre-Jelly Bean form, with a plain builder, or with a builder on its own channel from Android
 * O on.
 */
package peltalix.gingerbread.connect;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import peltalix.gingerbread.ConversationListActivity;
import peltalix.gingerbread.R;
import peltalix.gingerbread.util.Prefs;

/**
 * Keeps the process (and so the core's I/O) alive in the background with a foreground
 * notification; an alarm starts it again should the system have stopped it.
 */
public class KeepAliveService extends Service {
  private static final int NOTIFICATION_ID = 4711;
  private static final String CHANNEL_ID = "keep_alive";
  /**
   * 15 * 60 * 1000 = 900000 ms, used both as the first delay and as the repeat interval.
   */
  private static final long ALARM_INTERVAL_MS = 15 * 60 * 1000;

  private static PendingIntent alarmIntent(Context context) {
    Intent intent = new Intent(context, KeepAliveService.class);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    // The same request code and the same explicit intent each time make the PendingIntent built
    // for cancel match the one given to the alarm; FLAG_IMMUTABLE exists only from API 23, hence
    // the version check.
    return PendingIntent.getService(context, 0, intent, flags);
  }

  /** Starts the service and its alarm when the reliable-service setting is on. */
  public static void maybeStartSelf(Context context) {
    if (!Prefs.isReliableService(context)) return;
    try {
      // Newer Android versions can refuse a start from the background with an exception; it is
      // swallowed so that the alarm below is still set.
      context.startService(new Intent(context, KeepAliveService.class));
    } catch (Exception e) {
      // not allowed right now; the alarm tries again
    }
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      // Setting the alarm again with a matching PendingIntent replaces the earlier alarm rather
      // than adding a second one; an inexact alarm lets the system batch wakeups, so the interval
      // is approximate.
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS, ALARM_INTERVAL_MS, alarmIntent(context));
    }
  }

  public static void stopAndCancelAlarm(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am != null) am.cancel(alarmIntent(context));
    context.stopService(new Intent(context, KeepAliveService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Intent open = new Intent(this, ConversationListActivity.class);
    int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);
    // Below API 16 there is no Builder.build(), so the old form is used and marked ongoing by hand
    // so it cannot be swept away.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      Notification n = NotificationCenter.legacy(this, getString(R.string.app_name),
          getString(R.string.notify_background_connection_enabled), pi);
      n.flags |= Notification.FLAG_ONGOING_EVENT;
      startForeground(NOTIFICATION_ID, n);
      return START_STICKY;
    }
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // From O on a notification needs a channel; creating one that already exists is allowed, and
      // minimum importance makes it silent and as unobtrusive as the system allows.
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.notify_background_connection_enabled), NotificationManager.IMPORTANCE_MIN));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    builder.setSmallIcon(R.drawable.icon)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.notify_background_connection_enabled))
        .setOngoing(true)
        .setContentIntent(pi);
    startForeground(NOTIFICATION_ID, builder.build());
    // START_STICKY asks the system to recreate the service after it kills it.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // No binding is offered; the service is only ever started.
    return null;
  }
}
