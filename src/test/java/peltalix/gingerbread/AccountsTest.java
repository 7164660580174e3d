/*
 * Robolectric tests that drive the account switcher, the keep-alive service and exit through menus
 * and dialogs, with the accounts and chat traffic set up by TestSupport. Each test uses the alice
 * and bob accounts, acts through shadowed menu clicks and dialog buttons, then checks the selected
 * account, the next started activity or service, notifications, alarms and connectivity. The exit
 * test installs a SecurityManager that turns System.exit into an exception so the test process
 * survives to inspect the aftermath, and removes it in finally.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.connect.KeepAliveService;
import peltalix.gingerbread.util.Prefs;

/** Jobs 22 (accounts), 24 (keep-alive) and 25 (exit). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
  /**
   * Menu item ids passed to clickMenuItem for the account switcher and for exit.
   */
  private static final int MENU_SWITCH_ACCOUNT = 5, MENU_EXIT = 9;

  private static AlertDialog accountsOf(BaseActivity activity, int menuId) {
    // Assumes the menu item opens an AlertDialog, which is then taken as the latest shown.
    shadowOf(activity).clickMenuItem(menuId);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String started(BaseActivity activity) {
    // Consumes one started intent per call, so calls must follow the order in which activities
    // were started.
    return TestSupport.nextStarted(activity).getComponent().getClassName();
  }

  private static int selected() {
    // The selected account is whatever context DcHelper currently returns.
    return DcHelper.getContext(TestSupport.app()).getAccountId();
  }

  /** bob, selected, writes to alice. */
  private static ShadowNotificationManager aliceNotified(DcContext alice, DcContext bob) {
    // bob is selected, so the message reaches alice on an account that is not shown; the wait
    // needs exactly one notification.
    TestSupport.accounts().selectAccount(bob.getAccountId());
    TestSupport.send(bob, TestSupport.chatWith(bob, alice), "hi alice");
    final ShadowNotificationManager nm = shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    TestSupport.waitFor("notification", () -> nm.getAllNotifications().size() == 1);
    return nm;
  }

  @Test
  public void switchAddAndDeleteAccountsFromTheMenus() {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    TestSupport.accounts().selectAccount(bob.getAccountId());
    // With the keep-alive setting off, switching accounts must start no service, as checked below.
    Prefs.getPrefs(TestSupport.app()).edit().putBoolean("pref_reliable_service", false).commit();
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    AlertDialog accounts = accountsOf(list, MENU_SWITCH_ACCOUNT);
    // Three rows: row 0 switches to alice below, and row 2 creates a new, unconfigured account.
    assertEquals(3, accounts.getListView().getAdapter().getCount());
    shadowOf(accounts).clickOnItem(0);
    assertEquals(alice.getAccountId(), selected());
    assertEquals(ConversationListActivity.class.getName(), started(list));
    assertNull("no keep-alive with the setting off", shadowOf(TestSupport.app()).getNextStartedService());

    list = TestSupport.start(ConversationListActivity.class, null);
    // The new account becomes selected, and since it is not configured the list sends the user to
    // the welcome screen.
    shadowOf(accountsOf(list, MENU_SWITCH_ACCOUNT)).clickOnItem(2);
    int added = selected();
    assertFalse(DcHelper.isConfigured(list));
    assertEquals(WelcomeActivity.class.getName(), started(list));

    WelcomeActivity welcome = TestSupport.start(WelcomeActivity.class, null);
    // On the welcome screen the switcher is menu id 1; a long click on row 2 asks to delete the
    // new account, and the confirmation must name it as unconfigured.
    ListView rows = accountsOf(welcome, 1).getListView();
    rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(confirm).getMessage().toString().contains(welcome.getString(R.string.unconfigured_account)));
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    // After deletion only alice and bob remain, in that order, selection moves off the deleted id,
    // and the conversation list opens.
    assertArrayEquals(new int[] {alice.getAccountId(), bob.getAccountId()}, TestSupport.accounts().getAll());
    assertNotEquals(added, selected());
    assertEquals(ConversationListActivity.class.getName(), started(welcome));
  }

  @Test
  public void notificationOfAnotherAccountOpensItsChatThere() {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    Notification n = aliceNotified(alice, bob).getAllNotifications().get(0);
    // The notification title is the sender's name.
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    // Opening the notification's saved intent must switch the selection to alice, the notified
    // account, and show the chat with Bob.
    ConversationActivity chat = TestSupport.start(ConversationActivity.class, open);
    assertEquals(alice.getAccountId(), selected());
    assertTrue(String.valueOf(chat.getTitle()).startsWith("Bob"));
  }

  @Test
  public void keepAliveRunsWhenConfiguredAndQuitStopsIoServiceAndNotifications() {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    ShadowNotificationManager nm = aliceNotified(alice, bob);
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    // With the keep-alive setting left at its default, switching to alice must start
    // KeepAliveService and schedule one alarm.
    shadowOf(accountsOf(list, MENU_SWITCH_ACCOUNT)).clickOnItem(0);
    assertEquals(KeepAliveService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    AlarmManager am = (AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE);
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    // The service is built and started directly so its foreground notification text can be read.
    KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
    assertEquals(list.getString(R.string.notify_background_connection_enabled),
        shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

    list = TestSupport.start(ConversationListActivity.class, null);
    shadowOf(list).clickMenuItem(MENU_EXIT);
    // checkPermission does nothing so installing the manager and other checks pass; checkExit
    // throws, so System.exit surfaces as a SecurityException instead of ending the JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit"); }
    });
    try {
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      TestSupport.idle();
      // Reached only if confirming never calls System.exit.
      fail("the process goes on");
    } catch (SecurityException e) {
      assertEquals("exit", e.getMessage());
    } finally {
      // Always removed so later tests run without the manager.
      System.setSecurityManager(null);
    }
    // After exit the process is marked killed, the service stopped, alarms cleared, both accounts
    // disconnected, notifications gone and the activity finishing.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    assertEquals(KeepAliveService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
    assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    assertEquals(DcContext.DC_CONNECTIVITY_NOT_CONNECTED, alice.getConnectivity());
    assertEquals(DcContext.DC_CONNECTIVITY_NOT_CONNECTED, bob.getConnectivity());
    assertTrue(nm.getAllNotifications().isEmpty());
    assertTrue(list.isFinishing());
  }
}
