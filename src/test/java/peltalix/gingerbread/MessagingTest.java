/*
 * Exercises two accounts exchanging text through the conversation screen. It covers the send path
 * and its status icons, the contact-request bar on the receiving side, quoting by swipe, editing
 * by double tap, and the draft kept when the screen goes away. type, tick and touch act on the
 * screen, while chatFrom and notification read the core and the notification manager for the
 * receiving account. The tests wait throughout because delivery happens on background threads.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 9 and 10: text between two accounts (contact request, notification, ticks); reply, edit and draft. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  /**
   * Sets the compose text and clicks send only when send is true. With false the text stays
   * unsent, which the draft step relies on.
   */
  static void type(ConversationActivity conv, String text, boolean send) {
    ((EditText) conv.findViewById(R.id.compose_text)).setText(text);
    if (send) conv.findViewById(R.id.send_button).performClick();
  }

  /**
   * Maps a short name to its address at relay.example and returns the chat with that contact, or 0
   * when there is none yet; several waits poll for a non-zero result.
   */
  static int chatFrom(DcContext ctx, String name) {
    return ctx.getChatIdByContactId(ctx.lookupContactIdByAddr(name + "@relay.example"));
  }

  /**
   * Notifications are looked up by the tag "msg_" plus the account id and by the chat id as id, so
   * this returns the one for that chat, or null when there is none.
   */
  static Notification notification(DcContext ctx, int chatId) {
    return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("msg_" + ctx.getAccountId(), chatId);
  }

  /**
   * Returns the resource id that the status icon's drawable was created from, which the tests
   * compare with the pending, single-check and read icons.
   */
  static int tick(ConversationActivity conv, int msgId) {
    return shadowOf(((ImageView) TestSupport.msgRow(conv, msgId).findViewById(R.id.msg_status_icon)).getDrawable()).getCreatedFromResId();
  }

  /** Taps the laid-out row of the message `taps` times, each touch going up dx to the side. */
  static void touch(ConversationActivity conv, int msgId, int dx, int taps) {
    // Advancing the looper by 100 ms lets the list lay out its rows before their positions are
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    ListView list = conv.findViewById(R.id.message_list);
    View child = null;
    // Only the visible children are searched by item id, so the message must be on screen. The
    // touch point is the vertical middle of its row at x 250.
    for (int i = 0; i < list.getChildCount(); i++) if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == msgId) child = list.getChildAt(i);
    float y = child.getTop() + child.getHeight() / 2f;
    for (int i = 0; i < taps; i++) {
      // Each tap is a down event followed, 10 ms later, by an up event shifted by dx. A dx of -150
      // drags 150 pixels left and counts as a swipe that quotes; dx 0 with two taps is a double
      // tap that starts editing.
      list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
      list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 250 + dx, y, 0));
    }
    TestSupport.idle();
  }

  @Test
  public void textArrivesAsContactRequestWithNotificationAndTicksGoPendingDeliveredRead() {
    final DcContext a = TestSupport.alice(), b = TestSupport.bob();
    int chat = TestSupport.chatWith(a, b);
    ConversationActivity conv = TestSupport.openChat(a, chat);
    final int msg;
    // Sending inside this block lets the test see the pending state and its icon before delivery
    // can move them on.
    synchronized (a) { // holds the sender thread back
      type(conv, "Hi Bob", true);
      msg = TestSupport.lastMsg(a, chat);
      assertEquals(DcMsg.DC_STATE_OUT_PENDING, a.getMsg(msg).getState());
      assertEquals(R.drawable.ic_msg_pending, tick(conv, msg));
    }
    TestSupport.waitFor("delivered", () -> a.getMsg(msg).getState() == DcMsg.DC_STATE_OUT_DELIVERED);
    assertEquals(R.drawable.ic_check_single, tick(conv, msg));

    // Opening the notification's content intent must switch to Bob's account. It must also show
    // the request bar in place of the compose bar until the request is accepted.
    TestSupport.waitFor("notification", () -> notification(b, chatFrom(b, "alice")) != null);
    int chatB = chatFrom(b, "alice");
    Notification n = notification(b, chatB);
    assertEquals("Hi Bob", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    ConversationActivity request = TestSupport.start(ConversationActivity.class, shadowOf(n.contentIntent).getSavedIntent());
    assertEquals(b.getAccountId(), TestSupport.accounts().getSelectedAccount().getAccountId());
    assertEquals(View.VISIBLE, request.findViewById(R.id.contact_request_bar).getVisibility());
    assertEquals(View.GONE, request.findViewById(R.id.compose_bar).getVisibility());
    request.findViewById(R.id.btn_request_accept).performClick();
    assertEquals(View.VISIBLE, request.findViewById(R.id.compose_bar).getVisibility());
    assertEquals(false, b.getChat(chatB).isContactRequest());

    // Bob opening the chat marks the message read. The read receipt then moves Alice's message to
    // the receipt-received state, shown by the double read icon.
    TestSupport.openChat(b, chatB);
    TestSupport.waitFor("read receipt", () -> a.getMsg(msg).getState() == DcMsg.DC_STATE_OUT_MDN_RCVD);
    assertEquals(R.drawable.ic_check_read_double, tick(conv, msg));
  }

  @Test
  public void blockedRequestStaysSilentAndDeletedRequestComesBack() {
    final DcContext a = TestSupport.alice(), b = TestSupport.bob();
    // A third account, Carol, is configured to send the later requests.
    final DcContext c = TestSupport.configure(TestSupport.accounts().getAccount(TestSupport.accounts().addAccount()), "carol@relay.example", "Carol");
    final int chatA = TestSupport.chatWith(a, b);
    TestSupport.send(a, chatA, "Buy now");
    TestSupport.waitFor("request", () -> chatFrom(b, "alice") > 0);
    final int chatB = chatFrom(b, "alice");
    ConversationActivity request = TestSupport.openChat(b, chatB);
    // Blocking finishes the screen. Alice's next message must then neither add to Bob's blocked
    // chat nor post a notification.
    request.findViewById(R.id.btn_request_block).performClick();
    assertTrue(request.isFinishing());
    int before = b.getChatMsgs(chatB, 0, 0).length;
    TestSupport.send(a, chatA, "Buy more");
    TestSupport.waitFor("sent", () -> a.getMsg(TestSupport.lastMsg(a, chatA)).getState() == DcMsg.DC_STATE_OUT_DELIVERED);
    // Carol's later message is awaited as a sign that Bob has fetched new mail before the blocked
    // chat's count is compared with the earlier one.
    TestSupport.send(c, TestSupport.chatWith(c, b), "Hi");
    TestSupport.waitFor("carol's request", () -> chatFrom(b, "carol") > 0);
    assertEquals(before, b.getChatMsgs(chatB, 0, 0).length);
    assertEquals(null, notification(b, chatB));

    request = TestSupport.openChat(b, chatFrom(b, "carol"));
    // Deleting a request removes the chat, so chatFrom gives 0, and Carol's next message arrives
    // as a new contact request.
    request.findViewById(R.id.btn_request_delete).performClick();
    assertTrue(request.isFinishing());
    assertEquals(0, chatFrom(b, "carol"));
    TestSupport.send(c, TestSupport.chatWith(c, b), "Hi again");
    TestSupport.waitFor("new request", () -> chatFrom(b, "carol") > 0);
    assertTrue(b.getChat(chatFrom(b, "carol")).isContactRequest());
  }

  @Test
  public void swipeQuotesDoubleTapEditsAndUnsentTextStaysAsDraft() {
    final DcContext a = TestSupport.alice(), b = TestSupport.bob();
    int chat = TestSupport.chatWith(a, b);
    // The controller is kept so the screen can be paused, stopped and destroyed at the end, which
    // stores the unsent text as the chat's draft.
    ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, TestSupport.chatIntent(a, chat)).setup();
    ConversationActivity conv = controller.get();
    type(conv, "Hello", true);
    final int hello = TestSupport.lastMsg(a, chat);
    TestSupport.waitFor("bob has it", () -> chatFrom(b, "alice") > 0);
    final int bobHello = TestSupport.lastMsg(b, chatFrom(b, "alice"));

    touch(conv, hello, -150, 1);
    assertEquals(View.VISIBLE, conv.findViewById(R.id.quote_bar).getVisibility());
    assertTrue(((TextView) conv.findViewById(R.id.quote_bar_text)).getText().toString().contains("Hello"));
    type(conv, "Reply", true);
    int reply = TestSupport.lastMsg(a, chat);
    // The reply carries the quoted text, and on Bob's side the quote points at his own copy of
    // "Hello".
    assertEquals("Hello", a.getMsg(reply).getQuotedText());
    assertEquals(View.VISIBLE, TestSupport.msgRow(conv, reply).findViewById(R.id.msg_quote_block).getVisibility());
    TestSupport.waitFor("bob gets the quote", () -> TestSupport.lastMsg(b, chatFrom(b, "alice")) != bobHello);
    assertEquals(bobHello, b.getMsg(TestSupport.lastMsg(b, chatFrom(b, "alice"))).getQuotedMsg().getId());

    // The double tap loads "Hello" into the compose field. Sending then edits that message in
    // place, and it is marked as edited on both sides.
    touch(conv, hello, 0, 2);
    assertEquals("Hello", ((EditText) conv.findViewById(R.id.compose_text)).getText().toString());
    type(conv, "Hello, Bob", true);
    assertEquals("Hello, Bob", a.getMsg(hello).getText());
    assertTrue(((TextView) TestSupport.msgRow(conv, hello).findViewById(R.id.msg_footer)).getText().toString().contains(conv.getString(R.string.edited)));
    TestSupport.waitFor("bob sees the edit", () -> b.getMsg(bobHello).getText().equals("Hello, Bob") && b.getMsg(bobHello).isEdited());

    type(conv, "See you", false);
    controller.pause().stop().destroy();
    // The draft is checked in the core and again in the compose field of a newly opened screen.
    assertEquals("See you", a.getDraft(chat).getText());
    assertEquals("See you", ((EditText) TestSupport.openChat(a, chat).findViewById(R.id.compose_text)).getText().toString());
  }
}
