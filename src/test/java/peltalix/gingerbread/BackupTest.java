/*
 * Exercises backup export and import and the transfer of an account to a second device by driving
 * the app's real screens under Robolectric. Each test gives Alice a chat with Carol holding one
 * message, then either exports or offers the account. Next, welcomeLogin creates a fresh, empty
 * account and opens its login choices, and assertChatCameBack checks that the address and the
 * message were restored. The helpers keep no state of their own: they rely on TestSupport's app
 * and account manager and on Robolectric's record of the latest dialog and toast, so a dialog must
 * be read right after the click that opens it.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.Util;

/** Jobs 5 (backup export and import) and 6 (second device). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  /**
   * Sends one message to a newly created contact Carol and returns Alice's context;
   * assertChatCameBack later looks for exactly this text.
   */
  private static DcContext aliceWithChat() {
    DcContext alice = TestSupport.alice();
    TestSupport.send(alice, alice.createChatByContactId(alice.createContact("Carol", "carol@relay.example")), "kept in the backup");
    return alice;
  }

  /**
   * Opens settings, clicks list row `row`, presses the positive button of the dialog that click
   * shows, and idles the main looper. The confirmation dialog is returned so that a caller can
   * tell a later dialog apart from it, as the second-device test does.
   */
  private static AlertDialog settingsRow(int row) {
    ApplicationPreferencesActivity settings = TestSupport.start(ApplicationPreferencesActivity.class, null);
    TestSupport.contentList(settings).performItemClick(null, row, row);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    return confirm;
  }

  /** A new, selected, unconfigured account on its welcome screen, with "log in" tapped. */
  private static WelcomeActivity welcomeLogin() {
    // The account is added before WelcomeActivity starts, so the welcome screen and the later
    // DcHelper.getContext calls work on this empty account.
    TestSupport.accounts().addAccount();
    WelcomeActivity welcome = TestSupport.start(WelcomeActivity.class, null);
    // The login tap shows the choice dialog the tests click next: item 2 leads to a backup file,
    // item 1 to the QR scanner.
    welcome.findViewById(R.id.login_button).performClick();
    return welcome;
  }

  private static void assertChatCameBack(Activity welcome) {
    // Read from the app rather than from Alice's variable, so this is whichever account is
    // selected now, the one just filled by the import or transfer.
    final DcContext ctx = DcHelper.getContext(TestSupport.app());
    // Waits until the account is configured and the welcome screen has finished itself; only then
    // has it started the chat list that is asserted next.
    TestSupport.waitFor("account back", () -> ctx.isConfigured() && welcome.isFinishing());
    assertEquals(ConversationListActivity.class.getName(), TestSupport.nextStarted(welcome).getComponent().getClassName());
    assertEquals("alice@relay.example", ctx.getConfig("configured_addr"));
    // Filtering by the name Carol must yield exactly one chat, the one made by aliceWithChat.
    DcChatlist chats = ctx.getChatlist(0, "Carol", 0);
    assertEquals(1, chats.getCnt());
    String texts = "";
    // Joins every text followed by "|", so a failed assertion prints all the texts, and a longer
    // text that merely starts with the expected words does not match.
    for (int id : ctx.getChatMsgs(chats.getChatId(0), 0, 0)) texts += ctx.getMsg(id).getText() + "|";
    assertTrue(texts, texts.contains("kept in the backup|"));
  }

  @Test
  public void exportedBackupImportsThroughThePicker() throws Exception {
    aliceWithChat();
    // Row 11 and its confirmation start the export; the test then waits for the toast naming the
    // imex directory.
    settingsRow(11);
    final File dir = DcHelper.getImexDir();
    TestSupport.waitFor("backup written", () -> ShadowToast.showedToast(
        TestSupport.app().getString(R.string.pref_backup_written_to_x, dir.getAbsolutePath())));
    // Exactly one .tar file may exist, so the directory holds only this export.
    File[] tars = dir.listFiles((d, n) -> n.endsWith(".tar"));
    assertEquals(1, tars.length);

    WelcomeActivity welcome = welcomeLogin();
    // With a picker app available, item 2 makes the welcome screen start an ACTION_CHOOSER intent.
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
    TestSupport.idle();
    Intent picker = TestSupport.nextStarted(welcome);
    assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
    Uri picked = Uri.parse("content://downloads/backup.tar");
    // Registers the exported file under a content URI, so the app reads the real tar through the
    // content resolver, as it would from a picker.
    shadowOf(welcome.getContentResolver()).registerInputStream(picked, new FileInputStream(tars[0]));
    shadowOf(welcome).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertChatCameBack(welcome);
  }

  @Test
  public void exportLeftWithItsScreenStopsAndIoRunsAgain() {
    final DcContext alice = aliceWithChat();
    ActivityController<ApplicationPreferencesActivity> settings = Robolectric.buildActivity(ApplicationPreferencesActivity.class).setup();
    TestSupport.contentList(settings.get()).performItemClick(null, 11, 11);
    TestSupport.idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs only the next main-looper task, the OK handling that starts the export, so that the
    // activity is torn down while the export is still running.
    shadowOf(Looper.getMainLooper()).runOneTask(); // OK: the export starts
    settings.pause().stop().destroy(); // destroyed by the system before the export ends
    // Passes once Alice's connectivity is anything other than not-connected after the screen that
    // began the export is gone.
    TestSupport.waitFor("I/O again", () -> alice.getConnectivity() != DcContext.DC_CONNECTIVITY_NOT_CONNECTED);
  }

  @Test
  public void foundBackupThatIsBrokenFailsWithItsError() throws Exception {
    // A file with a .tar name whose content is not a tar archive.
    FileOutputStream out = new FileOutputStream(new File(DcHelper.getImexDir(), "broken.tar"));
    out.write("no tar".getBytes());
    out.close();
    // With activity checking on, a startActivity call for an intent that no activity matches
    // fails, so no chooser can open and the app lists the backups found in the imex directory
    // instead.
    shadowOf(TestSupport.app()).checkActivities(true); // no picker app: the list of backups found
    WelcomeActivity welcome = welcomeLogin();
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
    TestSupport.idle();
    AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
    // Each item label starts with the file name followed by " (", so the first item is the broken
    // file.
    assertTrue(shadowOf(found).getItems()[0].toString().startsWith("broken.tar ("));
    shadowOf(found).clickOnItem(0);
    TestSupport.waitFor("error shown", () -> ShadowToast.getTextOfLatestToast() != null);
    // The toast must carry the core's last error verbatim. The welcome screen stays open and the
    // account stays unconfigured.
    assertEquals(DcHelper.getContext(welcome).getLastError(), ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowToast.getTextOfLatestToast().contains("broken.tar") || ShadowToast.getTextOfLatestToast().contains("backup"));
    assertFalse(welcome.isFinishing());
    assertFalse(DcHelper.isConfigured(welcome));
  }

  @Test
  public void secondDeviceTakesTheAccountByScanAndTheCodeWorksOnce() {
    final DcContext alice = aliceWithChat();
    // Row 12 starts the offer; the confirmation dialog is kept so that the wait below can skip it.
    final AlertDialog confirm = settingsRow(12);
    // Waits for a dialog that is neither the confirmation nor a ProgressDialog, which is the QR
    // dialog shown once the offer is ready.
    TestSupport.waitFor("QR dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    final AlertDialog qrDialog = ShadowAlertDialog.getLatestAlertDialog();
    // The QR dialog's view is a ScrollView around a LinearLayout. Child 1 must hold an image, and
    // clicking the last child copies the code to the clipboard.
    LinearLayout box = (LinearLayout) ((ScrollView) shadowOf(qrDialog).getView()).getChildAt(0);
    assertNotNull(((ImageView) box.getChildAt(1)).getDrawable());
    box.getChildAt(box.getChildCount() - 1).performClick();
    String code = Util.readTextFromClipboard(TestSupport.app());
    // The copied code must start with DCBACKUP:; the second device then receives this code as its
    // scan result.
    assertTrue(code, code.startsWith("DCBACKUP:"));

    WelcomeActivity welcome = welcomeLogin();
    // Item 1 starts QrScannerActivity, whose result carries the code in the SCAN_RESULT extra.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent scan = TestSupport.nextStarted(welcome);
    assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
    shadowOf(welcome).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    assertChatCameBack(welcome);
    // After the transfer, the sending side must close its QR dialog and run I/O again.
    TestSupport.waitFor("sender done", () -> !qrDialog.isShowing()
        && alice.getConnectivity() != DcContext.DC_CONNECTIVITY_NOT_CONNECTED);

    welcome = welcomeLogin(); // a cancelled scan offers to paste the code, taken from the clipboard
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // A cancelled scan with no data makes the welcome screen show a paste dialog.
    shadowOf(welcome).receiveResult(TestSupport.nextStarted(welcome), Activity.RESULT_CANCELED, null);
    AlertDialog paste = ShadowAlertDialog.getLatestAlertDialog();
    // The positive button pastes the clipboard, which still holds the used code. The toast must
    // say the code is no longer valid, and this new account stays unconfigured.
    paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.waitFor("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no longer valid"));
    assertFalse(DcHelper.isConfigured(welcome));
  }
}
