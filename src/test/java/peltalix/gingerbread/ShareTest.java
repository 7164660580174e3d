/*
 * Tests of what comes into the app from outside. An ACTION_SEND shows a chat picker whose chosen
 * chat gets the shared text or file waiting in its composer, even behind the archive link or a
 * search. An ACTION_VIEW of a mailto:, invite or account link goes on to a chat, to the QR screen
 * or to onboarding. clickChat finds a chat's row by asking the core for the chat list with the
 * same flags the screen uses, so the position matches only while both lists share the same order.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: sharing into the app (text and files into a picked chat, archive included), mailto: and invite/account links. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * A fresh folder for each test holds the shared PNG and is removed afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Clicks the chat's row, found at its place in the chat list of the given flags; returns the started intent. */
  private static Intent clickChat(android.app.Activity a, ListView list, int chatId, int flags) {
    // The chat must be in the list for these flags; the loop has no other way to stop.
    DcChatlist l = TestSupport.accounts().getSelectedAccount().getChatlist(flags, null, 0);
    int i = 0;
    while (l.getChatId(i) != chatId) i++;
    // The adapter builds the row view for position i, so the click handler gets a real row.
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    return TestSupport.nextStarted(a);
  }

  private static Intent send(String type) {
    // An explicit ACTION_SEND to ShareActivity with the given MIME type; callers add the text or
    // stream extra.
    return new Intent(Intent.ACTION_SEND, null, TestSupport.app(), ShareActivity.class).setType(type);
  }

  private static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), TestSupport.app(), ShareActivity.class);
  }

  @Test
  public void sharedTextAndFileWaitInThePickedChatsComposer() throws Exception {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    int bobChat = TestSupport.chatWith(alice, bob);
    int carolChat = alice.createChatByContactId(alice.createContact(null, "carol@relay.example"));
    // Archiving carol's chat hides it behind the archive link row, which the file share has to go
    // through.
    alice.setChatVisibility(carolChat, DcChat.DC_CHAT_VISIBILITY_ARCHIVED);

    ShareActivity s = TestSupport.start(ShareActivity.class, send("text/plain").putExtra(Intent.EXTRA_TEXT, "look"));
    ConversationActivity c = TestSupport.start(ConversationActivity.class, clickChat(s, TestSupport.contentList(s), bobChat, DcContext.DC_GCL_FOR_FORWARDING));
    assertEquals("look", ((EditText) c.findViewById(R.id.compose_text)).getText().toString());

    s = TestSupport.start(ShareActivity.class, send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestSupport.png(tmp.newFile("p.png"), 40, 30))));
    // Picking the archive link with a file pending opens the archived chat list, which must still
    // carry the file.
    Intent archive = clickChat(s, TestSupport.contentList(s), DcChat.DC_CHAT_ID_ARCHIVED_LINK, DcContext.DC_GCL_FOR_FORWARDING);
    ConversationListActivity l = TestSupport.start(ConversationListActivity.class, archive);
    c = TestSupport.start(ConversationActivity.class,
        clickChat(l, (ListView) l.findViewById(R.id.chat_list), carolChat, DcContext.DC_GCL_ARCHIVED_ONLY));
    assertEquals(carolChat, c.getIntent().getIntExtra("chat_id", 0));
    // The visible attachment bar shows that the shared image reached carol's chat.
    assertEquals(View.VISIBLE, c.findViewById(R.id.attachment_bar).getVisibility());

    // A share_text extra on the chat list must pass on through the archive link, and also through
    // a search result.
    l = TestSupport.start(ConversationListActivity.class, new Intent(TestSupport.app(), ConversationListActivity.class).putExtra("share_text", "look"));
    archive = clickChat(l, (ListView) l.findViewById(R.id.chat_list), DcChat.DC_CHAT_ID_ARCHIVED_LINK, 0);
    assertEquals("look", archive.getStringExtra("share_text"));
    TestSupport.send(alice, bobChat, "plums");
    // Menu item id 2 opens the search field; "plums" matches the message just sent to bob, and his
    // chat is the first result.
    shadowOf(l).clickMenuItem(2);
    ((EditText) l.findViewById(R.id.search_input)).setText("plums");
    shadowOf((ListView) l.findViewById(R.id.chat_list)).performItemClick(0);
    assertEquals("look", TestSupport.nextStarted(l).getStringExtra("share_text"));
  }

  @Test
  public void mailtoLinkOpensTheChatWithThatAddress() {
    DcContext alice = TestSupport.alice();
    // The address part of the mailto link opens a chat whose first member has that address; the
    // subject query is ignored here.
    Intent next = TestSupport.nextStarted(TestSupport.start(ShareActivity.class, view("mailto:dora@relay.example?subject=hi")));
    assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
    int[] contacts = alice.getChatContacts(next.getIntExtra("chat_id", 0));
    assertEquals("dora@relay.example", alice.getContact(contacts[0]).getAddr());
  }

  @Test
  public void inviteLinkGoesToQrScreenAndAccountLinkToOnboarding() {
    TestSupport.alice();
    // Bob's invite is opened while alice is the selected account, and it must be handed over
    // unchanged to the QR screen.
    String invite = TestSupport.bob().getSecurejoinQr(0);
    Intent next = TestSupport.nextStarted(TestSupport.start(ShareActivity.class, view(invite)));
    assertEquals(QrActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(invite, next.getStringExtra("extra_qr_code"));
    // A dcaccount: link goes to onboarding with the same string as its extra.
    next = TestSupport.nextStarted(TestSupport.start(ShareActivity.class, view("dcaccount:relay.example")));
    assertEquals(InstantOnboardingActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("dcaccount:relay.example", next.getStringExtra("extra_qr_code"));
  }
}
