/*
 * Routes an incoming intent to one of three outcomes. A VIEW intent carrying a non-mailto link is
 * rewritten to one https form, checked as QR content, and handed to onboarding or the QR screen. A
 * mailto link with a usable address opens that chat directly. Everything else, including a mailto
 * that yields no chat, falls through to the share path: it reads the text, copies any attached
 * stream, and shows the forwarding chat list. The inner adapter and the click listener both read
 * the dcContext, chatlist and shared-content fields that onCreate fills in before the list is
 * shown.
 */
package peltalix.gingerbread;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcLot;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Prefs;
import peltalix.gingerbread.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Share content with a chat.
 * 
 * <p>This activity handles these types of intents:
 * <ol>
 *   <li><b>SEND intent</b> (from share sheets): Shows list of chats, user picks
 *       one, and content is forwarded there.</li>
 *   <li><b>VIEW mailto: intent</b>: Directly opens a chat with that email address
 *       without showing the chat list.</li>
 *   <li><b>VIEW intent with other links</b> (e.g. invite links): The link is checked
 *       as QR code content and handed over to onboarding or the QR screen.</li>
 * </ol>
 */
public class ShareActivity extends BaseActivity {

  /**
   * Assigned inside each branch of onCreate before its first use; the adapter and click listener
   * read it later.
   */
  private DcContext dcContext;
  /**
   * Stays null until the share path builds it; getCount and the click listener both check for
   * null.
   */
  private DcChatlist chatlist;
  private String sharedText = null;
  private String sharedFilePath = null;  // path to attachment file (already copied to blobdir)
  /**
   * Switched to the image type only when the intent's MIME type starts with "image/", and sent
   * only together with a non-empty file path.
   */
  private int sharedViewtype = DcMsg.DC_MSG_FILE;
  /**
   * Read once in onCreate and used for both the list background and the pinned-row colour, so a
   * theme change needs the activity to be recreated.
   */
  private boolean darkTheme = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    enableUpArrow();
    setTitle(R.string.chat_share_with_title);
    
    darkTheme = Prefs.isDarkTheme(this);

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    
    String action = intent.getAction();
    Uri data = intent.getData();
    
    // Only VIEW intents that carry data take this branch; SEND intents and VIEW intents without
    // data go straight to the share path.
    if (Intent.ACTION_VIEW.equals(action) && data != null) {
      String scheme = data.getScheme();
      
      // Any link other than mailto: is handled as QR code content (e.g. invite links)
      if (!"mailto".equalsIgnoreCase(scheme)) {
        // Normalize the URL
        String normalizedUrl = data.toString();
        // Both rewrites map other prefixes onto the same https prefix and keep the rest of the
        // string unchanged, so checkQr and the next screen see a single form; for example, the
        // deeplink prefix followed by "abc" becomes the https prefix followed by "abc".
        if (normalizedUrl.startsWith("chat.delta.deeplink://")) {
          normalizedUrl = "https://i.delta.chat/" + normalizedUrl.substring("chat.delta.deeplink://".length());
        } else if (normalizedUrl.startsWith("http://i.delta.chat")) {
          normalizedUrl = "https://" + normalizedUrl.substring("http://".length());
        }
        
        dcContext = DcHelper.getContext(this);
        
        DcLot checkResult = dcContext.checkQr(normalizedUrl);
        // A null result is mapped to state 0 instead of being dereferenced.
        int lotState = (checkResult != null) ? checkResult.getState() : 0;
        
        Intent qrIntent;
        // Backup states always go to the QR screen. Otherwise, account or login codes go to
        // onboarding, and so does any code when no account is configured. For example, a
        // configured account with an account code goes to onboarding, while an unconfigured one
        // with a backup code goes to QrActivity.
        if (lotState != DcContext.DC_QR_BACKUP2 && lotState != DcContext.DC_QR_BACKUP_TOO_NEW
            && (lotState == DcContext.DC_QR_ACCOUNT || lotState == DcContext.DC_QR_LOGIN || !DcHelper.isConfigured(this))) {
          qrIntent = new Intent(this, InstantOnboardingActivity.class);
          // If an onboarding instance is already in the task, these flags reuse it and clear the
          // activities above it instead of stacking a second copy.
          qrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
          qrIntent = new Intent(this, QrActivity.class);
        }
        
        // Both targets receive the normalized string under the same extra key.
        qrIntent.putExtra("extra_qr_code", normalizedUrl);
        startActivity(qrIntent);
        finish();
        return;
      }
      
      // Handle mailto: links - directly open chat with that address
      if (!DcHelper.isConfigured(this)) {
        // Not configured yet, redirect to welcome
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        startActivity(welcomeIntent);
        finish();
        return;
      }
      
      dcContext = DcHelper.getContext(this);
      
      // Extract email address from mailto: URI
      String emailAddress = data.getSchemeSpecificPart();
      if (emailAddress != null) {
        // Remove any query parameters (e.g., ?subject=...)
        int queryStart = emailAddress.indexOf('?');
        if (queryStart >= 0) {
          emailAddress = emailAddress.substring(0, queryStart);
        }
        
        // If the address fails this check, or createChatByContactId returns 0, no return is
        // reached, so the intent falls through to the share path and the chat list is shown.
        if (dcContext.mayBeValidAddr(emailAddress)) {
          int contactId = dcContext.createContact(null, emailAddress);
          int chatId = dcContext.createChatByContactId(contactId);
          
          if (chatId != 0) {
            Intent conversationIntent = new Intent(this, ConversationActivity.class);
            conversationIntent.putExtra("chat_id", chatId);
            startActivity(conversationIntent);
            finish();
            return;
          }
        }
      }
    }
    
