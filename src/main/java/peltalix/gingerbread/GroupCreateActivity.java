/*
 * Creates a new group, or a channel when started with "extra_broadcast": a name (required), an
 * optional avatar and members picked from the contacts. Create makes the chat, adds the members
 * and the avatar and opens the new chat.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;

import java.io.IOException;
import java.util.ArrayList;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

/**
 * No chat exists until Create is pressed; until then the picked members and avatar path are only
 * held in fields.
 */
public class GroupCreateActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult to recognise the image picker's result.
     */
    private static final int REQ_PICK_AVATAR = 701;

    private DcContext dcContext;
    private boolean broadcast;
    private EditText nameInput;
    private ImageView avatarView;
    /**
     * Null until an image is picked and copied; createChat sets it as the chat image only when
     * non-null.
     */
    private String avatarPath = null;
    /** Contact ids picked as members, in the order they were picked. */
    private final ArrayList<Integer> members = new ArrayList<Integer>();
    private MemberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        enableUpArrow();
        dcContext = DcHelper.getContext(this);
        broadcast = getIntent().getBooleanExtra("extra_broadcast", false);
        setTitle(broadcast ? R.string.new_channel : R.string.menu_new_group);

        nameInput = (EditText) findViewById(R.id.group_name_input);
        nameInput.setHint(broadcast ? R.string.channel_name : R.string.group_name);
        avatarView = (ImageView) findViewById(R.id.group_avatar);
        showAvatar();
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.pickImage(GroupCreateActivity.this, REQ_PICK_AVATAR);
            }
        });

        findViewById(R.id.add_member_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMembers();
            }
        });

        Button createButton = (Button) findViewById(R.id.group_create_button);
        createButton.setText(broadcast ? R.string.create_channel : R.string.group_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();
            }
        });

        adapter = new MemberAdapter();
        ((ListView) findViewById(R.id.group_members_list)).setAdapter(adapter);
    }

    private void showAvatar() {
        // Passes the path, which may be null, with "C" for a channel or "G" for a group.
        avatarView.setImageBitmap(BitmapUtil.getAvatarBitmap(this, avatarPath,
            broadcast ? "C" : "G", 0xFF3B6E8C, 64));
    }

    /** Multi-choice dialog over all contacts; the checked ones become the member list. */
    private void pickMembers() {
        // Each row shows name and address. Boxes start checked for contacts already picked, so
        // reopening the dialog edits the current selection.
        final int[] contactIds = dcContext.getContacts(0, null);
        String[] names = new String[contactIds.length];
        final boolean[] checked = new boolean[contactIds.length];
        for (int i = 0; i < contactIds.length; i++) {
            DcContact c = dcContext.getContact(contactIds[i]);
            names[i] = c.getDisplayName() + " (" + c.getAddr() + ")";
            // contains gets a boxed Integer and compares by equals, so the check works on values.
            checked[i] = members.contains(contactIds[i]);
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.group_add_members)
            .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Changes stay in the local array until OK; Cancel leaves the member list
                    // untouched.
                    checked[which] = isChecked;
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list is rebuilt from the checked boxes in the order of the contact list.
                    members.clear();
                    for (int i = 0; i < contactIds.length; i++) {
                        if (checked[i]) members.add(contactIds[i]);
                    }
                    adapter.notifyDataSetChanged();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void createChat() {
        String name = nameInput.getText().toString().trim();
        // A group or channel needs a name; nothing is created without one.
        if (name.length() == 0) {
            Toast.makeText(this, R.string.chat_new_group_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // A channel comes from createBroadcast and a group from createGroupChat; 0 means the core
        // made no chat.
        int chatId = broadcast ? dcContext.createBroadcast(name) : dcContext.createGroupChat(name);
        if (chatId == 0) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Members and avatar are added after creation; the return values of these calls are not
        // read, and the new chat opens either way.
        for (int contactId : members) {
            dcContext.addContactToChat(chatId, contactId);
        }
        if (avatarPath != null) {
            dcContext.setChatProfileImage(chatId, avatarPath);
        }
        // finish removes this screen, so the form is not left in the back stack behind the new
        // chat.
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("chat_id", chatId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content URI is used; a cancelled picker leaves the old
        // avatar.
        if (requestCode == REQ_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The copy in the blob folder is what the core keeps as the chat's image.
                avatarPath = DcHelper.copyToBlobdir(this, data.getData(), "group_avatar", ".jpg");
                showAvatar();
            } catch (IOException e) {
                // On a failed copy the previous avatarPath and image stay.
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Rows of the picked members (avatar, name, address). */
    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The adapter reads the members list directly, so notifyDataSetChanged after changing
            // the list is enough to redraw.
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The contact id serves as row id.
            return members.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is passed on for getMemberRow to reuse or replace.
            return ProfileActivity.getMemberRow(GroupCreateActivity.this, dcContext, members.get(position), convertView, parent);
        }
    }
}
