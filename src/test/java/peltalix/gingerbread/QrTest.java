/*
 * Robolectric tests of the invite QR flow between two accounts of one app: alice shows her invite,
 * and bob either scans it from simulated camera preview frames or gets it as the "extra_qr_code"
 * extra. Each side's outcome is checked in the core's chats and contacts. In the contact test, the
 * shown bitmap is decoded back with zxing to compare it with the link. The scanner's result then
 * goes back to bob's QrActivity, whose confirm dialog starts the handshake. Every screen works on
 * the selected account, so bob is selected before his screens start.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static peltalix.gingerbread.TestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import peltalix.gingerbread.util.Util;

/** Job 17: invite QR, scanning it from camera frames, verifying a contact, joining a group, useless codes. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
  /**
   * Builds a YUV 4:2:0 preview frame: w*h luma bytes followed by w*h/2 chroma bytes, all 255, so
   * the luma plane is white. With text, the 400x400 QR matrix is drawn into it as black luma
   * pixels, shifted 120 right and 40 down. For example, 640x480 gives 460800 bytes, and the code
   * covers columns 120..519 and rows 40..439. The preview must therefore be at least 520x440 for
   * the code to stay inside the luma plane.
   */
  private static byte[] yuvFrame(String text, int w, int h) throws Exception {
    byte[] yuv = new byte[w * h * 3 / 2];
    Arrays.fill(yuv, (byte) 255);
    if (text != null) {
      BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
      for (int y = 0; y < m.getHeight(); y++)
        for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) yuv[(y + 40) * w + x + 120] = 0;
    }
    return yuv;
  }

  /**
   * NATIVE graphics mode lets the shown bitmap hold real pixels for zxing to read back.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scannedContactInviteVerifiesBothSides() throws Exception {
    final DcContext alice = alice();
    final DcContext bob = bob();
    // zxing's detector misses about one random invite code in a hundred, so alice's key and tokens are fixed
    alice.setConfig("key_fpr", "1F2E3D4C5B6A79880F1E2D3C4B5A69788796A5B4");
    alice.setConfig("sj_invite", "gQ7vK2mX9pL4sT8w");
    alice.setConfig("sj_auth", "Zr5nH3cJ6yB1dF0e");
    // A null intent makes start build a plain one, so the screen shows the contact invite that
    // getSecurejoinQr(0) returns.
    QrActivity a = start(QrActivity.class, null);
    String link = alice.getSecurejoinQr(0);
    // Turns the ImageView's bitmap into zxing's luminance source and decodes it, proving the
    // picture on screen encodes exactly the link.
    Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr_bitmap_view)).getDrawable()).getBitmap();
    int[] px = new int[shown.getWidth() * shown.getHeight()];
    shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
    RGBLuminanceSource src = new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), px);
    assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
    assertTrue(((TextView) a.findViewById(R.id.qr_hint_text)).getText().toString().contains("Alice"));
    a.findViewById(R.id.qr_copy_link_btn).performClick();
    assertEquals(link, Util.readTextFromClipboard(a));
    a.findViewById(R.id.qr_share_btn).performClick();
    // The share button starts a chooser, and the intent carrying the link is wrapped in its
    // EXTRA_INTENT.
    Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

    // Bob's screens read the selected account, so he must be selected before his QrActivity is
    // created.
    accounts().selectAccount(bob.getAccountId());
    QrActivity b = start(QrActivity.class, null);
    b.findViewById(R.id.qr_scan_external_btn).performClick();
    // The intent the external scan button started is reused to start the scanner, so receiveResult
    // below can pair the result with this request.
    Intent scanIntent = nextStarted(b);
    final QrScannerActivity scanner = start(QrScannerActivity.class, scanIntent);
    // No surface is created for the scanner here, so the callback is called by hand; after it, the
    // scanner's camera field is read by reflection.
    scanner.surfaceCreated(new SurfaceView(scanner).getHolder());
    Camera cam = ReflectionHelpers.getField(scanner, "camera");
    Camera.Size size = cam.getParameters().getPreviewSize();
    // A frame with no code comes first; the sleep and idle give its handling time to post any
    // result before the check that the scanner is still running.
    shadowOf(cam).invokePreviewCallback(yuvFrame(null, size.width, size.height));
    Thread.sleep(300);
    idle();
    assertFalse("an empty frame gives no result", scanner.isFinishing());
    shadowOf(cam).invokePreviewCallback(yuvFrame(link, size.width, size.height));
    waitFor("the scanner reads the code", new Callable<Boolean>() {
      public Boolean call() { return scanner.isFinishing(); }
    });
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    // Delivers the scanner's result intent to bob's screen as the answer to scanIntent, as Android
    // does when the scanner returns.
    shadowOf(b).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    assertEquals(b.getString(R.string.ask_start_chat_with, "Alice"), dialogMessage());
    confirm(DialogInterface.BUTTON_POSITIVE);
    // The confirmed dialog starts bob's chat; the chat id comes from that intent, and is 0 if the
    // extra is missing.
    final int bobChat = nextStarted(b).getIntExtra("chat_id", 0);
    waitFor("both chats encrypted and verified", new Callable<Boolean>() {
      public Boolean call() {
        // The handshake runs through both cores' I/O, so alice's chat with bob appears only later;
        // the aliceChat != 0 check keeps getChat from being asked for chat 0 before then.
        int aliceChat = alice.getChatIdByContactId(alice.lookupContactIdByAddr("bob@relay.example"));
        return bob.getChat(bobChat).isEncrypted() && aliceChat != 0 && alice.getChat(aliceChat).isEncrypted()
            && bob.getContact(bob.lookupContactIdByAddr("alice@relay.example")).isVerified();
      }
    });
  }

  @Test
  public void groupInviteJoinsTheGroupOnBothSides() {
    final DcContext alice = alice();
    final DcContext bob = bob();
    // With EXTRA_CHAT_ID set to the group, the screen shows the group's invite, and the hint names
    // the group.
    final int group = alice.createGroupChat("Team");
    QrActivity a = start(QrActivity.class,
        new Intent(app(), QrActivity.class).putExtra(QrActivity.EXTRA_CHAT_ID, group));
    assertEquals(a.getString(R.string.qrshow_join_group_hint, "Team"),
        ((TextView) a.findViewById(R.id.qr_hint_text)).getText().toString());

    accounts().selectAccount(bob.getAccountId());
    // Bob gets the group invite as an extra, without the camera; the screen asks at once whether
    // to join "Team".
    final QrActivity b = start(QrActivity.class, new Intent(app(), QrActivity.class)
        .putExtra("extra_qr_code", alice.getSecurejoinQr(group)));
    assertEquals(b.getString(R.string.qrscan_ask_join_group, "Team"), dialogMessage());
    confirm(DialogInterface.BUTTON_POSITIVE);
    // Joining finishes in the background; the start of bob's group chat is the signal that it is
    // done.
    waitFor("bob's group opens", new Callable<Boolean>() {
      public Boolean call() { return shadowOf(b).peekNextStartedActivity() != null; }
    });
    DcChat chat = bob.getChat(nextStarted(b).getIntExtra("chat_id", 0));
    assertEquals("Team", chat.getName());
    assertTrue(chat.isMultiUser() && chat.isEncrypted());
    // Both sides must see two members, alice and bob.
    assertEquals(2, bob.getChatContacts(chat.getId()).length);
    assertEquals(2, alice.getChatContacts(group).length);
  }

  @Test
  public void uselessCodeSaysScanFailed() {
    alice();
    // A code the screen can't act on must end in a dialog whose message begins with the
    // scan-failed text; startsWith allows detail after it.
    QrActivity a = start(QrActivity.class, new Intent(app(), QrActivity.class)
        .putExtra("extra_qr_code", "OPENPGP4FPR:1234#a=x@y.example"));
    assertTrue(dialogMessage().startsWith(a.getString(R.string.qrscan_failed)));
  }
}
