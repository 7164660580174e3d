package peltalix.gingerbread;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

/**
 * The log lines the core reported (kept by ApplicationContext), newest last, with a copy action.
 */
public class LogViewActivity extends BaseActivity {

    private static final int MENU_COPY = 1;
    private ScrollView scrollView;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_view_log);
        enableUpArrow();

        scrollView = new ScrollView(this);
        textView = new TextView(this);
        int pad = BitmapUtil.dpToPx(this, 8);
        textView.setPadding(pad, pad, pad, pad);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        textView.setText(ApplicationContext.getInstance(this).getLog());
        // The newest lines are at the end.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_COPY, 0, R.string.global_menu_edit_copy_desktop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_COPY) {
            Util.writeTextToClipboard(this, textView.getText().toString());
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
