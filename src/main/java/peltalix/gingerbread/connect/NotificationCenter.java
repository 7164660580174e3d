/*
 * Posts and clears message notifications, keyed by a per-account tag and the chat id, so a newer
 * message in the same chat replaces the earlier notification and a removal clears only that chat.
 * The chat on screen is held in two fields under the object's lock: the conversation screen calls
 * setVisibleChat when it appears, which also clears that chat's notifications, and
 * clearVisibleChat when it leaves. addNotification checks the setting, visibility, the message and
 * the mute state before it builds anything, then picks one of three notification forms by Android
 * version.
 */
package peltalix.gingerbread.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.ConversationActivity;
import peltalix.gingerbread.R;
import peltalix.gingerbread.util.Prefs;

/**
 * One notification per (account, chat) for incoming messages; none for the chat on screen,
 * muted chats or with notifications off. Tapping opens the chat in its account.
 */
public class NotificationCenter {
  private static final String CHANNEL_VIBRATE = "messages_vibrate";
  /**
   * There are two channels because the app cannot change a channel's vibration once it exists; the
   * vibrate preference picks which one is used.
   */
  private static final String CHANNEL_SILENT = "messages";

  private final Context context;
  /**
   * Zero in both fields means no chat is visible.
   */
  private int visibleAccountId = 0;
  private int visibleChatId = 0;

  public NotificationCenter(Context context) {
    this.context = context;
  }

  public synchronized void setVisibleChat(int accountId, int chatId) {
    visibleAccountId = accountId;
    visibleChatId = chatId;
    // Notifications already showing for the chat being opened are removed at once.
    removeNotifications(accountId, chatId);
  }

  /** Only clears when the given chat is still the visible one. */
  public synchronized void clearVisibleChat(int accountId, int chatId) {
    // If chat B opens before chat A's screen reports that it has gone, A's late clear leaves B
    // marked as visible.
    if (visibleAccountId == accountId && visibleChatId == chatId) {
      visibleAccountId = 0;
      visibleChatId = 0;
    }
  }

  private synchronized boolean isVisible(int accountId, int chatId) {
    return visibleAccountId == accountId && visibleChatId == chatId;
  }

  private static String tag(int accountId) {
    // Account 3 gives the tag "msg_3"; with the chat id as notification id, the pair stays unique
    // across accounts even when chat ids repeat.
    return "msg_" + accountId;
  }

  public void removeNotifications(int accountId, int chatId) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(tag(accountId), chatId);
  }

  public void addNotification(int accountId, int chatId, int msgId) {
    // Nothing is posted when notifications are off or the user is already looking at this chat.
    if (!Prefs.isNotificationsEnabled(context) || isVisible(accountId, chatId)) return;
    DcContext dcContext = DcHelper.getAccounts(context).getAccount(accountId);
    // An account id that no longer resolves drops the notification without a trace.
    if (dcContext == null) return;
    DcChat chat = dcContext.getChat(chatId);
    DcMsg msg = dcContext.getMsg(msgId);
    if (chat == null || msg == null || chat.isMuted()) return;

    // Group messages name their sender.
    String text = msg.getSummaryText(chat.isMultiUser(), true, 100);

    Intent intent = new Intent(context, ConversationActivity.class);
    intent.putExtra(ConversationActivity.CHAT_ID_EXTRA, chatId);
    intent.putExtra(ConversationActivity.ACCOUNT_ID_EXTRA, accountId);
    // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP reuses an existing
    // conversation screen and removes what lies above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code; for example, account 2 and chat 15 give request code 200015.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    // One request code per (account, chat), so each notification opens its own chat.
    PendingIntent pi = PendingIntent.getActivity(context, accountId * 100000 + chatId, intent, flags);

    boolean vibrate = Prefs.isVibrateEnabled(context);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      Notification n = legacy(context, chat.getName(), text, pi);
      n.flags |= Notification.FLAG_AUTO_CANCEL;
      // DEFAULT_ALL adds vibration to sound and lights; without the preference only sound and
      // lights are used.
      n.defaults = vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
      nm.notify(tag(accountId), chatId, n);
      return;
    }
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = vibrate ? CHANNEL_VIBRATE : CHANNEL_SILENT;
      NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.messages),
          NotificationManager.IMPORTANCE_HIGH);
      channel.enableVibration(vibrate);
      // Creating an existing channel again keeps the settings it was first created with.
      nm.createNotificationChannel(channel);
      builder = new Notification.Builder(context, channelId);
    } else {
      builder = new Notification.Builder(context);
    }
    builder.setSmallIcon(R.drawable.icon)
        .setContentTitle(chat.getName())
        .setContentText(text)
        .setTicker(text)
        .setWhen(msg.getTimestamp() > 0 ? msg.getTimestamp() : System.currentTimeMillis())
        .setNumber(dcContext.getFreshMsgCount(chatId))
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setDefaults(vibrate ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    // The same tag and id as in removeNotifications, so a later message replaces this one and
    // opening the chat clears it.
    nm.notify(tag(accountId), chatId, builder.build());
  }

  /**
   * Before API 16 there is no Notification.Builder.build(), and Gingerbread has no builder at all: the
   * old form, whose setLatestEventInfo is looked up as CallManager does (it is gone from newer APIs).
   */
  static Notification legacy(Context context, String title, String text, PendingIntent pi) {
    // The old constructor takes the icon, the ticker text and the time; contentIntent is set
    // directly so that a tap works even if the reflective call below fails.
    Notification n = new Notification(R.drawable.icon, text, System.currentTimeMillis());
    n.contentIntent = pi;
    try {
      Notification.class.getMethod("setLatestEventInfo", Context.class, CharSequence.class,
          CharSequence.class, PendingIntent.class).invoke(n, context, title, text, pi);
    } catch (Exception ignored) {
      // not there: the ticker and the tap remain
    }
    return n;
  }
}
