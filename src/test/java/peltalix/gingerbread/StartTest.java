/*
 * Checks where the launcher lands. With no configured account, ConversationListActivity at once
 * starts WelcomeActivity. Once alice is configured it starts nothing, and its title shows the
 * connectivity state in parentheses.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher sends an unconfigured account to the welcome screen, a configured one stays on its list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void unconfiguredAccountLandsOnWelcome() {
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    Intent next = TestSupport.nextStarted(list);
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void configuredAccountShowsItsChatListWithConnectivity() {
    TestSupport.alice();
    ConversationListActivity list = TestSupport.start(ConversationListActivity.class, null);
    // No started activity means the list kept the screen instead of handing it over.
    assertEquals(null, shadowOf(list).getNextStartedActivity());
    String title = String.valueOf(list.getTitle());
    org.junit.Assert.assertTrue(title, title.contains("(") && title.contains(list.getString(R.string.connectivity_connected)));
  }
}
