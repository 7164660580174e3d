// Part of a stand-in for the native messaging core, written from its callers: the accounts, one folder
// per account under the accounts folder, the selected one kept in "selected".
package com.b44t.messenger;

import java.io.File;
import java.util.TreeMap;

public class DcAccounts {
  final File dir, relay;
  private final DcEventEmitter emitter = new DcEventEmitter();
  private final Rpc rpc = new Rpc(this);
  private final TreeMap<Integer, DcContext> accounts = new TreeMap<Integer, DcContext>();
  private int selected;

  public DcAccounts(String dir) {
    this.dir = new File(dir).getAbsoluteFile();
    this.dir.mkdirs();
    String r = System.getProperty("gingerbread.relay");
    relay = (r != null && r.length() > 0) ? new File(r).getAbsoluteFile() : new File(this.dir.getParentFile(), "relay");
    relay.mkdirs();
    File[] fs = this.dir.listFiles();
    if (fs != null) for (File f : fs) {
      if (f.isDirectory() && f.getName().matches("\\d{1,9}")) {
        int id = Integer.parseInt(f.getName());
        accounts.put(id, new DcContext(this, id, f));
      }
    }
    try { selected = Integer.parseInt(DcContext.readText(new File(this.dir, "selected")).trim()); } catch (Exception e) { selected = 0; }
    if (accounts.isEmpty()) addAccount();
    else if (!accounts.containsKey(selected)) selectAccount(accounts.firstKey());
  }

  void emit(DcEvent e) { emitter.add(e); }

  public synchronized int[] getAll() {
    int[] ids = new int[accounts.size()];
    int i = 0;
    for (int id : accounts.keySet()) ids[i++] = id;
    return ids;
  }

  public synchronized DcContext getAccount(int id) { return accounts.get(id); }

  public synchronized DcContext getSelectedAccount() {
    DcContext c = accounts.get(selected);
    return c != null || accounts.isEmpty() ? c : accounts.firstEntry().getValue();
  }

  public synchronized boolean selectAccount(int id) {
    if (!accounts.containsKey(id)) return false;
    selected = id;
    DcContext.writeAtomic(new File(dir, "selected"), String.valueOf(id).getBytes());
    return true;
  }

  /** Adds a new, unconfigured account and selects it. */
  public synchronized int addAccount() {
    int id = accounts.isEmpty() ? 1 : accounts.lastKey() + 1;
    File f = new File(dir, String.valueOf(id));
    f.mkdirs();
    accounts.put(id, new DcContext(this, id, f));
    selectAccount(id);
    return id;
  }

  public synchronized boolean removeAccount(int id) {
    DcContext c = accounts.remove(id);
    if (c == null) return false;
    c.stopIo();
    DcContext.deleteRecursive(c.getDir());
    if (selected == id && !accounts.isEmpty()) selectAccount(accounts.firstKey());
    return true;
  }

  public synchronized void startIo() { for (DcContext c : accounts.values()) c.startIo(); }

  public synchronized void stopIo() { for (DcContext c : accounts.values()) c.stopIo(); }

  /**
   * Only interrupts the sleep in each account's relay polling, so that it looks at its inbox at
   * once. The core uses this hint to reconnect to its servers.
   */
  public synchronized void maybeNetwork() { for (DcContext c : accounts.values()) c.maybeNetwork(); }

  public DcEventEmitter getEventEmitter() { return emitter; }

  public Rpc getRpc() { return rpc; }

  /** Stops all I/O and ends the event emitter (getNextEvent returns null afterwards). */
  public void close() {
    stopIo();
    emitter.close();
  }
}