    // Fall through to SEND intent handling
    if (!DcHelper.isConfigured(this)) {
      Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
      startActivity(welcomeIntent);
      finish();
      return;
    } else {
      dcContext = DcHelper.getContext(this);

      // Get shared text
      sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
      
      // Handle shared files
      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        // Block file URIs pointing into our own data directory.
        if (fileUri != null && "file".equalsIgnoreCase(fileUri.getScheme())) {
          try {
            // Canonical paths resolve "..", so dataDir/sub/../x compares as dataDir/x. Appending
            // "/" keeps a sibling directory whose name merely starts with the data directory's
            // name from matching.
            String filePath = new File(fileUri.getPath()).getCanonicalPath();
            String dataPath = new File(getApplicationInfo().dataDir).getCanonicalPath();
            if (filePath.startsWith(dataPath + "/") || filePath.equals(dataPath)) {
              // This is a private file from our own app, ignore this.
              fileUri = null;
            }
          } catch (IOException e) {
            // If the path cannot be resolved, the attachment is dropped.
            fileUri = null;
          }
        }
        
        // Copy the attachment to the blobdir.
        if (fileUri != null) {
          try {
            String mimeType = intent.getType();
            // A null or non-image type keeps ".dat" and the file viewtype. Every image type gets
            // ".jpg", including image/png.
            String fileExt = ".dat"; // fallback extension if unknown type
            
            if (mimeType != null && mimeType.startsWith("image/")) {
              fileExt = ".jpg";
              sharedViewtype = DcMsg.DC_MSG_IMAGE;
            }
            
            // If the copy throws, sharedFilePath stays null, so after the toast the share goes on
            // with text only.
            sharedFilePath = DcHelper.copyToBlobdir(this, fileUri, "shared", fileExt);
          } catch (Exception e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
          }
        }
      }

      // Build chat list for forwarding
      chatlist = dcContext.getChatlist(DcContext.DC_GCL_FOR_FORWARDING, null, 0);

      ListView listView = new ListView(this);
      listView.setCacheColorHint(Color.TRANSPARENT);
      listView.setFastScrollEnabled(true);
      if (darkTheme) {
        listView.setBackgroundColor(0xFF121212); // dark background
      }

      ShareChatAdapter adapter = new ShareChatAdapter();
      listView.setAdapter(adapter);

      setContentView(listView);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Ignores clicks whose position falls outside the current chatlist.
          if (chatlist == null || position < 0 || position >= chatlist.getCnt()) return;

          int chatId = chatlist.getChatId(position);
          
