/*
 * Shows the first-run screen while no account is configured. It offers four routes: sign-up
 * onboarding, relay editing, taking over a backup or login from another device by QR code, and
 * importing a backup file. If the context is already configured, it opens the conversation list
 * and closes itself instead. File import is asynchronous: runImexImport stops IO and starts the
 * core import, and handleEvent follows DC_EVENT_IMEX_PROGRESS on the main thread until the value
 * is 0 (failure) or 1000 (done). Callbacks on the main thread and on background threads share the
 * progressDialog, tempBackupFile and receivingBackup fields.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import peltalix.gingerbread.connect.AccountManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.connect.KeepAliveService;
import peltalix.gingerbread.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

/**
 * First-run welcome screen with sign-up and login buttons.
 */
public class WelcomeActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    /**
     * Request codes that onActivityResult uses to tell a scanner result from a file-picker result.
     */
    private static final int REQ_ZXING_SCAN=201;
    private static final int REQ_PICK_BACKUP=202;
    /**
     * Item ids created in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_SWITCH_ACCOUNT=1;
    private static final int MENU_VIEW_LOG=2;
    /**
     * Assigned in onCreate only on the unconfigured path; every later use comes from UI that is
     * built after that point.
     */
    private DcContext dcContext;
    /**
     * At most one progress dialog exists at a time, because showProgress dismisses any previous
     * one; null while none is shown.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the start of receiveBackup until its result reaches the main thread. While it is
     * true, handleEvent treats import progress as a second-device transfer and only updates the
     * percentage.
     */
    private boolean receivingBackup=false;
    /**
     * Copy of a picked non-file URI backup in the cache directory. cleanupTempBackup deletes it
     * after a failed copy, a failed import or a finished import, and resets the field to null.
     */
    private File tempBackupFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns right after finish so the layout is not inflated and no event observer is
        // registered for an activity that is going away.
        if (DcHelper.isConfigured(this)) {
            startActivity(new Intent(this, ConversationListActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);

        dcContext = DcHelper.getContext(this);

        Button signupButton = (Button) findViewById(R.id.signup_button);
        Button loginButton = (Button) findViewById(R.id.login_button);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, InstantOnboardingActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlternativeLoginsDialog();
            }
        });

        // Progress for both the file import and the receiveBackup transfer arrives through this
        // one observer; onDestroy removes it.
        DcHelper.getEventCenter(this).addObserver(DcContext.DC_EVENT_IMEX_PROGRESS, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If user returns from another flow (e.g., scan) and an account got configured meanwhile,
        // do not show logins anymore.
        if (DcHelper.isConfigured(this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no progress event reaches this activity once it is torn down, then
        // closes any open dialog.
        DcHelper.getEventCenter(this).removeObservers(this);
        dismissProgress();
        super.onDestroy();
    }


    /**
     * The index order of these items is what onClick checks (0 relay, 1 second device, 2 backup),
     * so reordering the array means changing those checks too.
     */
    private void showAlternativeLoginsDialog() {
        String[] items = new String[]{
                getString(R.string.add_transport),
                getString(R.string.multidevice_receiver_title),
                getString(R.string.import_backup_title),
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.onboarding_alternative_logins)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            startActivity(new Intent(WelcomeActivity.this, EditRelayActivity.class));
                        } else if (i == 1) {
                            launchSecondDeviceScanner();
                        } else if (i == 2) {
                            startImportBackup();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /*******************************************************************************************
     * handle QR-code
     ******************************************************************************************/

    private void launchSecondDeviceScanner() {
        // The scanned text comes back in onActivityResult under REQ_ZXING_SCAN.
        Intent intent = new Intent(this, QrScannerActivity.class);
        startActivityForResult(intent, REQ_ZXING_SCAN);
    }

    private void showSecondDeviceDialog() {
        final EditText input = new EditText(this);
        input.setHint("dcbackup:... / dclogin:...");

        // Pre-fills the field only when the clipboard text starts with one of the listed schemes;
        // otherwise the field starts empty for the user to paste or type.
        String clipboardText = Util.readTextFromClipboard(this);
        if (clipboardText.startsWith("dcbackup:") || clipboardText.startsWith("DCBACKUP:")
                || clipboardText.startsWith("dclogin:") || clipboardText.startsWith("dcaccount:")) {
            input.setText(clipboardText);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.multidevice_receiver_title)
                .setMessage(R.string.multidevice_open_settings_on_other_device)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed input that is empty is ignored, and the dialog just closes.
                        String qr = input.getText().toString().trim();
                        if (!Util.isEmpty(qr)) {
                            handleBackupOrLoginQr(qr);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Any scanner outcome other than a non-empty SCAN_RESULT, such as a cancel, falls back to
        // the manual entry dialog.
        if (requestCode==REQ_ZXING_SCAN) {
            if (resultCode==RESULT_OK && result!=null) {
                final String qr = result.getStringExtra("SCAN_RESULT");
                if (!Util.isEmpty(qr)) {
                    handleBackupOrLoginQr(qr.trim());
                    return;
                }
            }
            showSecondDeviceDialog();
        } else if (resultCode==RESULT_OK && result!=null && requestCode==REQ_PICK_BACKUP && result.getData()!=null) {
            final Uri uri = result.getData();
            // A file URI already gives a filesystem path for the core import. Any other scheme is
            // first copied to a temp file on a background thread, because imex takes a path and
            // not a stream.
            if ("file".equalsIgnoreCase(uri.getScheme()) && !Util.isEmpty(uri.getPath())) {
                runImexImport(uri.getPath());
            } else {
                showProgress(getString(R.string.one_moment));
                Util.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            // Deletes any temp copy left from an earlier pick before a new one is
                            // made.
                            cleanupTempBackup();
                            // Prefers the external cache directory and falls back to the internal
                            // one when external storage is unavailable.
                            File baseDir = getExternalCacheDir()!=null ? getExternalCacheDir() : getCacheDir();
                            // The timestamp in the name keeps successive copies from colliding.
                            tempBackupFile = new File(baseDir, "import_backup_" + System.currentTimeMillis() + ".tar");
                            inputStream = getContentResolver().openInputStream(uri);
                            outputStream = new FileOutputStream(tempBackupFile);
                            // If the resolver returns a null stream, success stays false and the
                            // empty file is removed in the failure branch on the main thread.
                            if (inputStream != null) {
                                Util.copyStream(inputStream, outputStream);
                                success = true;
                            }
                        } catch (Exception e) {
                            success = false;
                            cleanupTempBackup();
                        } finally {
                            Util.closeQuietly(inputStream);
                            Util.closeQuietly(outputStream);
                        }

                        // Checks that the file still exists before handing it to the import.
                        final boolean finalSuccess = success && tempBackupFile!=null && tempBackupFile.exists();
                        Util.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (finalSuccess) {
                                    // The progress dialog stays up; runImexImport replaces it, and
                                    // the temp file is deleted later when handleEvent sees 0 or
                                    // 1000.
                                    runImexImport(tempBackupFile.getAbsolutePath());
                                } else {
                                    dismissProgress();
                                    cleanupTempBackup();
                                    Toast.makeText(WelcomeActivity.this,R.string.error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Delete failures are ignored, but the field is always reset so a stale path is never reused.
     */
    private void cleanupTempBackup() {
        if (tempBackupFile!=null) {
            try {
                tempBackupFile.delete();
            } catch (Exception e) {
                // just cleanup
            }
            tempBackupFile = null;
        }
    }

    private void handleBackupOrLoginQr(final String qr) {
        // The checkQr state picks the branch: a backup from a newer version only shows a warning,
        // a DC_QR_BACKUP2 code starts a transfer, and anything else goes to onboarding.
        int qrState = dcContext.checkQr(qr).getState();
        if (qrState==DcContext.DC_QR_BACKUP_TOO_NEW) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.multidevice_receiver_title)
                    .setMessage(R.string.multidevice_receiver_needs_update)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else if (qrState==DcContext.DC_QR_BACKUP2) {
            // Set before the background work starts so progress events raised during receiveBackup
            // go to the percentage-only branch of handleEvent.
            receivingBackup = true;
            showProgress(getString(R.string.multidevice_receiver_title));
            Util.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // Blocking call, so it runs off the main thread; its boolean result, not an
                    // IMEX event, decides success here.
                    final boolean ok = dcContext.receiveBackup(qr);
                    Util.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the main thread before the result is handled, so later
                            // progress events are read as file-import events again.
                            receivingBackup = false;
                            dismissProgress();
                            if (ok) {
                                // Same completion steps as a finished file import in handleEvent:
                                // restart IO, start the keep-alive service, then open the
                                // conversation list.
                                DcHelper.setStockTranslations(WelcomeActivity.this);
                                DcHelper.getAccounts(WelcomeActivity.this).startIo();
                                KeepAliveService.maybeStartSelf(WelcomeActivity.this);
                                startActivity(new Intent(WelcomeActivity.this, ConversationListActivity.class));
                                finish();
                            } else {
                                Toast.makeText(WelcomeActivity.this, dcContext.getLastError(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } else {
            // Other QR kinds, such as login or account codes, are passed to
            // InstantOnboardingActivity in the "extra_qr_code" extra.
            Intent intent = new Intent(this, InstantOnboardingActivity.class);
            intent.putExtra("extra_qr_code", qr);
            startActivity(intent);
        }
    }

    /*******************************************************************************************
     * import Backup
     ******************************************************************************************/

    private void startImportBackup() {
        // If starting the picker throws, the user picks from the imex directory instead.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.import_backup_title)), REQ_PICK_BACKUP);
        } catch (Exception e) {
            showFallbackImportBackupDialog();
        }
    }

    private void showFallbackImportBackupDialog() {
        File backupDir = DcHelper.getImexDir();
        // Matches .tar and .bak files case-insensitively. listFiles returns null when the
        // directory cannot be read, and the check below treats that like an empty list.
        final File[] files = backupDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lower = name.toLowerCase();
                return lower.endsWith(".tar") || lower.endsWith(".bak");
            }
        });

        if (files==null || files.length==0) {
            final EditText input = new EditText(this);
            // Pre-fills the path that imexHasBackup reports, or else the directory with a trailing
            // slash so the user only has to type a file name.
            String backupPath = dcContext.imexHasBackup(backupDir.getAbsolutePath());
            input.setText(backupPath!=null ? backupPath : backupDir.getAbsolutePath() + "/");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.import_backup_title)
                    .setMessage(getString(R.string.import_backup_no_backup_found, backupDir.getAbsolutePath()))
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String path = input.getText().toString().trim();
                            if (!Util.isEmpty(path)) {
                                runImexImport(path);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }

        String[] filenames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Labels are built in the same order as files, so the list index "which" selects the
            // matching file.
            filenames[i] = files[i].getName() + " (" + Util.formatFileSize(files[i].length()) + ")";
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.import_backup_title)
                .setItems(filenames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runImexImport(files[which].getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows progress and stops IO before starting the import. The result arrives only through
     * handleEvent, which restarts IO on both failure and success.
     */
    private void runImexImport(String path) {
        showProgress(getString(R.string.one_moment));
        DcHelper.getAccounts(this).stopIo();
        dcContext.imex(DcContext.DC_IMEX_IMPORT_BACKUP, path);
    }

    /**
     * Replaces any existing dialog. Touches outside do not close it, but the back key cancels it,
     * and cancelling asks the core to stop the ongoing import or receive.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dcContext.stopOngoingProcess();
            }
        });
        progressDialog.show();
    }

    /**
     * dismiss can throw if the window is already gone, so errors are ignored and the field is
     * always reset.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // do nothing
            }
            progressDialog = null;
        }
    }

    @Override
    public void handleEvent(DcEvent dcEvent) {
        int eventId = dcEvent.getId();
        int data1 = dcEvent.getData1Int();
        // data1 is 0 for failure, 1 to 999 for progress in thousandths, and 1000 for done; for
        // example 450 shows as 45%.
        if (eventId == DcContext.DC_EVENT_IMEX_PROGRESS) {
            // During receiveBackup, the values 0 and 1000 are ignored here because the
            // receiveBackup result already ends that flow.
            if (receivingBackup) {
                if (data1 > 0 && data1 < 1000) {
                    int percent = data1 / 10;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.one_moment) + " (" + percent + "%)");
                    }
                }
                return;
            }

            // Failure: IO stopped by runImexImport is restarted and the core's last error is
            // shown.
            if (data1 == 0) {
                dismissProgress();
                cleanupTempBackup();
                DcHelper.getAccounts(this).startIo();
                Toast.makeText(this, dcContext.getLastError(), Toast.LENGTH_LONG).show();
            } else if (data1 < 1000) {
                // Integer division rounds down, so 999 shows as 99% and values 1 to 9 show as 0%.
                int percent = data1 / 10;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.one_moment) + " (" + percent + "%)");
                }
            } else if (data1 == 1000) {
                // Done: the temp copy is removed, IO is restarted, and the configured account
                // opens in the conversation list.
                dismissProgress();
                cleanupTempBackup();
                DcHelper.setStockTranslations(this);
                DcHelper.getAccounts(this).startIo();
                KeepAliveService.maybeStartSelf(this);
                startActivity(new Intent(this, ConversationListActivity.class));
                finish();
            }
        }
    }

    @Override
    public boolean runOnMain() {
        return true;
    }


    /*******************************************************************************************
     * Optionsmenu
     ******************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The order values 0 and 1 put switch account above view log.
        menu.add(0, MENU_SWITCH_ACCOUNT, 0, R.string.switch_account);

        menu.add(0, MENU_VIEW_LOG, 1, R.string.pref_view_log);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids this menu creates report the item as handled; any other id is passed to the
        // superclass.
        boolean ret = true;

        // switch account
        if (item.getItemId()==MENU_SWITCH_ACCOUNT) {
            AccountManager.getInstance().showSwitchAccountMenu(this);
        }

        // view log
        else if (item.getItemId()==MENU_VIEW_LOG) {
            startActivity(new Intent(this, LogViewActivity.class));
        }

        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
