/*
 * Prints what the app shows at launch, running as a Robolectric test. main runs the class through
 * JUnitCore, which sets up the Android environment; it prints any failure traces to stderr and
 * exits with 0 or 1. The test follows the launcher's chain of screens and then prints the last
 * one. print gathers the texts of visible views, sorts them by their position on screen and writes
 * one line per view.
 */
package peltalix.gingerbread;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Start example (not part of the test suite): Robolectric plays the host. It creates the Application
 * the manifest names, starts the manifest's launcher activity (following it when it hands over to
 * another screen and finishes) and prints that screen: title and the visible views' texts, top to bottom.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /**
   * start needs RobolectricTestRunner to create the Application, so it is run through JUnitCore
   * and not called directly.
   */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity activity = null;
    // At most five hops, so screens that keep handing over to each other still stop; activity is
    // left holding the last screen created.
    for (int hop = 0; hop < 5 && intent != null; hop++) {
      // asSubclass throws ClassCastException if the named class is not an Activity.
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
      activity = controller.get();
      // a screen that hands over in onCreate (e.g. no account yet: the welcome screen) is followed
      if (!activity.isFinishing()) {
        controller.start().postCreate(null).resume().visible();
        Shadows.shadowOf(app.getMainLooper()).idle();
      }
      // Only a finishing screen's next start is followed. A screen that stays open is printed even
      // if it started another.
      Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
      intent = activity.isFinishing() ? next : null;
    }
    print(activity);
  }

  private static void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName());
    System.out.println("Title: " + activity.getTitle());
    final List<View> views = new ArrayList<View>();
    collect(activity.findViewById(android.R.id.content), views);
    // Each view's screen location is read once, and the views are sorted through an index list.
    final List<int[]> pos = new ArrayList<int[]>();
    for (View v : views) {
      int[] xy = new int[2];
      v.getLocationOnScreen(xy);
      pos.add(xy);
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < views.size(); i++) order.add(i);
    Collections.sort(order, new Comparator<Integer>() {
      public int compare(Integer a, Integer b) {
        int[] pa = pos.get(a), pb = pos.get(b);
        // Rows first, then columns: (300,50) comes before (0,100), and (0,100) before (50,100).
        return pa[1] != pb[1] ? pa[1] - pb[1] : pa[0] - pb[0];
      }
    });
    for (int i : order) System.out.println(describe(views.get(i)));
  }

  /**
   * Depth-first, in view order; a view that is not VISIBLE (GONE or INVISIBLE) is skipped together
   * with all its children.
   */
  private static void collect(View v, List<View> out) {
    if (v == null || v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // An empty EditText still counts if it has a hint; other empty TextViews are left out.
      if (t.getText().length() > 0 || (v instanceof EditText && t.getHint() != null)) out.add(v);
    } else if (v instanceof ImageView && v.getContentDescription() != null) {
      out.add(v);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }

  private static String describe(View v) {
    String type = v.getClass().getSimpleName();
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      // Square brackets mark text that is not shown itself: an empty field's hint or an image's
      // content description, as in "EditText: [hint]".
      if (t.getText().length() == 0 && v instanceof EditText && t.getHint() != null) {
        return type + ": [" + t.getHint() + "]";
      }
      return type + ": " + t.getText();
    }
    return type + ": [" + v.getContentDescription() + "]";
  }
}
