/*
 * Shows the selected account's connectivity as two labelled lines, incoming and outgoing, in a
 * scrolling text view. The text is rebuilt from DcHelper on each resume and on every
 * connectivity-changed event. The event center delivers those events on the main thread because
 * runOnMain returns true. The observer added in onCreate is removed in onDestroy.
 */
package peltalix.gingerbread;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;

/**
 * The selected account's connectivity in words, for incoming and outgoing messages; follows
 * connectivity changes (event 2100).
 */
public class ConnectivityActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.connectivity);
        enableUpArrow();

        ScrollView scrollView = new ScrollView(this);
        textView = new TextView(this);
        int pad = BitmapUtil.dpToPx(this, 16);
        textView.setPadding(pad, pad, pad, pad);
        scrollView.addView(textView);
        setContentView(scrollView);

        DcHelper.getEventCenter(this).addObserver(DcContext.DC_EVENT_CONNECTIVITY_CHANGED, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        DcHelper.getEventCenter(this).removeObservers(this);
        super.onDestroy();
    }

    private void refresh() {
        int incoming = DcHelper.getConnectivityStringId(this);
        // Fetching ("updating") concerns incoming messages only; sending is possible then.
        int outgoing = incoming == R.string.connectivity_updating ? R.string.connectivity_connected : incoming;

        // Example: if incoming is connectivity_updating, outgoing shows connectivity_connected;
        // any other id is shown for both.
        textView.setText(getString(R.string.incoming_messages) + "\n" + getString(incoming) + "\n\n"
                + getString(R.string.outgoing_messages) + "\n" + getString(outgoing));
    }

    @Override
    public void handleEvent(DcEvent event) {
        // The event's data is not read; any delivered event triggers a full refresh.
        refresh();
    }

    @Override
    public boolean runOnMain() {
        return true;
    }
}
