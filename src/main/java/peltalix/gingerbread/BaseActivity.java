package peltalix.gingerbread;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import peltalix.gingerbread.util.Prefs;

/**
 * Base Activity for all Activities in the app.
 * Uses android.app.Activity with manual ActionBar/back-arrow support.
 */
public abstract class BaseActivity extends Activity {

    // Applies the chosen light or dark theme before the activity is created
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is built. A changed
        // theme therefore only shows in a newly created activity.
        setTheme(Prefs.isDarkTheme(this) ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    /**
     * Enable the back/Up arrow in the action bar for this Activity.
     * Only functional on Android API 11+ (Honeycomb+); silently ignored on older APIs.
     */
    protected void enableUpArrow() {
        // getActionBar exists only from Honeycomb on, so older devices skip the Up arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }
            } catch (Exception e) {
                // ignore – ActionBar not available
            }
        }
    }

    /**
     * Set the subtitle of the ActionBar (API 11+).
     * On older APIs the text is appended to the title as a fallback.
     */
    protected void setSubtitleCompat(CharSequence subtitle) {
        // Same API level limit as enableUpArrow. Without an action bar the title fallback below is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    ab.setSubtitle(subtitle);
                    return;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Fallback: append subtitle to the activity title
        if (subtitle != null && subtitle.length() > 0) {
            setTitle(getTitle() + " - " + subtitle);
        }
    }

    /**
     * Handle the Up navigation (back arrow on ActionBar, API 11+).
     * Call super.onOptionsItemSelected(item) from subclass overrides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow arrives as android.R.id.home and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
