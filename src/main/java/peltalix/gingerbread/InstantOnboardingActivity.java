/*
 * Runs instant onboarding for the selected account and holds the configure-progress helpers that
 * the other setup screens call. The screen keeps one account code in qrCode, taken from the intent
 * extra, from onNewIntent or from the other-server dialog, with the built-in server as the default
 * when it is empty. The label shows the host that serverOf parses from it. Create stores the name
 * and avatar, applies the code in the background and then starts configuring. Progress events
 * arrive through the event center on the main thread and go to handleConfigureProgress, which on
 * success starts I/O and replaces the screen with the chat list.
 */
package peltalix.gingerbread;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import java.io.IOException;

import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.connect.KeepAliveService;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

/**
 * Instant onboarding: name and optional photo, the server the account is made on (or an account
 * code handed in as extra), other options (another server, manual setup), create and configure.
 * Also holds the configure progress handling that EditRelayActivity and QrActivity share.
 */
public class InstantOnboardingActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    /**
     * Intent extra carrying an account code; empty or missing means the default server.
     */
    public static final String EXTRA_QR_CODE = "extra_qr_code";
    /** Our own default server; the account code used is "dcaccount:" + DEFAULT_SERVER. */
    public static final String DEFAULT_SERVER = "relay.example";
    /**
     * Request code checked in onActivityResult.
     */
    private static final int REQ_PICK_AVATAR = 1;

    private DcContext dcContext;
    private EditText nameEdit;
    private ImageView avatarImage;
    private TextView providerLabel;
    /**
     * Set by setQrCode to a trimmed, non-empty code, first in onCreate.
     */
    private String qrCode;
    private String avatarPath;
    /**
     * Non-null while a configure started here is running. handleEvent, the background failure path
     * and onDestroy clear it, so only one of them closes the dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_onboarding);
        setTitle(R.string.onboarding_create_instant_account);
        enableUpArrow();

        dcContext = DcHelper.getContext(this);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        providerLabel = (TextView) findViewById(R.id.provider_label);
        nameEdit.setText(dcContext.getConfig("displayname"));

        View.OnClickListener pickAvatar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.pickImage(InstantOnboardingActivity.this, REQ_PICK_AVATAR);
            }
        };
        avatarImage.setOnClickListener(pickAvatar);
        // Both the photo and the hint line open the picker.
        findViewById(R.id.avatar_change_hint).setOnClickListener(pickAvatar);

        findViewById(R.id.other_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherOptions();
            }
        });
        findViewById(R.id.accept_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        setQrCode(getIntent().getStringExtra(EXTRA_QR_CODE));
        DcHelper.getEventCenter(this).addObserver(DcContext.DC_EVENT_CONFIGURE_PROGRESS, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // ShareActivity brings an existing instance to the front with a new account code.
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent; an empty code keeps the one
        // already shown.
        setIntent(intent);
        String qr = intent.getStringExtra(EXTRA_QR_CODE);
        if (!Util.isEmpty(qr)) {
            setQrCode(qr);
        }
    }

    @Override
    protected void onDestroy() {
        DcHelper.getEventCenter(this).removeObservers(this);
        dismissProgress(progressDialog);
        progressDialog = null;
        super.onDestroy();
    }

    /** An empty code means the default server. */
    private void setQrCode(String qr) {
        // Example: null or "" gives "dcaccount:relay.example"; " dclogin:a@b " is trimmed to
        // "dclogin:a@b".
        qrCode = Util.isEmpty(qr) ? "dcaccount:" + DEFAULT_SERVER : qr.trim();
        providerLabel.setText(serverOf(qrCode));
    }

    /** The host an account code names: "dclogin:me@host?p=.." and "dcaccount:https://host/new" give "host". */
    static String serverOf(String qr) {
        String s = qr.substring(qr.indexOf(':') + 1);
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        if (s.startsWith("//")) s = s.substring(2);
        for (String end : new String[]{"?", "/", "#"}) {
            if (s.indexOf(end) >= 0) s = s.substring(0, s.indexOf(end));
        }
        // For "dclogin:me@host?p=x" the ? cut leaves "me@host" and this keeps "host"; without an
        // @, lastIndexOf is -1 and the whole string stays.
        s = s.substring(s.lastIndexOf('@') + 1);
        return s.indexOf(':') >= 0 ? s.substring(0, s.indexOf(':')) : s;
    }

    private void showOtherOptions() {
        String[] items = new String[]{
                getString(R.string.instant_onboarding_other_server),
                getString(R.string.manual_account_setup_option),
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_alternative_logins)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // Index 0 is another server and 1 is manual setup, matching the order of
                        // the items array.
                        if (i == 0) {
                            showOtherServerDialog();
                        } else {
                            // Manual setup opens EditRelayActivity on top, and this screen stays
                            // beneath it.
                            startActivity(new Intent(InstantOnboardingActivity.this, EditRelayActivity.class));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showOtherServerDialog() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.instant_onboarding_other_server)
                .setMessage(R.string.enter_server_address)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String server = input.getText().toString().trim();
                        // An empty entry only shows a hint, and the current code is kept.
                        if (Util.isEmpty(server)) {
                            Toast.makeText(InstantOnboardingActivity.this, R.string.enter_server_address, Toast.LENGTH_LONG).show();
                        } else if (server.startsWith("dcaccount:") || server.startsWith("dclogin:")) {
                            // A full dcaccount: or dclogin: code is used as typed.
                            setQrCode(server);
                        } else {
                            // A bare host such as "mail.host" becomes "dcaccount:mail.host".
                            setQrCode("dcaccount:" + server);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path;
            try {
                // The image is only copied into the blob folder here; the config gets it at
                // Create, so picking alone changes nothing in the account.
                path = DcHelper.copyToBlobdir(this, data.getData(), "self_avatar", ".jpg");
            } catch (IOException e) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            avatarPath = path;
            // The preview is decoded downsampled toward 256 by 256. A failed decode keeps the old
            // image, while avatarPath already names the new file.
            Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFile(path, 256, 256);
            if (bitmap != null) {
                avatarImage.setImageBitmap(bitmap);
            }
        }
    }

    private void createAccount() {
        String name = nameEdit.getText().toString().trim();
        // An empty name stops here with an inline error, and nothing is stored.
        if (Util.isEmpty(name)) {
            nameEdit.setError(getString(R.string.pref_your_name));
            nameEdit.requestFocus();
            return;
        }
        dcContext.setConfig("displayname", name);
        if (avatarPath != null) {
            dcContext.setConfig("selfavatar", avatarPath);
            BitmapUtil.clearCaches();
        }

        // Reading an account code may take a while in the core, so it runs in the background
        // while the progress dialog shows.
        progressDialog = showCancelableProgress(this, dcContext, getString(R.string.preparing_account));
        // Copied to a final local so the background task uses the code from this moment, even if
        // setQrCode runs later.
        final String qr = qrCode;
        Util.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // On success configure also runs on this background thread and its outcome arrives
                // only via progress events; only the failure path posts back to the main thread.
                final boolean ok = dcContext.setConfigFromQr(qr);
                if (ok) {
                    dcContext.configure();
                    return;
                }
                Util.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // A null field means onDestroy or handleEvent already closed the dialog,
                        // so no second error is shown.
                        if (progressDialog == null) return;
                        dismissProgress(progressDialog);
                        progressDialog = null;
                        showConfigureError(InstantOnboardingActivity.this, dcContext.getLastError());
                    }
                });
            }
        });
    }

    @Override
    public void handleEvent(DcEvent event) {
        // Clears the field once the shared handler reports the end, so the background failure path
        // then does nothing.
        if (progressDialog != null && handleConfigureProgress(this, dcContext, event, progressDialog)) {
            progressDialog = null;
        }
    }

    @Override
    public boolean runOnMain() {
        return true;
    }

    /*******************************************************************************************
     * configure progress, shared with EditRelayActivity and QrActivity
     ******************************************************************************************/

    /** Shows a progress dialog with the message; Back cancels the core's running process. */
    static ProgressDialog showCancelableProgress(Activity activity, final DcContext dcContext, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        // Outside touches are ignored, so only Back cancels, and cancelling asks the core to stop
        // its running process.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dcContext.stopOngoingProcess();
            }
        });
        dialog.show();
        return dialog;
    }

    static void dismissProgress(ProgressDialog dialog) {
        // Does nothing for a null or hidden dialog, and any exception from dismiss is ignored.
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            // window already gone
        }
    }

    static void showConfigureError(Activity activity, String error) {
        // A null error is shown as an empty string in the message.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.configuration_failed_with_error, error == null ? "" : error))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Handles a configure progress event (2041: data1 0 = failed, 1..999 = progress, 1000 = done);
     * returns true once configuring ended and the dialog is closed. When done, I/O starts and the
     * chat list opens in place of the onboarding screens.
     */
    static boolean handleConfigureProgress(Activity activity, DcContext dcContext, DcEvent event, ProgressDialog dialog) {
        if (event.getId() != DcContext.DC_EVENT_CONFIGURE_PROGRESS) return false;
        int progress = event.getData1Int();
        // data1 0 means failure: the dialog closes and the error shown is data2's text or, if that
        // is empty, the core's last error.
        if (progress == 0) {
            dismissProgress(dialog);
            String error = event.getData2Str();
            showConfigureError(activity, Util.isEmpty(error) ? dcContext.getLastError() : error);
            return true;
        } else if (progress < 1000) {
            // Example: progress 456 shows 45%, since integer division by 10 maps 1..999 to 0..99.
            dialog.setMessage(activity.getString(R.string.preparing_account) + " (" + progress / 10 + "%)");
            return false;
        }
        // Any value of 1000 or more counts as done.
        dismissProgress(dialog);
        startIoAndOpenChatList(activity);
        return true;
    }

    /** For a newly set up account: starts I/O and opens the chat list in place of the activity. */
    static void startIoAndOpenChatList(Activity activity) {
        // Starts I/O on the accounts object, the step ApplicationContext.onCreate skips while the
        // account is unconfigured.
        DcHelper.getAccounts(activity).startIo();
        KeepAliveService.maybeStartSelf(activity);
        Intent intent = new Intent(activity, ConversationListActivity.class);
        // CLEAR_TOP removes whatever sits above an existing chat list in the task, and finish
        // closes the calling screen itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
