/*
 * QR screen: shows this account's invite code (a contact invite, or the invite to the group or
 * channel given by "chat_id") with copy link and share, and handles a scanned code or the
 * "extra_qr_code" it was started with by what checkQr says: verify a contact, join a group with
 * secure-join progress, account codes to onboarding, backup codes, texts, or qrscan_failed.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;
import com.b44t.messenger.DcLot;

import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

public class QrActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    public static final String EXTRA_QR_CODE = "extra_qr_code";
    /** Group or channel whose invite is shown; 0 (default) shows the contact invite. */
    public static final String EXTRA_CHAT_ID = "chat_id";

    private static final int REQ_SCAN = 801;

    private DcContext dcContext;
    private int chatId;
    private ProgressDialog progressDialog;
    /** Group being joined by secure join; the screen waits for joiner progress 1000. 0 if none. */
    private int joiningChatId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        enableUpArrow();
        setTitle(R.string.qr_code);
        dcContext = DcHelper.getContext(this);
        chatId = getIntent().getIntExtra(EXTRA_CHAT_ID, 0);

        if (DcHelper.isConfigured(this)) {
            showOwnQr();
        } else {
            // Without an account there is no invite; only scanning is offered.
            findViewById(R.id.qr_bitmap_view).setVisibility(View.GONE);
            findViewById(R.id.qr_hint_text).setVisibility(View.GONE);
            findViewById(R.id.qr_copy_link_btn).setVisibility(View.GONE);
            findViewById(R.id.qr_share_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.qr_copy_link_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.writeTextToClipboard(QrActivity.this, dcContext.getSecurejoinQr(chatId));
                Toast.makeText(QrActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.qr_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, dcContext.getSecurejoinQr(chatId));
                try {
                    startActivity(Intent.createChooser(send, getString(R.string.menu_share)));
                } catch (Exception e) {
                    Toast.makeText(QrActivity.this, R.string.no_app_to_handle_data, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.qr_scan_external_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(QrActivity.this, QrScannerActivity.class), REQ_SCAN);
            }
        });

        DcEventCenter eventCenter = DcHelper.getEventCenter(this);
        eventCenter.addObserver(DcContext.DC_EVENT_SECUREJOIN_INVITER_PROGRESS, this);
        eventCenter.addObserver(DcContext.DC_EVENT_SECUREJOIN_JOINER_PROGRESS, this);

        String qr = getIntent().getStringExtra(EXTRA_QR_CODE);
        // Only on the first start; a re-created screen does not ask again.
        if (savedInstanceState == null && !Util.isEmpty(qr)) {
            handleQr(qr.trim());
        }
    }

    @Override
    protected void onDestroy() {
        DcHelper.getEventCenter(this).removeObservers(this);
        dismissProgress();
        super.onDestroy();
    }

    private void showOwnQr() {
        int size = BitmapUtil.dpToPx(this, 240);
        ((ImageView) findViewById(R.id.qr_bitmap_view)).setImageBitmap(
            BitmapUtil.renderQrSvgToBitmap(dcContext.getSecurejoinQrSvg(chatId), size));
        String hint;
        if (chatId != 0) {
            DcChat chat = dcContext.getChat(chatId);
            hint = getString(chat.isOutBroadcast() ? R.string.qrshow_join_channel_hint : R.string.qrshow_join_group_hint, chat.getName());
        } else {
            String name = dcContext.getConfig("displayname");
            if (Util.isEmpty(name)) name = dcContext.getConfig("addr");
            if (Util.isEmpty(name)) name = dcContext.getConfig("configured_addr");
            hint = getString(R.string.qrshow_join_contact_hint, name);
        }
        ((TextView) findViewById(R.id.qr_hint_text)).setText(hint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            String qr = data.getStringExtra("SCAN_RESULT");
            if (!Util.isEmpty(qr)) {
                handleQr(qr.trim());
            }
        }
    }

    private void handleQr(final String qr) {
        final DcLot lot = dcContext.checkQr(qr);
        int state = lot != null ? lot.getState() : 0;
        switch (state) {
            case DcContext.DC_QR_ASK_VERIFYCONTACT:
                // The chat opens at once; the handshake goes on in the background and shows there.
                ask(getString(R.string.ask_start_chat_with, contactName(lot.getId())), new Runnable() {
                    @Override
                    public void run() {
                        int newChatId = dcContext.joinSecurejoin(qr);
                        if (newChatId != 0) openChat(newChatId); else showFailed(lot.getText2());
                    }
                });
                break;
            case DcContext.DC_QR_ASK_VERIFYGROUP:
                ask(getString(R.string.qrscan_ask_join_group, lot.getText1()), new Runnable() {
                    @Override
                    public void run() {
                        joinGroup(qr, lot);
                    }
                });
                break;
            case DcContext.DC_QR_ACCOUNT:
            case DcContext.DC_QR_LOGIN: {
                // As from a shared link: account codes are onboarding's.
                Intent intent = new Intent(this, InstantOnboardingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(InstantOnboardingActivity.EXTRA_QR_CODE, qr);
                startActivity(intent);
                finish();
                break;
            }
            case DcContext.DC_QR_BACKUP2:
                if (DcHelper.isConfigured(this)) {
                    // A backup can only be received into an account that is not set up yet.
                    showMessage(getString(R.string.qraccount_qr_code_cannot_be_used));
                } else {
                    ask(getString(R.string.multidevice_receiver_scanning_ask), new Runnable() {
                        @Override
                        public void run() {
                            receiveBackup(qr);
                        }
                    });
                }
                break;
            case DcContext.DC_QR_BACKUP_TOO_NEW:
                showMessage(getString(R.string.multidevice_receiver_needs_update));
                break;
            case DcContext.DC_QR_ADDR: {
                final int contactId = lot.getId() != 0 ? lot.getId() : dcContext.createContact(null, lot.getText1());
                if (contactId == 0) {
                    showFailed(lot.getText2());
                    break;
                }
                ask(getString(R.string.ask_start_chat_with, contactName(contactId)), new Runnable() {
                    @Override
                    public void run() {
                        int newChatId = dcContext.createChatByContactId(contactId);
                        if (newChatId != 0) openChat(newChatId);
                    }
                });
                break;
            }
            case DcContext.DC_QR_TEXT:
            case DcContext.DC_QR_URL:
                showText(lot.getText1());
                break;
            default:
                showFailed(lot != null ? lot.getText2() : null);
        }
    }

    private void joinGroup(String qr, DcLot lot) {
        final String inviter = contactName(lot.getId());
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.secure_join_wait);
        progressDialog.setMessage(getString(R.string.secure_join_started, inviter));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The join goes on in the background; the screen just stops waiting for it.
                joiningChatId = 0;
            }
        });
        progressDialog.show();
        joiningChatId = dcContext.joinSecurejoin(qr);
        if (joiningChatId == 0) {
            dismissProgress();
            showFailed(lot.getText2());
        }
    }

    private void receiveBackup(final String qr) {
        dismissProgress();
        progressDialog = InstantOnboardingActivity.showCancelableProgress(this, dcContext,
            getString(R.string.multidevice_receiver_title));
        Util.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final boolean ok = dcContext.receiveBackup(qr);
                Util.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (ok) {
                            DcHelper.setStockTranslations(QrActivity.this);
                            InstantOnboardingActivity.startIoAndOpenChatList(QrActivity.this);
                        } else {
                            Toast.makeText(QrActivity.this, dcContext.getLastError(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    private void ask(String question, final Runnable onOk) {
        new AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOk.run();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showMessage(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.ok, null).show();
    }

    private void showFailed(String reason) {
        showMessage(getString(R.string.qrscan_failed) + (Util.isEmpty(reason) ? "" : "\n\n" + reason));
    }

    /** A plain text or URL code: shown, with copy. */
    private void showText(final String text) {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.menu_copy_to_clipboard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Util.writeTextToClipboard(QrActivity.this, text);
                    Toast.makeText(QrActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void openChat(int id) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("chat_id", id);
        startActivity(intent);
        finish();
    }

    private String contactName(int contactId) {
        DcContact contact = dcContext.getContact(contactId);
        return contact != null ? contact.getDisplayName() : "";
    }

    private void dismissProgress() {
        InstantOnboardingActivity.dismissProgress(progressDialog);
        progressDialog = null;
    }

    @Override
    public boolean runOnMain() {
        return true;
    }

    @Override
    public void handleEvent(DcEvent event) {
        int progress = event.getData2Int();
        if (event.getId() == DcContext.DC_EVENT_SECUREJOIN_JOINER_PROGRESS && joiningChatId != 0) {
            if (progress == 0) {
                joiningChatId = 0;
                dismissProgress();
                showFailed(dcContext.getLastError());
            } else if (progress == 1000) {
                int id = joiningChatId;
                joiningChatId = 0;
                dismissProgress();
                openChat(id);
            }
        } else if (event.getId() == DcContext.DC_EVENT_SECUREJOIN_INVITER_PROGRESS && progress == 1000) {
            // Someone who scanned this screen's code has finished the handshake.
            Toast.makeText(this, getString(R.string.contact_verified, contactName(event.getData1Int())), Toast.LENGTH_LONG).show();
        }
    }
}
