/*
 * Robolectric tests that send attachments from alice's chat and check what bob receives: gallery
 * and camera images with their preview, a file over the download limit that is fetched on tap and
 * exported, a typed-path fallback when no file picker exists, and a voice message. attach taps the
 * attach button and a dialog row (0 gallery, 1 camera, 2 file, as used here), after which the test
 * answers the started intent; send checks the attachment bar is shown before sending and hidden
 * after. waitForMsgs polls every chat of bob's until enough messages of a type exist. The voice
 * test fakes microphone reads and media durations through shadow hooks.
 */
package peltalix.gingerbread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import peltalix.gingerbread.connect.DcHelper;

/** Jobs 11 and 12: attachments (gallery, camera, file, preview, export, download on tap) and voice messages. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
  /**
   * A fresh temporary folder per test holds the source files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Taps attach and a choice; returns the intent started for a result. */
  private static ShadowActivity.IntentForResult attach(ConversationActivity a, int which) {
    a.findViewById(R.id.attach_button).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    // The returned intent is what the test answers through receiveResult.
    return shadowOf(a).getNextStartedActivityForResult();
  }

  /** Waits until `count` messages of the type are in any chat; returns the last. */
  private static DcMsg waitForMsgs(DcContext ctx, int type, int count) {
    List<DcMsg> got = new ArrayList<>();
    TestSupport.waitFor("messages of type " + type, () -> {
      // Cleared on every poll so a retry does not count messages twice.
      got.clear();
      DcChatlist l = ctx.getChatlist(0, null, 0);
      for (int i = 0; i < l.getCnt(); i++) {
        // Every chat in the list is scanned, and every message of the wanted type is collected.
        for (int id : ctx.getChatMsgs(l.getChatId(i), 0, 0)) if (ctx.getMsg(id).getType() == type) got.add(ctx.getMsg(id));
      }
      return got.size() >= count;
    });
    // The last one collected follows chat-list order, then message order.
    return got.get(got.size() - 1);
  }

  private static Button rowButton(ConversationActivity a, int msgId) {
    return TestSupport.msgRow(a, msgId).findViewById(R.id.msg_attachment_btn);
  }

  private static void send(ConversationActivity a) {
    // A staged attachment shows the bar; sending must hide it again.
    assertEquals(View.VISIBLE, a.findViewById(R.id.attachment_bar).getVisibility());
    a.findViewById(R.id.send_button).performClick();
    assertEquals(View.GONE, a.findViewById(R.id.attachment_bar).getVisibility());
  }

  @Test
  public void galleryImageAndCameraPhotoAreSentShownAsThumbnailsAndPreviewed() throws Exception {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    ConversationActivity a = TestSupport.openChat(alice, TestSupport.chatWith(alice, bob));
    ShadowActivity.IntentForResult pick = attach(a, 0);
    // The gallery answer is the URI of a 40x30 PNG.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.png(tmp.newFile("g.png"), 40, 30))));
    send(a);
    ShadowActivity.IntentForResult cam = attach(a, 1);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
    // The camera writes to the EXTRA_OUTPUT path, so the test creates the PNG there itself and
    // returns RESULT_OK with no data.
    TestSupport.png(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
    shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
    send(a);

    // Both the gallery and camera images must arrive as image messages.
    DcMsg got = waitForMsgs(bob, DcMsg.DC_MSG_IMAGE, 2);
    ConversationActivity b = TestSupport.openChat(bob, got.getChatId());
    View r = TestSupport.msgRow(b, got.getId());
    assertEquals(View.VISIBLE, r.findViewById(R.id.msg_image).getVisibility());
    ((ListView) b.findViewById(R.id.message_list)).performItemClick(r, TestSupport.msgPos(b, got.getId()), got.getId());
    // Tapping the row starts MediaPreviewActivity, which is then started with that intent.
    MediaPreviewActivity p = TestSupport.start(MediaPreviewActivity.class, TestSupport.nextStarted(b));
    p.findViewById(R.id.media_open_with_btn).performClick();
    assertEquals("image/jpeg", TestSupport.nextStarted(p).getType());
    p.findViewById(R.id.media_share_btn).performClick();
    // Share wraps an ACTION_SEND carrying the file stream inside the chooser's EXTRA_INTENT.
    Intent share = TestSupport.nextStarted(p).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    p.findViewById(R.id.media_save_btn).performClick();
    // Saving writes into the import/export directory under the message's filename.
    assertTrue(new File(DcHelper.getImexDir(), got.getFilename()).isFile());
  }

  @Test
  public void largeFileDownloadsOnTapAndExports() throws Exception {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    // A 1000-byte download limit makes the 5000-byte file arrive as available but not yet
    // downloaded.
    bob.setConfigInt("download_limit", 1000);
    ConversationActivity a = TestSupport.openChat(alice, TestSupport.chatWith(alice, bob));
    File doc = tmp.newFile("report.pdf");
    FileOutputStream out = new FileOutputStream(doc);
    out.write(new byte[5000]);
    out.close();
    ShadowActivity.IntentForResult pick = attach(a, 2);
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
    send(a);

    DcMsg got = waitForMsgs(bob, DcMsg.DC_MSG_FILE, 1);
    assertEquals(DcMsg.DC_DOWNLOAD_AVAILABLE, got.getDownloadState());
    assertEquals("report.pdf", got.getFilename());
    ConversationActivity b = TestSupport.openChat(bob, got.getChatId());
    Button btn = rowButton(b, got.getId());
    // Before downloading, the button reads as a download; afterwards it shows the filename and
    // size, starting "report.pdf (".
    assertTrue(btn.getText().toString().startsWith(b.getString(R.string.download)));
    btn.performClick();
    TestSupport.waitFor("download", () -> bob.getMsg(got.getId()).getDownloadState() == DcMsg.DC_DOWNLOAD_DONE);
    assertTrue(rowButton(b, got.getId()).getText().toString().startsWith("report.pdf ("));

    // Export goes through the message's context menu; the copy keeps all 5000 bytes and the toast
    // names its path.
    TestSupport.menu((ListView) b.findViewById(R.id.message_list), TestSupport.msgPos(b, got.getId()), R.string.menu_export_attachment);
    File exported = new File(DcHelper.getImexDir(), bob.getMsg(got.getId()).getFilename());
    assertEquals(5000, exported.length());
    assertEquals(b.getString(R.string.file_saved_to, exported.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutFilePickerATypedPathIsStagedAndAMissingOneRefused() throws Exception {
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    ConversationActivity a = TestSupport.openChat(alice, TestSupport.chatWith(alice, bob));
    // With activity checking on, starting an intent that no activity handles fails, so the file
    // choice falls back to a typed-path dialog.
    shadowOf(TestSupport.app()).checkActivities(true);
    attach(a, 2);
    TestSupport.typeInDialog("/no/such/file.txt");
    // A missing path gives the not-found toast and stages nothing.
    assertEquals(a.getString(R.string.file_not_found, "/no/such/file.txt"), ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, a.findViewById(R.id.attachment_bar).getVisibility());

    File f = tmp.newFile("notes.txt");
    attach(a, 2);
    TestSupport.typeInDialog(f.getPath());
    send(a);
    assertEquals("notes.txt", waitForMsgs(bob, DcMsg.DC_MSG_FILE, 1).getFilename());
  }

  @Test
  public void voiceMessageIsRecordedListenedSentWithDurationAndPlayed() {
    // The counter lives in an array so the anonymous source can change it.
    int[] reads = {0};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
        // The first 16 reads return a full buffer and later ones return 0; the test then waits for
        // the recording to end.
        return reads[0]++ < 16 ? len : 0;
      }
    });
    // Every media player reports a 1000 ms duration.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Player shadows are collected so the newest one can be checked for playback.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    DcContext alice = TestSupport.alice(), bob = TestSupport.bob();
    ConversationActivity a = TestSupport.openChat(alice, TestSupport.chatWith(alice, bob));
    a.findViewById(R.id.voice_button).performClick();
    AlertDialog rec = ShadowAlertDialog.getLatestAlertDialog();
    TestSupport.waitFor("recording ends", () -> reads[0] > 16);
    Button listen = rec.findViewById(R.id.btn_voice_listen);
    listen.performClick();
    assertEquals(a.getString(R.string.playback_stop), listen.getText().toString());
    assertTrue(players.get(players.size() - 1).isReallyPlaying());
    rec.findViewById(R.id.btn_voice_send).performClick();

    DcMsg got = waitForMsgs(bob, DcMsg.DC_MSG_VOICE, 1);
    // 16 reads give 16*1024*1000/16000, which is 1024 ms.
    assertEquals(16 * 1024 * 1000 / 16000, got.getDuration());
    ConversationActivity b = TestSupport.openChat(bob, got.getChatId());
    Button btn = rowButton(b, got.getId());
    // 1024 ms is shown as "0:01" because only whole seconds appear.
    assertEquals(b.getString(R.string.voice_message) + " (0:01)", btn.getText().toString());
    btn.performClick();
    // Tapping the voice button on bob's side must start a new player that is actually playing.
    assertTrue(players.get(players.size() - 1).isReallyPlaying());
  }
}
