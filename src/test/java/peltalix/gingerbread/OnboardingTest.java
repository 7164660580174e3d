/*
 * Walks the account setup screens (welcome, instant onboarding, manual relay login, settings and
 * shared links) and afterwards checks the configured account in the core. configuresToChatList is
 * the shared ending: it clicks the confirm button, polls until the next screen starts because
 * configuration runs in the background, and requires that screen to be the chat list. Refusals are
 * checked through the error on the name field, through toasts, or through the failure dialog's
 * message.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import peltalix.gingerbread.connect.DcHelper;

/** Jobs 2, 3, 4: instant account, manual login (and editing it from settings), account codes. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
  private static void text(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

  /** Clicks `button`, waits for the chat list to open, and returns the now configured account. */
  private static DcContext configuresToChatList(final Activity a, int button) {
    a.findViewById(button).performClick();
    // Polls with peek so the started intent is not consumed; nextStarted then takes it. The setup
    // screen must be finishing and its context configured.
    TestSupport.waitFor("chat list", new Callable<Boolean>() {
      public Boolean call() { return shadowOf(a).peekNextStartedActivity() != null; }
    });
    assertEquals(ConversationListActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
    assertTrue(a.isFinishing());
    DcContext ctx = DcHelper.getContext(a);
    assertTrue(ctx.isConfigured());
    return ctx;
  }

  private static DcContext createWithName(Activity onboarding, String name) {
    text(onboarding, R.id.name_edit, name);
    return configuresToChatList(onboarding, R.id.accept_create_button);
  }

  @Test
  public void instantAccountOnAnotherServer() {
    WelcomeActivity welcome = TestSupport.start(WelcomeActivity.class, null);
    welcome.findViewById(R.id.signup_button).performClick();
    InstantOnboardingActivity onb = TestSupport.startNext(welcome, InstantOnboardingActivity.class);
    // The first item of the other-options dialog asks for a server. The typed "other.example"
    // becomes the provider label and the domain of the new address.
    onb.findViewById(R.id.other_options_button).performClick();
    shadowOf(TestSupport.dialog()).clickOnItem(0);
    TestSupport.typeInDialog("other.example");
    assertEquals("other.example", ((TextView) onb.findViewById(R.id.provider_label)).getText().toString());
    DcContext ctx = createWithName(onb, "Ann");
    assertTrue(ctx.getConfig("configured_addr"), ctx.getConfig("configured_addr").endsWith("@other.example"));
    assertEquals("Ann", ctx.getConfig("displayname"));
  }

  @Test
  public void instantAccountRefusesEmptyNameServerOrBadCode() {
    InstantOnboardingActivity onb = TestSupport.start(InstantOnboardingActivity.class, null);
    // A name of a single space counts as empty and puts an error on the name field.
    text(onb, R.id.name_edit, " ");
    onb.findViewById(R.id.accept_create_button).performClick();
    assertEquals(onb.getString(R.string.pref_your_name), String.valueOf(((EditText) onb.findViewById(R.id.name_edit)).getError()));
    onb.findViewById(R.id.other_options_button).performClick();
    shadowOf(TestSupport.dialog()).clickOnItem(0);
    // An empty server is refused with a toast, and the label keeps the default server.
    TestSupport.typeInDialog("");
    assertEquals(onb.getString(R.string.enter_server_address), ShadowToast.getTextOfLatestToast());
    assertEquals(InstantOnboardingActivity.DEFAULT_SERVER, ((TextView) onb.findViewById(R.id.provider_label)).getText().toString());

    // A "dcaccount:" code with nothing after it fails configuration with a "Bad account code"
    // dialog and leaves the account unconfigured.
    onb = TestSupport.start(InstantOnboardingActivity.class, new Intent().putExtra(InstantOnboardingActivity.EXTRA_QR_CODE, "dcaccount:"));
    text(onb, R.id.name_edit, "Ann");
    onb.findViewById(R.id.accept_create_button).performClick();
    final String failed = onb.getString(R.string.configuration_failed_with_error, "Bad account code");
    TestSupport.waitFor("error dialog", new Callable<Boolean>() {
      public Boolean call() { return String.valueOf(shadowOf(TestSupport.dialog()).getMessage()).startsWith(failed); }
    });
    assertFalse(DcHelper.getContext(onb).isConfigured());
  }

  @Test
  public void manualLoginFromWelcome() {
    WelcomeActivity welcome = TestSupport.start(WelcomeActivity.class, null);
    welcome.findViewById(R.id.login_button).performClick();
    // The first item of the login dialog opens the manual relay screen.
    shadowOf(TestSupport.dialog()).clickOnItem(0);
    EditRelayActivity relay = TestSupport.startNext(welcome, EditRelayActivity.class);
    text(relay, R.id.email_text, "dora@relay.example");
    text(relay, R.id.password_text, "pw1");
    assertEquals("dora@relay.example", configuresToChatList(relay, R.id.login_ok_button).getConfig("configured_addr"));
  }

  @Test
  public void manualLoginRefusesBadAddressAndWrongPassword() {
    EditRelayActivity relay = TestSupport.start(EditRelayActivity.class, null);
    // "nope" is not an address and is refused with a toast before any configuration starts.
    text(relay, R.id.email_text, "nope");
    relay.findViewById(R.id.login_ok_button).performClick();
    assertEquals(relay.getString(R.string.login_error_mail), ShadowToast.getTextOfLatestToast());

    // Alice is set up and a further account added. Logging in with her address and a wrong
    // password must then fail with a dialog mentioning the wrong password, and no screen may
    // start.
    TestSupport.alice();
    TestSupport.accounts().addAccount();
    final EditRelayActivity again = TestSupport.start(EditRelayActivity.class, null);
    text(again, R.id.email_text, "alice@relay.example");
    text(again, R.id.password_text, "wrong");
    again.findViewById(R.id.login_ok_button).performClick();
    final String failed = again.getString(R.string.configuration_failed_with_error, "");
    TestSupport.waitFor("error dialog", new Callable<Boolean>() {
      public Boolean call() {
        CharSequence m = shadowOf(TestSupport.dialog()).getMessage();
        return m != null && m.toString().startsWith(failed) && m.toString().contains("wrong password");
      }
    });
    assertFalse(DcHelper.getContext(again).isConfigured());
    assertEquals(null, shadowOf(again).getNextStartedActivity());
  }

  @Test
  public void settingsTransportsRowEditsTheAccount() {
    TestSupport.alice();
    ApplicationPreferencesActivity settings = TestSupport.start(ApplicationPreferencesActivity.class, null);
    // Row 3 of the settings list is expected to be the transports entry. It opens the relay screen
    // with that title, filled with Alice's address, and changing the address reconfigures the
    // account.
    shadowOf(TestSupport.contentList(settings)).performItemClick(3);
    EditRelayActivity relay = TestSupport.startNext(settings, EditRelayActivity.class);
    assertEquals(relay.getString(R.string.transports), String.valueOf(relay.getTitle()));
    assertEquals("alice@relay.example", ((EditText) relay.findViewById(R.id.email_text)).getText().toString());
    text(relay, R.id.email_text, "alice2@relay.example");
    assertEquals("alice2@relay.example", configuresToChatList(relay, R.id.login_ok_button).getConfig("configured_addr"));
  }

  @Test
  public void accountCodesScannedTypedOrOpenedAsLink() {
    WelcomeActivity welcome = TestSupport.start(WelcomeActivity.class, null);
    welcome.findViewById(R.id.login_button).performClick();
    // The second item of the login dialog starts the QR scanner. A "dcaccount:" result naming a
    // server gives an address on that server.
    shadowOf(TestSupport.dialog()).clickOnItem(1);
    Intent scan = TestSupport.nextStarted(welcome);
    assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
    shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "dcaccount:scan.example"));
    DcContext ctx = createWithName(TestSupport.startNext(welcome, InstantOnboardingActivity.class), "Eve");
    assertTrue(ctx.getConfig("configured_addr").endsWith("@scan.example"));

    TestSupport.accounts().addAccount();
    welcome = TestSupport.start(WelcomeActivity.class, null);
    welcome.findViewById(R.id.login_button).performClick();
    shadowOf(TestSupport.dialog()).clickOnItem(1);
    // After a cancelled scan the code is typed into a dialog instead. A "dclogin:" code carries
    // both address and password, so the account gets exactly that address.
    shadowOf(welcome).receiveResult(TestSupport.nextStarted(welcome), Activity.RESULT_CANCELED, null);
    TestSupport.typeInDialog("dclogin:fay@relay.example?p=pw2");
    ctx = createWithName(TestSupport.startNext(welcome, InstantOnboardingActivity.class), "Fay");
    assertEquals("fay@relay.example", ctx.getConfig("configured_addr"));

    // A "dclogin:" link opened as a view intent on the share screen leads to the same onboarding;
    // here the stored password is checked too.
    TestSupport.accounts().addAccount();
    ShareActivity share = TestSupport.start(ShareActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("dclogin:gus@relay.example?p=pw3")));
    ctx = createWithName(TestSupport.startNext(share, InstantOnboardingActivity.class), "Gus");
    assertEquals("gus@relay.example", ctx.getConfig("configured_addr"));
    assertEquals("pw3", ctx.getConfig("configured_mail_pw"));
  }
}
