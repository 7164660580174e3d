/*
 * Checks Bob's notifications as messages from Alice arrive. setUp makes Bob the active account and
 * counts incoming-message events. arrive then waits on that count until the app has handled each
 * message, and only after that does notified read the notification text.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.widget.ListView;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import peltalix.gingerbread.connect.AccountManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.Prefs;

/** Job 23: an incoming message notifies, except for the open or a muted chat or with notifications off; read clears it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  DcContext a, b;
  int chatA, chatB;
  /**
   * Counted from the observer added in setUp, which asks not to run on the main thread; the atomic
   * counter keeps the increments visible to the waiting test thread.
   */
  final AtomicInteger incoming = new AtomicInteger();

  @Before
  public void setUp() {
    a = TestSupport.alice();
    b = TestSupport.bob();
    AccountManager.getInstance().switchAccount(TestSupport.app(), b.getAccountId()); // its events reach screens and counter
    chatA = TestSupport.chatWith(a, b);
    chatB = TestSupport.chatWith(b, a);
    DcHelper.getEventCenter(TestSupport.app()).addObserver(DcContext.DC_EVENT_INCOMING_MSG, new DcEventCenter.DcEventDelegate() {
      public void handleEvent(DcEvent event) { incoming.incrementAndGet(); }
      public boolean runOnMain() { return false; }
    });
  }

  /** Alice sends; returns once Bob's app has handled the incoming message. */
  void arrive(String text) {
    int before = incoming.get();
    TestSupport.send(a, chatA, text);
    TestSupport.waitFor("incoming " + text, () -> incoming.get() > before);
  }

  String notified() {
    Notification n = MessagingTest.notification(b, chatB);
    // Returns null when Bob's chat with Alice has no notification.
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void incomingMessageNotifiesAndMarkReadClearsIt() {
    arrive("Lunch?");
    assertEquals("Lunch?", notified());
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    ListView rows = list.findViewById(R.id.chat_list);
    TestSupport.menu(rows, ChatListTest.row(rows, "Alice"), R.string.mark_as_read_short);
    assertNull(notified());
    assertEquals(0, b.getFreshMsgCount(chatB));
  }

  @Test
  public void noNotificationForMutedChatWithNotificationsOffOrForTheOpenChat() {
    arrive("one");
    // Muting the chat, and then turning notifications off, must leave the notification for "one"
    // unchanged, so neither later message posts one.
    b.setChatMuteDuration(chatB, -1);
    arrive("muted");
    b.setChatMuteDuration(chatB, 0);
    Prefs.setNotificationsEnabled(TestSupport.app(), false);
    arrive("off");
    assertEquals("one", notified());
    Prefs.setNotificationsEnabled(TestSupport.app(), true);
    // Opening the chat clears its notification, and a message arriving while the chat is open
    // posts none.
    TestSupport.openChat(b, chatB);
    assertNull(notified());
    arrive("open");
    assertNull(notified());
  }
}
