/*
 * Shows the account's chat list as a scrolling list, with chat rows followed by message search
 * hits, and lets the user open, forward to, pin, archive, mute, mark read or delete chats. The
 * same activity serves three modes, chosen by intent extras: the normal list, archived chats only,
 * and picking a target chat for forwarding one message. reloadChatlist is the single place that
 * refetches the chat list and search hits into shared fields. The adapter, the click handler and
 * the context menu then read those fields, so a list position is resolved the same way everywhere.
 * Events from the core and user actions all end in reloadChatlist or updateTitleBar.
 */
package peltalix.gingerbread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcChatlist;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;
import com.b44t.messenger.DcLot;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.connect.AccountManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.connect.KeepAliveService;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Prefs;
import peltalix.gingerbread.util.Util;

public class ConversationListActivity extends BaseActivity
implements DcEventCenter.DcEventDelegate
{
  /**
   * Intent extra that switches the activity into archive-only mode; the archive link row sets it
   * on the nested instance it opens.
   */
  public static final String EXTRA_ARCHIVED_ONLY = "extra_archived_only";
  /**
   * Intent extra carrying the id of the message to forward; any value above 0 puts the activity
   * into chat-picker mode, and 0 means normal mode.
   */
  public static final String EXTRA_FORWARD_MSG_ID = "extra_forward_msg_id";

  private static final int MENU_NEW_CHAT = 1;
  private static final int MENU_SEARCH = 2;
  private static final int MENU_QR = 3;
  private static final int MENU_SAVED_MESSAGES = 4;
  private static final int MENU_SWITCH_ACCOUNT = 5;
  private static final int MENU_CONNECTIVITY = 7;
  private static final int MENU_SETTINGS = 8;
  private static final int MENU_EXIT = 9;

  /**
   * Context-menu item ids are kept apart from the options-menu ids above, so onContextItemSelected
   * and onOptionsItemSelected never confuse one another's items.
   */
  private static final int CTX_PIN = 101;
  private static final int CTX_ARCHIVE = 102;
  private static final int CTX_MUTE = 103;
  private static final int CTX_MARK_READ = 104;
  private static final int CTX_PROFILE = 105;
  private static final int CTX_DELETE = 106;

  private boolean archivedOnly = false;
  private int forwardMsgId = 0;
  private DcContext dcContext;
  private ListView listView;
  private ChatListAdapter adapter;
  private TextView emptyText;
  /**
   * Replaced on every reloadChatlist together with foundSearchMsgIds; the adapter, the click
   * listener and the context menu all index into these two, so they must stay in step.
   */
  private DcChatlist currentChatlist;
  private LinearLayout searchBar;
  private EditText searchInput;
  /**
   * Null rather than empty when no search is active; the text watcher turns a blank or
   * whitespace-only query into null.
   */
  private String currentSearchQuery = null;
  /**
   * Ids of messages that match the current query, shown after the chat rows; null when no search
   * is active.
   */
  private int[] foundSearchMsgIds = null;
  /**
   * Theme value seen when the activity was created, compared in onResume to detect a theme change
   * made elsewhere.
   */
  private boolean darkTheme = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An unconfigured account is sent to the welcome screen, and this activity finishes before any
    // view or field is set up.
    if (!DcHelper.isConfigured(this)) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
      return;
    }

    darkTheme = Prefs.isDarkTheme(this);
    setContentView(R.layout.activity_conversation_list);
    dcContext = DcHelper.getContext(this);
    DcHelper.setStockTranslations(this);

    archivedOnly = getIntent().getBooleanExtra(EXTRA_ARCHIVED_ONLY, false);
    forwardMsgId = getIntent().getIntExtra(EXTRA_FORWARD_MSG_ID, 0);

    // Both sub-modes are reached from another screen, so they show an up arrow to go back.
    if (archivedOnly || forwardMsgId>0) {
      enableUpArrow();
    }

    listView = (ListView) findViewById(R.id.chat_list);
    emptyText = (TextView) findViewById(R.id.empty_list_text);
    searchBar = (LinearLayout) findViewById(R.id.search_bar);
    searchInput = (EditText) findViewById(R.id.search_input);
    ImageButton searchCloseBtn = (ImageButton) findViewById(R.id.search_close_btn);

    adapter = new ChatListAdapter();
    listView.setAdapter(adapter);
    registerForContextMenu(listView);

    listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // Rows 0 to chatlistCnt-1 are chats and later rows are search hits. For example, with 3
        // chats and 2 hits, position 4 maps to foundSearchMsgIds[1].
        int chatlistCnt = currentChatlist != null ? currentChatlist.getCnt() : 0;
        if (position < chatlistCnt) {
          int chatId = currentChatlist.getChatId(position);

          // The archive link row opens a nested instance of this activity in archive-only mode,
          // keeping the forward id and any shared content so forwarding or sharing can finish
          // from there.
          if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
            Intent intent = new Intent(ConversationListActivity.this, ConversationListActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra(EXTRA_ARCHIVED_ONLY, true);
            startActivity(intent);
          }
          else if (forwardMsgId>0) {
            confirmForwardToChat(chatId);
          }
          else {
            Intent intent = new Intent(ConversationListActivity.this, ConversationActivity.class);
            intent.putExtra("chat_id", chatId);
            // Shared text or an attachment that reached this activity through its own intent is
            // passed on to the chosen chat.
            String shareText = getIntent().getStringExtra("share_text");
            String shareAttachmentPath = getIntent().getStringExtra("share_attachment_path");
            int shareAttachmentType = getIntent().getIntExtra("share_attachment_type", DcMsg.DC_MSG_FILE);
            if (!Util.isEmpty(shareText)) intent.putExtra("share_text", shareText);
            if (!Util.isEmpty(shareAttachmentPath)) {
              intent.putExtra("share_attachment_path", shareAttachmentPath);
              intent.putExtra("share_attachment_type", shareAttachmentType);
            }
            startActivity(intent);

            // In archive-only mode a completed share closes this nested list, so going back does
            // not land on the archive again.
            if (archivedOnly && (!Util.isEmpty(shareText) || !Util.isEmpty(shareAttachmentPath))) {
              finish();
            }
          }
        } else if (foundSearchMsgIds != null) {
          int searchIndex = position - chatlistCnt;
          if (searchIndex >= 0 && searchIndex < foundSearchMsgIds.length) {
            int msgId = foundSearchMsgIds[searchIndex];
            // A search hit opens its own chat scrolled to the message, with any shared content,
            // or becomes the forward target in forwarding mode.
            DcMsg msg = dcContext.getMsg(msgId);
            int chatId = msg.getChatId();

            if (forwardMsgId>0) {
              confirmForwardToChat(chatId);
            }
            else {
              Intent intent = new Intent(ConversationListActivity.this, ConversationActivity.class);
              intent.putExtras(getIntent());
              intent.putExtra("chat_id", chatId);
              intent.putExtra("scroll_to_msg_id", msgId);
              startActivity(intent);
            }
          }
        }
      }
    });

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke refetches both the chat list and the message search; whitespace-only
        // input counts as no search.
        currentSearchQuery = s.toString().trim();
        if (currentSearchQuery.length() == 0) {
          currentSearchQuery = null;
        }
        reloadChatlist();
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    searchCloseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the field fires the text watcher, which already nulls the query and reloads
        // before the bar is hidden.
        searchInput.setText("");
        searchBar.setVisibility(View.GONE);
        currentSearchQuery = null;
        reloadChatlist();
      }
    });

    // events that change the chat list, and the connectivity shown in the title
    DcEventCenter eventCenter = DcHelper.getEventCenter(this);
    // Every observer added here is removed in onDestroy, and also in exitApp.
    eventCenter.addObserver(DcContext.DC_EVENT_CHAT_MODIFIED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_CONTACTS_CHANGED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_INCOMING_MSG, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSGS_CHANGED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSGS_NOTICED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_DELIVERED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_FAILED, this);
    eventCenter.addObserver(DcContext.DC_EVENT_MSG_READ, this);
    eventCenter.addObserver(2001, this);
    eventCenter.addObserver(DcContext.DC_EVENT_CONNECTIVITY_CHANGED, this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // If the theme preference changed while the activity was in the background, it restarts itself
    // with the same intent so the layout and colours are built again.
    if (Prefs.isDarkTheme(this) != darkTheme) {
      Intent intent = getIntent();
      finish();
      startActivity(intent);
      return;
    }

    // The context is fetched again because the active account may have been switched while this
    // activity was paused.
    dcContext = DcHelper.getContext(this);
    DcHelper.setStockTranslations(this);
    updateTitleBar();
    reloadChatlist();
  }

  @Override
  protected void onDestroy() {
    DcHelper.getEventCenter(this).removeObservers(this);
    super.onDestroy();
  }

  /**
   * Checks that the target chat accepts sending, then asks for confirmation before forwarding the
   * single message held in forwardMsgId.
   */
  private void confirmForwardToChat(final int chatId) {
    DcChat chat = dcContext.getChat(chatId);
    if (chat==null || !chat.canSend()) {
      Toast.makeText(this, R.string.group_self_not_in_group, Toast.LENGTH_SHORT).show();
      return;
    }

    // Wrapped in an array because forwardMsgs takes a list of ids. The count of 1 picks the plural
    // form and fills the count placeholder, and the chat name fills the next one.
    final int[] forwardMsgIds = {forwardMsgId};
    String confirmMsg = getResources().getQuantityString(R.plurals.ask_forward_messages, forwardMsgIds.length, forwardMsgIds.length, chat.getName());
    new AlertDialog.Builder(this)
        .setMessage(confirmMsg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dcContext.forwardMsgs(forwardMsgIds, chatId);
            Intent intent = new Intent(ConversationListActivity.this, ConversationActivity.class);
            intent.putExtra("chat_id", chatId);
            // CLEAR_TOP with finish() drops this picker, so back from the target chat does not
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * The title shows the mode in the two sub-modes. In normal mode it is the app name plus an
   * account label, then the connectivity state, then a proxy marker.
   */
  private void updateTitleBar() {
    if (forwardMsgId>0) {
      setTitle(R.string.forward_to);
    }
    else if (archivedOnly) {
      setTitle(R.string.chat_archived_chats_title);
    }
    else {
      String title = getString(R.string.app_name);
      // Precedence is display name, then addr, then configured_addr. If only configured_addr is
      // set, the title becomes the app name, " - ", and that address.
      String displayName = dcContext.getConfig("displayname");
      String accountLabel = dcContext.getConfig("addr");
      if (Util.isEmpty(accountLabel)) accountLabel = dcContext.getConfig("configured_addr");
      if (!Util.isEmpty(displayName)) accountLabel = displayName;
      if (!Util.isEmpty(accountLabel)) {
        title = title + " - " + accountLabel;
      }

      // Called on every title update, so connectivity events only need to call updateTitleBar.
      title = DcHelper.getConnectivitySummary(this, title);

      if (DcHelper.getInt(this, "proxy_enabled") == 1) {
        title += " [" + getString(R.string.proxy_settings) + "]";
      }

      setTitle(title);
    }
  }

  /**
   * Fetches the chat list for the current mode and query, plus message hits when searching, then
   * tells the adapter to redraw and swaps between the list and the empty-state text.
   */
  private void reloadChatlist()
  {
    int flags = 0;

    // Archive-only takes precedence over forwarding mode; in forwarding mode the core is asked for
    // a list suited to picking a target chat.
    if (archivedOnly) flags = DcContext.DC_GCL_ARCHIVED_ONLY;
    else if (forwardMsgId>0) flags = DcContext.DC_GCL_FOR_FORWARDING;

    currentChatlist = dcContext.getChatlist(flags, currentSearchQuery, 0);

    if (!Util.isEmpty(currentSearchQuery)) {
      foundSearchMsgIds = dcContext.searchMsgs(0, currentSearchQuery);
    } else {
      foundSearchMsgIds = null;
    }

    // Must come after both fields are replaced, since getCount and getView read them directly.
    adapter.notifyDataSetChanged();

    int chatlistCnt = currentChatlist != null ? currentChatlist.getCnt() : 0;
    int searchCnt = foundSearchMsgIds != null ? foundSearchMsgIds.length : 0;

    // The empty text only shows when there are neither chats nor hits, and it names the query if
    // one is active.
    if (chatlistCnt == 0 && searchCnt == 0) {
      emptyText.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);

      if (!Util.isEmpty(currentSearchQuery)) {
        emptyText.setText(getString(R.string.search_no_result_for_x, currentSearchQuery));
      } else {
        emptyText.setText(R.string.chat_no_chats_yet_title);
      }
    } else {
      emptyText.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (!(menuInfo instanceof android.widget.AdapterView.AdapterContextMenuInfo)) return;

    android.widget.AdapterView.AdapterContextMenuInfo info =
        (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;
    // Only chat rows get a menu; search-hit rows lie beyond getCnt and are ignored here.
    if (currentChatlist == null || position < 0 || position >= currentChatlist.getCnt()) return;

    int chatId = currentChatlist.getChatId(position);

    // The archive link row is not a real chat, so it only offers mark as read, which acts on every
    // archived chat at once.
    if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
      menu.setHeaderTitle(R.string.chat_archived_chats_title);
      menu.add(0, CTX_MARK_READ, 0, R.string.mark_as_read_short);
      return;
    }

    DcChat dcChat = dcContext.getChat(chatId);
    menu.setHeaderTitle(dcChat.getName());

    // Each toggle label reflects the chat's current state, and mark as read is only offered when
    // the chat has fresh messages.
    if (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_PINNED) {
      menu.add(0, CTX_PIN, 0, R.string.unpin_chat);
    } else {
      menu.add(0, CTX_PIN, 0, R.string.pin_chat);
    }
    if (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_ARCHIVED) {
      menu.add(0, CTX_ARCHIVE, 1, R.string.menu_unarchive_chat);
    } else {
      menu.add(0, CTX_ARCHIVE, 1, R.string.menu_archive_chat);
    }
    if (dcChat.isMuted()) {
      menu.add(0, CTX_MUTE, 2, R.string.menu_unmute);
    } else {
      menu.add(0, CTX_MUTE, 2, R.string.menu_mute);
    }
    if (dcContext.getFreshMsgCount(chatId) > 0) {
      menu.add(0, CTX_MARK_READ, 3, R.string.mark_as_read_short);
    }
    menu.add(0, CTX_PROFILE, 4, R.string.profile);
    menu.add(0, CTX_DELETE, 5, R.string.delete);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    if (!(item.getMenuInfo() instanceof android.widget.AdapterView.AdapterContextMenuInfo)) {
      return super.onContextItemSelected(item);
    }

    android.widget.AdapterView.AdapterContextMenuInfo info =
        (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int position = info.position;
    // The position is checked again because the list may have been reloaded by an event while the
    // menu was open.
    if (currentChatlist == null || position < 0 || position >= currentChatlist.getCnt()) {
      return false;
    }

    int chatId = currentChatlist.getChatId(position);

    if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
      if (item.getItemId() == CTX_MARK_READ) {
        dcContext.marknoticedChat(DcChat.DC_CHAT_ID_ARCHIVED_LINK);
        reloadChatlist();
      }
      return true;
    }

    DcChat dcChat = dcContext.getChat(chatId);

    switch (item.getItemId()) {
      case CTX_PIN:
        // Pin toggles between pinned and normal. Unpinning always returns the chat to normal
        // visibility, whatever it was before pinning.
        int newPinState = (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_PINNED) ?
            DcChat.DC_CHAT_VISIBILITY_NORMAL : DcChat.DC_CHAT_VISIBILITY_PINNED;
        dcContext.setChatVisibility(chatId, newPinState);
        reloadChatlist();
        return true;

      case CTX_ARCHIVE:
        // Archive toggles the same visibility value as pin, so archiving a pinned chat makes it
        // archived and no longer pinned.
        int newArchiveState = (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_ARCHIVED) ?
            DcChat.DC_CHAT_VISIBILITY_NORMAL : DcChat.DC_CHAT_VISIBILITY_ARCHIVED;
        dcContext.setChatVisibility(chatId, newArchiveState);
        reloadChatlist();
        return true;

      case CTX_MUTE:
        // Unmuting sets a duration of 0 right away; muting needs a chosen duration from the
        // dialog.
        if (dcChat.isMuted()) {
          dcContext.setChatMuteDuration(chatId, 0);
          reloadChatlist();
        } else {
          showMuteDialog(chatId);
        }
        return true;

      case CTX_MARK_READ:
        dcContext.marknoticedChat(chatId);
        // Besides marking the chat as noticed, the chat's notifications for this account are
        // cleared.
        DcHelper.getNotificationCenter(this).removeNotifications(dcContext.getAccountId(), chatId);
        reloadChatlist();
        return true;

      case CTX_PROFILE:
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("extra_chat_id", chatId);
        startActivity(intent);
        return true;

      case CTX_DELETE:
        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.ask_delete_named_chat, dcChat.getName()))
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Deletion happens only after confirmation, and the list is then refetched so the
                // row disappears.
                dcContext.deleteChat(chatId);
                reloadChatlist();
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
        return true;
    }

    return super.onContextItemSelected(item);
  }

  private void showMuteDialog(final int chatId) {
    String[] labels = {
        getString(R.string.mute_for_one_hour),
        getString(R.string.mute_for_eight_hours),
        getString(R.string.mute_for_one_day),
        getString(R.string.mute_for_seven_days),
        getString(R.string.mute_forever)
    };
        // Durations are in seconds: one hour is 3600, eight hours is 28800, one day is 86400 (8
        // hours times 3), and seven days is 604800. -1 marks muting forever.
        final long _1hour = 60L * 60L;
        final long _8hours = _1hour * 8L;
        final long _1day = _8hours * 3L;
        final long _7days = _1day * 7L;
        // This array is index-aligned with labels, so the index the dialog reports picks the
        // matching duration.
        final long[] durations = {_1hour, _8hours, _1day, _7days, -1};

    new AlertDialog.Builder(this)
        .setTitle(R.string.menu_mute)
        .setItems(labels, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dcContext.setChatMuteDuration(chatId, durations[which]);
            reloadChatlist();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem newChatItem = menu.add(0, MENU_NEW_CHAT, 0, R.string.menu_new_chat);
    newChatItem.setIcon(R.drawable.ic_action_new_chat);

    MenuItem searchItem = menu.add(0, MENU_SEARCH, 1, R.string.search);
    searchItem.setIcon(R.drawable.ic_action_search);

    MenuItem qrItem = menu.add(0, MENU_QR, 2, R.string.qr_code);
    qrItem.setIcon(R.drawable.ic_action_qr);

    menu.add(0, MENU_SAVED_MESSAGES, 3, R.string.saved_messages);
    menu.add(0, MENU_SWITCH_ACCOUNT, 4, R.string.switch_account);
    menu.add(0, MENU_CONNECTIVITY, 5, R.string.connectivity);
    menu.add(0, MENU_SETTINGS, 6, R.string.menu_settings);
    menu.add(0, MENU_EXIT, 7, R.string.global_menu_file_quit_desktop);

    // setShowAsAction exists from API 11 on. On older platforms the call is skipped and all items
    // stay in the plain options menu.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      try {
        newChatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        qrItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      } catch (Exception e) {}
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_NEW_CHAT:
        startActivity(new Intent(this, NewConversationActivity.class));
        return true;

      case MENU_SEARCH:
        toggleSearch();
        return true;

      case MENU_QR:
        startActivity(new Intent(this, QrActivity.class));
        return true;

      case MENU_SWITCH_ACCOUNT:
        AccountManager.getInstance().showSwitchAccountMenu(this);
        return true;

      case MENU_SAVED_MESSAGES:
        // Creates or looks up the chat with the self contact. An id of 0 means no chat was
        // obtained, and then nothing opens.
        int selfChatId = dcContext.createChatByContactId(DcContact.DC_CONTACT_ID_SELF);
        if (selfChatId != 0) {
          Intent intent = new Intent(this, ConversationActivity.class);
          intent.putExtra("chat_id", selfChatId);
          startActivity(intent);
        }
        return true;

      case MENU_CONNECTIVITY:
        startActivity(new Intent(this, ConnectivityActivity.class));
        return true;

      case MENU_SETTINGS:
        startActivity(new Intent(this, ApplicationPreferencesActivity.class));
        return true;

      case MENU_EXIT:
        confirmAndExit();
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSearchRequested() {
    toggleSearch();
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // hardware search key opens the search bar
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      toggleSearch();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open search bar, and only then leaves the activity.
    if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
      toggleSearch();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Closing hides the bar, clears the query and reloads the full list. Opening focuses the field
   * and asks for the soft keyboard.
   */
  private void toggleSearch() {
    if (searchBar.getVisibility() == View.VISIBLE) {
      searchBar.setVisibility(View.GONE);
      searchInput.setText("");
      currentSearchQuery = null;
      reloadChatlist();
    } else {
      searchBar.setVisibility(View.VISIBLE);
      searchInput.requestFocus();
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void confirmAndExit() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.global_menu_file_quit_desktop)
        .setMessage(R.string.ask_exit_app)
        .setPositiveButton(R.string.global_menu_file_quit_desktop, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            exitApp();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  /**
   * Stops the keep-alive service and its alarm, stops network IO for all accounts, clears
   * notifications and detaches from events. Failures are ignored so that the process is ended
   * anyway.
   */
  private void exitApp() {
    try {
      KeepAliveService.stopAndCancelAlarm(this);

      ApplicationContext appContext = ApplicationContext.getInstance(this);
      if (appContext.getDcAccounts() != null) {
        appContext.getDcAccounts().stopIo();
      }

      android.app.NotificationManager notificationManager = 
          (android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.cancelAll();
      }
      
      DcHelper.getEventCenter(this).removeObservers(this);
    } catch (Exception e) {
    }

    finish();
    // The process is killed directly after finishing, so no background work remains running.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  @Override
  public boolean runOnMain() {
    return true;
  }

  @Override
  public void handleEvent(DcEvent event) {
    // connectivity changed: only the title needs an update
    if (event.getId()==DcContext.DC_EVENT_CONNECTIVITY_CHANGED) {
      updateTitleBar();
    }
    else {
      // Any other observed event refetches the whole list; there are no per-row updates.
      reloadChatlist();
    }
  }

  /**
   * Adapter over the shared chat list and search-hit fields. It has no copy of the data, so
   * notifyDataSetChanged must follow each change of those fields.
   */
  private class ChatListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    ChatListAdapter() {
      this.inflater = LayoutInflater.from(ConversationListActivity.this);
    }

    @Override
    public int getCount() {
      // Total rows are the chats plus the search hits; either part counts as 0 when its field is
      // null.
      int chatCount = currentChatlist != null ? currentChatlist.getCnt() : 0;
      int searchCount = foundSearchMsgIds != null ? foundSearchMsgIds.length : 0;
      return chatCount + searchCount;
    }

    @Override
    public Object getItem(int position) {
      // Rows are resolved by position against the shared fields, so the position itself serves as
      // both item and id.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Recycled rows keep the visibility and background of whatever they last showed. Every
      // branch below therefore sets each of those views explicitly.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_conversation_list, parent, false);
        holder = new ViewHolder();
        holder.root = (LinearLayout) convertView.findViewById(R.id.chat_row_root);
        holder.avatar = (ImageView) convertView.findViewById(R.id.chat_avatar);
        holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.verified_icon);
        holder.mutedIcon = (ImageView) convertView.findViewById(R.id.chat_muted_icon);
        holder.name = (TextView) convertView.findViewById(R.id.chat_name);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.chat_status_icon);
        holder.date = (TextView) convertView.findViewById(R.id.chat_date);
        holder.summary = (TextView) convertView.findViewById(R.id.chat_summary);
        holder.unreadBadge = (TextView) convertView.findViewById(R.id.chat_unread_badge);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      int chatlistCnt = currentChatlist != null ? currentChatlist.getCnt() : 0;

      if (position < chatlistCnt) {
        // Regular chatlist item
        int chatId = currentChatlist.getChatId(position);
        DcChat dcChat = dcContext.getChat(chatId);
        // The summary is taken from the chat list for this position; the chat object is passed
        // along with it.
        DcLot dcSummary = currentChatlist.getSummary(position, dcChat);

        if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) {
          // Archived chats special item
          holder.name.setText(dcChat.getName());
          // The archive row only shows the second summary text, with a fixed avatar and no date,
          // status, verified or muted marks.
          holder.summary.setText(Util.cleanText(dcSummary.getText2()));
          holder.date.setText("");
          holder.statusIcon.setVisibility(View.GONE);
          holder.verifiedIcon.setVisibility(View.GONE);
          holder.mutedIcon.setVisibility(View.GONE);
          holder.root.setBackgroundColor(Color.TRANSPARENT);

          Bitmap avatar = BitmapUtil.getAvatarBitmap(ConversationListActivity.this, "icon-archive", "A", 0xFF7F8C8D, 48);
          holder.avatar.setImageBitmap(avatar);

          // The badge counts fresh messages across archived chats, as the core reports them for
          // the archive link id.
          int freshMsgs = dcContext.getFreshMsgCount(DcChat.DC_CHAT_ID_ARCHIVED_LINK);
          if (freshMsgs > 0) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.unreadBadge.setText(String.valueOf(freshMsgs));
          } else {
            holder.unreadBadge.setVisibility(View.GONE);
          }
        } else {
          holder.name.setText(dcChat.getName());
          // The verified mark shows only for encrypted chats that are not pending contact
          // requests.
          holder.verifiedIcon.setVisibility(dcChat.isEncrypted() && !dcChat.isContactRequest() ? View.VISIBLE : View.GONE);
          holder.mutedIcon.setVisibility(dcChat.isMuted() ? View.VISIBLE : View.GONE);

          Bitmap avatar = BitmapUtil.getAvatarBitmap(ConversationListActivity.this, dcChat.getProfileImage(), dcChat.getName(), dcChat.getColor(), 48);
          holder.avatar.setImageBitmap(avatar);

          String summary1 = dcSummary.getText1();
          String summary2 = Util.cleanText(dcSummary.getText2());
          if (summary2 != null) {
            String s2Trim = summary2.trim();
            // Either English form of the encryption notice, compared without regard to case, is
            // replaced by the localized string. Other text passes through unchanged.
            if ("Messages are end-to-end encrypted.".equalsIgnoreCase(s2Trim) ||
                "Messages are end-to-end encrypted. Tap to learn more.".equalsIgnoreCase(s2Trim)) {
              summary2 = getString(R.string.messages_are_e2ee);
            }
          }
          String summary = summary2;
          // A non-empty first text becomes a prefix. For example, text1 "Me" and text2 "hi" show
          // as "Me: hi"; otherwise only text2 is shown.
          if (!Util.isEmpty(summary1)) {
            summary = summary1 + ": " + summary2;
          }
          holder.summary.setText(summary);

          long date = dcSummary.getTimestamp();
          // A timestamp of 0 or less leaves the date blank.
          holder.date.setText(date > 0 ? Util.getFormattedTimestamp(ConversationListActivity.this, date) : "");

          if (dcChat.getVisibility() == DcChat.DC_CHAT_VISIBILITY_PINNED) {
            holder.root.setBackgroundResource(darkTheme ? R.color.dc_pinned_bg_dark : R.color.dc_pinned_bg_light);
          } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT);
          }

          // Only outgoing states get an icon: pending or preparing, delivered, read receipt
          // received, and failed. Any other state hides the icon.
          int state = dcSummary.getState();
          if (state == DcMsg.DC_STATE_OUT_PREPARING || state == DcMsg.DC_STATE_OUT_PENDING) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_msg_pending);
          } else if (state == DcMsg.DC_STATE_OUT_DELIVERED) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_check_single);
          } else if (state == DcMsg.DC_STATE_OUT_MDN_RCVD) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_check_read_double);
          } else if (state == DcMsg.DC_STATE_OUT_FAILED) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_msg_error);
          } else {
            holder.statusIcon.setVisibility(View.GONE);
          }

          int freshMsgs = dcContext.getFreshMsgCount(chatId);
          // A fresh-message count wins over the contact-request label, so a request with new
          // messages shows the number.
          if (freshMsgs > 0) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.unreadBadge.setText(String.valueOf(freshMsgs));
          } else if (dcChat.isContactRequest()) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.unreadBadge.setText(getString(R.string.chat_request_label));
          } else {
            holder.unreadBadge.setVisibility(View.GONE);
          }
        }
      } else if (foundSearchMsgIds != null) {
        // Message search result item
        int searchIndex = position - chatlistCnt;
        // searchIndex is the offset past the chat rows, which matches the mapping used in the
        // click listener.
        int msgId = foundSearchMsgIds[searchIndex];
        DcMsg msg = dcContext.getMsg(msgId);
        int chatId = msg.getChatId();
        DcChat chat = dcContext.getChat(chatId);

        // Search rows hide every chat-only mark and reset the background, so a recycled pinned or
        // badged row does not carry its look over.
        holder.verifiedIcon.setVisibility(View.GONE);
        holder.mutedIcon.setVisibility(View.GONE);
        holder.unreadBadge.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        holder.root.setBackgroundColor(Color.TRANSPARENT);

        // The chat lookup may return null; in that case the name, avatar and colour fall back to
        // defaults.
        holder.name.setText(chat != null ? chat.getName() : "");

        String text = Util.cleanText(msg.getText());
        if (Util.isEmpty(text)) {
          // no text, show a generic file label instead
          text = getString(R.string.file);
        }
        holder.summary.setText(text);

        long date = msg.getTimestamp();
        holder.date.setText(date > 0 ? Util.getFormattedTimestamp(ConversationListActivity.this, date) : "");

        Bitmap avatar = BitmapUtil.getAvatarBitmap(ConversationListActivity.this, 
            chat != null ? chat.getProfileImage() : null, 
            chat != null ? chat.getName() : "", 
            chat != null ? chat.getColor() : 0xFF7F8C8D, 48);
        holder.avatar.setImageBitmap(avatar);
      }

      return convertView;
    }
  }

  /**
   * Caches the row's child views in the row tag, so recycled rows skip findViewById.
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
