package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.b44t.messenger.DcAccounts;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import peltalix.gingerbread.connect.DcHelper;

/** Shared steps of the tests: the app's accounts, configured against the relay folder, and waiting. */
final class TestSupport {
  private TestSupport() {}

  static ApplicationContext app() {
    return ApplicationContext.getInstance(RuntimeEnvironment.getApplication());
  }

  static DcAccounts accounts() {
    return DcHelper.getAccounts(app());
  }

  /** Runs the main looper until the condition holds (background work of the core goes on meanwhile). */
  static void waitFor(String what, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 20000;
    try {
      while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        if (condition.call()) return;
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new AssertionError(what, e);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Configures the given account with a new relay mailbox and starts its I/O. */
  static DcContext configure(final DcContext ctx, String addr, String name) {
    ctx.setConfig("addr", addr);
    ctx.setConfig("mail_pw", "secret");
    ctx.setConfig("displayname", name);
    ctx.configure();
    waitFor("configure " + addr, new Callable<Boolean>() {
      public Boolean call() { return ctx.isConfigured(); }
    });
    accounts().startIo();
    return ctx;
  }

  /** The selected account, configured as alice. */
  static DcContext alice() {
    return configure(DcHelper.getContext(app()), "alice@relay.example", "Alice");
  }

  /** A second account of the same app, configured as bob; the selection stays. */
  static DcContext bob() {
    int selected = accounts().getSelectedAccount().getAccountId();
    DcContext bob = configure(accounts().getAccount(accounts().addAccount()), "bob@relay.example", "Bob");
    accounts().selectAccount(selected); // addAccount selects the new account
    return bob;
  }

  /** The 1:1 chat of `from` with `to`'s address. */
  static int chatWith(DcContext from, DcContext to) {
    return from.createChatByContactId(from.createContact(null, to.getConfig("configured_addr")));
  }

  /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    if (intent == null) intent = new Intent(app(), cls);
    ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
    if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
    idle();
    return controller.get();
  }

  /** The activity that the given one started last; fails when there is none. */
  static Intent nextStarted(Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertTrue("an activity was started", next != null);
    return next;
  }

  /** Starts the activity that `from` started last, which must be of the given class. */
  static <T extends Activity> T startNext(Activity from, Class<T> cls) {
    Intent next = nextStarted(from);
    assertEquals(cls.getName(), next.getComponent().getClassName());
    return start(cls, next);
  }

  static Intent chatIntent(DcContext ctx, int chatId) {
    return new Intent(app(), ConversationActivity.class).putExtra(ConversationActivity.CHAT_ID_EXTRA, chatId)
        .putExtra(ConversationActivity.ACCOUNT_ID_EXTRA, ctx.getAccountId());
  }

  static ConversationActivity openChat(DcContext ctx, int chatId) {
    return start(ConversationActivity.class, chatIntent(ctx, chatId));
  }

  /** Sends a text message; returns its id. */
  static int send(DcContext ctx, int chatId, String text) {
    DcMsg m = new DcMsg(ctx, DcMsg.DC_MSG_TEXT);
    m.setText(text);
    return ctx.sendMsg(chatId, m);
  }

  /** The id of the chat's last message. */
  static int lastMsg(DcContext ctx, int chatId) {
    int[] ids = ctx.getChatMsgs(chatId, 0, 0);
    return ids[ids.length - 1];
  }

  /** The position of the message in the conversation's list; fails when it has no row. */
  static int msgPos(ConversationActivity conv, int msgId) {
    ListView list = conv.findViewById(R.id.message_list);
    for (int p = 0; p < list.getCount(); p++) if (list.getItemIdAtPosition(p) == msgId) return p;
    throw new AssertionError("no row for " + msgId);
  }

  static View msgRow(ConversationActivity conv, int msgId) {
    ListView list = conv.findViewById(R.id.message_list);
    return list.getAdapter().getView(msgPos(conv, msgId), null, list);
  }

  /** The list a screen without a layout of its own shows (settings, share). */
  static ListView contentList(Activity a) {
    return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Long-clicks the row at `pos` and picks the context menu item with the given label. */
  static void menu(ListView lv, int pos, int label) {
    idle();
    lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    String want = lv.getContext().getString(label);
    for (int i = 0; i < d.getListView().getCount(); i++) {
      if (want.equals(String.valueOf(d.getListView().getItemAtPosition(i)))) { shadowOf(d).clickOnItem(i); idle(); return; }
    }
    fail("no menu item " + want);
  }

  /** The dialog shown last, after posted work has run. */
  static AlertDialog dialog() {
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String dialogMessage() {
    return shadowOf(dialog()).getMessage().toString();
  }

  static void confirm(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  /** Types into the last dialog's text field and presses OK. */
  static void typeInDialog(String text) {
    ((EditText) shadowOf(dialog()).getView()).setText(text);
    confirm(AlertDialog.BUTTON_POSITIVE);
  }

  /** Writes a blank PNG image of the given size. */
  static File png(File f, int w, int h) throws Exception {
    try (FileOutputStream out = new FileOutputStream(f)) {
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }
}
