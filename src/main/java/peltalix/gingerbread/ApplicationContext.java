/*
 * Sets up the app process: it opens the accounts store under the app's files folder, makes sure an
 * account is selected, and starts a daemon thread that drains the core's event emitter. Log events
 * go into a bounded in-memory buffer. Incoming and noticed messages go to the notification center,
 * and call events go to the call manager on the main thread. Events of the selected account are
 * then also passed to the event center's observers. A connectivity receiver tells the call manager
 * and the accounts about network changes, and other code reaches this shared state through
 * getInstance and the getters.
 */
package peltalix.gingerbread;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.b44t.messenger.DcAccounts;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;
import com.b44t.messenger.DcEventEmitter;

import java.io.File;
import java.util.LinkedList;

import peltalix.gingerbread.calls.CallManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.connect.KeepAliveService;
import peltalix.gingerbread.connect.NotificationCenter;
import peltalix.gingerbread.util.Util;

/**
 * The app: opens the accounts, runs the thread that takes the core's events and hands them on
 * (screens, notifications, calls, log), and follows the network.
 */
public class ApplicationContext extends Application {
  private static final String TAG = "ApplicationContext";
  /**
   * Cap on kept log lines: when a 501st line is added the oldest is dropped, so getLog returns at
   * most 500.
   */
  private static final int MAX_LOG_LINES = 500;

  private DcAccounts dcAccounts;
  private final DcEventCenter eventCenter = new DcEventCenter();
  private NotificationCenter notificationCenter;
  /**
   * The event thread appends and getLog callers read, so every access locks on the list itself.
   */
  private final LinkedList<String> logLines = new LinkedList<String>();

  /**
   * Casts the application context, so it relies on this class being the app's Application;
   * otherwise the cast throws.
   */
  public static ApplicationContext getInstance(Context context) {
    return (ApplicationContext) context.getApplicationContext();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    dcAccounts = new DcAccounts(new File(getFilesDir(), "accounts").getAbsolutePath());
    int[] ids = dcAccounts.getAll();
    // A first start has no accounts, so one is created and selected; otherwise an unset selection
    // (null or id 0) falls back to the first id.
    if (ids.length == 0) {
      dcAccounts.selectAccount(dcAccounts.addAccount());
    } else if (dcAccounts.getSelectedAccount() == null || dcAccounts.getSelectedAccount().getAccountId() == 0) {
      dcAccounts.selectAccount(ids[0]);
    }
    DcHelper.setStockTranslations(this);
    notificationCenter = new NotificationCenter(this);

    // Runs for the life of the process. A handler that throws is logged and the loop goes on with
    // the next event, so one bad event does not stop delivery.
    Thread eventThread = new Thread(new Runnable() {
      @Override
      public void run() {
        DcEventEmitter emitter = dcAccounts.getEventEmitter();
        DcEvent event;
        while ((event = emitter.getNextEvent()) != null) {
          try {
            handleEvent(event);
          } catch (Exception e) {
            Log.e(TAG, "event " + event.getId() + " failed", e);
          }
        }
      }
    }, "DcEventThread");
    // As a daemon thread it does not hold the process open on its own.
    eventThread.setDaemon(true);
    eventThread.start();

    // Every connectivity broadcast, connected or lost, also calls maybeNetwork on the accounts.
    registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (Util.isNetworkConnected(context)) {
          CallManager.getInstance(context).onNetworkConnected();
        } else {
          CallManager.getInstance(context).onNetworkLost();
        }
        dcAccounts.maybeNetwork();
      }
    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // I/O and the keep-alive service start here only for an already configured account; a new
    // account starts them after configuring, in InstantOnboardingActivity.startIoAndOpenChatList.
    if (DcHelper.isConfigured(this)) {
      dcAccounts.startIo();
      KeepAliveService.maybeStartSelf(this);
    }
  }

  @Override
  public void onTerminate() {
    // Ends the event thread and the accounts' I/O (only test hosts call this).
    dcAccounts.close();
    super.onTerminate();
  }

  /**
   * Runs on the event thread and dispatches by event id. Whatever branch ran, the event then goes
   * to observers only when it belongs to the currently selected account, so screens never see
   * other accounts' events.
   */
  private void handleEvent(final DcEvent event) {
    final int id = event.getId();
    final int accountId = event.getAccountId();
    if (id == DcContext.DC_EVENT_INFO || id == DcContext.DC_EVENT_WARNING || id == DcContext.DC_EVENT_ERROR) {
      // Example: a warning from account 2 with text "x" is stored as "W/2: x".
      String kind = id == DcContext.DC_EVENT_INFO ? "I" : id == DcContext.DC_EVENT_WARNING ? "W" : "E";
      synchronized (logLines) {
        logLines.add(kind + "/" + accountId + ": " + event.getData2Str());
        while (logLines.size() > MAX_LOG_LINES) logLines.removeFirst();
      }
    } else if (id == DcContext.DC_EVENT_INCOMING_MSG) {
      notificationCenter.addNotification(accountId, event.getData1Int(), event.getData2Int());
    } else if (id == DcContext.DC_EVENT_MSGS_NOTICED) {
      notificationCenter.removeNotifications(accountId, event.getData1Int());
    } else if (id == DcContext.DC_EVENT_INCOMING_CALL || id == DcContext.DC_EVENT_OUTGOING_CALL_ACCEPTED
        || id == DcContext.DC_EVENT_CALL_ENDED) {
      // Call handling is posted to the main thread; event, id and accountId are final so the
      // runnable can read them later.
      Util.runOnMain(new Runnable() {
        @Override
        public void run() {
          CallManager callManager = CallManager.getInstance(ApplicationContext.this);
          if (id == DcContext.DC_EVENT_INCOMING_CALL) {
            callManager.handleIncomingCall(accountId, event.getData1Int(), event.getData2Str());
          } else if (id == DcContext.DC_EVENT_OUTGOING_CALL_ACCEPTED) {
            callManager.handleOutgoingCallAccepted(event.getData1Int(), event.getData2Str());
          } else {
            callManager.handleCallEnded(event.getData1Int());
          }
        }
      });
    }

    DcContext selected = dcAccounts.getSelectedAccount();
    if (selected != null && selected.getAccountId() == accountId) {
      eventCenter.sendToObservers(event);
    }
  }

  public DcAccounts getDcAccounts() {
    return dcAccounts;
  }

  /** The selected account. */
  public DcContext getDcContext() {
    return dcAccounts.getSelectedAccount();
  }

  public DcEventCenter getEventCenter() {
    return eventCenter;
  }

  public NotificationCenter getNotificationCenter() {
    return notificationCenter;
  }

  /** The kept info, warning and error lines, newest last. */
  public String getLog() {
    // Lines are joined with newlines and no trailing one; an empty buffer gives "".
    StringBuilder sb = new StringBuilder();
    synchronized (logLines) {
      for (String line : logLines) {
        if (sb.length() > 0) sb.append("\n");
        sb.append(line);
      }
    }
    return sb.toString();
  }
}
