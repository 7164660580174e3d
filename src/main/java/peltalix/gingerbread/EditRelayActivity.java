/*
 * Form for the account's login settings, with nine text fields and three spinners, each tied to a
 * core config key by its position in the parallel ID and KEY arrays. For a configured account
 * onCreate fills the form from the stored values, falling back to the configured_ values, and
 * opens the advanced section when any advanced value is set. OK validates the address, writes
 * every field and spinner position to the config, shows a cancelable progress dialog and starts
 * configuring. Configure-progress events from the event center then drive the dialog through the
 * shared handler in InstantOnboardingActivity until configuring ends.
 */
package peltalix.gingerbread;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.Util;

/**
 * Manual login: address, password and the advanced IMAP/SMTP settings; OK stores them and
 * configures. Opened for a configured account (settings) it edits that account's settings.
 */
public class EditRelayActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    // Text fields and the config keys they hold, in the same order.
    private static final int[] TEXT_IDS = {
            R.id.email_text, R.id.password_text,
            R.id.imap_login_text, R.id.imap_server_text, R.id.imap_port_text,
            R.id.smtp_login_text, R.id.smtp_password_text, R.id.smtp_server_text, R.id.smtp_port_text,
    };
    /**
     * Must stay index-aligned with TEXT_IDS: indexes 0 and 1 (address and password) are the basic
     * fields, 2 and up are advanced.
     */
    private static final String[] TEXT_KEYS = {
            "addr", "mail_pw",
            "mail_user", "mail_server", "mail_port",
            "send_user", "send_pw", "send_server", "send_port",
    };
    // Spinners store their position: security 0 automatic, 1 SSL/TLS, 2 STARTTLS, 3 plain;
    // certificate checks 0 automatic, 1 strict, 2 accept invalid certificates.
    private static final int[] SPINNER_IDS = {R.id.imap_security, R.id.smtp_security, R.id.cert_check};
    /**
     * Index-aligned with SPINNER_IDS.
     */
    private static final String[] SPINNER_KEYS = {"mail_security", "send_security", "imap_certificate_checks"};

    private DcContext dcContext;
    private View advancedGroup;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_relay);
        enableUpArrow();

        dcContext = DcHelper.getContext(this);
        advancedGroup = findViewById(R.id.advanced_group);
        boolean configured = dcContext.isConfigured();
        setTitle(configured ? R.string.transports : R.string.add_transport);

        if (configured) {
            boolean advanced = false;
            for (int i = 0; i < TEXT_IDS.length; i++) {
                String value = dcContext.getConfig(TEXT_KEYS[i]);
                // An empty user setting falls back to what configuring stored under the
                // configured_ key, e.g. configured_mail_server for mail_server.
                if (Util.isEmpty(value)) value = dcContext.getConfig("configured_" + TEXT_KEYS[i]);
                ((EditText) findViewById(TEXT_IDS[i])).setText(value);
                // Only indexes 2 and up count as advanced, so a filled address and password alone
                // keep the section hidden.
                advanced |= i >= 2 && !Util.isEmpty(value);
            }
            for (int i = 0; i < SPINNER_IDS.length; i++) {
                Spinner spinner = (Spinner) findViewById(SPINNER_IDS[i]);
                int value = dcContext.getConfigInt(SPINNER_KEYS[i]);
                // Position 0 (automatic) does not open the section, and values outside the
                // spinner's range are ignored rather than selected.
                if (value > 0 && value < spinner.getCount()) {
                    spinner.setSelection(value);
                    advanced = true;
                }
            }
            // For a new account the layout's own visibility is left as it is.
            advancedGroup.setVisibility(advanced ? View.VISIBLE : View.GONE);
        }

        findViewById(R.id.advanced_toggle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedGroup.setVisibility(advancedGroup.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.login_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });

        DcHelper.getEventCenter(this).addObserver(DcContext.DC_EVENT_CONFIGURE_PROGRESS, this);
    }

    @Override
    protected void onDestroy() {
        DcHelper.getEventCenter(this).removeObservers(this);
        InstantOnboardingActivity.dismissProgress(progressDialog);
        progressDialog = null;
        super.onDestroy();
    }

    private void onLogin() {
        String addr = ((EditText) findViewById(R.id.email_text)).getText().toString().trim();
        // Nothing is stored when the address fails the core's check.
        if (!dcContext.mayBeValidAddr(addr)) {
            Toast.makeText(this, R.string.login_error_mail, Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < TEXT_IDS.length; i++) {
            // Every field is written, empty ones included, so each key gets whatever the form
            // holds.
            String value = ((EditText) findViewById(TEXT_IDS[i])).getText().toString();
            // Passwords are taken as typed, other fields without surrounding blanks.
            dcContext.setConfig(TEXT_KEYS[i], TEXT_KEYS[i].endsWith("_pw") ? value : value.trim());
        }
        for (int i = 0; i < SPINNER_IDS.length; i++) {
            // The spinner position itself is the stored value, which is why the item order must
            // match the numbering above.
            dcContext.setConfigInt(SPINNER_KEYS[i], ((Spinner) findViewById(SPINNER_IDS[i])).getSelectedItemPosition());
        }
        // The dialog is kept in a field so handleEvent knows a configure is running; Back on it
        // calls stopOngoingProcess.
        progressDialog = InstantOnboardingActivity.showCancelableProgress(this, dcContext, getString(R.string.preparing_account));
        dcContext.configure();
    }

    @Override
    public void handleEvent(DcEvent event) {
        // Events arriving while no dialog is open are ignored. Once the shared handler reports the
        // end (failure or done), the field is cleared so later events do nothing.
        if (progressDialog != null
                && InstantOnboardingActivity.handleConfigureProgress(this, dcContext, event, progressDialog)) {
            progressDialog = null;
        }
    }

    @Override
    public boolean runOnMain() {
        return true;
    }
}
