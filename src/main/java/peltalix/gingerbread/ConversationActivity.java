/*
 * Shows one chat's messages in a list and lets the user compose, quote, edit, attach, record
 * voice, search and manage the chat. onCreate reads the chat id from the intent, wires the views
 * and registers for core events. Those events and most user actions end in reloadMessages, which
 * refreshes msgIds, the array of message ids that MessageAdapter renders by loading each message
 * again in getView. Composer state lives in shared fields (quoted or edited message, staged
 * attachment path, text); sendCurrentMessage turns it into a sent message and saveDraft stores it
 * as the chat draft on pause. Voice recording writes a WAV file on its own thread, and its stored
 * cleanup lets onPause and onDestroy stop it.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.calls.CallManager;
import peltalix.gingerbread.connect.AccountManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.AudioUtil;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Prefs;
import peltalix.gingerbread.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single conversation thread screen.
 */
public class ConversationActivity extends BaseActivity implements DcEventCenter.DcEventDelegate {

  /**
   * Intent extra keys. Only the chat id is required: onCreate finishes at once when it is missing,
   * zero or the archived-chats link id. A positive account id that differs from the current
   * account switches accounts before the chat is loaded.
   */
  public static final String CHAT_ID_EXTRA = "chat_id";
  public static final String ACCOUNT_ID_EXTRA = "account_id";
  public static final String TEXT_EXTRA = "share_text";
  public static final String ATTACHMENT_PATH_EXTRA = "share_attachment_path";
  public static final String ATTACHMENT_TYPE_EXTRA = "share_attachment_type";

  /**
   * Fetched after any account switch, so it belongs to the account the chat id refers to.
   */
  private DcContext dcContext;
  private int chatId;
  private DcChat dcChat;
  /**
   * Ids of the rows shown, in list order; MessageAdapter reads positions straight from this array.
   * It holds either the whole chat or the search hits, and starts empty so getCount is zero before
   * the first load.
   */
  private int[] msgIds = new int[0];
  /**
   * Message to jump to once it appears in msgIds. reloadMessages resets it to 0 after scrolling
   * there; until then each reload looks for it again.
   */
  private int pendingScrollToMsgId = 0;

  private ListView messageListView;
  private MessageAdapter adapter;
  /**
   * Longest thumbnail side in pixels, 200dp converted once; e.g. at a density of 2 this is 400.
   */
  private int maxThumbPx;

  private LinearLayout searchBar;
  private EditText searchInput;

  private LinearLayout contactRequestBar;
  private TextView cantSendBar;

  private LinearLayout quoteBar;
  private TextView quoteBarText;
  /**
   * The quote bar serves both reply and edit modes. At most one of quotedMsg and editingMsg is
   * set, since setEditingMsg clears the quote and setQuotedMsg first leaves edit mode.
   */
  private DcMsg quotedMsg = null;
  private DcMsg editingMsg = null;
  /**
   * Composer text from before the first edit began, put back by cancelEditingIfActive; null
   * outside edit mode.
   */
  private String preEditText = null;

  private LinearLayout attachmentBar;
  private TextView attachmentBarText;
  /**
   * Path of the file to send with the next message; null means none. Its view type is used only
   * while a path is staged, otherwise text messages are sent.
   */
  private String stagedFilePath = null;
  private int stagedViewtype = DcMsg.DC_MSG_FILE;

  private LinearLayout composeBar;
  private EditText composeText;
  private ImageButton sendButton;
  private ImageButton voiceButton;

  /**
   * Request codes that onActivityResult uses to tell gallery, camera and file-picker results
   * apart.
   */
  private static final int REQ_PICK_IMAGE = 201;
  private static final int REQ_TAKE_PHOTO = 202;
  private static final int REQ_PICK_FILE = 203;
  /**
   * Target file handed to the camera app. It is kept in the saved instance state so the result can
   * still be found after the activity is recreated.
   */
  private File cameraTempFile = null;
  /**
   * The open voice dialog and the cleanup that stops its recorder and player;
   * dismissVoiceRecordDialog clears both.
   */
  private AlertDialog voiceRecordDialog = null;
  private Runnable voiceRecordCleanup = null;
  /**
   * True between onResume and onPause; gates showing the voice dialog and marking incoming
   * messages as seen.
   */
  private boolean isVisible = false;

  /**
   * Player for audio rows in the list. playingMsgId names the row it plays, or is 0, and getView
   * uses it to pick the pause or play icon.
   */
  private MediaPlayer audioPlayer = null;
  private int playingMsgId = 0;
  private boolean darkTheme = false;
  /**
   * Message ids for which getView has already queued a full download. Each id is requested at most
   * once while this activity lives, and its row then reads as downloading.
   */
  private final Set<Integer> autoRequestedMsgIds = new HashSet<>();

  /**
   * Options menu item ids, rebuilt in onPrepareOptionsMenu and handled in onOptionsItemSelected.
   */
  private static final int MENU_PROFILE = 1;
  private static final int MENU_SEARCH = 2;
  private static final int MENU_EPHEMERAL = 3;
  private static final int MENU_MUTE = 4;
  private static final int MENU_ARCHIVE = 5;
  private static final int MENU_CLEAR_CHAT = 6;
  private static final int MENU_LEAVE_GROUP = 7;
  private static final int MENU_DELETE_CHAT = 8;
  private static final int MENU_CALL = 9;

