package peltalix.gingerbread.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b44t.messenger.DcAccounts;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;

import peltalix.gingerbread.ConversationListActivity;
import peltalix.gingerbread.R;
import peltalix.gingerbread.WelcomeActivity;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

/**
 * Switching, adding and deleting accounts: the account dialog (tap switches, the last row adds
 * an account, a long press deletes one after asking).
 */
public class AccountManager {
  private static AccountManager instance;

  public static synchronized AccountManager getInstance() {
    if (instance == null) instance = new AccountManager();
    return instance;
  }

  /** Selects the account and gives it the app's strings; I/O runs for all configured accounts. */
  public void switchAccount(Context context, int accountId) {
    DcAccounts accounts = DcHelper.getAccounts(context);
    accounts.selectAccount(accountId);
    DcHelper.setStockTranslations(context);
    if (DcHelper.isConfigured(context)) {
      accounts.startIo();
      KeepAliveService.maybeStartSelf(context);
    }
  }

  /** Switches and reopens the app on the chat list, or on the welcome screen if unconfigured. */
  private void switchAndReopen(Activity activity, int accountId) {
    switchAccount(activity, accountId);
    Class<?> target = DcHelper.isConfigured(activity) ? ConversationListActivity.class : WelcomeActivity.class;
    Intent intent = new Intent(activity, target);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(intent);
    activity.finish();
  }

  private static String accountName(Context context, DcContext dcContext) {
    if (!dcContext.isConfigured()) return context.getString(R.string.unconfigured_account);
    String name = dcContext.getConfig("displayname");
    return Util.isEmpty(name) ? dcContext.getConfig("configured_addr") : name;
  }

  public void showSwitchAccountMenu(final Activity activity) {
    final DcAccounts accounts = DcHelper.getAccounts(activity);
    final int[] ids = accounts.getAll();
    final int selectedId = accounts.getSelectedAccount().getAccountId();

    BaseAdapter adapter = new BaseAdapter() {
      public int getCount() { return ids.length + 1; }
      public Object getItem(int position) { return position; }
      public long getItemId(int position) { return position; }

      public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
            : activity.getLayoutInflater().inflate(R.layout.item_account_switch, parent, false);
        ImageView icon = (ImageView) row.findViewById(R.id.account_item_icon);
        TextView title = (TextView) row.findViewById(R.id.account_item_title);
        TextView subtitle = (TextView) row.findViewById(R.id.account_item_subtitle);
        TextView unread = (TextView) row.findViewById(R.id.account_item_unread);
        if (position == ids.length) {
          icon.setImageResource(R.drawable.ic_add);
          title.setText(R.string.add_account);
          title.setTypeface(Typeface.DEFAULT);
          subtitle.setVisibility(View.GONE);
          unread.setVisibility(View.GONE);
          return row;
        }
        DcContext dcContext = accounts.getAccount(ids[position]);
        String name = accountName(activity, dcContext);
        DcContact self = dcContext.getContact(DcContact.DC_CONTACT_ID_SELF);
        icon.setImageBitmap(BitmapUtil.getAvatarBitmap(activity, dcContext.getConfig("selfavatar"), name,
            self != null ? self.getColor() : Color.GRAY, 40));
        title.setText(name);
        // The selected account is shown in bold.
        title.setTypeface(ids[position] == selectedId ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        String addr = dcContext.getConfig("configured_addr");
        subtitle.setText(addr);
        subtitle.setVisibility(Util.isEmpty(addr) ? View.GONE : View.VISIBLE);
        int fresh = dcContext.getFreshMsgs().length;
        unread.setText(String.valueOf(fresh));
        unread.setVisibility(fresh > 0 ? View.VISIBLE : View.GONE);
        return row;
      }
    };

    final AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.switch_account)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            if (which == ids.length) {
              switchAndReopen(activity, accounts.addAccount());
            } else if (ids[which] != selectedId) {
              switchAndReopen(activity, ids[which]);
            }
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
    dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= ids.length) return false;
        dialog.dismiss();
        confirmDelete(activity, ids[position]);
        return true;
      }
    });
    dialog.show();
  }

  private void confirmDelete(final Activity activity, final int accountId) {
    final DcAccounts accounts = DcHelper.getAccounts(activity);
    String name = accountName(activity, accounts.getAccount(accountId));
    new AlertDialog.Builder(activity)
        .setTitle(R.string.delete_account)
        .setMessage(activity.getString(R.string.delete_account_explain_with_name, name))
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            boolean wasSelected = accounts.getSelectedAccount().getAccountId() == accountId;
            accounts.removeAccount(accountId);
            if (wasSelected) {
              int[] rest = accounts.getAll();
              switchAndReopen(activity, rest.length > 0 ? rest[0] : accounts.addAccount());
            }
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }
}
