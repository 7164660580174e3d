/*
 * Drives the settings screen, opened from the chat list's options menu, by clicking its list rows
 * by position. Each test checks the effect in the core's config, the app's prefs and other
 * screens. The helpers open settings, click a row and read its label, and fill the latest dialog's
 * text field and press a button. Another helper sends an image through the attach flow and
 * measures the width of the stored file. Rows are addressed only by index (0 name, 1 status, 2
 * photo, 7 theme, 8 media quality, 9 proxy, and so on), so reordering the settings list moves
 * every test.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.b44t.messenger.DcContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import peltalix.gingerbread.util.Prefs;

/** Job 19: settings rows change what they name; theme redraw, media quality shrink, proxy flag. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Clicks the options menu item with id 8, which starts settings, then starts that activity from
   * the recorded intent.
   */
  private static ApplicationPreferencesActivity settings(Activity list) {
    shadowOf(list).clickMenuItem(8);
    return TestSupport.start(ApplicationPreferencesActivity.class, TestSupport.nextStarted(list));
  }

  /**
   * The label is the adapter item's string form; tests match the value at its end with endsWith.
   */
  private static String label(Activity s, int pos) {
    return String.valueOf(TestSupport.contentList(s).getAdapter().getItem(pos));
  }

  /**
   * Clicks the row, then runs the main looper so the dialog or started activity exists. The label
   * is read after the click, so a toggle shows its new state.
   */
  private static String row(Activity s, int pos) {
    TestSupport.contentList(s).performItemClick(null, pos, pos);
    TestSupport.idle();
    return label(s, pos);
  }

  /**
   * The dialog's view is either the EditText itself or a group whose first child is it. Null text
   * leaves the field as it was, which the proxy test uses to press the neutral button without
   * touching the URL.
   */
  private static void dialog(String text, int button) {
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    Object v = shadowOf(d).getView();
    EditText in = (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0));
    if (text != null) in.setText(text);
    d.getButton(button).performClick();
    TestSupport.idle();
  }

  /**
   * The file name carries the width, so the same width reuses and overwrites the same cache file.
   */
  private static File image(int w, int h) throws Exception {
    return TestSupport.png(new File(TestSupport.app().getCacheDir(), "big" + w + ".png"), w, h);
  }

  /**
   * Counts the chat's messages, sends the image through the attach button, and waits until the
   * count grows. It then reads the width of the file stored with the last message. Example: a
   * 1400-wide image comes back 1280 wide at the default quality and 640 wide after "worse".
   */
  private static int sentWidth(final DcContext ctx, final int chatId, File img) {
    final int before = ctx.getChatMsgs(chatId, 0, 0).length;
    ConversationActivity conv = TestSupport.openChat(ctx, chatId);
    conv.findViewById(R.id.attach_button).performClick();
    TestSupport.idle();
    // The first item of the attach chooser must start the picker whose intent nextStarted reads;
    // the picked file is returned as its result.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(conv).receiveResult(TestSupport.nextStarted(conv), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
    conv.findViewById(R.id.send_button).performClick();
    TestSupport.waitFor("image sent", new Callable<Boolean>() {
      public Boolean call() { return ctx.getChatMsgs(chatId, 0, 0).length > before; }
    });
    BitmapFactory.Options o = new BitmapFactory.Options();
    // Decodes only the image header: outWidth is set and no pixels are loaded.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(ctx.getMsg(TestSupport.lastMsg(ctx, chatId)).getFile(), o);
    return o.outWidth;
  }

  @Test
  public void rowsChangeWhatTheyName() throws Exception {
    DcContext ctx = TestSupport.alice();
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    ApplicationPreferencesActivity s = settings(list);
    row(s, 0);
    dialog("Alicia", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Alicia", ctx.getConfig("displayname"));
    row(s, 1);
    dialog("Busy", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Busy", ctx.getConfig("selfstatus"));
    assertTrue(label(s, 0).endsWith("Alicia") && label(s, 1).endsWith("Busy"));

    // The photo row starts a picker; answering with a 64x64 PNG must leave the avatar config
    // pointing to a non-empty file.
    row(s, 2);
    shadowOf(s).receiveResult(TestSupport.nextStarted(s), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(64, 64))));
    assertTrue(new File(ctx.getConfig("selfavatar")).length() > 0);
    String photo = ctx.getConfig("selfavatar");
    row(s, 2);
    // unreadable.png is never written, so loading it fails: an error toast appears and the avatar
    // path stays unchanged.
    shadowOf(s).receiveResult(TestSupport.nextStarted(s), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(s.getCacheDir(), "unreadable.png"))));
    assertEquals(s.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    assertEquals(photo, ctx.getConfig("selfavatar"));

    // One click per toggle: each label must end with the new state, and the matching pref must
    // agree with it.
    assertTrue(row(s, 4).endsWith(s.getString(R.string.off)) && !Prefs.isNotificationsEnabled(s));
    assertTrue(row(s, 5).endsWith(s.getString(R.string.off)) && !Prefs.isVibrateEnabled(s));
    assertTrue(row(s, 6).endsWith(s.getString(R.string.on)) && Prefs.isEnterSends(s));
    final int chatId = ctx.createChatByContactId(1);
    ConversationActivity conv = TestSupport.openChat(ctx, chatId);
    EditText compose = (EditText) conv.findViewById(R.id.compose_text);
    compose.setText("by enter");
    // With enter-sends on, the IME send action must send the composed text as a message.
    compose.onEditorAction(EditorInfo.IME_ACTION_SEND);
    assertEquals("by enter", ctx.getMsg(TestSupport.lastMsg(ctx, chatId)).getText());

    row(s, 15);
    // The about dialog's message includes config entries such as configured_addr.
    String about = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertTrue(about, about.contains("configured_addr=alice@relay.example"));
    row(s, 10);
    assertEquals(ConnectivityActivity.class.getName(), TestSupport.nextStarted(s).getComponent().getClassName());
  }

  @Test
  public void themeSwitchRedrawsScreensDark() {
    DcContext ctx = TestSupport.alice();
    ActivityController<ConversationListActivity> c = Robolectric.buildActivity(ConversationListActivity.class).setup();
    assertEquals(R.style.AppTheme, c.get().getThemeResId());
    ApplicationPreferencesActivity s = settings(c.get());
    // The list is paused and stopped, as when settings covers it, so it can later be restarted
    // like a screen coming back into view.
    c.pause().stop();
    // Switching the theme finishes settings, and settings starts itself again, now with the dark
    // theme.
    row(s, 7);
    assertTrue(s.isFinishing());
    s = TestSupport.start(ApplicationPreferencesActivity.class, TestSupport.nextStarted(s));
    assertEquals(R.style.AppTheme_Dark, s.getThemeResId());
    assertTrue(label(s, 7).endsWith(s.getString(R.string.pref_dark_theme)));

    // When it comes back, the list must notice the new theme, finish, and start a fresh copy that
    // uses the dark theme.
    c.restart().start().resume();
    TestSupport.idle();
    assertTrue(c.get().isFinishing());
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, TestSupport.nextStarted(c.get()));
    assertEquals(R.style.AppTheme_Dark, list.getThemeResId());
    ConversationActivity conv = TestSupport.openChat(ctx, ctx.createChatByContactId(1));
    assertEquals(R.style.AppTheme_Dark, conv.getThemeResId());
    // In the dark theme, the composer text must be opaque white and the compose bar must use the
    // dark background drawable.
    assertEquals(0xFFFFFFFF, ((EditText) conv.findViewById(R.id.compose_text)).getCurrentTextColor());
    assertEquals(R.drawable.bg_compose_bar_dark, shadowOf(conv.findViewById(R.id.compose_bar).getBackground()).getCreatedFromResId());
  }

  @Test
  public void worseMediaQualityShrinksSentImages() throws Exception {
    DcContext ctx = TestSupport.alice();
    int chatId = TestSupport.chatWith(ctx, TestSupport.bob());
    File img = image(1400, 1050);
    assertEquals(1280, sentWidth(ctx, chatId, img));
    ApplicationPreferencesActivity s = settings(TestSupport.start(ConversationListActivity.class, null));
    // One click on the media quality row switches it to the "worse" setting, after which the same
    // 1400-wide image is sent 640 wide.
    assertTrue(row(s, 8).endsWith(s.getString(R.string.pref_outgoing_worse)));
    assertEquals(640, sentWidth(ctx, chatId, img));
  }

  @Test
  public void proxyOnNeedsUrlAndOffKeepsIt() {
    DcContext ctx = TestSupport.alice();
    ActivityController<ConversationListActivity> c = Robolectric.buildActivity(ConversationListActivity.class).setup();
    ApplicationPreferencesActivity s = settings(c.get());
    // Turning the proxy on asks for a URL; confirming one sets proxy_enabled to 1 and the row to
    // on.
    row(s, 9);
    dialog("socks5://localhost:1080", AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, ctx.getConfigInt("proxy_enabled"));
    assertTrue(label(s, 9).endsWith(s.getString(R.string.on)));
    // The title is read again on resume, so pause and resume refresh it, and it must then mention
    // the proxy.
    c.pause().resume();
    assertTrue(String.valueOf(c.get().getTitle()).contains(s.getString(R.string.proxy_settings)));

    row(s, 9);
    // The neutral button turns the proxy off but keeps the stored URL.
    dialog(null, AlertDialog.BUTTON_NEUTRAL);
    assertEquals(0, ctx.getConfigInt("proxy_enabled"));
    assertEquals("socks5://localhost:1080", ctx.getConfig("proxy_url"));
    row(s, 9);
    // A blank URL confirmed with OK leaves the proxy off, and after resume the title no longer
    // mentions it.
    dialog("  ", AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, ctx.getConfigInt("proxy_enabled"));
    c.pause().resume();
    assertFalse(String.valueOf(c.get().getTitle()).contains(s.getString(R.string.proxy_settings)));
  }
}
