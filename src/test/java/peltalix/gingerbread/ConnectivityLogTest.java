/*
 * Checks that the connectivity screen and the chat list title follow the core's connection state
 * as I/O stops and starts again. It also checks that the log screen shows a core log line and
 * copies its text. shown reads the first TextView inside the ScrollView at the root of an
 * activity's content, a layout both screens are expected to use. waitForState polls until the
 * title and the screen agree on the same state word.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import peltalix.gingerbread.util.Util;

/** Jobs 20 and 21: the connectivity screen and the list's title follow the state; the log screen shows and copies. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityLogTest {
  private static String shown(Activity a) {
    ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
    return ((TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0)).getText().toString();
  }

  /**
   * Both conditions must hold at once: the title ends in "(word)", and the screen text starts with
   * the incoming-messages heading, a newline, the word and another newline.
   */
  private static void waitForState(final ConversationListActivity list, final ConnectivityActivity screen, int state) {
    final String word = list.getString(state);
    TestSupport.waitFor(word, new Callable<Boolean>() {
      public Boolean call() {
        return String.valueOf(list.getTitle()).endsWith("(" + word + ")")
            && shown(screen).startsWith(list.getString(R.string.incoming_messages) + "\n" + word + "\n");
      }
    });
  }

  @Test
  public void connectivityScreenAndListTitleFollowTheState() {
    TestSupport.alice();
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    shadowOf(list).clickMenuItem(7);
    ConnectivityActivity screen = TestSupport.startNext(list, ConnectivityActivity.class);
    waitForState(list, screen, R.string.connectivity_connected);
    // Stopping every account's I/O must switch both views to not connected, and starting it again
    // must switch them back.
    TestSupport.accounts().stopIo();
    waitForState(list, screen, R.string.connectivity_not_connected);
    TestSupport.accounts().startIo();
    waitForState(list, screen, R.string.connectivity_connected);
  }

  @Test
  public void logShowsWhatTheCoreReportedAndCopiesIt() {
    TestSupport.alice();
    // Waits until the app log holds the configured line, so the log screen opened next already
    // contains it.
    TestSupport.waitFor("info logged", new Callable<Boolean>() {
      public Boolean call() { return TestSupport.app().getLog().contains("Configured alice@relay.example"); }
    });
    ApplicationPreferencesActivity settings = TestSupport.start(ApplicationPreferencesActivity.class, null);
    shadowOf(TestSupport.contentList(settings)).performItemClick(14);
    LogViewActivity log = TestSupport.startNext(settings, LogViewActivity.class);
    String text = shown(log);
    // The line must appear with the "I/1: " prefix before its text.
    assertTrue(text, text.contains("I/1: Configured alice@relay.example"));
    // Menu item 1 must copy the whole shown text to the clipboard and confirm it with a toast.
    shadowOf(log).clickMenuItem(1);
    assertEquals(text, Util.readTextFromClipboard(log));
    assertEquals(log.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
  }
}
