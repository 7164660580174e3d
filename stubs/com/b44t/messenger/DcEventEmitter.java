// Part of a stand-in for the native messaging core, written from its callers: the blocking event queue
// shared by all accounts.
package com.b44t.messenger;

import java.util.concurrent.LinkedBlockingQueue;

public class DcEventEmitter {
  private static final DcEvent END = new DcEvent(0, 0, 0, 0, null);
  private final LinkedBlockingQueue<DcEvent> queue = new LinkedBlockingQueue<DcEvent>();
  private volatile boolean closed;

  void add(DcEvent e) { if (!closed) queue.add(e); }

  void close() { closed = true; queue.add(END); }

  /** Blocks until the next event; null once the accounts are closed. */
  public DcEvent getNextEvent() {
    if (closed && queue.isEmpty()) return null;
    try {
      DcEvent e = queue.take();
      if (e == END) { queue.add(END); return null; }
      return e;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
