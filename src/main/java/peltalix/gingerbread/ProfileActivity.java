/*
 * Profile of the chat given by "extra_chat_id": for a one-to-one chat the contact (avatar, name,
 * address, status), for a group or channel its avatar, name, member count and members. Edit name,
 * encryption info, QR invite (groups and channels), add member, and remove a member by a long
 * press on the member list. Redraws on chat and contact changes.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import java.util.ArrayList;

import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

public class ProfileActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

    public static final String EXTRA_CHAT_ID = "extra_chat_id";

    private DcContext dcContext;
    private int chatId;
    private DcChat dcChat;
    /** The contact of a one-to-one chat; null for groups, channels, saved messages and the device chat. */
    private DcContact dcContact;
    /** Groups and channels have members; other chats show their contact. */
    private boolean isGroup;
    private int[] memberIds = new int[0];
    private MemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        enableUpArrow();
        setTitle(R.string.profile);
        dcContext = DcHelper.getContext(this);
        chatId = getIntent().getIntExtra(EXTRA_CHAT_ID, 0);

        findViewById(R.id.profile_edit_name_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editName();
            }
        });
        findViewById(R.id.profile_encr_info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEncryptionInfo();
            }
        });
        findViewById(R.id.profile_qr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, QrActivity.class);
                intent.putExtra(QrActivity.EXTRA_CHAT_ID, chatId);
                startActivity(intent);
            }
        });
        findViewById(R.id.profile_add_member_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMember();
            }
        });

        ListView list = (ListView) findViewById(R.id.profile_list);
        adapter = new MemberAdapter();
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return confirmRemoveMember(memberIds[position]);
            }
        });

        refresh();
        DcEventCenter eventCenter = DcHelper.getEventCenter(this);
        eventCenter.addObserver(DcContext.DC_EVENT_CHAT_MODIFIED, this);
        eventCenter.addObserver(DcContext.DC_EVENT_CONTACTS_CHANGED, this);
    }

    @Override
    protected void onDestroy() {
        DcHelper.getEventCenter(this).removeObservers(this);
        super.onDestroy();
    }

    /** True for a group or an outgoing channel the user can still change. */
    private boolean canEditMembers() {
        return isGroup && dcChat.canSend() && !dcChat.isMailingList() && !dcChat.isInBroadcast();
    }

    private void refresh() {
        dcChat = dcContext.getChat(chatId);
        dcContact = null;
        isGroup = dcChat.isMultiUser() || dcChat.isOutBroadcast() || dcChat.isInBroadcast();
        if (!isGroup && !dcChat.isSelfTalk() && !dcChat.isDeviceTalk()) {
            int[] ids = dcContext.getChatContacts(chatId);
            if (ids != null && ids.length > 0) dcContact = dcContext.getContact(ids[0]);
        }
        memberIds = isGroup ? dcContext.getChatContacts(chatId) : new int[0];
        if (memberIds == null) memberIds = new int[0];

        TextView title = (TextView) findViewById(R.id.profile_title);
        TextView subtitle = (TextView) findViewById(R.id.profile_subtitle);
        TextView status = (TextView) findViewById(R.id.profile_status_text);
        ImageView avatar = (ImageView) findViewById(R.id.profile_avatar);
        String statusText = null;
        if (dcContact != null) {
            title.setText(dcContact.getDisplayName());
            subtitle.setText(dcContact.getAddr());
            statusText = dcContact.getStatus();
            avatar.setImageBitmap(BitmapUtil.getAvatarBitmap(this, dcContact.getProfileImage(),
                dcContact.getDisplayName(), dcContact.getColor(), 80));
        } else {
            title.setText(dcChat.getName());
            if (dcChat.isOutBroadcast()) {
                subtitle.setText(getResources().getQuantityString(R.plurals.n_recipients, memberIds.length, memberIds.length));
            } else if (isGroup) {
                subtitle.setText(getResources().getQuantityString(R.plurals.n_members, memberIds.length, memberIds.length));
            } else if (dcChat.isSelfTalk()) {
                subtitle.setText(R.string.chat_self_talk_subtitle);
            } else {
                subtitle.setText(R.string.device_talk_subtitle);
            }
            avatar.setImageBitmap(BitmapUtil.getAvatarBitmap(this, dcChat.getProfileImage(),
                dcChat.getName(), dcChat.getColor(), 80));
        }
        status.setText(statusText);
        status.setVisibility(Util.isEmpty(statusText) ? View.GONE : View.VISIBLE);

        boolean editGroup = canEditMembers();
        findViewById(R.id.profile_edit_name_btn).setVisibility(dcContact != null || editGroup ? View.VISIBLE : View.GONE);
        findViewById(R.id.profile_encr_info_btn).setVisibility(dcContact != null || isGroup ? View.VISIBLE : View.GONE);
        findViewById(R.id.profile_qr_btn).setVisibility(editGroup ? View.VISIBLE : View.GONE);
        findViewById(R.id.profile_add_member_btn).setVisibility(editGroup ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void editName() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        if (dcContact != null) {
            input.setHint(R.string.name_desktop);
            input.setText(dcContact.getName());
        } else {
            input.setHint(dcChat.isOutBroadcast() ? R.string.channel_name : R.string.group_name);
            input.setText(dcChat.getName());
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.menu_edit_name)
            .setView(input)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText().toString().trim();
                    if (dcContact != null) {
                        // Creating the contact again with its address renames it; an empty name
                        // leaves the name as it is.
                        dcContext.createContact(name, dcContact.getAddr());
                    } else if (name.length() > 0) {
                        dcContext.setChatName(chatId, name);
                    }
                    refresh();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showEncryptionInfo() {
        String info;
        if (dcContact != null) {
            info = dcContext.getContactEncrInfo(dcContact.getId());
        } else {
            // A group's info lists each other member's encryption info.
            StringBuilder sb = new StringBuilder();
            for (int id : memberIds) {
                if (id == DcContact.DC_CONTACT_ID_SELF) continue;
                if (sb.length() > 0) sb.append("\n\n");
                sb.append(dcContext.getContact(id).getDisplayName()).append(":\n")
                  .append(dcContext.getContactEncrInfo(id));
            }
            info = sb.toString();
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.encryption_info_title_desktop)
            .setMessage(info)
            .setPositiveButton(R.string.ok, null)
            .show();
    }

    /** Picks one contact that is not yet a member and adds it. */
    private void addMember() {
        int[] all = dcContext.getContacts(0, null);
        final ArrayList<Integer> candidates = new ArrayList<Integer>();
        ArrayList<String> names = new ArrayList<String>();
        for (int id : all) {
            boolean member = false;
            for (int m : memberIds) if (m == id) member = true;
            if (member) continue;
            DcContact c = dcContext.getContact(id);
            candidates.add(id);
            names.add(c.getDisplayName() + " (" + c.getAddr() + ")");
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.group_add_members)
            .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dcContext.addContactToChat(chatId, candidates.get(which));
                    refresh();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private boolean confirmRemoveMember(final int contactId) {
        // Leaving is done from the chat's menu, so self is not removed here.
        if (!canEditMembers() || contactId == DcContact.DC_CONTACT_ID_SELF) return false;
        new AlertDialog.Builder(this)
            .setTitle(R.string.remove_desktop)
            .setMessage(dcContext.getContact(contactId).getDisplayName())
            .setPositiveButton(R.string.remove_desktop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dcContext.removeContactFromChat(chatId, contactId);
                    refresh();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
    }

    @Override
    public boolean runOnMain() {
        return true;
    }

    @Override
    public void handleEvent(DcEvent event) {
        // A chat change names the changed chat in data1; contact changes may touch any row.
        if (event.getId() == DcContext.DC_EVENT_CONTACTS_CHANGED || event.getData1Int() == chatId) {
            refresh();
        }
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberIds.length;
        }

        @Override
        public Object getItem(int position) {
            return memberIds[position];
        }

        @Override
        public long getItemId(int position) {
            return memberIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getMemberRow(ProfileActivity.this, dcContext, memberIds[position], convertView, parent);
        }
    }

    /** A member's row (avatar, name, address, key mark) in the chat list's row layout; also GroupCreateActivity's. */
    static View getMemberRow(Context context, DcContext dcContext, int contactId, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation_list, parent, false);
        }
        DcContact contact = dcContext.getContact(contactId);
        String name = contactId == DcContact.DC_CONTACT_ID_SELF ? context.getString(R.string.self) : contact.getDisplayName();
        ((TextView) convertView.findViewById(R.id.chat_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.chat_summary)).setText(contact.getAddr());
        ((TextView) convertView.findViewById(R.id.chat_date)).setText("");
        convertView.findViewById(R.id.chat_status_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.chat_unread_badge).setVisibility(View.GONE);
        convertView.findViewById(R.id.chat_muted_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.verified_icon).setVisibility(contact.isKeyContact() ? View.VISIBLE : View.GONE);
        ((ImageView) convertView.findViewById(R.id.chat_avatar)).setImageBitmap(BitmapUtil.getAvatarBitmap(context,
            contact.getProfileImage(), name, contact.getColor(), 48));
        return convertView;
    }
}
