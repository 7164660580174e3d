/*
 * Shows the app's settings as a plain ListView of text rows and runs one action for each row
 * position. Each rebuild reads current values from the DcContext config and from Prefs, and most
 * actions rebuild the list after they change something. Two long jobs, backup export and account
 * transfer to another device, share progressDialog and the isMultiDeviceMode flag. Each job stops
 * IO before it starts, and IO is restarted when the job ends or is abandoned. Progress for both
 * jobs arrives as DC_EVENT_IMEX_PROGRESS events in handleEvent, which touches dialogs directly.
 * onDestroy unregisters from events and stops any job that would otherwise run on unseen.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcBackupProvider;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import peltalix.gingerbread.connect.AccountManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Prefs;
import peltalix.gingerbread.util.Util;

import java.io.File;

/**
 * Registered as an event delegate so import/export progress can drive the dialogs on this screen.
 */
public class ApplicationPreferencesActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    /**
     * Identifies the image-picker result in onActivityResult; no other request code is used here.
     */
    private static final int REQ_PICK_SELF_AVATAR = 601;

    private DcContext dcContext;
    private ListView listView;
    /**
     * Used by both the export and the transfer preparation, so a new job replaces the previous
     * reference; handleEvent writes percentages into it while it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the QR dialog while a transfer waits for a receiver; set back to null once the
     * background wait returns.
     */
    private AlertDialog multiDeviceDialog;
    /**
     * Lives inside the QR dialog and is null outside it, so handleEvent checks for null before
     * showing transfer percentages.
     */
    private TextView multiDeviceStatusText;
    /**
     * Decides which branch of handleEvent reads a progress event, and stops onDestroy from
     * treating a transfer as an export.
     */
    private boolean isMultiDeviceMode = false;
    /**
     * Set in onDestroy so the main-thread callback posted from the background thread can see that
     * the screen is gone.
     */
    private boolean destroyed = false;

    /**
     * Row labels; each index must match the case numbers in handlePreferenceClick, so reordering
     * one means reordering the other.
     */
    private String[] items;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // BaseActivity.onCreate applies the light or dark theme before the view is built.
        super.onCreate(savedInstanceState);
        enableUpArrow();
        setTitle(R.string.menu_settings);

        // Fetched once and used by every action, dialog and event handler on this screen.
        dcContext = DcHelper.getContext(this);

        // Create a simple ListView with clickable items
        listView = new ListView(this);
        setContentView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw row position is the only key, so the switch in handlePreferenceClick
                // must follow the order of items.
                handlePreferenceClick(position);
            }
        });

        // progress events of backup export and account transfer
        DcHelper.getEventCenter(this).addObserver(DcContext.DC_EVENT_IMEX_PROGRESS, this);

        rebuildSettingsList();
    }

    @Override
    protected void onDestroy() {
        // Set first so that a background callback that runs after this point takes its abort path.
        destroyed = true;
        DcHelper.getEventCenter(this).removeObservers(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            // An export left running would end unseen, with IO stopped: it is stopped and IO
            // restarted here. A rotation keeps it, for the new screen to follow.
            if (!isMultiDeviceMode && getChangingConfigurations() == 0) {
                dcContext.stopOngoingProcess();
                DcHelper.getAccounts(this).startIo();
            }
            progressDialog.dismiss();
        }
        if (multiDeviceDialog != null && multiDeviceDialog.isShowing()) {
            // Only the ongoing process is stopped here; IO is restarted by the background thread
            // in showMultiDeviceQrDialog once waitForReceiver returns.
            dcContext.stopOngoingProcess();
            multiDeviceDialog.dismiss();
        }
        super.onDestroy();
    }

    private void rebuildSettingsList() {
        String name        = dcContext.getConfig("displayname");
        String statusLine  = dcContext.getConfig("selfstatus");
        String email       = dcContext.getConfig("addr");
        // Falls back to the configured address when "addr" is empty, so the transports row can
        // still show an address.
        if (Util.isEmpty(email)) email = dcContext.getConfig("configured_addr");
        boolean notifications = Prefs.isNotificationsEnabled(this);
        boolean vibration     = Prefs.isVibrateEnabled(this);
        boolean enterSends    = Prefs.isEnterSends(this);
        boolean darkTheme     = Prefs.isDarkTheme(this);
        boolean proxyEnabled  = dcContext.getConfigInt("proxy_enabled") == 1;
        // Only the value 1 counts as the lower quality; for example 0 or 2 both show as balanced.
        int mediaQuality      = dcContext.getConfigInt("media_quality");

        // For example an empty display name gives a row such as "Your name: -", and an empty
        // address gives empty parentheses.
        items = new String[] {
            getString(R.string.pref_your_name)            + ": " + (Util.isEmpty(name) ? "-" : name),
            getString(R.string.pref_default_status_label) + ": " + (Util.isEmpty(statusLine) ? "-" : statusLine),
            getString(R.string.pref_profile_photo),
            getString(R.string.transports) + " (" + (Util.isEmpty(email) ? "" : email) + ")",
            getString(R.string.pref_notifications)        + ": " + (notifications ? getString(R.string.on) : getString(R.string.off)),
            getString(R.string.pref_vibrate)              + ": " + (vibration ? getString(R.string.on) : getString(R.string.off)),
            getString(R.string.pref_enter_sends)          + ": " + (enterSends ? getString(R.string.on) : getString(R.string.off)),
            getString(R.string.pref_theme)                + ": " + (darkTheme ? getString(R.string.pref_dark_theme) : getString(R.string.pref_light_theme)),
            getString(R.string.pref_outgoing_media_quality) + ": " + (mediaQuality == 1 ? getString(R.string.pref_outgoing_worse) : getString(R.string.pref_outgoing_balanced)),
            getString(R.string.proxy_settings)            + ": " + (proxyEnabled ? getString(R.string.on) : getString(R.string.off)),
            getString(R.string.connectivity),
            getString(R.string.export_backup_desktop),
            getString(R.string.multidevice_title),
            getString(R.string.switch_account),
            getString(R.string.pref_view_log),
            getString(R.string.global_menu_help_about_desktop) + " (v" + getAppVersionName() + ")",
        };

        // A new adapter is set on each rebuild, so the rows always show values read just now.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    private void handlePreferenceClick(int position) {
        Intent intent;
        // Positions outside 0 to 15 match no case and do nothing.
        switch (position) {
            case  0: promptConfigInput(R.string.pref_your_name,            "displayname");  break;
            case  1: promptConfigInput(R.string.pref_default_status_label, "selfstatus");   break;
            case  2:
                try {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    // Starting the chooser can throw when no app can handle the request, so that
                    // case shows an error toast.
                    startActivityForResult(Intent.createChooser(i, getString(R.string.pref_profile_photo)), REQ_PICK_SELF_AVATAR);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                break;
            case  3:
                intent = new Intent(this, EditRelayActivity.class);
                startActivity(intent);
                break;
            case  4:
                // Each toggle writes the opposite of the stored value and then rebuilds, so the
                // row text follows the new setting.
                Prefs.setNotificationsEnabled(this, !Prefs.isNotificationsEnabled(this));
                rebuildSettingsList();
                break;
            case  5:
                Prefs.setVibrateEnabled(this, !Prefs.isVibrateEnabled(this));
                rebuildSettingsList();
                break;
            case  6:
                Prefs.setEnterSends(this, !Prefs.isEnterSends(this));
                rebuildSettingsList();
                break;
            case  7:
                Prefs.setDarkTheme(this, !Prefs.isDarkTheme(this));
                // Restart the activity so theme takes effect
                Intent themeIntent = getIntent();
                finish();
                startActivity(themeIntent);
                break;
            case  8: {
                // Swaps 1 with 0 and turns any other value into 1; for example 0 becomes 1, 1
                // becomes 0 and 2 becomes 1.
                int q = dcContext.getConfigInt("media_quality");
                dcContext.setConfigInt("media_quality", q == 1 ? 0 : 1);
                rebuildSettingsList();
                break;
            }
            case  9:
                showProxySettingsDialog();
                break;
            case 10:
                intent = new Intent(this, ConnectivityActivity.class);
                startActivity(intent);
                break;
            case 11:
                confirmExportBackup();
                break;
            case 12:
                showMultiDeviceSenderDialog();
                break;
            case 13:
                AccountManager.getInstance().showSwitchAccountMenu(this);
                break;
            case 14:
                intent = new Intent(this, LogViewActivity.class);
                startActivity(intent);
                break;
            case 15:
                // Shows the text returned by dcContext.getInfo() in a simple dialog.
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(dcContext.getInfo())
                    .setPositiveButton(R.string.ok, null)
                    .show();
                break;
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void promptConfigInput(int titleRes, final String configKey) {
        // The field is filled with the current value, and the text is trimmed when saved; a blank
        // entry is stored as an empty string.
        final EditText input = new EditText(this);
        input.setText(dcContext.getConfig(configKey));
        new AlertDialog.Builder(this)
            .setTitle(titleRes)
            .setView(input)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dcContext.setConfig(configKey, input.getText().toString().trim());
                    rebuildSettingsList();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showProxySettingsDialog() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = BitmapUtil.dpToPx(this, 12);
        ll.setPadding(pad, pad, pad, pad);

        final EditText proxyUrlInput = new EditText(this);
        proxyUrlInput.setHint("socks5://host:port,  ss://...");
        proxyUrlInput.setText(dcContext.getConfig("proxy_url"));
        ll.addView(proxyUrlInput);

        new AlertDialog.Builder(this)
            .setTitle(R.string.proxy_settings)
            .setView(ll)
            .setPositiveButton(R.string.on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With "On" and a blank field, proxy_url becomes empty and proxy_enabled
                    // becomes 0, so the proxy turns off.
                    String url = proxyUrlInput.getText().toString().trim();
                    dcContext.setConfig("proxy_url", url);
                    dcContext.setConfigInt("proxy_enabled", Util.isEmpty(url) ? 0 : 1);
                    // IO is restarted after the config writes so that connections pick up the new
                    // proxy settings.
                    dcContext.restartIo();
                    rebuildSettingsList();
                }
            })
            .setNeutralButton(R.string.off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Off" clears only the enable flag and keeps proxy_url, so the stored address
                    // stays in the field for later.
                    dcContext.setConfigInt("proxy_enabled", 0);
                    dcContext.restartIo();
                    rebuildSettingsList();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    // ------------------------------------------------------------------
    // Export backup for a desktop computer
    // ------------------------------------------------------------------

    private void confirmExportBackup() {
        // The same directory is shown in the confirm message, passed to imex and named again in
        // the success toast.
        final File exportDir = DcHelper.getImexDir();
        new AlertDialog.Builder(this)
            .setTitle(R.string.export_backup_desktop)
            .setMessage(getString(R.string.pref_backup_export_explain) + "\n\n" + exportDir.getAbsolutePath())
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reset so that progress events for this export go to the export branch of
                    // handleEvent.
                    isMultiDeviceMode = false;
                    progressDialog = new ProgressDialog(ApplicationPreferencesActivity.this);
                    progressDialog.setMessage(getString(R.string.one_moment));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            // Back press cancels the dialog and asks the core to stop the export;
                            // touches outside are ignored.
                            dcContext.stopOngoingProcess();
                        }
                    });
                    progressDialog.show();
                    // IO is stopped before the export starts and restarted in handleEvent when
                    // progress reaches 0 (failure) or 1000 (done).
                    DcHelper.getAccounts(ApplicationPreferencesActivity.this).stopIo();
                    dcContext.imex(DcContext.DC_IMEX_EXPORT_BACKUP,
                            exportDir.getAbsolutePath());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    // ------------------------------------------------------------------
    // Transfer account to another device
    // ------------------------------------------------------------------

    private void showMultiDeviceSenderDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.multidevice_title)
            .setMessage(R.string.multidevice_this_creates_a_qr_code)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startMultiDeviceProvider();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void startMultiDeviceProvider() {
        // Set before IO stops and the provider is made, so progress events during preparation use
        // the transfer branch.
        isMultiDeviceMode = true;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.preparing_account));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                dcContext.stopOngoingProcess();
            }
        });
        progressDialog.show();
        DcHelper.getAccounts(this).stopIo();

        final Context context = this;
        // The provider is made on a background thread while the progress dialog shows preparation
        // percentages from events.
        Util.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final DcBackupProvider provider = dcContext.newBackupProvider();
                Util.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed first in every case, whether the QR
                        // dialog follows or not.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Gives up if the screen is closing, was destroyed, or the provider
                        // failed; in each case the mode flag is cleared and IO restarted.
                        if (isFinishing() || destroyed || !provider.isOk()) {
                            if (provider.isOk()) provider.unref();
                            isMultiDeviceMode = false;
                            DcHelper.getAccounts(context).startIo();
                            // check if there is an error to display
                            if (!isFinishing() && !destroyed) {
                                String lastErr = dcContext.getLastError();
                                if (!Util.isEmpty(lastErr)) {
                                    Toast.makeText(context, lastErr, Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                        showMultiDeviceQrDialog(provider);
                    }
                });
            }
        });
    }

    private void showMultiDeviceQrDialog(final DcBackupProvider provider) {
        // The raw QR text is kept for the copy button; the SVG form is only used for drawing.
        final String qrData = provider.getQr();
        String qrSvg = provider.getQrSvg();

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = BitmapUtil.dpToPx(this, 12);
        ll.setPadding(pad, pad, pad, pad);

        // Instruction text
        TextView instructions = new TextView(this);
        instructions.setText("1. " + getString(R.string.multidevice_install_dc_on_other_device) + "\n\n"
                + "2. " + getString(R.string.multidevice_same_network_hint) + "\n\n"
                + "3. " + getString(R.string.multidevice_tap_scan_on_other_device));
        ll.addView(instructions);

        // QR code
        int qrSize = BitmapUtil.dpToPx(this, 200);
        // If rendering returns null, no image is added and the copy button still gives the raw
        // text.
        Bitmap qrBitmap = BitmapUtil.renderQrSvgToBitmap(qrSvg, qrSize);
        if (qrBitmap != null) {
            ImageView qrView = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(qrSize, qrSize);
            lp.topMargin = pad;
            lp.bottomMargin = pad;
            qrView.setLayoutParams(lp);
            qrView.setImageBitmap(qrBitmap);
            ll.addView(qrView);
        }

        // Transfer status text, shown once progress is reported
        multiDeviceStatusText = new TextView(this);
        multiDeviceStatusText.setGravity(Gravity.CENTER);
        // Hidden until handleEvent reports transfer progress after the progress dialog is gone.
        multiDeviceStatusText.setVisibility(View.GONE);
        ll.addView(multiDeviceStatusText);

        // Raw QR text copy button
        Button copyBtn = new Button(this);
        copyBtn.setText(R.string.menu_copy_to_clipboard);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.writeTextToClipboard(ApplicationPreferencesActivity.this, qrData);
                Toast.makeText(ApplicationPreferencesActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
        ll.addView(copyBtn);

        ScrollView sv = new ScrollView(this);
        sv.addView(ll);

        // Both the Cancel button and the back key stop the ongoing process; outside touches cannot
        // close this dialog.
        multiDeviceDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.multidevice_title)
            .setView(sv)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dcContext.stopOngoingProcess();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    dcContext.stopOngoingProcess();
                }
            })
            .create();
        multiDeviceDialog.setCanceledOnTouchOutside(false);
        multiDeviceDialog.show();

        // Wait for receiver in background, then close
        final Context context = this;
        Util.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Blocks the background thread until waitForReceiver returns; the provider is
                // released right after, off the main thread.
                provider.waitForReceiver();
                provider.unref();
                Util.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the dialog is closed so later progress events skip the
                        // status text.
                        multiDeviceStatusText = null;
                        if (multiDeviceDialog != null && multiDeviceDialog.isShowing()) {
                            // Exceptions from dismiss are ignored, so IO is still restarted below.
                            try { multiDeviceDialog.dismiss(); } catch (Exception e) { /* ignore */ }
                        }
                        multiDeviceDialog = null;
                        DcHelper.getAccounts(context).startIo();
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------
    // Activity result
    // ------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful avatar pick that carries a content URI; a cancelled pick
        // leaves the avatar as it was.
        if (requestCode == REQ_PICK_SELF_AVATAR && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            try {
                // Copies the picked image into the blob directory under the name "self_avatar"
                // with a ".jpg" suffix and stores the returned path as the avatar.
                String path = DcHelper.copyToBlobdir(this, data.getData(), "self_avatar", ".jpg");
                dcContext.setConfig("selfavatar", path);
                // Caches are cleared after the avatar change.
                BitmapUtil.clearCaches();
                Toast.makeText(this, R.string.ok, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ------------------------------------------------------------------
    // Event hub
    // ------------------------------------------------------------------

    @Override
    public void handleEvent(DcEvent event) {
        if (event.getId() == DcContext.DC_EVENT_IMEX_PROGRESS) {
            // Progress is in per mille; for example 437 shows as 43%, since integer division by 10
            // drops the rest.
            int d1 = event.getData1Int();
            if (isMultiDeviceMode) {
                // Multi-device transfer progress (per mille)
                if (d1 > 0 && d1 < 1000) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.preparing_account) + " ("+ d1/10 + "%)");
                    } else if (multiDeviceStatusText != null) {
                        multiDeviceStatusText.setVisibility(View.VISIBLE);
                        multiDeviceStatusText.setText(getString(R.string.transferring) + " ("+ d1/10 + "%)");
                    }
                } else if (d1 == 0) {
                    // Error
                    String err = dcContext.getLastError();
                    if (!Util.isEmpty(err)) {
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                } else if (d1 == 1000) {
                    // Success
                    Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Backup export progress
                if (d1 == 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    DcHelper.getAccounts(this).startIo();
                    Toast.makeText(this, dcContext.getLastError(), Toast.LENGTH_LONG).show();
                } else if (d1 < 1000) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.one_moment) + " ("+ d1/10 + "%)");
                    }
                } else if (d1 == 1000) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    DcHelper.getAccounts(this).startIo();
                    Toast.makeText(this,
                            getString(R.string.pref_backup_written_to_x, DcHelper.getImexDir().getAbsolutePath()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Version helper
    // ------------------------------------------------------------------

    private String getAppVersionName() {
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return Util.isEmpty(v) ? "0" : v;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns true because handleEvent touches dialogs and views directly.
     */
    @Override
    public boolean runOnMain() { return true; }
}