          // The archive row is not a real chat. It opens the conversation list limited to archived
          // chats and passes the shared content under the same extra keys a chat would get.
          if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
            // Open conversation list in archive view for sharing
            Intent intent = new Intent(ShareActivity.this, ConversationListActivity.class);
            intent.putExtra("extra_archived_only", true);
            // Pass shared content so user can pick a chat from archive
            if (!Util.isEmpty(sharedText)) {
              intent.putExtra("share_text", sharedText);
            }
            if (!Util.isEmpty(sharedFilePath)) {
              intent.putExtra("share_attachment_path", sharedFilePath);
              intent.putExtra("share_attachment_type", sharedViewtype);
            }
            startActivity(intent);
            finish();
            return;
          }

          // Open the selected chat with shared content
          Intent intent = new Intent(ShareActivity.this, ConversationActivity.class);
          intent.putExtra("chat_id", chatId);

          if (!Util.isEmpty(sharedText)) {
            intent.putExtra("share_text", sharedText);
          }
          // The attachment type is sent only together with a path, so the receiver never gets a
          // type without a file.
          if (!Util.isEmpty(sharedFilePath)) {
            intent.putExtra("share_attachment_path", sharedFilePath);
            intent.putExtra("share_attachment_type", sharedViewtype);
          }

          startActivity(intent);
          // The activity finishes after each route, so back navigation does not return to the
          // picker.
          finish();
        }
      });
    }
  }

  /**
   * Reads the outer activity's chatlist and dcContext directly and uses the row position as both
   * item and id; chat ids are looked up again from chatlist when needed.
   */
  private class ShareChatAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    ShareChatAdapter() {
      inflater = LayoutInflater.from(ShareActivity.this);
    }

    @Override
    public int getCount() {
      return chatlist != null ? chatlist.getCnt() : 0;
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;

      // Each inflated row looks up its child views once and caches them in its tag. Recycled rows
      // keep whatever was set for an earlier position, so each branch below must set every view's
      // text and visibility.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_conversation_list, parent, false);

        viewHolder = new ViewHolder();
        viewHolder.root = (LinearLayout) convertView.findViewById(R.id.chat_row_root);
        viewHolder.avatar = (ImageView) convertView.findViewById(R.id.chat_avatar);
        viewHolder.verifiedIcon = (ImageView) convertView.findViewById(R.id.verified_icon);
        viewHolder.mutedIcon = (ImageView) convertView.findViewById(R.id.chat_muted_icon);
        viewHolder.name = (TextView) convertView.findViewById(R.id.chat_name);
        viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.chat_status_icon);
        viewHolder.date = (TextView) convertView.findViewById(R.id.chat_date);
        viewHolder.summary = (TextView) convertView.findViewById(R.id.chat_summary);
        viewHolder.unreadBadge = (TextView) convertView.findViewById(R.id.chat_unread_badge);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      int chatId = chatlist.getChatId(position);
      DcChat dcChat = dcContext.getChat(chatId);
      DcLot dcSummary = chatlist.getSummary(position, dcChat);

      if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
        // Special handling for archived link
        viewHolder.name.setText(dcChat.getName());
        viewHolder.summary.setText(Util.cleanText(dcSummary.getText2()));
        viewHolder.date.setText("");
        viewHolder.statusIcon.setVisibility(View.GONE);
        viewHolder.verifiedIcon.setVisibility(View.GONE);
        viewHolder.mutedIcon.setVisibility(View.GONE);

        // Uses fixed arguments for the archive row instead of a chat's profile image, name and
        // colour.
        Bitmap bitmap = BitmapUtil.getAvatarBitmap(ShareActivity.this, "icon-archive", "A", 0xFF7F8C8D, 48);
        viewHolder.avatar.setImageBitmap(bitmap);

        int freshCnt = dcContext.getFreshMsgCount(DcChat.DC_CHAT_ID_ARCHIVED_LINK);
        if (freshCnt > 0) {
          viewHolder.unreadBadge.setVisibility(View.VISIBLE);
          viewHolder.unreadBadge.setText(String.valueOf(freshCnt));
        } else {
          viewHolder.unreadBadge.setVisibility(View.GONE);
        }

        viewHolder.root.setBackgroundColor(Color.TRANSPARENT);
      } else {
        // Normal chat
        viewHolder.name.setText(dcChat.getName());
        
        // The verified icon is shown only for encrypted chats that are not contact requests.
        viewHolder.verifiedIcon.setVisibility((dcChat.isEncrypted() && !dcChat.isContactRequest()) ? View.VISIBLE : View.GONE);
        viewHolder.mutedIcon.setVisibility(dcChat.isMuted() ? View.VISIBLE : View.GONE);

        Bitmap bitmap = BitmapUtil.getAvatarBitmap(ShareActivity.this, dcChat.getProfileImage(),
                                                    dcChat.getName(), dcChat.getColor(), 48);
        viewHolder.avatar.setImageBitmap(bitmap);

        String senderName = dcSummary.getText1();
        String summaryText = Util.cleanText(dcSummary.getText2());
        
        // Replace the core's e2ee info text with the localized string
        if (summaryText != null) {
          String trimmed = summaryText.trim();
          if ("Messages are end-to-end encrypted.".equalsIgnoreCase(trimmed) ||
              "Messages are end-to-end encrypted. Tap to learn more.".equalsIgnoreCase(trimmed)) {
            summaryText = getString(R.string.messages_are_e2ee);
          }
        }
        
        // A non-empty first line is used as a sender prefix, so a sender S with text T shows as
        // "S: T".
        if (!Util.isEmpty(senderName)) {
          summaryText = senderName + ": " + summaryText;
        }
        viewHolder.summary.setText(summaryText);

        long timestamp = dcSummary.getTimestamp();
        // A timestamp of 0 or less shows an empty date instead of a formatted one.
        viewHolder.date.setText(timestamp > 0 ? Util.getFormattedTimestamp(ShareActivity.this, timestamp) : "");

        // Non-pinned rows are set back to transparent because a recycled row may still have the
        // pinned background.
        if (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_PINNED) {
          viewHolder.root.setBackgroundResource(darkTheme ? R.color.dc_pinned_bg_dark : R.color.dc_pinned_bg_light);
        } else {
          viewHolder.root.setBackgroundColor(Color.TRANSPARENT);
        }

        // Pending and preparing states show the pending icon, delivered shows one check, a
        // received read receipt shows two, and failed shows the error icon; every other state
        // hides the icon.
        int state = dcSummary.getState();
        if (state == DcMsg.DC_STATE_OUT_PENDING || state == DcMsg.DC_STATE_OUT_PREPARING) {
          viewHolder.statusIcon.setVisibility(View.VISIBLE);
          viewHolder.statusIcon.setImageResource(R.drawable.ic_msg_pending);
        } else if (state == DcMsg.DC_STATE_OUT_DELIVERED) {
          viewHolder.statusIcon.setVisibility(View.VISIBLE);
          viewHolder.statusIcon.setImageResource(R.drawable.ic_check_single);
        } else if (state == DcMsg.DC_STATE_OUT_MDN_RCVD) {
          viewHolder.statusIcon.setVisibility(View.VISIBLE);
          viewHolder.statusIcon.setImageResource(R.drawable.ic_check_read_double);
        } else if (state == DcMsg.DC_STATE_OUT_FAILED) {
          viewHolder.statusIcon.setVisibility(View.VISIBLE);
          viewHolder.statusIcon.setImageResource(R.drawable.ic_msg_error);
        } else {
          viewHolder.statusIcon.setVisibility(View.GONE);
        }

        // An unread count takes priority; the request label appears only when a contact-request
        // chat has no fresh messages.
        int freshCnt = dcContext.getFreshMsgCount(chatId);
        if (freshCnt > 0) {
          viewHolder.unreadBadge.setVisibility(View.VISIBLE);
          viewHolder.unreadBadge.setText(String.valueOf(freshCnt));
        } else if (dcChat.isContactRequest()) {
          viewHolder.unreadBadge.setVisibility(View.VISIBLE);
          viewHolder.unreadBadge.setText(getString(R.string.chat_request_label));
        } else {
          viewHolder.unreadBadge.setVisibility(View.GONE);
        }
      }

      return convertView;
    }
  }

  /**
   * Holds the child views of one row so that recycled rows skip findViewById; getView stores an
   * instance as the row's tag.
   */
  private static class ViewHolder {
    LinearLayout root;
    ImageView avatar;
    ImageView verifiedIcon;
    ImageView mutedIcon;
    TextView name;
    ImageView statusIcon;
    TextView date;
    TextView summary;
    TextView unreadBadge;
  }
}