  /**
   * Context menu ids for a long-pressed message; they start at 101, so they never collide with the
   * options menu ids.
   */
  private static final int CTX_REPLY = 101;
  private static final int CTX_FORWARD = 102;
  private static final int CTX_COPY = 103;
  private static final int CTX_SAVE_TO_SAVED = 104;
  private static final int CTX_EDIT = 105;
  private static final int CTX_OPEN_ATTACHMENT = 106;
  private static final int CTX_EXPORT_ATTACHMENT = 107;
  private static final int CTX_RESEND = 108;
  private static final int CTX_INFO = 109;
  private static final int CTX_DELETE_MSG = 110;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The camera target path is restored first. The activity may be recreated while the camera app
    // is in front, and onActivityResult then needs the path.
    if (savedInstanceState != null) {
      String camPath = savedInstanceState.getString("camera_temp_file");
      if (camPath != null) {
        cameraTempFile = new File(camPath);
      }
    }
    // Theme is read once here; the colors below and every bubble in getView use this value.
    darkTheme = Prefs.isDarkTheme(this);
    setContentView(R.layout.activity_conversation);
    enableUpArrow();

    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audioManager != null) {
      // The audio mode is reset only when CallManager is idle, so an ongoing call keeps its
      // mode.
      if (CallManager.getInstance(this).getState() == CallManager.STATE_IDLE) {
        try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception e) {}
      }
    }

    // The account switch must happen before DcHelper.getContext is read below, otherwise dcContext
    // and the chat id would belong to different accounts.
    int targetAccountId = getIntent().getIntExtra(ACCOUNT_ID_EXTRA, 0);
    if (targetAccountId > 0 && targetAccountId != DcHelper.getContext(this).getAccountId()) {
      AccountManager.getInstance().switchAccount(this, targetAccountId);
    }
    dcContext = DcHelper.getContext(this);
    DcHelper.setStockTranslations(this);
    chatId = getIntent().getIntExtra(CHAT_ID_EXTRA, 0);
    pendingScrollToMsgId = getIntent().getIntExtra("scroll_to_msg_id", 0);
    // Ids of 0 or below and the archived-chats link are not chats to show, so the screen closes
    // before any view is wired.
    if (chatId <= 0 || chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
      finish();
      return;
    }
    dcChat = dcContext.getChat(chatId);
    maxThumbPx = BitmapUtil.dpToPx(this, 200);

    messageListView = findViewById(R.id.message_list);
    searchBar = findViewById(R.id.conversation_search_bar);
    searchInput = findViewById(R.id.conversation_search_input);
    View searchClose = findViewById(R.id.conversation_search_close);
    contactRequestBar = findViewById(R.id.contact_request_bar);
    Button btnBlockReq = findViewById(R.id.btn_request_block);
    Button btnDelReq = findViewById(R.id.btn_request_delete);
    Button btnAcceptReq = findViewById(R.id.btn_request_accept);
    cantSendBar = findViewById(R.id.cant_send_bar);
    quoteBar = findViewById(R.id.quote_bar);
    quoteBarText = findViewById(R.id.quote_bar_text);
    View quoteDismiss = findViewById(R.id.quote_bar_dismiss);
    attachmentBar = findViewById(R.id.attachment_bar);
    attachmentBarText = findViewById(R.id.attachment_bar_text);
    View attachmentDismiss = findViewById(R.id.attachment_bar_dismiss);
    composeBar = findViewById(R.id.compose_bar);
    ImageButton attachButton = findViewById(R.id.attach_button);
    composeText = findViewById(R.id.compose_text);
    voiceButton = findViewById(R.id.voice_button);
    sendButton = findViewById(R.id.send_button);

    // Compose bar, input and icon tints follow darkTheme. The icon filter uses SRC_IN, so each
    // icon keeps its shape but takes the gray color.
    composeBar.setBackgroundResource(darkTheme ? R.drawable.bg_compose_bar_dark : R.drawable.bg_compose_bar_light);
    composeText.setBackgroundResource(darkTheme ? R.drawable.bg_compose_input_dark : R.drawable.bg_compose_input_light);
    composeText.setTextColor(darkTheme ? 0xFFFFFFFF : 0xFF000000);
    composeText.setHintTextColor(darkTheme ? 0xFF9E9E9E : 0xFF757575);
    
    int accentIconColor = darkTheme ? 0xFFBDBDBD : 0xFF616161;
    attachButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    voiceButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
    sendButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

    adapter = new MessageAdapter();
    messageListView.setAdapter(adapter);
    // Long presses on rows open the context menu built in onCreateContextMenu.
    registerForContextMenu(messageListView);

    messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against msgIds because the list may still report a click on a
        // row from before a reload shortened the array.
        if (position >= 0 && position < msgIds.length) {
          DcMsg msg = dcContext.getMsg(msgIds[position]);
          handleMessageClick(msg);
        }
      }
    });

    // Detects two gestures by comparing the down and up points: a leftward swipe that starts a
    // reply and a double tap that starts editing. Returning false otherwise lets the list handle
    // ordinary taps and long presses too.
    messageListView.setOnTouchListener(new View.OnTouchListener() {
      private float downX, downY;
      private long lastTapTime = 0;
      private int lastTapPos = -1;

      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            break;
          case MotionEvent.ACTION_UP:
            float upX = event.getX();
            float upY = event.getY();
            float dx = upX - downX;
            float dy = Math.abs(upY - downY);
            // The threshold is 40dp in pixels, e.g. 60px at density 1.5.
            int swipeThreshold = BitmapUtil.dpToPx(ConversationActivity.this, 40);

            // Swipe-left on a message row → reply quote
            if (dx < -swipeThreshold && Math.abs(dx) > (dy * 1.3f)) {
              // The row is taken from where the finger went down, not where it lifted.
              int itemOfSwipe = messageListView.pointToPosition((int) downX, (int) downY);
              if (itemOfSwipe >= 0 && msgIds != null && itemOfSwipe < msgIds.length) {
                DcMsg target = dcContext.getMsg(msgIds[itemOfSwipe]);
                // Info rows cannot be quoted, and no row can be quoted while the chat cannot send.
                if (target != null && !target.isInfo() && dcChat != null && dcChat.canSend()) {
                  // The list already saw the down event. Sending it a cancel keeps it from
                  // treating this touch as a click or long press, and returning true consumes the
                  // up.
                  cancelListGesture(event);
                  setQuotedMsg(target);
                  return true;
                }
              }
            }

            // Double-tap to edit one of my own text messages
            if (Math.abs(dx) < swipeThreshold / 2 && dy < swipeThreshold / 2) {
              long now = System.currentTimeMillis();
              int pos = messageListView.pointToPosition((int) downX, (int) downY);
              // Two taps within 350 ms on the same row make a double tap. Otherwise this tap is
              // remembered below as the first of a possible pair.
              if (now - lastTapTime < 350 && pos == lastTapPos && pos >= 0 && msgIds != null && pos < msgIds.length) {
                DcMsg target = dcContext.getMsg(msgIds[pos]);
                // Only own, non-info messages with text can be edited, the same rule as the Edit
                // context menu item.
                if (target != null && target.getFromId() == DcContact.DC_CONTACT_ID_SELF && !target.isInfo() && !Util.isEmpty(target.getText()) && dcChat != null && dcChat.canSend()) {
                  cancelListGesture(event);
                  setEditingMsg(target);
                  // Reset so a third quick tap is not read as another double tap.
                  lastTapTime = 0;
                  lastTapPos = -1;
                  return true;
                }
              }
              lastTapTime = now;
              lastTapPos = pos;
            }
            break;
        }
        return false;
      }
    });

    // Contact-request buttons: block and delete leave the screen, while accept reloads the chat so
    // canSend and the composer update in place.
    btnBlockReq.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dcContext.blockChat(chatId); finish(); }
    });
    btnDelReq.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { dcContext.deleteChat(chatId); finish(); }
    });
    btnAcceptReq.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dcContext.acceptChat(chatId);
        dcChat = dcContext.getChat(chatId);
        updateComposerState();
        reloadMessages(true);
      }
    });
    // The quote bar doubles as the edit bar, so dismissing it also leaves edit mode and restores
    // the text from before the edit.
    quoteDismiss.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelEditingIfActive();
        quotedMsg = null;
        quoteBar.setVisibility(View.GONE);
      }
    });
    // Dismissing the attachment only forgets the path; the file is not deleted.
    attachmentDismiss.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        stagedFilePath = null;
        attachmentBar.setVisibility(View.GONE);
        updateSendButtonVisibility();
      }
    });
    attachButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { showAttachDialog(); }
    });
    voiceButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { showVoiceRecordDialog(); }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { sendCurrentMessage(); }
    });

    // Each keystroke swaps the send and voice buttons as text appears or vanishes.
    composeText.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) { updateSendButtonVisibility(); }
      public void afterTextChanged(Editable s) {}
    });
    updateSendButtonVisibility();

    // With enter-sends on, both the IME send action and a hardware Enter press send. Only
    // ACTION_DOWN counts, so one key press sends once.
    if (Prefs.isEnterSends(this)) {
      composeText.setImeOptions(EditorInfo.IME_ACTION_SEND);
      composeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_SEND ||
              (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            sendCurrentMessage(); return true;
          }
          return false;
        }
      });
    }

    // Searches on every change, and a blank query puts back the full chat. This path never
    // scrolls, unlike reloadMessages with scrollToEnd.
    searchInput.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String q = s.toString().trim();
        if (q.length() > 0) {
          msgIds = dcContext.searchMsgs(chatId, q);
        } else {
          msgIds = dcContext.getChatMsgs(chatId, 0, 0);
        }
        adapter.notifyDataSetChanged();
      }
      public void afterTextChanged(Editable s) {}
    });
    searchClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { toggleSearch(); }
    });

    // Must run after the views are found, since it fills the composer and the quote and attachment
    // bars.
    loadDraftOrSharedExtras();

    // Observers are registered for this activity as a whole; onDestroy removes them all at once.
    DcEventCenter eventCenter = DcHelper.getEventCenter(this);
    eventCenter.addObserver(DcContext.DC_EVENT_INCOMING_MSG, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSGS_CHANGED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_DELIVERED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_FAILED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_READ, this);
    eventCenter.addObserver(DcContext.DC_EVENT_CHAT_MODIFIED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_CONTACTS_CHANGED, this);

    // Header and composer are set first, then the list is loaded and scrolled to the newest
    // message.
    updateHeaderAndComposer();
    reloadMessages(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isVisible = true;
    // Tells the notification center which chat is on screen, then marks the chat noticed and the
    // loaded message ids seen.
    DcHelper.getNotificationCenter(this).setVisibleChat(dcContext.getAccountId(), chatId);
    dcContext.marknoticedChat(chatId);
    if (msgIds != null && msgIds.length > 0) dcContext.markseenMsgs(msgIds);
  }

  @Override
  protected void onPause() {
    // Leaves the visible-chat state, persists the composer, then stops list playback and any voice
    // recording so nothing keeps the microphone or speaker once the screen is left.
    isVisible = false;
    DcHelper.getNotificationCenter(this).clearVisibleChat(dcContext.getAccountId(), chatId);
    saveDraft();
    stopAudioPlayback();
    dismissVoiceRecordDialog();
    super.onPause();
  }

  private void dismissVoiceRecordDialog() {
    // The field is cleared before the cleanup runs, and the dialog field before dismiss. The
    // dialog's dismiss listener runs the same cleanup again and compares against these fields. The
    // cleanup's guards make that second run do nothing beyond retrying the delete of an unsent
    // file.
    Runnable cleanup = voiceRecordCleanup;
    voiceRecordCleanup = null;
    if (cleanup != null) {
      try { cleanup.run(); } catch (Exception e) {}
    }
    if (voiceRecordDialog != null) {
      AlertDialog d = voiceRecordDialog;
      voiceRecordDialog = null;
      try {
        if (d.isShowing()) d.dismiss();
      } catch (Exception e) {}
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the camera path is saved here; text, quote and attachment go through the draft written
    // in onPause.
    if (cameraTempFile != null) {
      outState.putString("camera_temp_file", cameraTempFile.getAbsolutePath());
    }
  }

  @Override
  protected void onDestroy() {
    // Stops audio and recording again in case onPause did not cover them, then unregisters from
    // core events.
    stopAudioPlayback();
    dismissVoiceRecordDialog();
    DcHelper.getEventCenter(this).removeObservers(this);
    super.onDestroy();
  }

  private void loadDraftOrSharedExtras() {
    // Shared text takes priority over the saved draft; when it is present, the draft's text, quote
    // and attachment are all ignored. A shared attachment is staged last and replaces any
    // attachment from the draft.
    String sharedText = getIntent().getStringExtra(TEXT_EXTRA);
    String sharedAttach = getIntent().getStringExtra(ATTACHMENT_PATH_EXTRA);
    int sharedType = getIntent().getIntExtra(ATTACHMENT_TYPE_EXTRA, DcMsg.DC_MSG_FILE);
    if (!Util.isEmpty(sharedText)) {
      composeText.setText(sharedText);
    } else {
      DcMsg draft = dcContext.getDraft(chatId);
      // Draft parts are restored one by one; an empty text or a quote that no longer loads is
      // skipped.
      if (draft != null && draft.isOk()) {
        if (!Util.isEmpty(draft.getText())) composeText.setText(draft.getText());
        DcMsg quoted = draft.getQuotedMsg();
        if (quoted != null && quoted.isOk()) setQuotedMsg(quoted);
        if (draft.hasFile() && !Util.isEmpty(draft.getFile())) {
          stageAttachment(draft.getFile(), draft.getType());
        }
      }
    }
    if (!Util.isEmpty(sharedAttach)) stageAttachment(sharedAttach, sharedType);
  }

  private void saveDraft() {
    // Edit mode is skipped so the edited message's text is not stored as a new draft. Chats that
    // cannot send keep no draft.
    if (editingMsg != null) return;
    if (!dcChat.canSend()) return;
    String text = composeText.getText().toString().trim();
    // Empty text with no quote and no file clears the draft. Otherwise the draft uses text type
    // when no file is staged, or the staged type with the file.
    if (Util.isEmpty(text) && quotedMsg == null && Util.isEmpty(stagedFilePath)) {
      dcContext.setDraft(chatId, null);
    } else {
      int viewType = Util.isEmpty(stagedFilePath) ? DcMsg.DC_MSG_TEXT : stagedViewtype;
      DcMsg draft = new DcMsg(dcContext, viewType);
      draft.setText(text);
      if (quotedMsg != null) draft.setQuote(quotedMsg);
      if (!Util.isEmpty(stagedFilePath)) draft.setFileAndDeduplicate(stagedFilePath, null, null);
      dcContext.setDraft(chatId, draft);
    }
  }

  private void updateHeaderAndComposer() {
    // Reloads the chat so a mute, rename or membership change shows. A muted chat gets the muted
    // label appended to its title.
    dcChat = dcContext.getChat(chatId);
    String title = dcChat.getName();
    setTitle(dcChat.isMuted() ? title + " [" + getString(R.string.muted) + "]" : title);
    // Groups show a member count, e.g. 3 contacts pick the plural form for 3. Self and device
    // chats get fixed texts, and other chats show the first contact's address.
    if (dcChat.isMultiUser()) {
      int[] chatContacts = dcContext.getChatContacts(chatId);
      setSubtitleCompat(getResources().getQuantityString(R.plurals.n_members, chatContacts.length, chatContacts.length));
    } else if (dcChat.isSelfTalk()) {
      setSubtitleCompat(getString(R.string.chat_self_talk_subtitle));
    } else if (dcChat.isDeviceTalk()) {
      setSubtitleCompat(getString(R.string.device_talk_subtitle));
    } else {
      int[] chatContacts = dcContext.getChatContacts(chatId);
      if (chatContacts.length > 0) {
        DcContact contact = dcContext.getContact(chatContacts[0]);
        setSubtitleCompat(contact.getAddr());
      }
    }
    updateComposerState();
  }

  private void updateComposerState() {
    // At most one of three bars is visible: request bar, composer, or the can't-send bar with a
    // reason. Chats where the user is in a broadcast get no bar at all.
    if (dcChat.isContactRequest()) {
      contactRequestBar.setVisibility(View.VISIBLE);
      composeBar.setVisibility(View.GONE);
      cantSendBar.setVisibility(View.GONE);
    } else if (dcChat.canSend()) {
      contactRequestBar.setVisibility(View.GONE);
      composeBar.setVisibility(View.VISIBLE);
      cantSendBar.setVisibility(View.GONE);
    } else {
      contactRequestBar.setVisibility(View.GONE);
      composeBar.setVisibility(View.GONE);
      if (dcChat.isDeviceTalk()) {
        cantSendBar.setVisibility(View.VISIBLE);
        cantSendBar.setText(R.string.device_talk_explain);
      } else if (dcChat.isMailingList()) {
        cantSendBar.setVisibility(View.VISIBLE);
        cantSendBar.setText(R.string.mailing_list);
      } else if (dcChat.isInBroadcast()) {
        cantSendBar.setVisibility(View.GONE);
      } else {
        cantSendBar.setVisibility(View.VISIBLE);
        cantSendBar.setText(R.string.group_self_not_in_group);
      }
    }
  }

  private void reloadMessages(boolean scrollToEnd) {
    // While the search bar is open with a non-blank query, only hits are loaded, so reloads
    // triggered by events keep the filter.
    String query = searchInput.getText().toString().trim();
    if (searchBar.getVisibility() == View.VISIBLE && query.length() > 0) {
      msgIds = dcContext.searchMsgs(chatId, query);
    } else {
      msgIds = dcContext.getChatMsgs(chatId, 0, 0);
    }
    adapter.notifyDataSetChanged();
    // A pending jump target takes priority over scrollToEnd. setSelection is posted so it runs
    // after the list has laid out the new data.
    if (pendingScrollToMsgId > 0 && msgIds != null) {
      for (int i = 0; i < msgIds.length; i++) {
        if (msgIds[i] == pendingScrollToMsgId) {
          final int targetPos = i;
          messageListView.post(new Runnable() {
            public void run() { messageListView.setSelection(targetPos); }
          });
          pendingScrollToMsgId = 0;
          return;
        }
      }
    }
    // Otherwise, when asked, the list scrolls to the last and newest row.
    if (scrollToEnd && msgIds.length > 0) messageListView.setSelection(msgIds.length - 1);
  }

  private void updateSendButtonVisibility() {
    // Send and voice buttons are never both shown; voice shows only when there is neither
    // non-blank text nor a staged file. Whitespace counts as empty, e.g. three spaces still show
    // the voice button.
    boolean hasText = composeText != null && composeText.getText().toString().trim().length() > 0;
    boolean hasAttach = stagedFilePath != null;
    if (!hasText && !hasAttach) {
      if (sendButton != null) sendButton.setVisibility(View.GONE);
      if (voiceButton != null) voiceButton.setVisibility(View.VISIBLE);
    } else {
      if (sendButton != null) sendButton.setVisibility(View.VISIBLE);
      if (voiceButton != null) voiceButton.setVisibility(View.GONE);
    }
  }

  private void cancelEditingIfActive() {
    // Does nothing outside edit mode. Otherwise it puts back the pre-edit text, or empty text,
    // with the cursor at its end.
    if (editingMsg != null) {
      editingMsg = null;
      composeText.setText(preEditText != null ? preEditText : "");
      composeText.setSelection(composeText.getText().length());
      preEditText = null;
      updateSendButtonVisibility();
    }
  }

  private void setQuotedMsg(DcMsg msg) {
    // Leaving edit mode first keeps quote and edit exclusive. The bar shows the sender, or the
    // self label for own messages, then the message summary with 120 passed as its limit.
    cancelEditingIfActive();
    quotedMsg = msg;
    quoteBar.setVisibility(View.VISIBLE);
    DcContact c = msg.getFromId() == DcContact.DC_CONTACT_ID_SELF ? null : dcContext.getContact(msg.getFromId());
    String name = msg.getFromId() == DcContact.DC_CONTACT_ID_SELF ? getString(R.string.self) : msg.getSenderName(c);
    quoteBarText.setText(name + ": " + Util.cleanText(msg.getSummaryText(false, true, 120)));
  }

  private void setEditingMsg(DcMsg msg) {
    // preEditText is captured only when entering edit mode, so switching from one edit to another
    // still restores the text typed before the first.
    if (editingMsg == null) {
      preEditText = composeText.getText().toString();
    }
    quotedMsg = null;
    editingMsg = msg;
    quoteBar.setVisibility(View.VISIBLE);
    quoteBarText.setText(getString(R.string.edit_message) + ": " + Util.cleanText(msg.getSummaryText(false, true, 100)));
    composeText.setText(msg.getText());
    composeText.setSelection(composeText.getText().length());
    updateSendButtonVisibility();
  }

  /**
   * Replaces any earlier staged file, so one message carries one attachment. The bar shows the
   * file name and its formatted size.
   */
  private void stageAttachment(String filePath, int viewType) {
    stagedFilePath = filePath;
    stagedViewtype = viewType;
    File f = new File(filePath);
    attachmentBar.setVisibility(View.VISIBLE);
    attachmentBarText.setText(f.getName() + " (" + Util.formatFileSize(f.length()) + ")");
    attachmentBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach, 0, 0, 0);
    attachmentBarText.setCompoundDrawablePadding(BitmapUtil.dpToPx(this, 4));
    updateSendButtonVisibility();
  }

  private void sendCurrentMessage() {
    // In edit mode an edit request goes out only for non-blank text. Blank text just leaves edit
    // mode, and the pre-edit text is discarded rather than restored.
    String text = composeText.getText().toString().trim();
    if (editingMsg != null) {
      if (!Util.isEmpty(text)) {
        dcContext.sendEditRequest(editingMsg.getId(), text);
      }
      editingMsg = null;
      preEditText = null;
      quoteBar.setVisibility(View.GONE);
      composeText.setText("");
      updateSendButtonVisibility();
      reloadMessages(false);
    } else if (!Util.isEmpty(text) || !Util.isEmpty(stagedFilePath)) {
      int type = Util.isEmpty(stagedFilePath) ? DcMsg.DC_MSG_TEXT : stagedViewtype;
      DcMsg msg = new DcMsg(dcContext, type);
      msg.setText(text);
      if (quotedMsg != null) msg.setQuote(quotedMsg);
      if (!Util.isEmpty(stagedFilePath)) msg.setFileAndDeduplicate(stagedFilePath, null, null);
      dcContext.setDraft(chatId, null);
      dcContext.sendMsg(chatId, msg);
      composeText.setText("");
      quotedMsg = null;
      stagedFilePath = null;
      quoteBar.setVisibility(View.GONE);
      attachmentBar.setVisibility(View.GONE);
      updateSendButtonVisibility();
      reloadMessages(true);
    }
  }

  private void showAttachDialog() {
    // The item order matters: index 0, 1 and 2 below mean gallery, camera and file.
    String[] types = new String[] { getString(R.string.gallery), getString(R.string.camera), getString(R.string.file) };
    new AlertDialog.Builder(this).setTitle(R.string.menu_add_attachment)
        .setItems(types, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery)), REQ_PICK_IMAGE);
              } catch (Exception e) {
                Toast.makeText(ConversationActivity.this, R.string.no_app_to_handle_data, Toast.LENGTH_SHORT).show();
              }
            } else if (which == 1) {
              try {
                // The camera writes to a timestamped file in the getImexDir directory, passed as a
                // file URI. onActivityResult copies it into the blob directory.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraTempFile = new File(DcHelper.getImexDir(), "dc_photo_" + System.currentTimeMillis() + ".jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTempFile));
                startActivityForResult(intent, REQ_TAKE_PHOTO);
              } catch (Exception e) {
                Toast.makeText(ConversationActivity.this, R.string.no_app_to_handle_data, Toast.LENGTH_SHORT).show();
              }
            } else if (which == 2) {
              try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.file)), REQ_PICK_FILE);
              } catch (Exception e) {
                // When no picker app can handle the request, the user types a path instead.
                promptManualFilePath();
              }
            }
          }
        }).setNegativeButton(R.string.cancel, null).show();
  }

  private void promptManualFilePath() {
    final EditText input = new EditText(this);
    // The field starts with the getImexDir path and a trailing slash. Only existing regular files
    // are staged, always as generic files.
    input.setText(DcHelper.getImexDir().getAbsolutePath() + "/");
    new AlertDialog.Builder(this).setTitle(R.string.file).setView(input)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String path = input.getText().toString().trim();
            File f = new File(path);
            if (f.exists() && f.isFile()) {
              stageAttachment(f.getAbsolutePath(), DcMsg.DC_MSG_FILE);
            } else {
              Toast.makeText(ConversationActivity.this, getString(R.string.file_not_found, path), Toast.LENGTH_LONG).show();
            }
          }
        }).setNegativeButton(R.string.cancel, null).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored, and the camera temp file is left as is. Any
    // exception while copying shows a generic error.
    if (resultCode != RESULT_OK) return;
    try {
      if (requestCode == REQ_PICK_IMAGE && data != null && data.getData() != null) {
        // Gallery picks are copied into the blob directory with "image" and ".jpg" as name parts
        // and staged as images.
        String path = DcHelper.copyToBlobdir(this, data.getData(), "image", ".jpg");
        stageAttachment(path, DcMsg.DC_MSG_IMAGE);
      } else if (requestCode == REQ_TAKE_PHOTO && cameraTempFile != null && cameraTempFile.exists()) {
        // The camera file is copied to a new blob path and the temp file deleted, so only the blob
        // copy is staged.
        String dstPath = DcHelper.getBlobdirFile(dcContext, "photo", ".jpg");
        File dst = new File(dstPath);
        Util.copyFile(cameraTempFile, dst);
        cameraTempFile.delete();
        stageAttachment(dstPath, DcMsg.DC_MSG_IMAGE);
      } else if (requestCode == REQ_PICK_FILE && data != null && data.getData() != null) {
        Uri uri = data.getData();
        // The name comes from the URI's last segment. "Download/report.pdf" becomes base "report"
        // and suffix ".pdf". "notes" or ".bashrc" (dot at index 0) keep the whole name as base
        // with suffix ".dat", and a null segment gives "file" and ".dat".
        String nameToUse = uri.getLastPathSegment();
        String baseName = "file";
        String suffix = ".dat";
        if (nameToUse != null) {
          int slash = nameToUse.lastIndexOf('/');
          if (slash >= 0) nameToUse = nameToUse.substring(slash + 1);
          int dot = nameToUse.lastIndexOf('.');
          if (dot > 0) { baseName = nameToUse.substring(0, dot); suffix = nameToUse.substring(dot); }
          else { baseName = nameToUse; }
        }
        String blobPath = DcHelper.copyToBlobdir(this, uri, baseName, suffix);
        stageAttachment(blobPath, DcMsg.DC_MSG_FILE);
      }
    } catch(Exception e) {
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }
  }

  private void showVoiceRecordDialog() {
    // Refuses when the screen is not in front or a call is not idle. It clears any earlier dialog
    // and list playback first, so only one user of the audio hardware is active.
    if (!isVisible || isFinishing()) return;
    CallManager cm = CallManager.getInstance(this);
    // No recording while CallManager is not idle.
    if (cm.getState() != CallManager.STATE_IDLE) {
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
      return;
    }
    dismissVoiceRecordDialog();
    stopAudioPlayback();
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (am != null) {
      try { am.setMode(AudioManager.MODE_NORMAL); } catch (Exception e) {}
    }

    // Per-dialog state lives in one-element arrays and an AtomicBoolean because the anonymous
    // runnables can only capture effectively final locals. The atomic flag is the one shared with
    // the recording thread.
    final String voiceFilePath = DcHelper.getBlobdirFile(dcContext, "voice", ".wav");
    final AudioRecord[] audioRecorderHolder = new AudioRecord[] { null };
    final Thread[] wavRecordingThreadHolder = new Thread[] { null };
    final AtomicBoolean wavRecordingRunning = new AtomicBoolean(true);
    final long[] pcmByteCounter = new long[] { 0 };

    final MediaPlayer[] previewPlayer = new MediaPlayer[] { null };
    final Handler handler = new Handler();
    final int[] elapsed = new int[] { 0 };
    final boolean[] isRecording = new boolean[] { true };
    final boolean[] isPlaying = new boolean[] { false };
    final boolean[] isSent = new boolean[] { false };

    View view = LayoutInflater.from(this).inflate(R.layout.dialog_voice_record, null);
    final ImageView iconView = view.findViewById(R.id.voice_record_icon);
    final TextView statusView = view.findViewById(R.id.voice_record_status);
    final ProgressBar progressView = view.findViewById(R.id.voice_record_progress);
    final Button btnListen = view.findViewById(R.id.btn_voice_listen);
    Button btnCancel = view.findViewById(R.id.btn_voice_cancel);
    Button btnSend = view.findViewById(R.id.btn_voice_send);

    statusView.setText(getString(R.string.recording) + " 00:00");
    progressView.setIndeterminate(true);
    progressView.setVisibility(View.VISIBLE);

    // AudioUtil picks a recorder from these candidate rates and sources; without one, no dialog
    // opens and nothing else is set up.
    final AudioUtil.RecordConfig recordConfig = AudioUtil.findBestAudioRecord(
        new int[] { 8000, 16000, 44100, 11025 },
        new int[] { MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT });
    if (recordConfig == null || recordConfig.record == null) {
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
      return;
    }
    audioRecorderHolder[0] = recordConfig.record;
    final int recSampleRate = recordConfig.sampleRate;

    final File voiceFile = new File(voiceFilePath);
    final FileOutputStream pcmFos;
    // The file starts with 44 zero bytes, which the recording thread overwrites with the real
    // header when it ends. If the file cannot be opened, the recorder is released and the method
    // returns.
    try {
      pcmFos = new FileOutputStream(voiceFile);
      pcmFos.write(new byte[44]); // Reserve 44-byte WAV header space
    } catch (Exception e) {
      try { recordConfig.record.release(); } catch (Exception ex) {}
      audioRecorderHolder[0] = null;
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
      return;
    }

    // Reads 1024-byte chunks and appends raw PCM until the flag drops or a read returns nothing.
    // The finally block always releases the recorder, closes the stream, publishes the byte count
    // and writes the header with the final size.
    wavRecordingThreadHolder[0] = new Thread(new Runnable() {
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] buf = new byte[1024];
        long totalBytes = 0;
        try {
          // If stop came before the thread started, recording never begins and the file holds only
          // the reserved header bytes.
          if (wavRecordingRunning.get()) {
            recordConfig.record.startRecording();
          }
          while (wavRecordingRunning.get()) {
            int read = recordConfig.record.read(buf, 0, buf.length);
            if (read <= 0) break;
            pcmFos.write(buf, 0, read);
            totalBytes += read;
          }
        } catch (Exception e) {
        } finally {
          try { recordConfig.record.stop(); } catch (Exception e) {}
          try { recordConfig.record.release(); } catch (Exception e) {}
          try { pcmFos.flush(); } catch (Exception e) {}
          try { pcmFos.close(); } catch (Exception e) {}

          // The send button reads this count after joining this thread.
          pcmByteCounter[0] = totalBytes;
          try {
            // Overwrites the reserved first 44 bytes in place; e.g. 32000 PCM bytes give a file of
            // 32044 bytes.
            RandomAccessFile raf = new RandomAccessFile(voiceFile, "rw");
            AudioUtil.writeWavHeader(raf, totalBytes, recSampleRate, 1, 16);
            raf.close();
          } catch (Exception e) {}
        }
      }
    }, "VoiceWavRecorder");

    // Ticks once per second while recording, e.g. 75 ticks show 01:15. It stops rescheduling
    // itself once isRecording drops.
    final Runnable timerRunnable = new Runnable() {
      public void run() {
        if (isRecording[0]) {
          elapsed[0]++;
          int s = elapsed[0];
          statusView.setText(getString(R.string.recording) + " " + String.format("%02d:%02d", s / 60, s % 60));
          handler.postDelayed(this, 1000);
        }
      }
    };

    // Runs once, since the isRecording guard makes later calls do nothing. It signals the thread,
    // stops the recorder, then waits up to 2 seconds for the thread so the header and byte count
    // are written before the file is played or sent.
    final Runnable stopRecordingAction = new Runnable() {
      public void run() {
        if (isRecording[0]) {
          isRecording[0] = false;
          handler.removeCallbacks(timerRunnable);

          wavRecordingRunning.set(false);
          AudioRecord rec = audioRecorderHolder[0];
          if (rec != null) {
            try { rec.stop(); } catch (Exception e) {}
          }

          // The join is skipped on the recording thread itself, which would otherwise wait on
          // itself.
          if (wavRecordingThreadHolder[0] != null && Thread.currentThread() != wavRecordingThreadHolder[0]) {
            try {
              wavRecordingThreadHolder[0].join(2000);
            } catch (Exception e) {}
            wavRecordingThreadHolder[0] = null;
          }
          audioRecorderHolder[0] = null;

          Runnable uiUpdate = new Runnable() {
            public void run() {
              progressView.setVisibility(View.INVISIBLE);
              int s = elapsed[0];
              statusView.setText(getString(R.string.voice_message) + " " + String.format("%02d:%02d", s / 60, s % 60));
            }
          };
          // May be called off the main thread, so view updates are posted to the handler unless
          // already on the main looper.
          if (Looper.myLooper() == Looper.getMainLooper()) {
            uiUpdate.run();
          } else {
            handler.post(uiUpdate);
          }
        }
      }
    };

    // Stops and releases the preview player only while one is playing. It then resets the icon,
    // the button and the status to the recorded length.
    final Runnable stopPlaybackAction = new Runnable() {
      public void run() {
        if (isPlaying[0] && previewPlayer[0] != null) {
          try {
            previewPlayer[0].stop();
            previewPlayer[0].release();
          } catch (Exception e) {}
          previewPlayer[0] = null;
          isPlaying[0] = false;
          Runnable uiUpdate = new Runnable() {
            public void run() {
              iconView.setImageResource(R.drawable.ic_mic);
              btnListen.setText(R.string.menu_play);
              int s = elapsed[0];
              statusView.setText(getString(R.string.voice_message) + " " + String.format("%02d:%02d", s / 60, s % 60));
            }
          };
          if (Looper.myLooper() == Looper.getMainLooper()) {
            uiUpdate.run();
          } else {
            handler.post(uiUpdate);
          }
        }
      }
    };

    // Unregisters itself from AudioUtil and from voiceRecordCleanup, stops recording and preview,
    // and deletes the file unless it was sent.
    final Runnable cleanupAction = new Runnable() {
      public void run() {
        AudioUtil.clearActiveRecorderCleanup(this);
        if (voiceRecordCleanup == this) voiceRecordCleanup = null;

        stopRecordingAction.run();
        stopPlaybackAction.run();
        // Delete unsent temporary audio file
        if (!isSent[0]) {
          new File(voiceFilePath).delete();
        }
      }
    };
    voiceRecordCleanup = cleanupAction;
    // The same cleanup is also registered with AudioUtil, which cleanupAction undoes when it runs.
    AudioUtil.setActiveRecorderCleanup(cleanupAction);

    // The thread and the timer start before the dialog is built. If the dialog cannot show, the
    // dismiss path below runs the cleanup.
    wavRecordingThreadHolder[0].start();
    handler.postDelayed(timerRunnable, 1000);

    AlertDialog.Builder db = new AlertDialog.Builder(this);
    db.setTitle(R.string.voice_message);
    db.setView(view);
    // Not cancelable, so it closes only through Cancel, Send or dismissVoiceRecordDialog, each of
    // which runs the cleanup.
    db.setCancelable(false);
    voiceRecordDialog = db.create();

    btnListen.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // While recording, Listen stops recording and plays; while playing, it stops; otherwise it
        // plays again.
        if (isRecording[0]) {
          stopRecordingAction.run();
          startPreviewPlayback();
        } else if (isPlaying[0]) {
          stopPlaybackAction.run();
        } else {
          startPreviewPlayback();
        }
      }

      private void startPreviewPlayback() {
        File audioFile = new File(voiceFilePath);
        // A file of 44 bytes or fewer holds no audio beyond the header.
        if (!audioFile.exists() || audioFile.length() <= 44) {
          Log.e("VoiceRecord", "Audio file is missing or empty: " + voiceFilePath);
          Toast.makeText(ConversationActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          MediaPlayer p = AudioUtil.createPlayerForFile(voiceFilePath, new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
              stopPlaybackAction.run();
            }
          });
          p.start();
          previewPlayer[0] = p;
          isPlaying[0] = true;

          btnListen.setText(R.string.playback_stop);
          statusView.setText(R.string.playback_playing);
          iconView.setImageResource(android.R.drawable.ic_media_play);
        } catch (Exception e) {
          Log.e("VoiceRecord", "MediaPlayer prepare/start failed", e);
          Toast.makeText(ConversationActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        }
      }
    });

    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismissVoiceRecordDialog();
      }
    });

    btnSend.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        stopRecordingAction.run();
        stopPlaybackAction.run();

        File audioFile = new File(voiceFilePath);
        // Sends only when audio data exists. isSent keeps the cleanup from deleting the file the
        // message now uses.
        if (audioFile.exists() && audioFile.length() > 44) {
          isSent[0] = true;
          DcMsg msg = new DcMsg(dcContext, DcMsg.DC_MSG_VOICE);
          msg.setFileAndDeduplicate(voiceFilePath, null, "audio/wav");
          // Duration comes from the PCM byte count at two bytes per sample: 160000 bytes at 8000
          // Hz give 160000 * 1000 / 16000 = 10000 ms. With a count of 0 the timer is used instead,
          // so 7 ticks give 7000 ms, and no ticks give 1000 ms.
          long exactDurationMs = (pcmByteCounter[0] * 1000) / ((long) recSampleRate * 2);
          if (exactDurationMs <= 0) exactDurationMs = elapsed[0] > 0 ? elapsed[0] * 1000 : 1000;
          msg.setDuration((int) exactDurationMs);
          dcContext.sendMsg(chatId, msg);
          reloadMessages(true);
        }
        dismissVoiceRecordDialog();
      }
    });

    // Every way the dialog closes runs the cleanup here. The field is cleared only if it still
    // points to this dialog.
    voiceRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        cleanupAction.run();
        if (voiceRecordDialog == dialog) voiceRecordDialog = null;
      }
    });

    // Checked again before showing. If the screen is hidden or finishing, or show throws, the
    // cleanup runs instead.
    if (isVisible && !isFinishing()) {
      try {
        voiceRecordDialog.show();
      } catch (Exception e) {
        dismissVoiceRecordDialog();
      }
    } else {
      dismissVoiceRecordDialog();
    }
  }

  /**
   * Tapping the row that is playing stops it; any other row stops the current player and starts
   * its own. Each change refreshes the list so play and pause icons follow playingMsgId.
   */
  private void toggleAudioPlayback(final int msgId, String filePath) {
    if (playingMsgId == msgId && audioPlayer != null) {
      stopAudioPlayback();
      adapter.notifyDataSetChanged();
    } else {
      stopAudioPlayback();
      try {
        audioPlayer = AudioUtil.createPlayerForFile(filePath, new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer mp) {
            stopAudioPlayback();
            adapter.notifyDataSetChanged();
          }
        });
        audioPlayer.start();
        playingMsgId = msgId;
        adapter.notifyDataSetChanged();
      } catch (Exception e) {
        stopAudioPlayback();
        Toast.makeText(ConversationActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Leaves the player alone when none exists; playingMsgId is reset to 0 either way.
   */
  private void stopAudioPlayback() {
    if (audioPlayer != null) {
      try {
        if (audioPlayer.isPlaying()) audioPlayer.stop();
        audioPlayer.release();
      } catch (Exception e) {}
      audioPlayer = null;
    }
    playingMsgId = 0;
  }

  /**
   * Checks view type, then MIME type, then the file name's extension, then the stored path's
   * extension. Example: a file-type message named "Photo.PNG" matches at the name check after
   * lower-casing.
   */
  public static boolean isImageMessage(DcMsg msg) {
    if (msg == null) return false;
    int type = msg.getType();
    if (type == DcMsg.DC_MSG_IMAGE || type == DcMsg.DC_MSG_STICKER || type == DcMsg.DC_MSG_GIF) return true;
    
    String filemime = msg.getFilemime();
    if (filemime != null) {
      if (filemime.startsWith("image/") || filemime.equalsIgnoreCase("image/jpeg") || 
          filemime.equalsIgnoreCase("image/png") || filemime.equalsIgnoreCase("image/gif") ||
          filemime.equalsIgnoreCase("image/webp")) {
        return true;
      }
    }
    
    String filename = msg.getFilename();
    if (filename != null) {
      filename = filename.toLowerCase();
      if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") ||
          filename.endsWith(".gif") || filename.endsWith(".webp") || filename.endsWith(".bmp")) {
        return true;
      }
    }
    
    String file = msg.getFile();
    if (file != null) {
      file = file.toLowerCase();
      if (file.endsWith(".jpg") || file.endsWith(".jpeg") || file.endsWith(".png") ||
          file.endsWith(".gif") || file.endsWith(".webp") || file.endsWith(".bmp")) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * End-to-end encryption notices are shown in the user's language. They are matched by info type,
   * or by the core's English text compared case-insensitively after trimming. Other info rows show
   * their text as is, or an empty string for null.
   */
  private String getLocalizedInfoText(DcMsg msg) {
    if (msg == null) return "";
    int infoType = msg.getInfoType();
    if (infoType == DcMsg.DC_INFO_CHAT_E2EE || infoType == 11) {
      return getString(R.string.messages_are_e2ee);
    }
    String text = msg.getText();
    if (text != null) {
      String trimmed = text.trim();
      if ("Messages are end-to-end encrypted.".equalsIgnoreCase(trimmed) ||
          "Messages are end-to-end encrypted. Tap to learn more.".equalsIgnoreCase(trimmed)) {
        return getString(R.string.messages_are_e2ee);
      }
    }
    return text != null ? text : "";
  }

  private void handleMessageClick(DcMsg msg) {
    // Info rows only open explanation dialogs, for the encryption notice types or text and for the
    // invalid unencrypted mail type; other info taps do nothing.
    if (msg == null || !msg.isOk()) return;
    if (msg.isInfo()) {
      int infoType = msg.getInfoType();
      if (infoType == 11 || infoType == DcMsg.DC_INFO_CHAT_E2EE) {
        DcHelper.showProtectionEnabledDialog(this);
      } else if (infoType == DcMsg.DC_INFO_INVALID_UNENCRYPTED_MAIL) {
        DcHelper.showInvalidUnencryptedDialog(this);
      } else {
        String text = msg.getText();
        if (text != null && ("Messages are end-to-end encrypted.".equalsIgnoreCase(text.trim()) ||
            "Messages are end-to-end encrypted. Tap to learn more.".equalsIgnoreCase(text.trim()))) {
          DcHelper.showProtectionEnabledDialog(this);
        }
      }
      return;
    }
    // Download state is checked before type, so an image or file that is not fully downloaded
    // starts its download instead of opening.
    if (msg.getDownloadState() == DcMsg.DC_DOWNLOAD_AVAILABLE ||
        msg.getDownloadState() == DcMsg.DC_DOWNLOAD_FAILURE) {
      dcContext.downloadFullMsg(msg.getId());
      Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show();
    } else if (msg.getType() == DcMsg.DC_MSG_CALL) {
      // Call rows start a call only under the same conditions as the call menu item: a
      // one-to-one chat that can send and is not self-talk.
      if (dcChat == null || dcChat.isMultiUser() || !dcChat.canSend() || dcChat.isSelfTalk()) return;
      if (!Util.isNetworkConnected(this)) {
        Toast.makeText(this, R.string.call_requires_connection, Toast.LENGTH_LONG).show();
        return;
      }
      // The peer is the chat's first contact, or 0 when the list is empty. The call screen opens
      // first, without animation, and then the call manager starts the outgoing call.
      String peerName = dcChat.getName();
      int peerContactId = 0;
      int[] chatContacts = dcContext.getChatContacts(chatId);
      if (chatContacts != null && chatContacts.length > 0) {
        peerContactId = chatContacts[0];
      }
      Intent intent = new Intent(this, CallActivity.class);
      intent.putExtra("peer_name", peerName);
      intent.putExtra("contact_id", peerContactId);
      startActivity(intent);
      overridePendingTransition(0, 0);
      CallManager.getInstance(this).startOutgoingCall(dcContext.getAccountId(), chatId, peerName, peerContactId, true);
    } else if (isImageMessage(msg)) {
      // Image rows open the full-screen preview by message id.
      Intent intent = new Intent(this, MediaPreviewActivity.class);
      intent.putExtra("extra_msg_id", msg.getId());
      startActivity(intent);
    } else if (msg.getType() == DcMsg.DC_MSG_AUDIO || msg.getType() == DcMsg.DC_MSG_VOICE) {
      // Audio rows without a local file do nothing.
      if (!Util.isEmpty(msg.getFile())) {
        toggleAudioPlayback(msg.getId(), msg.getFile());
      }
    } else if (msg.hasFile()) {
      // Any other file opens in an outside viewer.
      DcHelper.openForViewOrShare(this, msg.getId(), Intent.ACTION_VIEW);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Only list rows get a menu, and only for a message that still loads. Items are added by
    // condition with fixed order values, so the order stays the same whichever items are present.
    if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) return;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;
    if (position < 0 || position >= msgIds.length) return;
    DcMsg msg = dcContext.getMsg(msgIds[position]);
    if (!msg.isOk()) return;

    menu.setHeaderTitle(msg.getSummaryText(false, true, 50));
    // Reply and edit follow the same send rules as the swipe and double-tap gestures, and Save is
    // hidden in the self-talk chat.
    if (!msg.isInfo() && dcChat.canSend()) menu.add(0, CTX_REPLY, 0, R.string.notify_reply_button);
    if (!msg.isInfo()) menu.add(0, CTX_FORWARD, 1, R.string.forward);
    if (!Util.isEmpty(msg.getText())) menu.add(0, CTX_COPY, 2, R.string.global_menu_edit_copy_desktop);
    if (msg.canSave() && !dcChat.isSelfTalk()) menu.add(0, CTX_SAVE_TO_SAVED, 3, R.string.save);
    if (msg.getFromId() == DcContact.DC_CONTACT_ID_SELF && !msg.isInfo() && !Util.isEmpty(msg.getText()) && dcChat.canSend()) {
      menu.add(0, CTX_EDIT, 4, R.string.edit_message);
    }
    if (msg.hasFile()) {
      menu.add(0, CTX_OPEN_ATTACHMENT, 5, R.string.open);
      menu.add(0, CTX_EXPORT_ATTACHMENT, 6, R.string.menu_export_attachment);
    }
    if (msg.getState() == DcMsg.DC_STATE_OUT_FAILED) menu.add(0, CTX_RESEND, 7, R.string.resend);
    menu.add(0, CTX_INFO, 8, R.string.info);
    menu.add(0, CTX_DELETE_MSG, 9, R.string.delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) return super.onContextItemSelected(item);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int position = info.position;
    // The position is checked again because msgIds may have been reloaded while the menu was open.
    if (position < 0 || position >= msgIds.length) return false;
    final int msgId = msgIds[position];
    final DcMsg msg = dcContext.getMsg(msgId);

    switch (item.getItemId()) {
      case CTX_REPLY: setQuotedMsg(msg); return true;
      case CTX_FORWARD: {
        Intent intent = new Intent(this, ConversationListActivity.class);
        intent.putExtra("extra_forward_msg_id", msgId);
        startActivity(intent); return true;
      }
      case CTX_COPY: Util.writeTextToClipboard(this, msg.getText()); Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show(); return true;
      case CTX_SAVE_TO_SAVED: dcContext.saveMsgs(new int[] { msgId }); Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show(); return true;
      case CTX_EDIT: setEditingMsg(msg); return true;
      case CTX_OPEN_ATTACHMENT: DcHelper.openForViewOrShare(this, msgId, Intent.ACTION_VIEW); return true;
      case CTX_EXPORT_ATTACHMENT: exportAttachmentToDownloads(msg); return true;
      // Resend and delete refresh the list without scrolling.
      case CTX_RESEND: dcContext.resendMsgs(new int[] { msgId }); reloadMessages(false); return true;
      case CTX_INFO: {
        String infoText = dcContext.getMsgInfo(msgId);
        new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(infoText)
            .setNeutralButton(R.string.global_menu_edit_copy_desktop, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int w) { Util.writeTextToClipboard(ConversationActivity.this, dcContext.getMsgInfo(msgId)); }
            }).setPositiveButton(R.string.ok, null).show(); return true;
      }
      case CTX_DELETE_MSG: {
        new AlertDialog.Builder(this).setMessage(getResources().getQuantityString(R.plurals.ask_delete_messages, 1, 1))
            .setPositiveButton(R.string.delete_for_me, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int w) { dcContext.deleteMsgs(new int[] { msgId }); reloadMessages(false); }
            }).setNegativeButton(R.string.cancel, null).show(); return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  private void exportAttachmentToDownloads(DcMsg msg) {
    // Copies the file into the getImexDir directory under its display name. Only the last path
    // part of that name is used, and ".", ".." or an empty name fall back to the stored file's own
    // name; e.g. "docs/a.pdf" becomes "a.pdf".
    if (!msg.hasFile() || Util.isEmpty(msg.getFile())) return;
    try {
      File src = new File(msg.getFile());
      String name = !Util.isEmpty(msg.getFilename()) ? new File(msg.getFilename()).getName() : "";
      if (Util.isEmpty(name) || ".".equals(name) || "..".equals(name)) name = src.getName();
      File exportDir = DcHelper.getImexDir();
      File dst = new File(exportDir, name);
      // The canonical target must lie inside the export directory. Otherwise the copy is refused
      // and an error toast shows.
      if (!dst.getCanonicalPath().startsWith(exportDir.getCanonicalPath() + File.separator)) {
        throw new java.io.IOException("Invalid file name: " + name);
      }
      Util.copyFile(src, dst);
      Toast.makeText(this, getString(R.string.file_saved_to, dst.getAbsolutePath()), Toast.LENGTH_LONG).show();
    } catch (Exception e) { Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show(); }
  }

  /**
   * Returns true so a menu exists; its items are built each time in onPrepareOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) { return true; }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Rebuilt on each opening from a freshly loaded chat, so the mute and archive labels and the
    // call, ephemeral and leave items match the current state.
    menu.clear();
    if (dcContext != null && chatId > 0) dcChat = dcContext.getChat(chatId);
    MenuItem itemCall = null;
    // The call item shows only for one-to-one chats that can send and are not the self chat.
    if (dcChat != null && !dcChat.isMultiUser() && dcChat.canSend() && !dcChat.isSelfTalk()) {
      itemCall = menu.add(0, MENU_CALL, 0, R.string.start_audio_call);
      itemCall.setIcon(R.drawable.ic_action_call);
    }
    MenuItem itemProfile = menu.add(0, MENU_PROFILE, 1, R.string.profile);
    itemProfile.setIcon(R.drawable.ic_action_profile);
    MenuItem itemSearch = menu.add(0, MENU_SEARCH, 2, R.string.search);
    itemSearch.setIcon(R.drawable.ic_action_search);
    if (dcChat != null && dcChat.canSend()) menu.add(0, MENU_EPHEMERAL, 3, R.string.ephemeral_messages);
    menu.add(0, MENU_MUTE, 4, dcChat != null && dcChat.isMuted() ? R.string.menu_unmute : R.string.menu_mute);
    menu.add(0, MENU_ARCHIVE, 5, dcChat != null && dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_ARCHIVED ? R.string.menu_unarchive_chat : R.string.menu_archive_chat);
    menu.add(0, MENU_CLEAR_CHAT, 6, R.string.clear_chat);
    if (dcChat != null && dcChat.isMultiUser() && dcChat.canSend()) menu.add(0, MENU_LEAVE_GROUP, 7, R.string.menu_leave_group);
    menu.add(0, MENU_DELETE_CHAT, 8, R.string.delete);
    // setShowAsAction is only called on Honeycomb and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      try {
        if (itemCall != null) itemCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemProfile.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      } catch (Exception e) {}
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_PROFILE: {
        Intent i = new Intent(this, ProfileActivity.class); i.putExtra("extra_chat_id", chatId); startActivity(i); return true;
      }
      case MENU_SEARCH: toggleSearch(); return true;
      case MENU_EPHEMERAL: showEphemeralTimerDialog(); return true;
      // Mute passes -1 as the duration and unmute passes 0; the header is then refreshed to add or
      // drop the muted label.
      case MENU_MUTE: if (dcChat.isMuted()) dcContext.setChatMuteDuration(chatId, 0); else dcContext.setChatMuteDuration(chatId, -1); updateHeaderAndComposer(); return true;
      case MENU_ARCHIVE: {
        // Archiving or unarchiving toggles the chat's visibility and closes the screen.
        int nextVis = dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_ARCHIVED ? DcChat.DC_CHAT_VISIBILITY_NORMAL : DcChat.DC_CHAT_VISIBILITY_ARCHIVED;
        dcContext.setChatVisibility(chatId, nextVis); finish(); return true;
      }
      case MENU_DELETE_CHAT: new AlertDialog.Builder(this).setMessage(getString(R.string.ask_delete_named_chat, dcChat.getName()))
          .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { dcContext.deleteChat(chatId); finish(); } })
          .setNegativeButton(R.string.cancel, null).show(); return true;
      // Clearing deletes every message id of the whole chat, not just the search hits.
      case MENU_CLEAR_CHAT: new AlertDialog.Builder(this).setMessage(R.string.clear_chat)
          .setPositiveButton(R.string.clear_chat, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { dcContext.deleteMsgs(dcContext.getChatMsgs(chatId, 0, 0)); reloadMessages(false); } })
          .setNegativeButton(R.string.cancel, null).show(); return true;
      // Leaving removes the self contact, then rebuilds the header, the composer and the list.
      case MENU_LEAVE_GROUP: new AlertDialog.Builder(this).setMessage(R.string.ask_leave_group)
          .setPositiveButton(R.string.menu_leave_group, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { dcContext.removeContactFromChat(chatId, DcContact.DC_CONTACT_ID_SELF); updateHeaderAndComposer(); reloadMessages(true); } })
          .setNegativeButton(R.string.cancel, null).show(); return true;
      // Same call flow as tapping a call row, with a connectivity check first.
      case MENU_CALL: {
        if (!Util.isNetworkConnected(this)) { Toast.makeText(this, R.string.call_requires_connection, Toast.LENGTH_LONG).show(); return true; }
        String peerName = dcChat != null ? dcChat.getName() : "";
        int peerId = 0;
        if (dcChat != null) {
          int[] cids = dcContext.getChatContacts(chatId);
          if (cids != null && cids.length > 0) peerId = cids[0];
        }
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("peer_name", peerName); intent.putExtra("contact_id", peerId); startActivity(intent);
        overridePendingTransition(0, 0);
        CallManager.getInstance(this).startOutgoingCall(dcContext.getAccountId(), chatId, peerName, peerId, true); return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public boolean onSearchRequested() { toggleSearch(); return true; }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_SEARCH) { toggleSearch(); return true; }
    return super.onKeyDown(keyCode, event);
  }
  /**
   * Back closes an open search before it leaves the screen.
   */
  @Override public void onBackPressed() { if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) toggleSearch(); else super.onBackPressed(); }
  /**
   * Closing clears the query, whose watcher reloads the full chat, then hides the keyboard and
   * scrolls to the end. Opening focuses the field and asks for the keyboard.
   */
  private void toggleSearch() {
    if (searchBar.getVisibility() == View.VISIBLE) {
      searchBar.setVisibility(View.GONE); searchInput.setText(""); 
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
      reloadMessages(true);
    } else {
      searchBar.setVisibility(View.VISIBLE); searchInput.requestFocus(); InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void showEphemeralTimerDialog() {
    String[] choices = new String[] { getString(R.string.off), getString(R.string.after_5_minutes), getString(R.string.autodel_after_1_hour), getString(R.string.autodel_after_1_day), getString(R.string.autodel_after_1_week), getString(R.string.after_5_weeks), getString(R.string.autodel_after_1_year) };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.ephemeral_messages);
    // Timer values in seconds, in the same order as the labels: the fifth entry, 7 * 24 * 3600 =
    // 604800, is one week, and 0 turns the timer off.
    final int[] timerValues = new int[] { 0, 300, 3600, 24 * 3600, 7 * 24 * 3600, 35 * 24 * 3600, 365 * 24 * 3600 };
    builder.setItems(choices, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dcContext.setChatEphemeralTimer(chatId, timerValues[which]); reloadMessages(true); } });
    builder.setNegativeButton(R.string.cancel, null); builder.show();
  }

  /**
   * Chat or contact changes refresh header and list without scrolling. Other events reload the
   * list, and scroll to the end only for incoming or changed messages with this chat's id or id 0.
   * Example: a delivery receipt reloads without moving.
   */
  public void handleEvent(DcEvent event) {
    int eventId = event.getId();
    if (eventId == DcContext.DC_EVENT_CHAT_MODIFIED || eventId == DcContext.DC_EVENT_CONTACTS_CHANGED) { updateHeaderAndComposer(); reloadMessages(false); return; }
    int eventChatId = event.getData1Int(); boolean concernsThisChat = (eventChatId == chatId || eventChatId == 0);
    reloadMessages(concernsThisChat && (eventId == DcContext.DC_EVENT_INCOMING_MSG || eventId == DcContext.DC_EVENT_MSGS_CHANGED));
    // Incoming messages for this chat are marked seen at once while the screen is in front.
    if (isVisible && eventId == DcContext.DC_EVENT_INCOMING_MSG && eventChatId == chatId) {
      dcContext.marknoticedChat(chatId);
      if (msgIds != null && msgIds.length > 0) dcContext.markseenMsgs(msgIds);
    }
  }
  /**
   * Returns true; handleEvent updates views, which must happen on the UI thread.
   */
  public boolean runOnMain() { return true; }

  /**
   * Feeds the list a copy of the event turned into ACTION_CANCEL, which clears its pressed row and
   * pending click or long press. The copy is recycled afterwards.
   */
  private void cancelListGesture(MotionEvent event) {
    if (messageListView != null && event != null) {
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      messageListView.onTouchEvent(cancel);
      cancel.recycle();
    }
  }

  /**
   * One row per id in msgIds, and each getView loads the message again from the core. Rows are
   * recycled, so each branch sets the visibility of every view it may have changed.
   */
  private class MessageAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    MessageAdapter() { this.inflater = LayoutInflater.from(ConversationActivity.this); }
    public int getCount() { return msgIds != null ? msgIds.length : 0; }
    public Object getItem(int position) { return msgIds[position]; }
    /**
     * The item id is the message id. The list may still ask for its old selection after a search
     * or a deletion shortened msgIds; such a position has no id.
     */
    public long getItemId(int position) { return position < msgIds.length ? msgIds[position] : AdapterView.INVALID_ROW_ID; }

    public View getView(int pos, View convertView, ViewGroup parent) {
      View view = convertView;
      final MsgViewHolder holder;
      // New rows get their child views cached in a holder stored as the tag; reused rows take them
      // back.
      if (view == null) {
        view = inflater.inflate(R.layout.item_message, parent, false);
        holder = new MsgViewHolder();
        holder.systemText = view.findViewById(R.id.msg_system_text);
        holder.rowContainer = view.findViewById(R.id.msg_row_container);
        holder.bubble = view.findViewById(R.id.msg_bubble);
        holder.forwarded = view.findViewById(R.id.msg_forwarded);
        holder.senderName = view.findViewById(R.id.msg_sender_name);
        holder.quoteBlock = view.findViewById(R.id.msg_quote_block);
        holder.quoteText = view.findViewById(R.id.msg_quote_text);
        holder.image = view.findViewById(R.id.msg_image);
        holder.attachmentBtn = view.findViewById(R.id.msg_attachment_btn);
        holder.body = view.findViewById(R.id.msg_body);
        holder.footer = view.findViewById(R.id.msg_footer);
        holder.statusIcon = view.findViewById(R.id.msg_status_icon);
        view.setTag(holder);
      } else {
        holder = (MsgViewHolder) view.getTag();
      }

      final int msgId = msgIds[pos];
      final DcMsg msg = dcContext.getMsg(msgId);

      // Info messages use only the centered system text and hide the bubble row. The else branch
      // clears the click listener again because recycled views keep it.
      if (msg.isInfo()) {
        holder.systemText.setVisibility(View.VISIBLE); holder.rowContainer.setVisibility(View.GONE);
        holder.systemText.setText(getLocalizedInfoText(msg));
        holder.systemText.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { handleMessageClick(msg); } });
      } else {
        holder.systemText.setOnClickListener(null); holder.systemText.setVisibility(View.GONE);
        holder.rowContainer.setVisibility(View.VISIBLE);
        // Outgoing bubbles sit right with a 44dp gap on the left; incoming ones sit left with the
        // gap on the right.
        boolean isOut = msg.getFromId() == DcContact.DC_CONTACT_ID_SELF;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
        if (isOut) {
          params.gravity = Gravity.RIGHT; params.leftMargin = BitmapUtil.dpToPx(ConversationActivity.this, 44); params.rightMargin = BitmapUtil.dpToPx(ConversationActivity.this, 4);
          holder.bubble.setBackgroundResource(darkTheme ? R.drawable.bg_bubble_outgoing_dark : R.drawable.bg_bubble_outgoing_light);
        } else {
          params.gravity = Gravity.LEFT; params.leftMargin = BitmapUtil.dpToPx(ConversationActivity.this, 4); params.rightMargin = BitmapUtil.dpToPx(ConversationActivity.this, 44);
          holder.bubble.setBackgroundResource(darkTheme ? R.drawable.bg_bubble_incoming_dark : R.drawable.bg_bubble_incoming_light);
        }
        holder.bubble.setLayoutParams(params);
        
        int textColor = darkTheme ? 0xFFFFFFFF : 0xFF000000;
        int footerColor = darkTheme ? 0xFFB0BEC5 : 0xFF607D8B;

        holder.body.setTextColor(textColor);
        holder.footer.setTextColor(footerColor);

        // Forwarded label with forward arrow icon
        if (msg.isForwarded()) {
          holder.forwarded.setVisibility(View.VISIBLE); holder.forwarded.setText(getString(R.string.forwarded));
          holder.forwarded.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forward, 0, 0, 0);
          holder.forwarded.setCompoundDrawablePadding(BitmapUtil.dpToPx(ConversationActivity.this, 4));
          holder.forwarded.setTextColor(footerColor);
        } else { holder.forwarded.setVisibility(View.GONE); }
        
        // Sender name for incoming group messages or overridden sender names
        if (!isOut && (dcChat.isMultiUser() || !Util.isEmpty(msg.getOverrideSenderName()))) {
          DcContact c = dcContext.getContact(msg.getFromId());
          holder.senderName.setVisibility(View.VISIBLE); holder.senderName.setText(msg.getSenderName(c));
          holder.senderName.setTextColor(0xFF000000 | c.getColor());
        } else { holder.senderName.setVisibility(View.GONE); }

        // Quoted reply preview block
        String quotedStr = msg.getQuotedText();
        // A quote shows only when quoted text exists; the sender prefix is added only if the
        // quoted message still loads.
        if (!Util.isEmpty(quotedStr)) {
          holder.quoteBlock.setVisibility(View.VISIBLE);
          DcMsg quoted = msg.getQuotedMsg();
          if (quoted != null && quoted.isOk()) {
            DcContact c = dcContext.getContact(quoted.getFromId());
            String qName = quoted.getFromId() == DcContact.DC_CONTACT_ID_SELF ? getString(R.string.self) : quoted.getSenderName(c);
            holder.quoteText.setText(qName + ":\n" + quotedStr);
          } else { holder.quoteText.setText(quotedStr); }
          holder.quoteText.setTextColor(footerColor);
        } else { holder.quoteBlock.setVisibility(View.GONE); }

        // Image / File / Attachment preview handling
        int vType = msg.getType();
        int dlState = msg.getDownloadState();
        boolean imageMessage = ConversationActivity.isImageMessage(msg);
        // Images, voice and audio are downloaded without a tap; other types wait for one.
        boolean autoDownloadable = imageMessage || vType == DcMsg.DC_MSG_VOICE || vType == DcMsg.DC_MSG_AUDIO;

        // For rows not fully downloaded, the button shows either downloading or the size to fetch.
        // Auto-downloadable rows in the available state queue one background download per id.
        if (dlState == DcMsg.DC_DOWNLOAD_AVAILABLE || dlState == DcMsg.DC_DOWNLOAD_FAILURE || dlState == DcMsg.DC_DOWNLOAD_IN_PROGRESS) {
          if (dlState == DcMsg.DC_DOWNLOAD_AVAILABLE && autoDownloadable) {
            if (!autoRequestedMsgIds.contains(msgId)) {
              autoRequestedMsgIds.add(msgId);
              Util.runOnBackground(new Runnable() { public void run() { dcContext.downloadFullMsg(msgId); } });
            }
          }
          holder.image.setVisibility(View.GONE); holder.attachmentBtn.setVisibility(View.VISIBLE);
          // Available images always read as downloading since they are queued; other types read so
          // once queued. A file type that is not auto-downloadable shows the download label with
          // its formatted size.
          boolean isInProgress = (dlState == DcMsg.DC_DOWNLOAD_IN_PROGRESS || (dlState == DcMsg.DC_DOWNLOAD_AVAILABLE && (imageMessage || autoRequestedMsgIds.contains(msgId))));
          String dlLabel = isInProgress ? getString(R.string.downloading) : getString(R.string.download) + " (" + Util.formatFileSize(msg.getFilebytes()) + ")";
          holder.attachmentBtn.setText(dlLabel);
          holder.attachmentBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
          holder.attachmentBtn.setCompoundDrawablePadding(BitmapUtil.dpToPx(ConversationActivity.this, 6));
          holder.attachmentBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dcContext.downloadFullMsg(msgId); reloadMessages(false); }
          });
        } else {
          if (imageMessage) {
            holder.attachmentBtn.setVisibility(View.GONE);
            // Thumbnails come from BitmapUtil's cache, bounded by maxThumbPx; when none is
            // returned the image view stays hidden.
            Bitmap bmp = BitmapUtil.getCachedThumbnail(msg.getFile(), maxThumbPx);
            if (bmp != null) { holder.image.setVisibility(View.VISIBLE); holder.image.setImageBitmap(bmp); }
            else { holder.image.setVisibility(View.GONE); }
          } else if (vType == DcMsg.DC_MSG_VOICE || vType == DcMsg.DC_MSG_AUDIO) {
            holder.image.setVisibility(View.GONE); holder.attachmentBtn.setVisibility(View.VISIBLE);
            // Only the row that toggleAudioPlayback is playing shows the pause icon.
            boolean isThisPlaying = (playingMsgId == msgId);
            int playIconRes = isThisPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
            String durText = Util.formatDuration(msg.getDuration());
            holder.attachmentBtn.setText(getString(R.string.voice_message) + " (" + durText + ")");
            holder.attachmentBtn.setCompoundDrawablesWithIntrinsicBounds(playIconRes, 0, 0, 0);
            holder.attachmentBtn.setCompoundDrawablePadding(BitmapUtil.dpToPx(ConversationActivity.this, 6));
            holder.attachmentBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) { handleMessageClick(msg); }
            });
          } else if (msg.hasFile()) {
            holder.image.setVisibility(View.GONE); holder.attachmentBtn.setVisibility(View.VISIBLE);
            // Files without a name show the generic file label.
            String fn = msg.getFilename(); if (Util.isEmpty(fn)) fn = getString(R.string.file);
            String btnText = fn + " (" + Util.formatFileSize(msg.getFilebytes()) + ")";
            holder.attachmentBtn.setText(btnText);
            holder.attachmentBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach, 0, 0, 0);
            holder.attachmentBtn.setCompoundDrawablePadding(BitmapUtil.dpToPx(ConversationActivity.this, 4));
            holder.attachmentBtn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) { handleMessageClick(msg); }
            });
          } else {
            holder.image.setVisibility(View.GONE); holder.attachmentBtn.setVisibility(View.GONE);
          }
        }

        // Caption text
        String bodyText = msg.getText();
        // Call rows hide image and attachment views. With empty text they show the localized
        // audio call label.
        if (vType == DcMsg.DC_MSG_CALL) {
          holder.image.setVisibility(View.GONE); holder.attachmentBtn.setVisibility(View.GONE);
          if (Util.isEmpty(bodyText)) bodyText = getString(R.string.audio_call);
          holder.body.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call, 0, 0, 0);
          holder.body.setCompoundDrawablePadding(BitmapUtil.dpToPx(ConversationActivity.this, 6));
        } else {
          holder.body.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // If cleaning leaves nothing from text that had content, the trimmed raw text is shown
        // instead.
        String cleanText = Util.cleanText(bodyText);
        if (Util.isEmpty(cleanText) && !Util.isEmpty(bodyText)) cleanText = bodyText.trim();
        if (!Util.isEmpty(cleanText)) {
          holder.body.setVisibility(View.VISIBLE); holder.body.setText(cleanText);
        } else { holder.body.setVisibility(View.GONE); }

        // Timestamp / edited marker
        StringBuilder footerBuilder = new StringBuilder();
        // Footer: an edited marker and a middle dot when edited, then the formatted time.
        if (msg.isEdited()) footerBuilder.append(getString(R.string.edited)).append(" \u00b7 ");
        footerBuilder.append(Util.getFormattedTimestamp(ConversationActivity.this, msg.getTimestamp()));
        holder.footer.setText(footerBuilder.toString());
        
        // Double tick / single tick for outgoing messages
        if (isOut) {
          // A read receipt shows the double tick, delivered a single tick, pending or preparing
          // the pending icon, and failed the error icon. Other states show no icon.
          int state = msg.getState();
          if (state == DcMsg.DC_STATE_OUT_MDN_RCVD) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_check_read_double);
          } else if (state == DcMsg.DC_STATE_OUT_DELIVERED) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_check_single);
          } else if (state == DcMsg.DC_STATE_OUT_PENDING || state == DcMsg.DC_STATE_OUT_PREPARING) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_msg_pending);
          } else if (state == DcMsg.DC_STATE_OUT_FAILED) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_msg_error);
          } else {
            holder.statusIcon.setVisibility(View.GONE);
          }
        } else {
          holder.statusIcon.setVisibility(View.GONE);
        }
      }
      return view;
    }
  }

  /**
   * View references found once per inflated row and reused when the row is recycled.
   */
  private static class MsgViewHolder {
    TextView systemText; LinearLayout rowContainer; LinearLayout bubble;
    TextView forwarded; TextView senderName; LinearLayout quoteBlock; TextView quoteText;
    ImageView image; Button attachmentBtn; TextView body; TextView footer; ImageView statusIcon;
  }
}
