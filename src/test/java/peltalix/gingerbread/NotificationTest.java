package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
    MessagingTest.send(a, chatA, text);
    TestSupport.waitFor("incoming " + text, () -> incoming.get() > before);
  }

  String notified() {
    Notification n = MessagingTest.notification(b, chatB);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void incomingMessageNotifiesAndMarkReadClearsIt() {
    arrive("Lunch?");
    assertEquals("Lunch?", notified());
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ListView rows = list.findViewById(R.id.chat_list);
    int p = 0;
    while (!"Alice".equals(((TextView) rows.getChildAt(p).findViewById(R.id.chat_name)).getText().toString())) p++;
    rows.showContextMenuForChild(rows.getChildAt(p));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    int i = 0;
    while (!list.getString(R.string.mark_as_read_short).equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) i++;
    shadowOf(menu).clickOnItem(i);
    assertNull(notified());
    assertEquals(0, b.getFreshMsgCount(chatB));
  }

  @Test
  public void noNotificationForMutedChatWithNotificationsOffOrForTheOpenChat() {
    arrive("one");
    b.setChatMuteDuration(chatB, -1);
    arrive("muted");
    b.setChatMuteDuration(chatB, 0);
    Prefs.setNotificationsEnabled(TestSupport.app(), false);
    arrive("off");
    assertEquals("one", notified());
    Prefs.setNotificationsEnabled(TestSupport.app(), true);
    MessagingTest.open(b, chatB);
    assertNull(notified());
    arrive("open");
    assertNull(notified());
  }
}
