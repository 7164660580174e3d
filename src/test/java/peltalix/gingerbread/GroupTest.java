/*
 * Drives group and channel creation and the profile screen through Alice's UI, then checks the
 * outcome in her chat core context and, where a message must travel, in Bob's. chatNamed and
 * waitForMsg find Bob's side of a chat by name alone, since his chat ids differ from Alice's, and
 * waitForMsg polls until the text arrives. createScreen walks from the new-chat contact list into
 * the creation screen with one member added. The two creation tests differ only in the row they
 * pick there.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static peltalix.gingerbread.TestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Jobs 15 (groups and channels) and 16 (profile of a group or a contact). */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
  /**
   * Scans the chat list from its start and returns the id of the first chat whose name equals
   * name, or 0 when none does. With duplicate names, whichever chat the list shows first wins.
   */
  static int chatNamed(DcContext ctx, String name) {
    DcChatlist l = ctx.getChatlist(0, null, 0);
    for (int i = 0; i < l.getCnt(); i++) if (name.equals(l.getChat(i).getName())) return l.getChatId(i);
    return 0;
  }

  /**
   * The chat is looked up anew on each poll because on the receiving side it may not exist yet
   * when the wait starts.
   */
  static int waitForMsg(final DcContext ctx, final String chat, final String text) {
    waitFor(text + " in " + chat, new Callable<Boolean>() {
      public Boolean call() {
        for (int id : ctx.getChatMsgs(chatNamed(ctx, chat), 0, 0)) if (text.equals(ctx.getMsg(id).getText())) return true;
        return false;
      }
    });
    // The id is looked up once more after the wait, so the caller gets the chat, found by name,
    // that now holds the message.
    return chatNamed(ctx, chat);
  }

  /**
   * row is the position in the new-chat contact list: 0 leads to a group and 1 to a channel in the
   * tests below. The member dialog's first entry is then picked and confirmed; the callers create
   * only Bob as a contact beforehand.
   */
  private GroupCreateActivity createScreen(int row) {
    NewConversationActivity nc = start(NewConversationActivity.class, null);
    shadowOf((ListView) nc.findViewById(R.id.contact_list)).performItemClick(row);
    GroupCreateActivity gc = start(GroupCreateActivity.class, nextStarted(nc));
    gc.findViewById(R.id.add_member_button).performClick();
    shadowOf(dialog()).clickOnItem(0);
    confirm(DialogInterface.BUTTON_POSITIVE);
    return gc;
  }

  @Test
  public void newGroupWithAvatarAndMemberReachesTheMember() throws Exception {
    DcContext alice = alice();
    final DcContext bob = bob();
    alice.createContact("Bob", bob.getConfig("configured_addr"));
    GroupCreateActivity gc = createScreen(0);
    ((EditText) gc.findViewById(R.id.group_name_input)).setText("Team");
    // The avatar button starts a picker, and its result is fed back as the file URI of an 8 by 8
    // PNG.
    gc.findViewById(R.id.group_avatar).performClick();
    File avatar = png(new File(gc.getCacheDir(), "a.png"), 8, 8);
    shadowOf(gc).receiveResult(nextStarted(gc), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
    gc.findViewById(R.id.group_create_button).performClick();
    Intent open = nextStarted(gc);
    int chatId = open.getIntExtra("chat_id", 0);
    assertEquals("Team", alice.getChat(chatId).getName());
    assertNotNull(alice.getChat(chatId).getProfileImage());
    // Two members: Alice herself and Bob.
    assertEquals(2, alice.getChatContacts(chatId).length);

    ConversationActivity conv = start(ConversationActivity.class, open);
    ((EditText) conv.findViewById(R.id.compose_text)).setText("Hello team");
    conv.findViewById(R.id.send_button).performClick();
    // Bob's copy must be a multi-user chat with the same two members and an image, so the name,
    // the members and the avatar all travelled with the first message.
    int bobChat = waitForMsg(bob, "Team", "Hello team");
    assertTrue(bob.getChat(bobChat).isMultiUser());
    assertEquals(2, bob.getChatContacts(bobChat).length);
    assertNotNull(bob.getChat(bobChat).getProfileImage());
  }

  @Test
  public void channelNeedsANameAndReachesItsRecipientReadOnly() {
    DcContext alice = alice();
    final DcContext bob = bob();
    alice.createContact("Bob", bob.getConfig("configured_addr"));
    GroupCreateActivity gc = createScreen(1);
    // The first click has no name, so creation is refused with a hint toast and no screen is
    // started.
    gc.findViewById(R.id.group_create_button).performClick();
    assertEquals(gc.getString(R.string.chat_new_group_hint), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(gc).getNextStartedActivity());
    ((EditText) gc.findViewById(R.id.group_name_input)).setText("News");
    gc.findViewById(R.id.group_create_button).performClick();
    int chatId = nextStarted(gc).getIntExtra("chat_id", 0);
    // A named channel is an outgoing broadcast for Alice. It arrives for Bob as an incoming
    // broadcast that he cannot write to.
    assertTrue(alice.getChat(chatId).isOutBroadcast());
    send(alice, chatId, "Issue 1");
    DcChat channel = bob.getChat(waitForMsg(bob, "News", "Issue 1"));
    assertTrue(channel.isInBroadcast());
    assertFalse(channel.canSend());
  }

  @Test
  public void groupProfileRenamesShowsEncryptionInviteAndEditsMembers() {
    DcContext alice = alice();
    final DcContext bob = bob();
    int bobId = alice.createContact("Bob", bob.getConfig("configured_addr"));
    final int chatId = alice.createGroupChat("Team");
    alice.addContactToChat(chatId, bobId);
    send(alice, chatId, "hi");
    // Waiting for Bob to receive "hi" makes the group exist on his side before the rename, which
    // he must then see as "Team 2".
    waitForMsg(bob, "Team", "hi");
    alice.createContact("Carol", "carol@relay.example");
    ConversationActivity conv = openChat(alice, chatId);
    shadowOf(conv).clickMenuItem(1);
    ProfileActivity p = start(ProfileActivity.class, nextStarted(conv));
    TextView title = p.findViewById(R.id.profile_title), sub = p.findViewById(R.id.profile_subtitle);
    assertEquals("Team", title.getText().toString());
    // The subtitle is expected to mention the member count: 2 here, 3 after Carol joins and 2
    // again after she is removed.
    assertTrue(sub.getText().toString().contains("2"));

    p.findViewById(R.id.profile_edit_name_btn).performClick();
    typeInDialog("Team 2");
    assertEquals("Team 2", title.getText().toString());
    waitFor("bob sees the new name", new Callable<Boolean>() {
      public Boolean call() { return chatNamed(bob, "Team 2") != 0; }
    });

    p.findViewById(R.id.profile_encr_info_btn).performClick();
    // The group's encryption info is expected to begin with Bob's entry.
    assertTrue(dialogMessage().startsWith("Bob:\n"));

    p.findViewById(R.id.profile_qr_btn).performClick();
    Intent qr = nextStarted(p);
    assertEquals(QrActivity.class.getName(), qr.getComponent().getClassName());
    assertEquals(chatId, qr.getIntExtra(QrActivity.EXTRA_CHAT_ID, 0));

    p.findViewById(R.id.profile_add_member_btn).performClick();
    // The first entry of the add-member dialog is expected to be Carol, the one created contact
    // not yet in the group, which raises the count to 3.
    shadowOf(dialog()).clickOnItem(0);
    idle();
    assertEquals(3, alice.getChatContacts(chatId).length);
    assertTrue(sub.getText().toString().contains("3"));

    ListView list = p.findViewById(R.id.profile_list);
    int carol = alice.lookupContactIdByAddr("carol@relay.example");
    // Long-presses each row directly through the listener, passing the row's contact id as the id.
    // The self row, contact id 1, must not be handled. Only Carol's press is confirmed, which
    // removes her.
    for (int pos = 0; pos < list.getCount(); pos++) {
      int id = (Integer) list.getAdapter().getItem(pos);
      boolean taken = list.getOnItemLongClickListener().onItemLongClick(list, null, pos, id);
      if (id == 1) assertFalse("self is not removed here", taken);
      if (id == carol) confirm(DialogInterface.BUTTON_POSITIVE);
    }
    assertEquals(2, alice.getChatContacts(chatId).length);
    assertTrue(sub.getText().toString().contains("2"));
  }

  @Test
  public void contactProfileRenamesAndHasNoMemberActions() {
    DcContext alice = alice();
    int bobId = alice.createContact(null, "bob@relay.example"), chatId = alice.createChatByContactId(bobId);
    // A one-to-one chat opens the same profile screen, here with the contact's address as subtitle
    // and the add-member and QR buttons hidden.
    ProfileActivity p = start(ProfileActivity.class, new Intent(app(), ProfileActivity.class).putExtra("extra_chat_id", chatId));
    assertEquals("bob@relay.example", ((TextView) p.findViewById(R.id.profile_subtitle)).getText().toString());
    assertEquals(View.GONE, p.findViewById(R.id.profile_add_member_btn).getVisibility());
    assertEquals(View.GONE, p.findViewById(R.id.profile_qr_btn).getVisibility());
    p.findViewById(R.id.profile_edit_name_btn).performClick();
    // Renaming the contact also changes the chat name, since a one-to-one chat shows its contact's
    // name.
    typeInDialog("Bobby");
    assertEquals("Bobby", ((TextView) p.findViewById(R.id.profile_title)).getText().toString());
    assertEquals("Bobby", alice.getChat(chatId).getName());
    p.findViewById(R.id.profile_encr_info_btn).performClick();
    assertEquals(alice.getContactEncrInfo(bobId), dialogMessage());
  }
}
