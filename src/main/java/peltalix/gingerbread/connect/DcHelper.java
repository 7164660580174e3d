/*
 * Static helpers that reach the core through the application singleton and wrap common work around
 * it. Most lookups go through getContext and so act on the account the application currently
 * holds, while setStockTranslations walks every account. Files enter an account's blob folder by
 * first picking a free name with getBlobdirFile and then streaming the content there; a message's
 * file leaves the app through a view or share intent. Both explanation dialogs share one builder
 * method, so they look the same.
 */
package peltalix.gingerbread.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.b44t.messenger.DcAccounts;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;
import com.b44t.messenger.Rpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import peltalix.gingerbread.ApplicationContext;
import peltalix.gingerbread.R;
import peltalix.gingerbread.util.Util;

/**
 * Static access to the core (accounts, selected account, events, calls) and the helpers around
 * it: stock strings, connectivity text, export and blob folders, opening attachments.
 */
public class DcHelper {

  /** Core stock-string id -> the app's string for it. */
  private static final int[][] STOCK_STRINGS = {
      {1, R.string.chat_no_messages}, {2, R.string.self}, {3, R.string.draft}, {7, R.string.voice_message},
      {9, R.string.image}, {10, R.string.video}, {11, R.string.audio}, {12, R.string.file},
      {23, R.string.gif}, {67, R.string.sticker}, {50, R.string.saved_messages}, {51, R.string.device_talk},
      {52, R.string.device_talk_welcome_message2}, {60, R.string.messages_are_e2ee},
      {61, R.string.chat_protection_enabled_tap_to_learn_more},
      {62, R.string.invalid_unencrypted_tap_to_learn_more}, {63, R.string.contact_verified},
      {70, R.string.group_name_changed_by_you}, {71, R.string.group_name_changed_by_other},
      {72, R.string.group_image_changed_by_you}, {73, R.string.group_image_changed_by_other},
      {74, R.string.add_member_by_you}, {75, R.string.add_member_by_other}, {76, R.string.add_you_by_other},
      {77, R.string.remove_member_by_you}, {78, R.string.remove_member_by_other},
      {79, R.string.remove_you_by_other}, {80, R.string.group_left_by_you},
      {81, R.string.group_left_by_other}, {82, R.string.you_joined_the_channel},
      {83, R.string.channel_left_by_you}, {90, R.string.ephemeral_timer_disabled_by_you},
      {91, R.string.ephemeral_timer_disabled_by_other}, {92, R.string.ephemeral_timer_seconds_by_you},
      {93, R.string.ephemeral_timer_seconds_by_other}, {94, R.string.ephemeral_timer_minutes_by_you},
      {95, R.string.ephemeral_timer_minutes_by_other}, {96, R.string.ephemeral_timer_1_hour_by_you},
      {97, R.string.ephemeral_timer_1_hour_by_other}, {98, R.string.ephemeral_timer_1_day_by_you},
      {99, R.string.ephemeral_timer_1_day_by_other}, {100, R.string.ephemeral_timer_1_week_by_you},
      {101, R.string.ephemeral_timer_1_week_by_other}, {102, R.string.ephemeral_timer_1_year_by_you},
      {103, R.string.ephemeral_timer_1_year_by_other}, {110, R.string.missed_call},
      {111, R.string.declined_call}, {112, R.string.canceled_call}, {113, R.string.audio_call},
      {114, R.string.call_ended}, {120, R.string.multidevice_transfer_done_devicemsg},
      {121, R.string.systemmsg_failed_sending_to}
  };

  public static DcContext getContext(Context context) {
    return ApplicationContext.getInstance(context).getDcContext();
  }

  public static DcAccounts getAccounts(Context context) {
    return ApplicationContext.getInstance(context).getDcAccounts();
  }

  public static DcEventCenter getEventCenter(Context context) {
    return ApplicationContext.getInstance(context).getEventCenter();
  }

  public static NotificationCenter getNotificationCenter(Context context) {
    return ApplicationContext.getInstance(context).getNotificationCenter();
  }

  public static Rpc getRpc(Context context) {
    return getAccounts(context).getRpc();
  }

  /**
   * False both when there is no account context and when the existing one is not yet configured.
   */
  public static boolean isConfigured(Context context) {
    DcContext dcContext = getContext(context);
    return dcContext != null && dcContext.isConfigured();
  }

  public static int getInt(Context context, String key) {
    return getContext(context).getConfigInt(key);
  }

  /** Hands every account the app's texts for what the core writes itself. */
  public static void setStockTranslations(Context context) {
    // Each account needs its own copy of the texts; ids that give no context are skipped rather
    // than ending the loop.
    DcAccounts accounts = getAccounts(context);
    for (int accountId : accounts.getAll()) {
      DcContext dcContext = accounts.getAccount(accountId);
      if (dcContext == null) continue;
      // Each row is {core stock id, app resource id}; the core gets the resolved text in the given
      // context's locale, so calling this again after a locale change refreshes it.
      for (int[] row : STOCK_STRINGS) dcContext.setStockTranslation(row[0], context.getString(row[1]));
    }
  }

