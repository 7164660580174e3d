/*
 * Drives the chat list and new-chat screens against real core accounts and checks the effect both
 * in the views and through DcContext. row finds a chat's position by rendering each adapter row
 * and reading its name, and click taps that position and idles the main looper. Activities started
 * by a screen are only recorded, so the tests take each intent with TestSupport.nextStarted and
 * start the target by hand with TestSupport.start. Pinning, muting, archiving and deleting go
 * through each row's context menu via TestSupport.menu, which is followed by TestSupport.confirm
 * where a dialog appears.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 (chat list: open, search, empty state, archive, context menu) and 8 (new chat). */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
  static final String BOB = "bob@relay.example";

  /**
   * Idles first so the adapter reflects pending updates, then builds every row with getView and
   * compares its chat_name text. Returns the first match, or -1 when no row matches.
   */
  static int row(ListView lv, String name) {
    TestSupport.idle();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View v = lv.getAdapter().getView(i, null, lv);
      if (name.equals(((TextView) v.findViewById(R.id.chat_name)).getText().toString())) return i;
    }
    return -1;
  }

  static void click(ListView lv, int pos) {
    // A -1 from row fails here with the position in the message, rather than clicking nothing.
    assertTrue("row " + pos, pos >= 0);
    lv.performItemClick(null, pos, pos);
    TestSupport.idle();
  }

  @Test
  public void openSearchArchiveAndContextMenu() {
    DcContext alice = TestSupport.alice();
    int bobChat = TestSupport.chatWith(alice, TestSupport.bob());
    int msgId = TestSupport.send(alice, bobChat, "ripe banana");
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    ListView lv = (ListView) list.findViewById(R.id.chat_list);

    click(lv, row(lv, BOB));
    Intent open = TestSupport.nextStarted(list);
    assertEquals(bobChat, open.getIntExtra("chat_id", 0));

    TestSupport.menu(lv, row(lv, BOB), R.string.pin_chat);
    // Pinning moves Bob's chat to row 0, which is why the following menu calls use position 0.
    assertEquals(0, row(lv, BOB));
    TestSupport.menu(lv, 0, R.string.menu_mute);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // Mute option 0 leaves more than 3500 seconds remaining; option 4, below, makes the core
    // report -1.
    assertTrue(alice.getChat(bobChat).getRemainingMuteDuration() > 3500);
    TestSupport.menu(lv, 0, R.string.menu_unmute);
    assertFalse(alice.getChat(bobChat).isMuted());
    TestSupport.menu(lv, 0, R.string.menu_mute);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
    assertEquals(-1, alice.getChat(bobChat).getRemainingMuteDuration());

    String device = list.getString(R.string.device_talk);
    int deviceChat = alice.getChatlist(0, device, 0).getChatId(0);
    // The device chat starts with one fresh message, and marking it read brings the count to 0.
    assertEquals(1, alice.getFreshMsgCount(deviceChat));
    TestSupport.menu(lv, row(lv, device), R.string.mark_as_read_short);
    assertEquals(0, alice.getFreshMsgCount(deviceChat));

    TestSupport.menu(lv, row(lv, BOB), R.string.profile);
    assertEquals(bobChat, TestSupport.nextStarted(list).getIntExtra(ProfileActivity.EXTRA_CHAT_ID, 0));

    // Menu item 2 opens the search field. Searching "banana" puts the message hit at row 0, and
    // its intent carries both the chat id and scroll_to_msg_id.
    shadowOf(list).clickMenuItem(2);
    EditText search = (EditText) list.findViewById(R.id.search_input);
    search.setText("banana");
    click(lv, 0);
    Intent hit = TestSupport.nextStarted(list);
    assertEquals(bobChat, hit.getIntExtra("chat_id", 0));
    assertEquals(msgId, hit.getIntExtra("scroll_to_msg_id", 0));
    // Touch mode is set before the 40 extra messages. Opened from the search hit, the chat shows
    // its top, while opened normally it ends at last visible position 40.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    for (int i = 0; i < 40; i++) TestSupport.send(alice, bobChat, "more " + i);
    ListView ml = (ListView) TestSupport.start(ConversationActivity.class, hit).findViewById(R.id.message_list);
    ConversationActivity conv = TestSupport.start(ConversationActivity.class, open);
    assertTrue(conv.getTitle().toString().startsWith(BOB));
    assertEquals(0, ml.getFirstVisiblePosition());
    assertEquals(40, ((ListView) conv.findViewById(R.id.message_list)).getLastVisiblePosition());
    // A query with no hits shows the no-result text naming the query.
    search.setText("cherry");
    TestSupport.idle();
    TextView empty = (TextView) list.findViewById(R.id.empty_list_text);
    assertEquals(list.getString(R.string.search_no_result_for_x, "cherry"), empty.getText().toString());
    assertTrue(empty.isShown());
    list.findViewById(R.id.search_close_btn).performClick();
    TestSupport.idle();

    // An archived chat leaves the main list; the archive row opens a second list titled as the
    // archive, with Bob at row 0.
    TestSupport.menu(lv, row(lv, BOB), R.string.menu_archive_chat);
    assertEquals(-1, row(lv, BOB));
    click(lv, row(lv, list.getString(R.string.chat_archived_chats_title)));
    ConversationListActivity archive = TestSupport.start(ConversationListActivity.class, TestSupport.nextStarted(list));
    assertEquals(list.getString(R.string.chat_archived_chats_title), archive.getTitle().toString());
    ListView alv = (ListView) archive.findViewById(R.id.chat_list);
    assertEquals(0, row(alv, BOB));

    // Cancelling the delete keeps the chat, so its id stays the same. Confirming removes it, after
    // which getChat reports id 0 and the archive shows its empty text.
    TestSupport.menu(alv, 0, R.string.delete);
    TestSupport.confirm(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(bobChat, alice.getChat(bobChat).getId());
    TestSupport.menu(alv, 0, R.string.delete);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, alice.getChat(bobChat).getId());
    assertEquals(list.getString(R.string.chat_no_chats_yet_title),
        ((TextView) archive.findViewById(R.id.empty_list_text)).getText().toString());
  }

  @Test
  public void newChatMakesContactAndOpensChats() {
    TestSupport.alice();
    TestSupport.bob();
    NewConversationActivity nc = TestSupport.start(NewConversationActivity.class, null);
    ListView lv = (ListView) nc.findViewById(R.id.contact_list);
    ((EditText) nc.findViewById(R.id.contact_search_input)).setText(BOB);
    assertEquals(1, lv.getAdapter().getCount());
    click(lv, row(lv, nc.getString(R.string.menu_new_classic_contact)));
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(nc.getString(R.string.ask_start_chat_with, BOB), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    Intent chat = TestSupport.nextStarted(nc);
    assertEquals(BOB, TestSupport.start(ConversationActivity.class, chat).getTitle().toString());

    nc = TestSupport.start(NewConversationActivity.class, null);
    lv = (ListView) nc.findViewById(R.id.contact_list);
    ((EditText) nc.findViewById(R.id.contact_search_input)).setText("bob");
    click(lv, row(lv, BOB));
    assertEquals(chat.getIntExtra("chat_id", 0), TestSupport.nextStarted(nc).getIntExtra("chat_id", 0));

    nc = TestSupport.start(NewConversationActivity.class, null);
    lv = (ListView) nc.findViewById(R.id.contact_list);
    // Choosing the own name and confirming opens the saved-messages chat.
    click(lv, row(lv, "Alice"));
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    ConversationActivity saved = TestSupport.start(ConversationActivity.class, TestSupport.nextStarted(nc));
    assertEquals(nc.getString(R.string.saved_messages), saved.getTitle().toString());
  }

  @Test
  public void newContactWithInvalidAddressIsRefused() {
    DcContext alice = TestSupport.alice();
    NewConversationActivity nc = TestSupport.start(NewConversationActivity.class, null);
    ((EditText) nc.findViewById(R.id.contact_search_input)).setText("bob at relay");
    click((ListView) nc.findViewById(R.id.contact_list), 0);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(nc.getString(R.string.login_error_mail), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(nc).getNextStartedActivity());
    assertEquals(1, alice.getContacts(2, null).length);
  }
}
