package peltalix.gingerbread.connect;

import com.b44t.messenger.DcEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peltalix.gingerbread.util.Util;

/**
 * Hands the selected account's core events to the screens that observe them, per event id.
 * Delegates that ask for it get them on the main thread, the others on the event thread.
 */
public class DcEventCenter {

  public interface DcEventDelegate {
    void handleEvent(DcEvent event);
    boolean runOnMain();
  }

  private final Map<Integer, List<DcEventDelegate>> observers = new HashMap<Integer, List<DcEventDelegate>>();

  public synchronized void addObserver(int eventId, DcEventDelegate delegate) {
    List<DcEventDelegate> list = observers.get(eventId);
    if (list == null) {
      list = new ArrayList<DcEventDelegate>();
      observers.put(eventId, list);
    }
    if (!list.contains(delegate)) list.add(delegate);
  }

  public synchronized void removeObservers(DcEventDelegate delegate) {
    for (List<DcEventDelegate> list : observers.values()) list.remove(delegate);
  }

  private synchronized boolean isObserving(int eventId, DcEventDelegate delegate) {
    List<DcEventDelegate> list = observers.get(eventId);
    return list != null && list.contains(delegate);
  }

  public void sendToObservers(final DcEvent event) {
    final int eventId = event.getId();
    List<DcEventDelegate> copy;
    synchronized (this) {
      List<DcEventDelegate> list = observers.get(eventId);
      if (list == null || list.isEmpty()) return;
      copy = new ArrayList<DcEventDelegate>(list);
    }
    for (final DcEventDelegate delegate : copy) {
      if (delegate.runOnMain()) {
        Util.runOnMain(new Runnable() {
          @Override
          public void run() {
            // A screen that went away while the event was queued does not get it.
            if (isObserving(eventId, delegate)) delegate.handleEvent(event);
          }
        });
      } else {
        delegate.handleEvent(event);
      }
    }
  }
}
