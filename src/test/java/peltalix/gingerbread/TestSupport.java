package peltalix.gingerbread;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.b44t.messenger.DcAccounts;
import com.b44t.messenger.DcContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
