/*
 * Drives the conversation screen of the chat app under Robolectric and checks each action against
 * the chat core's own state. Per-message actions are reached through a long-press menu on a row
 * found with pos, whose index in the chat's message id list is used as the list row. Chat actions
 * are reached by menu item index, so these tests depend on the order of that menu. The first test
 * also searches inside the chat. The last test archives and then deletes a one-to-one chat, and
 * ends by leaving a group.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.*;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import peltalix.gingerbread.calls.CallManager;
import peltalix.gingerbread.util.Util;

/** Jobs 13 (message actions, search in a chat) and 14 (chat actions of the conversation menu). */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest {
  static int pos(DcContext ctx, int chatId, int msgId) {
    int[] ids = ctx.getChatMsgs(chatId, 0, 0);
    for (int i = 0; i < ids.length; i++) if (ids[i] == msgId) return i;
    return -1;
  }

  @Test
  public void messageActionsAndSearch() {
    DcContext alice = TestSupport.alice();
    int bobChat = TestSupport.chatWith(alice, TestSupport.bob());
    TestSupport.send(alice, bobChat, "first words");
    int msgId = TestSupport.send(alice, bobChat, "hello there");
    int team = alice.createGroupChat("Team");
    alice.setChatVisibility(team, DcChat.DC_CHAT_VISIBILITY_ARCHIVED);
    TestSupport.waitFor("delivered", () -> alice.getMsg(msgId).getState() == DcMsg.DC_STATE_OUT_DELIVERED);
    ConversationActivity conv = TestSupport.openChat(alice, bobChat);
    ListView lv = (ListView) conv.findViewById(R.id.message_list);
    int p = pos(alice, bobChat, msgId);

    TestSupport.menu(lv, p, R.string.global_menu_edit_copy_desktop);
    assertEquals("hello there", Util.readTextFromClipboard(conv));
    assertEquals(conv.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

    // Saving puts a copy into the chat with contact id 1, the self contact, and that chat's last
    // message must carry the same text.
    TestSupport.menu(lv, p, R.string.save);
    assertEquals("hello there", alice.getMsg(TestSupport.lastMsg(alice, alice.getChatIdByContactId(1))).getText());

    TestSupport.menu(lv, p, R.string.info);
    assertEquals(alice.getMsgInfo(msgId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    // Forwarding opens the chat list as a picker titled for forwarding. The archived group is
    // picked two screens deep, and the confirmation then opens that group.
    TestSupport.menu(lv, p, R.string.forward);
    ConversationListActivity picker = TestSupport.start(ConversationListActivity.class, TestSupport.nextStarted(conv));
    assertEquals(conv.getString(R.string.forward_to), picker.getTitle().toString());
    ListView plv = (ListView) picker.findViewById(R.id.chat_list);
    ChatListTest.click(plv, ChatListTest.row(plv, conv.getString(R.string.chat_archived_chats_title)));
    ConversationListActivity archive = TestSupport.start(ConversationListActivity.class, TestSupport.nextStarted(picker));
    ListView alv = (ListView) archive.findViewById(R.id.chat_list);
    ChatListTest.click(alv, ChatListTest.row(alv, "Team"));
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(team, TestSupport.nextStarted(archive).getIntExtra("chat_id", 0));
    DcMsg fwd = alice.getMsg(TestSupport.lastMsg(alice, team));
    assertTrue(fwd.isForwarded());
    assertEquals("hello there", fwd.getText());

    // Menu item 2 is expected to open the search bar. The query "words" matches only "first
    // words", which leaves one row.
    shadowOf(conv).clickMenuItem(2);
    ((EditText) conv.findViewById(R.id.conversation_search_input)).setText("words");
    TestSupport.idle();
    assertEquals(1, lv.getAdapter().getCount());
    // Search is closed before the delete so that p again points at "hello there" in the full,
    // unfiltered list.
    conv.findViewById(R.id.conversation_search_close).performClick();

    TestSupport.menu(lv, p, R.string.delete);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    // After the deletion only "first words" remains, both in the core and in the adapter.
    assertEquals(-1, pos(alice, bobChat, msgId));
    assertEquals(1, lv.getAdapter().getCount());
  }

  @Test
  public void failedMessageIsSentAgain() {
    DcContext alice = TestSupport.alice();
    int chat = alice.createChatByContactId(alice.createContact(null, "carol@relay.example"));
    int msgId = TestSupport.send(alice, chat, "are you there");
    TestSupport.waitFor("failed", () -> alice.getMsg(msgId).getState() == DcMsg.DC_STATE_OUT_FAILED);
    // A second account is configured for Carol so that the resend can be delivered. Alice's
    // account is then selected again, so the opened chat and its menu act on her context.
    TestSupport.configure(TestSupport.accounts().getAccount(TestSupport.accounts().addAccount()), "carol@relay.example", "Carol");
    TestSupport.accounts().selectAccount(alice.getAccountId());
    ConversationActivity conv = TestSupport.openChat(alice, chat);
    TestSupport.menu((ListView) conv.findViewById(R.id.message_list), pos(alice, chat, msgId), R.string.resend);
    TestSupport.waitFor("delivered", () -> alice.getMsg(msgId).getState() == DcMsg.DC_STATE_OUT_DELIVERED);
  }

  @Test
  public void chatMenuActions() {
    DcContext alice = TestSupport.alice();
    int bobChat = TestSupport.chatWith(alice, TestSupport.bob());
    TestSupport.send(alice, bobChat, "one");
    ConversationActivity conv = TestSupport.openChat(alice, bobChat);

    // Menu index 3 opens the disappearing-messages choice, and its second item sets a timer of 300
    // seconds.
    shadowOf(conv).clickMenuItem(3);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals(300, alice.getChatEphemeralTimer(bobChat));

    // Index 4 toggles mute. The first click mutes the chat and adds the muted label to the end of
    // the title; the second click unmutes it.
    shadowOf(conv).clickMenuItem(4);
    assertTrue(alice.getChat(bobChat).isMuted());
    assertTrue(conv.getTitle().toString().endsWith("[" + conv.getString(R.string.muted) + "]"));
    shadowOf(conv).clickMenuItem(4);
    assertFalse(alice.getChat(bobChat).isMuted());

    shadowOf(conv).clickMenuItem(1);
    assertEquals(bobChat, TestSupport.nextStarted(conv).getIntExtra(ProfileActivity.EXTRA_CHAT_ID, 0));

    // Index 9 starts the call screen. The call is then ended and the main looper advanced two
    // seconds, so delayed call work has run before the next step.
    shadowOf(conv).clickMenuItem(9);
    assertEquals(CallActivity.class.getName(), TestSupport.nextStarted(conv).getComponent().getClassName());
    CallManager.getInstance(conv).endCall();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

    // Index 6 with confirmation clears the chat's messages but keeps the chat. Index 5 then
    // archives that chat, which finishes the screen.
    shadowOf(conv).clickMenuItem(6);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, alice.getChatMsgs(bobChat, 0, 0).length);

    shadowOf(conv).clickMenuItem(5);
    assertEquals(DcChat.DC_CHAT_VISIBILITY_ARCHIVED, alice.getChat(bobChat).getVisibility());
    assertTrue(conv.isFinishing());

    // The chat is reopened because archiving finished the previous screen. Index 8 deletes the
    // chat, after which getChat reports id 0.
    conv = TestSupport.openChat(alice, bobChat);
    shadowOf(conv).clickMenuItem(8);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, alice.getChat(bobChat).getId());
    assertTrue(conv.isFinishing());

    // A fresh group holding Bob and one message. Leaving it via index 7 turns off sending and
    // shows the bar with the not-in-group text.
    int group = alice.createGroupChat("Team");
    alice.addContactToChat(group, alice.lookupContactIdByAddr(ChatListTest.BOB));
    TestSupport.send(alice, group, "hi team");
    conv = TestSupport.openChat(alice, group);
    shadowOf(conv).clickMenuItem(7);
    TestSupport.confirm(DialogInterface.BUTTON_POSITIVE);
    assertFalse(alice.getChat(group).canSend());
    TextView cantSend = (TextView) conv.findViewById(R.id.cant_send_bar);
    assertEquals(conv.getString(R.string.group_self_not_in_group), cantSend.getText().toString());
    assertTrue(cantSend.isShown());
  }
}
