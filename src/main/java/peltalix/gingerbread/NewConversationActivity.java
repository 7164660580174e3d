/*
 * Lets the user pick a contact or a special action to start a conversation. The list shows action
 * rows before the contacts filtered by the search field. While the query is empty there are four
 * action rows; while searching only the new-contact row remains. Both the click handler and the
 * adapter read the shared fields currentQuery and contactIds, so reloadContacts updates them
 * before telling the list to redraw. Clicking a contact either opens its existing chat or asks
 * before creating one. Adding a contact goes through a small name and address dialog.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

public class NewConversationActivity extends BaseActivity {

    /**
     * The action rows use negative values so they never collide with contact ids, which the click
     * handler treats as real only when greater than zero.
     */
    private static final int SPECIAL_NEW_GROUP = -1;
    private static final int SPECIAL_NEW_BROADCAST = -2;
    private static final int SPECIAL_NEW_CONTACT = -3;
    private static final int SPECIAL_SCAN_QR = -4;

    private EditText searchInput;
    private ListView listView;
    private ContactAdapter adapter;
    private DcContext dcContext;
    /**
     * Starts as an empty array so the adapter can count rows before the first reload.
     */
    private int[] contactIds = new int[0];
    /**
     * Null means no filter; an empty or whitespace-only query is stored as null so the adapter
     * shows all four action rows.
     */
    private String currentQuery = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        enableUpArrow();
        setTitle(R.string.menu_new_chat);

        dcContext = DcHelper.getContext(this);
        searchInput = (EditText) findViewById(R.id.contact_search_input);
        listView = (ListView) findViewById(R.id.contact_list);

        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentQuery = s.toString().trim();
                if (currentQuery.length() == 0) {
                    currentQuery = null;
                }
                reloadContacts();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns a boxed Integer that is either one of the negative action values
                // or a contact id.
                int item = (Integer) adapter.getItem(position);
                if (item == SPECIAL_NEW_GROUP) {
                    Intent intent = new Intent(NewConversationActivity.this, GroupCreateActivity.class);
                    startActivity(intent);
                    finish();
                } else if (item == SPECIAL_NEW_BROADCAST) {
                    // A broadcast opens the same screen as a new group and differs only by the
                    // extra_broadcast flag.
                    Intent intent = new Intent(NewConversationActivity.this, GroupCreateActivity.class);
                    intent.putExtra("extra_broadcast", true);
                    startActivity(intent);
                    finish();
                } else if (item == SPECIAL_NEW_CONTACT) {
                    // This row stays on this screen and passes the current search text to the
                    // dialog so it can be prefilled.
                    showNewContactDialog(currentQuery);
                } else if (item == SPECIAL_SCAN_QR) {
                    Intent intent = new Intent(NewConversationActivity.this, QrActivity.class);
                    startActivity(intent);
                    finish();
                } else if (item > 0) {
                    openOrCreateContactChat(item);
                }
            }
        });

        reloadContacts();
    }

    /**
     * Runs on every keystroke; the query is already updated, so row layout and contents change
     * together when the list redraws.
     */
    private void reloadContacts() {
        contactIds = dcContext.getContacts(DcContext.DC_GCL_ADD_SELF, currentQuery);
        adapter.notifyDataSetChanged();
    }

    /**
     * The search text fills the address field when it contains "@" and the name field otherwise:
     * "bob@host" goes to the address and "Bob" goes to the name.
     */
    private void showNewContactDialog(String initialQuery) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = BitmapUtil.dpToPx(this, 12);
        layout.setPadding(pad, pad, pad, pad);

        final EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.name_desktop);
        nameInput.setSingleLine(true);

        final EditText addrInput = new EditText(this);
        addrInput.setHint(R.string.email_address);
        addrInput.setSingleLine(true);

        if (!Util.isEmpty(initialQuery)) {
            if (initialQuery.contains("@")) {
                addrInput.setText(initialQuery);
            } else {
                nameInput.setText(initialQuery);
            }
        }

        layout.addView(nameInput);
        layout.addView(addrInput);

        new AlertDialog.Builder(this)
            .setTitle(R.string.menu_new_classic_contact)
            .setView(layout)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString().trim();
                    String addr = addrInput.getText().toString().trim();
                    // An invalid address only shows a toast; the dialog has already closed, so
                    // whatever was typed is lost.
                    if (!dcContext.mayBeValidAddr(addr)) {
                        Toast.makeText(NewConversationActivity.this, R.string.login_error_mail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int contactId = dcContext.createContact(name, addr);
                    // createContact returning 0 is taken as failure, and nothing further happens.
                    if (contactId != 0) {
                        openOrCreateContactChat(contactId);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * With an existing chat (non-zero id) the chat opens at once. Otherwise the user must confirm
     * before createChatByContactId runs. Both paths finish this activity only when a usable chat
     * id is obtained.
     */
    private void openOrCreateContactChat(final int contactId) {
        int chatId = dcContext.getChatIdByContactId(contactId);
        if (chatId != 0) {
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("chat_id", chatId);
            startActivity(intent);
            finish();
        } else {
            DcContact contact = dcContext.getContact(contactId);
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ask_start_chat_with, contact.getDisplayName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int chatId = dcContext.createChatByContactId(contactId);
                        if (chatId != 0) {
                            Intent intent = new Intent(NewConversationActivity.this, ConversationActivity.class);
                            intent.putExtra("chat_id", chatId);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }
    }

    /**
     * Adapter positions start with the action rows and are followed by contactIds in order.
     */
    private class ContactAdapter extends BaseAdapter {
        private final int[] specialItems = {SPECIAL_NEW_GROUP, SPECIAL_NEW_BROADCAST, SPECIAL_NEW_CONTACT, SPECIAL_SCAN_QR};

        @Override
        public int getCount() {
            // Null-guarded so a null result from getContacts counts as no contacts instead of
            // failing.
            int count = contactIds != null ? contactIds.length : 0;
            if (Util.isEmpty(currentQuery)) {
                count += specialItems.length;
            } else {
                count += 1; // "new contact" only when searching
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // With no query and 3 contacts there are 4 action rows and 7 rows in all, and position
            // 5 maps to contactIds[1]. With a query there is 1 action row, so position 2 maps to
            // contactIds[1].
            int specialCount = Util.isEmpty(currentQuery) ? specialItems.length : 1;
            if (position < specialCount) {
                return Util.isEmpty(currentQuery) ? specialItems[position] : SPECIAL_NEW_CONTACT;
            }
            return contactIds[position - specialCount];
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item value itself, so action rows have negative ids.
            return (Integer) getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(NewConversationActivity.this).inflate(R.layout.item_conversation_list, parent, false);
            }

            ImageView avatarView = (ImageView) convertView.findViewById(R.id.chat_avatar);
            View verifiedIcon = convertView.findViewById(R.id.verified_icon);
            TextView nameView = (TextView) convertView.findViewById(R.id.chat_name);
            TextView summaryView = (TextView) convertView.findViewById(R.id.chat_summary);
            TextView dateView = (TextView) convertView.findViewById(R.id.chat_date);
            View statusIcon = convertView.findViewById(R.id.chat_status_icon);
            View unreadBadge = convertView.findViewById(R.id.chat_unread_badge);

            // Recycled rows may come from a contact, so the date, icons, badge and verified mark
            // are reset before every bind. Otherwise an action row could show a stale verified
            // icon.
            dateView.setText("");
            statusIcon.setVisibility(View.GONE);
            unreadBadge.setVisibility(View.GONE);
            convertView.findViewById(R.id.chat_muted_icon).setVisibility(View.GONE);
            verifiedIcon.setVisibility(View.GONE);

            int item = (Integer) getItem(position);
            if (item == SPECIAL_NEW_GROUP) {
                nameView.setText(R.string.menu_new_group);
                summaryView.setText("");
                // Action rows get generated 48-size avatars with no image path, built from a fixed
                // label and color.
                avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(NewConversationActivity.this, null, "G", 0xFF3B6E8C, 48));
            } else if (item == SPECIAL_NEW_BROADCAST) {
                nameView.setText(R.string.new_channel);
                summaryView.setText("");
                avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(NewConversationActivity.this, null, "C", 0xFF3B6E8C, 48));
            } else if (item == SPECIAL_NEW_CONTACT) {
                nameView.setText(R.string.menu_new_classic_contact);
                summaryView.setText(!Util.isEmpty(currentQuery) ? currentQuery : "");
                avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(NewConversationActivity.this, null, "+", 0xFF27AE60, 48));
            } else if (item == SPECIAL_SCAN_QR) {
                nameView.setText(R.string.qr_code);
                summaryView.setText(R.string.qrscan_title);
                avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(NewConversationActivity.this, null, "QR", 0xFF8E44AD, 48));
            } else {
                // The contact is loaded again each time the row is bound, and its name, address,
                // color and profile image fill the row.
                DcContact contact = dcContext.getContact(item);
                nameView.setText(contact.getDisplayName());
                summaryView.setText(contact.getAddr());
                verifiedIcon.setVisibility(contact.isKeyContact() ? View.VISIBLE : View.GONE);
                avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(NewConversationActivity.this,
                    contact.getProfileImage(), contact.getDisplayName(), contact.getColor(), 48));
            }

            return convertView;
        }
    }
}