  /** The title with the connectivity state of the selected account added. */
  public static String getConnectivitySummary(Context context, String title) {
    // With title "Chats" while connecting, this yields "Chats (" followed by the connecting string
    // and ")".
    return title + " (" + context.getString(getConnectivityStringId(context)) + ")";
  }

  /** The connectivity_* string for the selected account's connectivity. */
  public static int getConnectivityStringId(Context context) {
    // The thresholds are tested from the highest down, so each state covers a range: any value
    // from CONNECTED upward reads as connected, values from WORKING up to just below CONNECTED
    // read as updating, and anything below CONNECTING reads as not connected.
    int connectivity = getContext(context).getConnectivity();
    if (connectivity >= DcContext.DC_CONNECTIVITY_CONNECTED) return R.string.connectivity_connected;
    if (connectivity >= DcContext.DC_CONNECTIVITY_WORKING) return R.string.connectivity_updating;
    if (connectivity >= DcContext.DC_CONNECTIVITY_CONNECTING) return R.string.connectivity_connecting;
    return R.string.connectivity_not_connected;
  }

  /** The public downloads folder, where backups and saved attachments go. */
  public static File getImexDir() {
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // The result of mkdirs is not checked; it is false both when the folder already exists and
    // when it cannot be made, and the folder is returned either way.
    dir.mkdirs();
    return dir;
  }

  /** A path for a new file in the account's blob folder: "report.pdf", or "report_1.pdf" if taken. */
  public static String getBlobdirFile(DcContext dcContext, String name, String ext) {
    File dir = new File(dcContext.getBlobDir());
    dir.mkdirs();
    File file = new File(dir, name + ext);
    // With report.pdf and report_1.pdf present, i runs 1 then 2 and the result ends in
    // report_2.pdf. The name is only checked here; the file comes into being when the caller
    // writes it.
    for (int i = 1; file.exists(); i++) file = new File(dir, name + "_" + i + ext);
    return file.getAbsolutePath();
  }

  /** Copies a content: or file: Uri into the selected account's blob folder; throws when the copy fails. */
  public static String copyToBlobdir(Context context, Uri uri, String name, String ext) throws IOException {
    // The target path is chosen before the source is opened, in the blob folder of the account
    // that getContext returns.
    String path = getBlobdirFile(getContext(context), name, ext);
    InputStream in = null;
    OutputStream out = null;
    try {
      in = context.getContentResolver().openInputStream(uri);
      // ContentResolver may return null instead of throwing; this throw lands in the catch below
      // and is rewrapped like any other failure.
      if (in == null) throw new IOException("cannot open " + uri);
      out = new FileOutputStream(path);
      Util.copyStream(in, out);
      return path;
    } catch (Exception e) {
      // On any failure the output is closed first so the partial file can be deleted, and out is
      // cleared so the finally block does not close it again; the caller sees one IOException with
      // the first cause attached.
      Util.closeQuietly(out);
      out = null;
      new File(path).delete();
      throw new IOException("cannot copy " + uri, e);
    } finally {
      Util.closeQuietly(in);
      Util.closeQuietly(out);
    }
  }

  /** Opens (ACTION_VIEW) or shares (ACTION_SEND, with a chooser) the file of a message. */
  public static void openForViewOrShare(Activity activity, int msgId, String action) {
    DcMsg msg = getContext(activity).getMsg(msgId);
    // A message that no longer exists or has no file is ignored without feedback.
    if (msg == null || Util.isEmpty(msg.getFile())) return;
    Uri uri = Uri.fromFile(new File(msg.getFile()));
    String mime = msg.getFilemime();
    // A generic type keeps the intent resolvable when the core reports no MIME type for the file.
    if (Util.isEmpty(mime)) mime = "application/octet-stream";
    Intent intent = new Intent(action);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      // Sharing passes the file as EXTRA_STREAM with a type and always shows the chooser; any
      // other action is treated as a view and carries the uri as data.
      if (Intent.ACTION_SEND.equals(action)) {
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
      } else {
        // setDataAndType is used because setting data and type separately would clear the other
        // one.
        intent.setDataAndType(uri, mime);
        activity.startActivity(intent);
      }
    } catch (ActivityNotFoundException e) {
      // Thrown when no installed app accepts the intent, for example a view of a MIME type nothing
      // handles.
      Toast.makeText(activity, R.string.no_app_to_handle_data, Toast.LENGTH_LONG).show();
    }
  }

  public static void showProtectionEnabledDialog(Context context) {
    showExplanation(context, R.string.chat_protection_enabled_explanation);
  }

  public static void showInvalidUnencryptedDialog(Context context) {
    showExplanation(context, R.string.invalid_unencrypted_explanation);
  }

  private static void showExplanation(Context context, int message) {
    // The OK button has no listener, so it only dismisses the dialog.
    new AlertDialog.Builder(context)
        .setTitle(R.string.learn_more)
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .show();
  }
}
