// Part of a stand-in for the native messaging core, written from its callers: one account. Its config,
// contacts, chats, messages and drafts live in memory and are saved to the account folder
// (account.ser, attachments in blobs/). There is no mail server: messages travel as small files through
// a relay folder with one mailbox folder per address (see DcAccounts for where the relay is).
package com.b44t.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

public class DcContext {
  public static final int DC_EVENT_INFO = 100;
  public static final int DC_EVENT_WARNING = 300;
  public static final int DC_EVENT_ERROR = 400;
  public static final int DC_EVENT_MSGS_CHANGED = 2000;
  public static final int DC_EVENT_INCOMING_MSG = 2005;
  public static final int DC_EVENT_MSGS_NOTICED = 2008;
  public static final int DC_EVENT_MSG_DELIVERED = 2010;
  public static final int DC_EVENT_MSG_FAILED = 2012;
  public static final int DC_EVENT_MSG_READ = 2015;
  public static final int DC_EVENT_CHAT_MODIFIED = 2020;
  public static final int DC_EVENT_CONTACTS_CHANGED = 2030;
  public static final int DC_EVENT_CONFIGURE_PROGRESS = 2041;
  public static final int DC_EVENT_IMEX_PROGRESS = 2051;
  public static final int DC_EVENT_SECUREJOIN_INVITER_PROGRESS = 2060;
  public static final int DC_EVENT_SECUREJOIN_JOINER_PROGRESS = 2061;
  public static final int DC_EVENT_CONNECTIVITY_CHANGED = 2100;
  public static final int DC_EVENT_INCOMING_CALL = 2550;
  public static final int DC_EVENT_OUTGOING_CALL_ACCEPTED = 2560;
  public static final int DC_EVENT_CALL_ENDED = 2580;

  public static final int DC_GCL_ARCHIVED_ONLY = 1;
  public static final int DC_GCL_FOR_FORWARDING = 8;
  public static final int DC_GCL_ADD_SELF = 2;

  public static final int DC_IMEX_EXPORT_BACKUP = 11;
  public static final int DC_IMEX_IMPORT_BACKUP = 12;

  public static final int DC_QR_ASK_VERIFYCONTACT = 200;
  public static final int DC_QR_ASK_VERIFYGROUP = 202;
  public static final int DC_QR_FPR_WITHOUT_ADDR = 230;
  public static final int DC_QR_ACCOUNT = 250;
  public static final int DC_QR_BACKUP2 = 252;
  public static final int DC_QR_BACKUP_TOO_NEW = 255;
  public static final int DC_QR_ADDR = 320;
  public static final int DC_QR_TEXT = 330;
  public static final int DC_QR_URL = 332;
  public static final int DC_QR_ERROR = 400;
  public static final int DC_QR_LOGIN = 520;

  public static final int DC_CONNECTIVITY_NOT_CONNECTED = 1000;
  public static final int DC_CONNECTIVITY_CONNECTING = 2000;
  public static final int DC_CONNECTIVITY_WORKING = 3000;
  public static final int DC_CONNECTIVITY_CONNECTED = 4000;

  static final String INVITE_PREFIX = "https://i.gingerbread.invalid/#";

  /** Everything that is kept of an account. */
  static class Data implements Serializable {
    HashMap<String, String> config = new HashMap<String, String>();
    HashMap<Integer, DcChat> chats = new HashMap<Integer, DcChat>();
    HashMap<Integer, DcContact> contacts = new HashMap<Integer, DcContact>();
    TreeMap<Integer, DcMsg> msgs = new TreeMap<Integer, DcMsg>();
    HashMap<String, String[]> joins = new HashMap<String, String[]>(); // inviter addr -> fingerprint, group id
    int nextChat = 10, nextContact = 10, nextMsg = 10;
  }

  private static final HashMap<Integer, String> STOCK = new HashMap<Integer, String>();
  static {
    Object[] s = { 1, "No messages.", 2, "Me", 3, "Draft", 7, "Voice message", 9, "Image", 10, "Video", 11, "Audio",
        12, "File", 23, "GIF", 67, "Sticker", 50, "Saved messages", 51, "Device messages",
        52, "Welcome! This chat holds messages from the app itself.", 60, "Messages are end-to-end encrypted.",
        62, "An unencrypted message arrived in an encrypted chat. Tap to learn more.", 63, "%1$s verified.",
        70, "You changed the group name from \"%1$s\" to \"%2$s\".", 71, "Group name changed from \"%1$s\" to \"%2$s\" by %3$s.",
        72, "You changed the group image.", 73, "Group image changed by %1$s.", 74, "You added member %1$s.",
        75, "Member %1$s added by %2$s.", 76, "You were added by %1$s.", 77, "You removed member %1$s.",
        78, "Member %1$s removed by %2$s.", 79, "You were removed by %1$s.", 80, "You left the group.",
        81, "Group left by %1$s.", 82, "You joined the channel.", 83, "You left the channel.",
        90, "You disabled the message deletion timer.", 91, "Message deletion timer disabled by %1$s.",
        92, "You set the message deletion timer to %1$s s.", 93, "Message deletion timer set to %1$s s by %2$s.",
        94, "You set the message deletion timer to %1$s minutes.", 95, "Message deletion timer set to %1$s minutes by %2$s.",
        96, "You set the message deletion timer to 1 hour.", 97, "Message deletion timer set to 1 hour by %1$s.",
        98, "You set the message deletion timer to 1 day.", 99, "Message deletion timer set to 1 day by %1$s.",
        100, "You set the message deletion timer to 1 week.", 101, "Message deletion timer set to 1 week by %1$s.",
        102, "You set the message deletion timer to 1 year.", 103, "Message deletion timer set to 1 year by %1$s.",
        110, "Missed call", 111, "Declined call", 112, "Canceled call", 113, "Audio call", 114, "Call ended",
        121, "Failed to send message to %1$s." };
    for (int i = 0; i < s.length; i += 2) STOCK.put((Integer) s[i], (String) s[i + 1]);
  }

  private static final SecureRandom RND = new SecureRandom();

  private final DcAccounts accounts;
  private final int accountId;
  private final File dir;
  private Data d;
  private volatile String lastError = "";
  private final HashMap<Integer, String> stockTexts = new HashMap<Integer, String>();
  private volatile boolean ongoingStop;
  private volatile Thread io;
  private volatile int connectivity = DC_CONNECTIVITY_NOT_CONNECTED;
  private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();
  private Thread worker;
  private final java.util.Set<Integer> queued = Collections.synchronizedSet(new java.util.HashSet<Integer>());

  DcContext(DcAccounts accounts, int accountId, File dir) {
    this.accounts = accounts;
    this.accountId = accountId;
    this.dir = dir;
    load();
  }

  // ---------------------------------------------------------------- store, files, events

  private synchronized void load() {
    Data x = null;
    File f = new File(dir, "account.ser");
    if (f.exists()) {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) { x = (Data) in.readObject(); }
      catch (Exception e) { x = null; }
    }
    if (x == null) {
      x = new Data();
      // Only a random 40-digit hex string is stored as the fingerprint, and no key pair is made.
      // The core generates an OpenPGP key for the account.
      x.config.put("key_fpr", hex(20));
      x.config.put("sj_invite", rnd(16));
      x.config.put("sj_auth", rnd(16));
    }
    d = x;
  }

  synchronized void save() {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ObjectOutputStream oo = new ObjectOutputStream(bo);
      oo.writeObject(d);
      oo.close();
      writeAtomic(new File(dir, "account.ser"), bo.toByteArray());
    } catch (IOException e) {
      emit(DC_EVENT_ERROR, 0, "Cannot save account: " + e.getMessage());
    }
  }

  /** Re-reads the saved state (after a backup import or receive) and sends the events a fresh start would. */
  void reload() {
    boolean running = io != null;
    stopIo();
    load();
    if (running) startIo();
    emit(DC_EVENT_MSGS_CHANGED, 0, 0);
    emit(DC_EVENT_CHAT_MODIFIED, 0, 0);
    emit(DC_EVENT_CONTACTS_CHANGED, 0, 0);
    emit(DC_EVENT_CONNECTIVITY_CHANGED, 0, 0);
  }

  File getDir() { return dir; }

  public String getBlobDir() { return blobDir().getPath(); }

  private File blobDir() { File b = new File(dir, "blobs"); b.mkdirs(); return b; }

  File getRelayDir() { return accounts.relay; }

  String getSelfFingerprint() { return d.config.get("key_fpr"); }

  void emit(int id, int data1, int data2) { accounts.emit(new DcEvent(id, accountId, data1, data2, null)); }

  void emit(int id, int data1, String data2str) {
    if (id == DC_EVENT_ERROR && data2str != null) lastError = data2str;
    accounts.emit(new DcEvent(id, accountId, data1, 0, data2str));
  }

  static String readText(File f) throws IOException { return new String(readBytes(f), "UTF-8"); }

  static byte[] readBytes(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
      return bo.toByteArray();
    }
  }

  /** Writes a temp file beside the target and renames it, so readers (also other processes) see all or nothing. */
  static boolean writeAtomic(File f, byte[] data) {
    File tmp = new File(f.getParentFile(), ".tmp-" + rnd(10));
    try (OutputStream out = new FileOutputStream(tmp)) { out.write(data); } catch (IOException e) { tmp.delete(); return false; }
    if (tmp.renameTo(f)) return true;
    f.delete();
    if (tmp.renameTo(f)) return true;
    tmp.delete();
    return false;
  }

  static void copyFile(File from, File to) throws IOException {
    File tmp = new File(to.getParentFile(), ".tmp-" + rnd(10));
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(tmp)) {
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }
    if (!tmp.renameTo(to)) { tmp.delete(); throw new IOException("cannot write " + to); }
  }

  static void deleteRecursive(File f) {
    File[] fs = f.listFiles();
    if (fs != null) for (File c : fs) deleteRecursive(c);
    f.delete();
  }

  static String rnd(int n) {
    String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < n; i++) s.append(a.charAt(RND.nextInt(a.length())));
    return s.toString();
  }

  private static String hex(int bytes) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < bytes; i++) s.append(String.format("%02X", RND.nextInt(256)));
    return s.toString();
  }

  static int colorOf(String s) {
    int[] c = { 0xe56555, 0xf28c48, 0x8e85ee, 0x76c84d, 0x5bb6cc, 0x549cdd, 0xd25c99, 0xb37800 };
    return c[Math.abs((s == null ? "" : s.toLowerCase(Locale.ROOT)).hashCode() % c.length)];
  }

  static String guessMime(String name) {
    String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
    String[] m = { ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".png", "image/png", ".gif", "image/gif", ".webp", "image/webp",
        ".mp4", "video/mp4", ".mp3", "audio/mpeg", ".wav", "audio/wav", ".ogg", "audio/ogg", ".m4a", "audio/mp4",
        ".pdf", "application/pdf", ".txt", "text/plain", ".tar", "application/x-tar", ".zip", "application/zip" };
    for (int i = 0; i < m.length; i += 2) if (n.endsWith(m[i])) return m[i + 1];
    return "application/octet-stream";
  }

  private static String lc(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

  private static String enc(String s) {
    try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
  }

  /** Copies a file into the blob folder; an equal file (same content) is reused. Returns the blob name. */
  synchronized String importBlob(File src, String name) {
    File bd = blobDir();
    if (src.getParentFile() != null && src.getAbsoluteFile().getParentFile().equals(bd.getAbsoluteFile())) return src.getName();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(readBytes(src));
      String h = String.format("%040x", new java.math.BigInteger(1, md.digest())).substring(0, 10);
      String n = (name == null || name.isEmpty()) ? src.getName() : new File(name).getName();
      int dot = n.lastIndexOf('.');
      String base = (dot > 0 ? n.substring(0, dot) : n).replaceAll("[^A-Za-z0-9._-]", "_");
      String out = base + "-" + h + (dot > 0 ? n.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "");
      File dst = new File(bd, out);
      if (!dst.exists()) copyFile(src, dst);
      return out;
    } catch (Exception e) {
      emit(DC_EVENT_WARNING, 0, "Cannot copy " + src + ": " + e);
      return null;
    }
  }

  public void setStockTranslation(int stockId, String text) { synchronized (stockTexts) { stockTexts.put(stockId, text); } }

  String stock(int id, Object... args) {
    String t;
    synchronized (stockTexts) { t = stockTexts.get(id); }
    if (t == null) t = STOCK.get(id);
    if (t == null) return "";
    try { return args.length == 0 ? t : String.format(t, args); } catch (Exception e) { return t; }
  }

  String typeLabel(DcMsg m) {
    switch (m.type) {
      case DcMsg.DC_MSG_IMAGE: return stock(9);
      case DcMsg.DC_MSG_GIF: return stock(23);
      case DcMsg.DC_MSG_STICKER: return stock(67);
      case DcMsg.DC_MSG_AUDIO: return stock(11);
      case DcMsg.DC_MSG_VOICE: return stock(7);
      case DcMsg.DC_MSG_VIDEO: return stock(10);
      case DcMsg.DC_MSG_FILE: return m.filename != null && !m.filename.isEmpty() ? m.filename : stock(12);
      default: return null;
    }
  }

  // ---------------------------------------------------------------- config and configure

  public int getAccountId() { return accountId; }

  public synchronized String getConfig(String key) {
    String v = d.config.get(key);
    if ("selfavatar".equals(key) && v != null && !v.isEmpty()) return new File(blobDir(), v).getPath();
    return v == null ? "" : v;
  }

  public void setConfig(String key, String value) {
    if ("selfavatar".equals(key) && value != null && !value.isEmpty()) value = importBlob(new File(value), "avatar" + ext(value));
    synchronized (this) {
      if (value == null || value.isEmpty()) d.config.remove(key); else d.config.put(key, value);
      save();
    }
    if (key.equals("displayname") || key.equals("selfavatar") || key.equals("selfstatus")) emit(DC_EVENT_CONTACTS_CHANGED, 0, 0);
  }

  private static String ext(String path) {
    String n = new File(path).getName();
    int dot = n.lastIndexOf('.');
    return dot > 0 ? n.substring(dot) : "";
  }

  public int getConfigInt(String key) {
    try { return Integer.parseInt(getConfig(key).trim()); } catch (Exception e) { return 0; }
  }

  public void setConfigInt(String key, int value) { setConfig(key, String.valueOf(value)); }

  public synchronized boolean isConfigured() { return "1".equals(d.config.get("configured")); }

  public String getLastError() { return lastError; }

  public boolean mayBeValidAddr(String addr) {
    return addr != null && addr.trim().matches("[^@\\s/\\\\]+@[^@\\s/\\\\.]+(\\.[^@\\s/\\\\.]+)*");
  }

  /** dcaccount:SERVER makes a new random address there; dclogin:ADDR?p=PASSWORD&... takes that login. */
  public boolean setConfigFromQr(String qr) {
    String q = qr == null ? "" : qr.trim();
    String lq = q.toLowerCase(Locale.ROOT);
    if (lq.startsWith("dcaccount:")) {
      String server = accountServer(q);
      if (server == null) { lastError = "Bad account code: " + qr; return false; }
      setConfig("addr", rnd(9).toLowerCase(Locale.ROOT) + "@" + server);
      setConfig("mail_pw", rnd(20));
      return true;
    }
    if (lq.startsWith("dclogin:")) {
      String rest = q.substring(8).replaceFirst("^//", "");
      int qm = rest.indexOf('?');
      String addr = decode(qm < 0 ? rest : rest.substring(0, qm));
      HashMap<String, String> p = params(qm < 0 ? "" : rest.substring(qm + 1));
      if (!mayBeValidAddr(addr)) { lastError = "Bad login code: " + qr; return false; }
      String[] keys = { "p", "mail_pw", "ih", "mail_server", "ip", "mail_port", "iu", "mail_user", "is", "mail_security",
          "sh", "send_server", "sp", "send_port", "su", "send_user", "spw", "send_pw", "ss", "send_security" };
      setConfig("addr", addr);
      for (int i = 0; i < keys.length; i += 2) if (p.containsKey(keys[i])) setConfig(keys[i + 1], p.get(keys[i]));
      return true;
    }
    lastError = "Not an account code: " + qr;
    return false;
  }

  /** The server of a dcaccount: code, or null if it names none. */
  String accountServer(String code) {
    String server = code.substring(10).replaceFirst("^(?i)https?://", "").replaceFirst("^//", "")
        .replaceAll("[/?#].*$", "").replaceFirst("^.*@", "").replaceFirst(":\\d+$", "");
    return server.isEmpty() || !mayBeValidAddr("x@" + server) ? null : server;
  }

  /** URL-decoded, or as it is if it does not decode. */
  static String decode(String v) {
    try { return URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; }
  }

  private static HashMap<String, String> params(String s) {
    HashMap<String, String> p = new HashMap<String, String>();
    for (String kv : s.split("&")) {
      int eq = kv.indexOf('=');
      if (eq <= 0) continue;
      try { p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8")); } catch (Exception e) { /* skipped */ }
    }
    return p;
  }

  private File mailbox(String addr) { return new File(accounts.relay, lc(addr).replaceAll("[/\\\\]", "_")); }

  /** In the background: checks the address and password against the relay mailbox (made for a new address). */
  public void configure() {
    clearOngoingStop();
    new Thread(new Runnable() { public void run() { doConfigure(); } }, "configure-" + accountId).start();
  }

  private void doConfigure() {
    emit(DC_EVENT_CONFIGURE_PROGRESS, 100, "Checking address");
    String addr = lc(getConfig("addr")), pw = getConfig("mail_pw");
    String err = null;
    if (!mayBeValidAddr(addr)) err = "Bad email address: \"" + addr + "\".";
    else if (pw.isEmpty()) err = "Please enter a password.";
    else {
      emit(DC_EVENT_CONFIGURE_PROGRESS, 300, "Connecting to " + addr.substring(addr.indexOf('@') + 1));
      // The core logs in to mail servers here. This stub only compares the password with the pw
      // file of the relay mailbox. When that file is missing it is written with the given
      // password, so the first configure of an address always succeeds.
      File box = mailbox(addr), pwf = new File(box, "pw");
      try {
        new File(box, "in").mkdirs();
        if (!pwf.exists()) writeAtomic(pwf, pw.getBytes("UTF-8"));
        if (!readText(pwf).equals(pw)) err = "Cannot login as \"" + addr + "\": wrong password.";
      } catch (IOException e) { err = "Cannot reach the relay: " + e.getMessage(); }
    }
    if (err == null && ongoingStop) err = "Canceled.";
    if (err != null) {
      emit(DC_EVENT_ERROR, 0, err);
      emit(DC_EVENT_CONFIGURE_PROGRESS, 0, err);
      return;
    }
    emit(DC_EVENT_CONFIGURE_PROGRESS, 800, "Configuring");
    synchronized (this) {
      d.config.put("addr", addr);
      d.config.put("configured_addr", addr);
      d.config.put("configured_mail_pw", pw);
      d.config.put("configured", "1");
      if (deviceChat(false) == null) {
        DcChat dc = deviceChat(true);
        DcMsg m = newMsg(dc.id, DcContact.DC_CONTACT_ID_DEVICE, DcMsg.DC_MSG_TEXT, stock(52));
        m.state = DcMsg.DC_STATE_IN_FRESH;
      }
      save();
    }
    restartIo();
    emit(DC_EVENT_INFO, 0, "Configured " + addr);
    emit(DC_EVENT_CONFIGURE_PROGRESS, 1000, null);
  }

  public void stopOngoingProcess() { ongoingStop = true; }

  boolean isOngoingStopped() { return ongoingStop; }

  void clearOngoingStop() { ongoingStop = false; }

  public synchronized String getInfo() {
    return "core=stand-in for the messaging core\naccount_id=" + accountId + "\nconfigured=" + (isConfigured() ? 1 : 0)
        + "\nconfigured_addr=" + getConfig("configured_addr") + "\nfingerprint=" + getSelfFingerprint()
        + "\nnumber_of_chats=" + d.chats.size() + "\nnumber_of_contacts=" + d.contacts.size()
        + "\nnumber_of_messages=" + d.msgs.size() + "\nconnectivity=" + connectivity + "\nio=" + (io != null ? "running" : "stopped")
        + "\nmedia_quality=" + getConfigInt("media_quality") + "\ndownload_limit=" + getConfigInt("download_limit")
        + "\nproxy_enabled=" + getConfigInt("proxy_enabled") + "\nblobdir=" + getBlobDir() + "\nrelay=" + accounts.relay;
  }

  // ---------------------------------------------------------------- I/O

  public int getConnectivity() { return connectivity; }

  private void setConnectivity(int c) {
    if (connectivity != c) { connectivity = c; emit(DC_EVENT_CONNECTIVITY_CHANGED, 0, 0); }
  }

  synchronized void startIo() {
    if (io != null || !isConfigured()) return;
    Thread t = new Thread(new Runnable() { public void run() { ioLoop(); } }, "io-" + accountId);
    t.setDaemon(true);
    io = t;
    t.start();
  }

  void stopIo() {
    Thread t;
    synchronized (this) { t = io; io = null; }
    if (t != null) {
      t.interrupt();
      if (t != Thread.currentThread()) try { t.join(3000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    setConnectivity(DC_CONNECTIVITY_NOT_CONNECTED);
  }

  public void restartIo() {
    if (io != null) { stopIo(); startIo(); }
  }

  void maybeNetwork() { Thread t = io; if (t != null) t.interrupt(); }

  private void ioLoop() {
    Thread me = Thread.currentThread();
    setConnectivity(DC_CONNECTIVITY_CONNECTING);
    List<Integer> pending = new ArrayList<Integer>();
    synchronized (this) {
      for (DcMsg m : d.msgs.values()) if (m.fromId == DcContact.DC_CONTACT_ID_SELF && m.state == DcMsg.DC_STATE_OUT_PENDING) pending.add(m.id);
    }
    for (int id : pending) queueSend(id);
    while (io == me) {
      File box = mailbox(getConfig("configured_addr"));
      if (!new File(box, "pw").exists()) setConnectivity(DC_CONNECTIVITY_CONNECTING);
      else {
        File[] fs = new File(box, "in").listFiles();
        if (fs != null && fs.length > 0) {
          Arrays.sort(fs);
          for (File f : fs) {
            if (io != me) break;
            if (!f.getName().endsWith(".msg")) continue;
            File claimed = new File(f.getParentFile(), ".claimed-" + rnd(8));
            if (!f.renameTo(claimed)) continue;
            if (connectivity != DC_CONNECTIVITY_WORKING) setConnectivity(DC_CONNECTIVITY_WORKING);
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(claimed)) { p.load(in); } catch (IOException e) { p = null; }
            claimed.delete();
            if (p != null) {
              try { receive(p); } catch (RuntimeException e) { emit(DC_EVENT_WARNING, 0, "Cannot take a message: " + e); }
            }
          }
        }
        if (io == me) setConnectivity(DC_CONNECTIVITY_CONNECTED);
      }
      expire();
      // The inbox is polled every 150 ms instead of being waited on over an open server connection
      // as in the core. stopIo and maybeNetwork only cut this sleep short.
      try { Thread.sleep(150); } catch (InterruptedException e) { /* stop or network hint */ }
    }
  }

  /** Runs a job on this account's sender thread, in order. */
  private void job(Runnable r) {
    synchronized (jobs) {
      jobs.add(r);
      if (worker == null) {
        worker = new Thread(new Runnable() {
          public void run() {
            while (true) {
              try { jobs.take().run(); } catch (InterruptedException e) { return; } catch (RuntimeException e) { emit(DC_EVENT_WARNING, 0, e.toString()); }
            }
          }
        }, "send-" + accountId);
        worker.setDaemon(true);
        worker.start();
      }
    }
  }

  /** Writes p into the mailbox of each address; returns the addresses without a mailbox. */
  private List<String> deliver(Properties p, java.util.Collection<String> to) {
    List<String> failed = new ArrayList<String>();
    for (String addr : to) {
      File in = new File(mailbox(addr), "in");
      if (!new File(mailbox(addr), "pw").exists() || !in.isDirectory()) { failed.add(addr); continue; }
      try {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        p.store(bo, null);
        String name = String.format(Locale.ROOT, "%013d-%s.msg", System.currentTimeMillis(), rnd(8));
        if (!writeAtomic(new File(in, name), bo.toByteArray())) failed.add(addr);
      } catch (IOException e) { failed.add(addr); }
    }
    return failed;
  }

  private void post(final Properties p, final java.util.Collection<String> to) {
    job(new Runnable() { public void run() { deliver(p, to); } });
  }

  private synchronized Properties envelope(DcChat c, String kind) {
    Properties p = new Properties();
    p.setProperty("t", kind);
    p.setProperty("from", getConfig("configured_addr"));
    p.setProperty("fromname", getConfig("displayname"));
    p.setProperty("status", getConfig("selfstatus"));
    // The fingerprint travels as plain text, and nothing is encrypted or signed, unlike the core's
    // OpenPGP mails. A receiver counts a message as encrypted just because this property is
    // present.
    p.setProperty("fpr", getSelfFingerprint());
    p.setProperty("ts", String.valueOf(System.currentTimeMillis()));
    if (c != null && c.grpId != null) {
      p.setProperty("grp", c.grpId);
      p.setProperty("grpname", c.name);
      p.setProperty("grptype", String.valueOf(c.type));
      StringBuilder m = new StringBuilder(getConfig("configured_addr"));
      if (c.type != DcChat.DC_CHAT_TYPE_OUT_BROADCAST) for (int id : c.members) m.append(',').append(contact(id).addr);
      p.setProperty("members", m.toString());
    }
    if (c != null) p.setProperty("timer", String.valueOf(c.ephemeral));
    return p;
  }

  private synchronized List<String> recipients(DcChat c) {
    List<String> to = new ArrayList<String>();
    if (c == null || isSelfChat(c) || isDeviceChat(c) || c.type == DcChat.DC_CHAT_TYPE_MAILINGLIST) return to;
    for (int id : c.members) { DcContact ct = d.contacts.get(id); if (ct != null) to.add(ct.addr); }
    return to;
  }

  private String relayBlob(String blob, String name) throws IOException {
    File dir = new File(accounts.relay, ".blobs");
    dir.mkdirs();
    String n = rnd(12) + "-" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
    copyFile(new File(blobDir(), blob), new File(dir, n));
    return n;
  }

  private String fetchBlob(String relayName, String name) {
    File src = new File(new File(accounts.relay, ".blobs"), relayName.replaceAll("[/\\\\]", "_"));
    if (!src.exists()) return null;
    return importBlob(src, name);
  }

  private void queueSend(final int msgId) {
    if (!queued.add(msgId)) return;
    job(new Runnable() { public void run() { queued.remove(msgId); transmit(msgId); } });
  }

  private void transmit(int msgId) {
    Properties p;
    List<String> to;
    String blob, fname;
    synchronized (this) {
      DcMsg m = d.msgs.get(msgId);
      if (m == null || m.state != DcMsg.DC_STATE_OUT_PENDING) return;
      DcChat c = d.chats.get(m.chatId);
      if (c == null || !isConfigured()) return; // stays pending; the I/O of a configured account sends it
      p = envelope(c, "msg");
      p.setProperty("id", m.rfc);
      p.setProperty("vt", String.valueOf(m.type));
      p.setProperty("text", m.text);
      if (m.duration > 0) p.setProperty("dur", String.valueOf(m.duration));
      if (m.forwarded) p.setProperty("fwd", "1");
      if (m.callSdp != null) p.setProperty("sdp", m.callSdp);
      if (m.sys != null) p.setProperty("sys", m.sys);
      if (m.quoteId != 0) {
        DcMsg q = d.msgs.get(m.quoteId);
        if (q != null && q.rfc != null) p.setProperty("quote", q.rfc);
        if (m.quoteText != null) p.setProperty("quotetext", m.quoteText);
      }
      to = recipients(c);
      if (c.type == DcChat.DC_CHAT_TYPE_OUT_BROADCAST && m.sys != null) to.clear();
      if (m.extraTo != null && !to.contains(m.extraTo)) to.add(m.extraTo);
      blob = m.blob;
      fname = m.filename;
      if (c.image != null && (m.sys != null && m.sys.equals("img") || !c.promoted || m.sys != null && m.sys.startsWith("added:"))) {
        try { p.setProperty("img", relayBlob(c.image, c.image)); } catch (IOException e) { /* sent without image */ }
      }
      if (c.grpId != null) c.promoted = true;
    }
    if (blob != null) {
      try {
        p.setProperty("file", relayBlob(blob, fname));
        p.setProperty("fname", fname == null ? blob : fname);
        p.setProperty("bytes", String.valueOf(new File(blobDir(), blob).length()));
      } catch (IOException e) { emit(DC_EVENT_WARNING, 0, "Cannot send the attachment: " + e.getMessage()); }
    }
    List<String> failed = deliver(p, to);
    synchronized (this) {
      DcMsg m = d.msgs.get(msgId);
      if (m == null) return;
      boolean ok = failed.isEmpty() || failed.size() < to.size();
      m.state = ok ? DcMsg.DC_STATE_OUT_DELIVERED : DcMsg.DC_STATE_OUT_FAILED;
      for (String a : failed) addInfo(m.chatId, stock(121, a), 0);
      save();
      emit(ok ? DC_EVENT_MSG_DELIVERED : DC_EVENT_MSG_FAILED, m.chatId, m.id);
    }
  }

  // ---------------------------------------------------------------- receiving

  private synchronized DcContact contactFor(String addr, String authName) {
    addr = lc(addr);
    for (DcContact c : d.contacts.values()) if (c.addr.equals(addr)) {
      if (authName != null && !authName.isEmpty() && !authName.equals(c.authName)) c.authName = authName;
      return c;
    }
    DcContact c = new DcContact(d.nextContact++, "", addr);
    if (authName != null) c.authName = authName;
    d.contacts.put(c.id, c);
    return c;
  }

  private DcMsg byRfc(String rfc) {
    if (rfc == null) return null;
    for (DcMsg m : d.msgs.values()) if (rfc.equals(m.rfc)) return m;
    return null;
  }

  private synchronized void receive(Properties p) {
    String kind = p.getProperty("t", ""), from = lc(p.getProperty("from"));
    if (from.isEmpty() || from.equals(lc(getConfig("configured_addr")))) return;
    DcContact ct = contactFor(from, p.getProperty("fromname"));
    if (kind.equals("sj")) { sjReceive(ct, p); save(); return; }
    if (ct.blocked) return;
    String fpr = p.getProperty("fpr");
    ct.status = p.getProperty("status", ct.status);
    if (fpr != null && !fpr.equals(ct.fpr) && !ct.verified) {
      ct.fpr = fpr;
      DcChat c = singleChat(ct.id, false, 0);
      if (c != null) noteE2ee(c);
      emit(DC_EVENT_CONTACTS_CHANGED, ct.id, 0);
    }
    if (kind.equals("msg")) receiveMsg(ct, p, fpr != null);
    else if (kind.equals("mdn") || kind.equals("edit") || kind.equals("del") || kind.equals("callacc") || kind.equals("callend")) {
      for (String ref : p.getProperty("ref", "").split(",")) {
        DcMsg m = byRfc(ref);
        if (m == null) continue;
        if (kind.equals("mdn") && m.fromId == DcContact.DC_CONTACT_ID_SELF) {
          if (m.state == DcMsg.DC_STATE_OUT_DELIVERED || m.state == DcMsg.DC_STATE_OUT_PENDING) {
            m.state = DcMsg.DC_STATE_OUT_MDN_RCVD;
            emit(DC_EVENT_MSG_READ, m.chatId, m.id);
          }
        } else if (kind.equals("edit") && m.fromId == ct.id) {
          m.text = p.getProperty("text", "");
          m.edited = true;
          emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
        } else if (kind.equals("del") && m.fromId == ct.id) {
          d.msgs.remove(m.id);
          emit(DC_EVENT_MSGS_CHANGED, m.chatId, 0);
        } else if (kind.equals("callacc") && m.type == DcMsg.DC_MSG_CALL && m.fromId == DcContact.DC_CONTACT_ID_SELF) {
          m.callState = 1;
          emit(DC_EVENT_OUTGOING_CALL_ACCEPTED, m.id, p.getProperty("sdp"));
        } else if (kind.equals("callend") && m.type == DcMsg.DC_MSG_CALL && m.callState != 2) {
          callEnded(m, m.fromId == DcContact.DC_CONTACT_ID_SELF ? 111 : 110);
          emit(DC_EVENT_CALL_ENDED, m.id, 0);
          emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
        }
      }
    }
    save();
  }

  private void receiveMsg(DcContact ct, Properties p, boolean withKey) {
    String me = lc(getConfig("configured_addr")), grp = p.getProperty("grp");
    DcChat c;
    if (grp != null) {
      int gt = Integer.parseInt(p.getProperty("grptype", "120"));
      if (gt == DcChat.DC_CHAT_TYPE_OUT_BROADCAST) gt = DcChat.DC_CHAT_TYPE_IN_BROADCAST;
      List<String> members = Arrays.asList(lc(p.getProperty("members", "")).split(","));
      boolean listed = gt == DcChat.DC_CHAT_TYPE_IN_BROADCAST || members.contains(me);
      c = chatByGrp(grp);
      if (c == null) {
        if (!listed) return;
        c = newChat(gt, p.getProperty("grpname", ""));
        c.grpId = grp;
        c.blocked = ct.origin == 0 ? 2 : 0;
        c.encrypted = c.promoted = true;
        if (p.getProperty("img") != null) c.image = fetchBlob(p.getProperty("img"), "group.jpg");
        noteE2ee(c);
      }
      if (c.blocked == 1) return;
      if (gt == DcChat.DC_CHAT_TYPE_IN_BROADCAST) {
        c.type = gt;
        c.members.clear();
        c.members.add(ct.id);
      } else {
        c.members.clear();
        for (String a : members) {
          if (!a.isEmpty() && !a.equals(me)) c.members.add(contactFor(a, null).id);
        }
        c.selfIn = listed;
      }
    } else {
      c = singleChat(ct.id, true, ct.origin == 0 ? 2 : 0);
      if (c.blocked == 1) return;
    }
    if (!withKey && c.encrypted) addInfo(c.id, stock(62), DcMsg.DC_INFO_INVALID_UNENCRYPTED_MAIL);
    String sys = p.getProperty("sys"), name = ct.getDisplayName();
    int timer = Integer.parseInt(p.getProperty("timer", "0"));
    if (timer != c.ephemeral) {
      c.ephemeral = timer;
      if (sys == null || !sys.equals("timer")) addInfo(c.id, timerText(timer, name), 9);
    }
    DcMsg m = newMsg(c.id, ct.id, Integer.parseInt(p.getProperty("vt", "10")), p.getProperty("text", ""));
    m.state = DcMsg.DC_STATE_IN_FRESH;
    m.rfc = p.getProperty("id");
    m.timer = timer;
    m.forwarded = p.getProperty("fwd") != null;
    m.duration = Integer.parseInt(p.getProperty("dur", "0"));
    DcMsg q = byRfc(p.getProperty("quote"));
    if (q != null) m.quoteId = q.id;
    m.quoteText = p.getProperty("quotetext");
    if (p.getProperty("file") != null) {
      m.filename = p.getProperty("fname");
      m.mime = guessMime(m.filename);
      m.bytes = Long.parseLong(p.getProperty("bytes", "0"));
      int limit = getConfigInt("download_limit");
      if (limit > 0 && m.bytes > limit) { m.relayBlob = p.getProperty("file"); m.downloadState = DcMsg.DC_DOWNLOAD_AVAILABLE; }
      else {
        m.blob = fetchBlob(p.getProperty("file"), m.filename);
        if (m.blob == null) { m.relayBlob = p.getProperty("file"); m.downloadState = DcMsg.DC_DOWNLOAD_FAILURE; }
      }
    }
    if (sys != null) {
      m.info = true;
      m.sys = sys;
      if (sys.startsWith("added:")) {
        String a = lc(sys.substring(6));
        m.infoType = 3;
        m.text = a.equals(me) ? (c.type == DcChat.DC_CHAT_TYPE_IN_BROADCAST ? stock(82) : stock(76, name))
            : stock(75, contactFor(a, null).getDisplayName(), name);
      } else if (sys.startsWith("removed:")) {
        String a = lc(sys.substring(8));
        m.infoType = 4;
        if (a.equals(me)) { c.selfIn = false; m.text = stock(79, name); }
        else m.text = stock(78, contactFor(a, null).getDisplayName(), name);
      } else if (sys.equals("left")) {
        m.infoType = 4;
        c.members.remove(Integer.valueOf(ct.id));
        m.text = stock(81, name);
      } else if (sys.startsWith("name:")) {
        m.infoType = 1;
        c.name = p.getProperty("grpname", c.name);
        m.text = stock(71, sys.substring(5), c.name, name);
      } else if (sys.equals("img")) {
        m.infoType = 2;
        c.image = p.getProperty("img") == null ? null : fetchBlob(p.getProperty("img"), "group.jpg");
        m.text = stock(73, name);
      } else if (sys.equals("timer")) {
        m.infoType = 9;
        m.text = timerText(timer, name);
      }
    }
    if (m.type == DcMsg.DC_MSG_CALL) { m.callSdp = p.getProperty("sdp"); m.text = stock(113); }
    if (c.visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED && !c.isMuted() && !m.info) c.visibility = DcChat.DC_CHAT_VISIBILITY_NORMAL;
    if (m.info) emit(DC_EVENT_MSGS_CHANGED, c.id, m.id);
    else emit(DC_EVENT_INCOMING_MSG, c.id, m.id);
    if (sys != null) emit(DC_EVENT_CHAT_MODIFIED, c.id, 0);
    if (m.type == DcMsg.DC_MSG_CALL && m.callSdp != null) emit(DC_EVENT_INCOMING_CALL, m.id, m.callSdp);
  }

  private String timerText(int s, String byName) {
    boolean you = byName == null;
    if (s == 0) return you ? stock(90) : stock(91, byName);
    int[][] t = { { 3600, 96 }, { 86400, 98 }, { 604800, 100 }, { 31536000, 102 } };
    for (int[] x : t) if (s == x[0]) return you ? stock(x[1]) : stock(x[1] + 1, byName);
    if (s % 60 == 0) return you ? stock(94, String.valueOf(s / 60)) : stock(95, String.valueOf(s / 60), byName);
    return you ? stock(92, String.valueOf(s)) : stock(93, String.valueOf(s), byName);
  }

  private synchronized void expire() {
    long now = System.currentTimeMillis();
    HashMap<Integer, Integer> gone = new HashMap<Integer, Integer>();
    for (java.util.Iterator<DcMsg> it = d.msgs.values().iterator(); it.hasNext(); ) {
      DcMsg m = it.next();
      if (m.deadline > 0 && m.deadline <= now) { it.remove(); gone.put(m.chatId, m.id); }
    }
    if (gone.isEmpty()) return;
    save();
    for (int chatId : gone.keySet()) emit(DC_EVENT_MSGS_CHANGED, chatId, 0);
  }

  // ---------------------------------------------------------------- chats

  private DcChat newChat(int type, String name) {
    DcChat c = new DcChat(d.nextChat++, type, name == null ? "" : name);
    c.created = System.currentTimeMillis();
    d.chats.put(c.id, c);
    return c;
  }

  private DcMsg newMsg(int chatId, int fromId, int type, String text) {
    DcMsg m = new DcMsg(null, type);
    m.id = d.nextMsg++;
    m.chatId = chatId;
    m.fromId = fromId;
    m.text = text == null ? "" : text;
    m.ts = Math.max(System.currentTimeMillis(), d.msgs.isEmpty() ? 0 : d.msgs.lastEntry().getValue().ts + 1);
    d.msgs.put(m.id, m);
    return m;
  }

  private DcMsg addInfo(int chatId, String text, int infoType) {
    DcMsg m = newMsg(chatId, DcContact.DC_CONTACT_ID_INFO, DcMsg.DC_MSG_TEXT, text);
    m.info = true;
    m.infoType = infoType;
    m.state = DcMsg.DC_STATE_IN_NOTICED;
    emit(DC_EVENT_MSGS_CHANGED, chatId, m.id);
    return m;
  }

  private void noteE2ee(DcChat c) {
    if (c.e2eeNoted) return;
    c.e2eeNoted = true;
    addInfo(c.id, stock(60), DcMsg.DC_INFO_CHAT_E2EE);
  }

  private static boolean isSingleWith(DcChat c, int contactId) {
    return c.type == DcChat.DC_CHAT_TYPE_SINGLE && c.members.size() == 1 && c.members.get(0) == contactId;
  }

  private boolean isSelfChat(DcChat c) { return isSingleWith(c, DcContact.DC_CONTACT_ID_SELF); }

  private boolean isDeviceChat(DcChat c) { return isSingleWith(c, DcContact.DC_CONTACT_ID_DEVICE); }

  private DcChat deviceChat(boolean create) { return singleChat(DcContact.DC_CONTACT_ID_DEVICE, create, 0); }

  private synchronized DcChat singleChat(int contactId, boolean create, int blocked) {
    for (DcChat c : d.chats.values()) if (isSingleWith(c, contactId)) return c;
    if (!create) return null;
    DcChat c = newChat(DcChat.DC_CHAT_TYPE_SINGLE, "");
    c.members.add(contactId);
    c.blocked = blocked;
    DcContact ct = d.contacts.get(contactId);
    if (contactId == DcContact.DC_CONTACT_ID_SELF || ct != null && ct.fpr != null) noteE2ee(c);
    return c;
  }

  private DcChat chatByGrp(String grp) {
    for (DcChat c : d.chats.values()) if (grp.equals(c.grpId)) return c;
    return null;
  }

  private boolean canSend(DcChat c) {
    return c.blocked == 0 && !isDeviceChat(c) && c.type != DcChat.DC_CHAT_TYPE_IN_BROADCAST
        && c.type != DcChat.DC_CHAT_TYPE_MAILINGLIST && (c.type == DcChat.DC_CHAT_TYPE_SINGLE || c.selfIn);
  }

  private String chatName(DcChat c) {
    if (isSelfChat(c)) return stock(50);
    if (isDeviceChat(c)) return stock(51);
    if (c.type == DcChat.DC_CHAT_TYPE_SINGLE) return contact(c.members.get(0)).getDisplayName();
    return c.name;
  }

  public synchronized DcChat getChat(int chatId) {
    if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK) return new DcChat(chatId, DcChat.DC_CHAT_TYPE_SINGLE, "Archived chats");
    DcChat c = d.chats.get(chatId);
    if (c == null) return new DcChat(0, DcChat.DC_CHAT_TYPE_SINGLE, "");
    DcChat v = c.copy();
    v.self = isSelfChat(c);
    v.device = isDeviceChat(c);
    v.canSend = canSend(c);
    v.name = chatName(c);
    v.draft = null;
    if (c.type == DcChat.DC_CHAT_TYPE_SINGLE) {
      DcContact ct = contact(c.members.get(0));
      v.image = ct.image;
      v.encrypted = v.self || ct.fpr != null;
    } else v.image = c.image == null ? null : new File(blobDir(), c.image).getPath();
    return v;
  }

  private long lastActivity(DcChat c, HashMap<Integer, DcMsg> last) {
    long t = c.created;
    DcMsg m = last.get(c.id);
    if (m != null) t = Math.max(t, m.ts);
    if (c.draft != null) t = Math.max(t, c.draft.ts);
    return t;
  }

  private HashMap<Integer, DcMsg> lastMsgs() {
    HashMap<Integer, DcMsg> last = new HashMap<Integer, DcMsg>();
    long now = System.currentTimeMillis();
    for (DcMsg m : d.msgs.values()) if (m.deadline == 0 || m.deadline > now) last.put(m.chatId, m);
    return last;
  }

  /** flags: DC_GCL_ARCHIVED_ONLY, DC_GCL_FOR_FORWARDING; query matches chat names; callers pass contactId 0 (all chats). */
  public synchronized DcChatlist getChatlist(int flags, String query, int contactId) {
    // contactId is ignored, so every chat matching the flags and query is listed. When contactId
    // is not 0, the core lists only the chats that contain that contact.
    final boolean archivedOnly = (flags & DC_GCL_ARCHIVED_ONLY) != 0, forwarding = (flags & DC_GCL_FOR_FORWARDING) != 0;
    String q = lc(query);
    final HashMap<Integer, DcMsg> last = lastMsgs();
    List<DcChat> list = new ArrayList<DcChat>();
    boolean hasArchived = false;
    for (DcChat c : d.chats.values()) {
      if (c.blocked == 1) continue;
      if (!q.isEmpty()) { if (!chatName(c).toLowerCase(Locale.ROOT).contains(q)) continue; }
      else if (archivedOnly != (c.visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED)) {
        if (c.visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED) hasArchived = true;
        continue;
      }
      if (forwarding && !canSend(c)) continue;
      list.add(c);
    }
    Collections.sort(list, new Comparator<DcChat>() {
      public int compare(DcChat a, DcChat b) {
        int pa = a.visibility == DcChat.DC_CHAT_VISIBILITY_PINNED ? 1 : 0, pb = b.visibility == DcChat.DC_CHAT_VISIBILITY_PINNED ? 1 : 0;
        if (pa != pb) return pb - pa;
        return Long.compare(lastActivity(b, last), lastActivity(a, last));
      }
    });
    boolean link = hasArchived && !archivedOnly && q.isEmpty();
    int n = list.size() + (link ? 1 : 0);
    int[] ids = new int[n], msgs = new int[n];
    for (int i = 0; i < list.size(); i++) {
      ids[i] = list.get(i).id;
      DcMsg m = last.get(ids[i]);
      msgs[i] = m == null ? 0 : m.id;
    }
    if (link) ids[n - 1] = DcChat.DC_CHAT_ID_ARCHIVED_LINK;
    return new DcChatlist(this, ids, msgs);
  }

  synchronized DcLot summary(int chatId, int msgId) {
    DcChat c = d.chats.get(chatId);
    if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK || c == null) return new DcLot(0, 0, null, "", 0);
    DcMsg m = d.msgs.get(msgId);
    if (c.draft != null && (m == null || c.draft.ts >= m.ts)) {
      DcMsg dr = c.draft.copy(this);
      return new DcLot(0, 0, stock(3), dr.getSummaryText(false, true, 160), dr.ts);
    }
    if (m == null) return new DcLot(0, 0, null, stock(1), 0);
    DcMsg v = m.copy(this);
    String t1 = null;
    if (!m.info && c.type != DcChat.DC_CHAT_TYPE_SINGLE) t1 = m.fromId == DcContact.DC_CONTACT_ID_SELF ? stock(2) : v.getSenderName(contact(m.fromId));
    return new DcLot(m.state, m.id, t1, v.getSummaryText(false, true, 160), m.ts);
  }

  public synchronized int createChatByContactId(int contactId) {
    if (contactId != DcContact.DC_CONTACT_ID_SELF && contactId != DcContact.DC_CONTACT_ID_DEVICE && !d.contacts.containsKey(contactId)) return 0;
    DcChat c = singleChat(contactId, true, 0);
    DcContact ct = d.contacts.get(contactId);
    if (ct != null) { ct.origin = 1; ct.blocked = false; }
    c.blocked = 0;
    save();
    emit(DC_EVENT_MSGS_CHANGED, c.id, 0);
    return c.id;
  }

  public synchronized int getChatIdByContactId(int contactId) {
    DcChat c = singleChat(contactId, false, 0);
    return c == null || c.blocked == 1 ? 0 : c.id;
  }

  public synchronized int[] getChatContacts(int chatId) {
    DcChat c = d.chats.get(chatId);
    if (c == null) return new int[0];
    boolean self = c.selfIn && c.type != DcChat.DC_CHAT_TYPE_SINGLE && c.type != DcChat.DC_CHAT_TYPE_OUT_BROADCAST
        && c.type != DcChat.DC_CHAT_TYPE_IN_BROADCAST;
    int[] r = new int[c.members.size() + (self ? 1 : 0)];
    for (int i = 0; i < c.members.size(); i++) r[i] = c.members.get(i);
    if (self) r[r.length - 1] = DcContact.DC_CONTACT_ID_SELF;
    return r;
  }

  public synchronized void setChatVisibility(int chatId, int visibility) {
    DcChat c = d.chats.get(chatId);
    if (c == null || c.visibility == visibility) return;
    c.visibility = visibility;
    if (visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED && markNoticed(c)) emit(DC_EVENT_MSGS_NOTICED, chatId, 0);
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
  }

  /** seconds; -1 = forever, 0 = unmute. */
  public synchronized void setChatMuteDuration(int chatId, long duration) {
    DcChat c = d.chats.get(chatId);
    if (c == null) return;
    c.muteUntil = duration < 0 ? -1 : duration == 0 ? 0 : System.currentTimeMillis() + duration * 1000;
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
  }

  /** seconds; 0 = off. Messages sent or seen from now go away when the timer runs out. */
  public synchronized void setChatEphemeralTimer(int chatId, int timer) {
    DcChat c = d.chats.get(chatId);
    if (c == null || c.ephemeral == timer || !canSend(c)) return;
    c.ephemeral = timer;
    DcMsg m = sysMsg(c, "timer", timerText(timer, null), 9, null);
    boolean local = recipients(c).isEmpty();
    if (local) m.state = DcMsg.DC_STATE_OUT_DELIVERED;
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
    if (!local) queueSend(m.id);
  }

  public synchronized int getChatEphemeralTimer(int chatId) {
    DcChat c = d.chats.get(chatId);
    return c == null ? 0 : c.ephemeral;
  }

  public synchronized void deleteChat(int chatId) {
    if (d.chats.remove(chatId) == null) return;
    for (java.util.Iterator<DcMsg> it = d.msgs.values().iterator(); it.hasNext(); ) if (it.next().chatId == chatId) it.remove();
    save();
    emit(DC_EVENT_MSGS_CHANGED, 0, 0);
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
  }

  public synchronized void blockChat(int chatId) {
    DcChat c = d.chats.get(chatId);
    if (c == null) return;
    c.blocked = 1;
    if (c.type == DcChat.DC_CHAT_TYPE_SINGLE) { DcContact ct = d.contacts.get(c.members.get(0)); if (ct != null) ct.blocked = true; }
    save();
    emit(DC_EVENT_MSGS_CHANGED, 0, 0);
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
  }

  public synchronized void acceptChat(int chatId) {
    DcChat c = d.chats.get(chatId);
    if (c == null) return;
    c.blocked = 0;
    for (int id : c.members) { DcContact ct = d.contacts.get(id); if (ct != null) { ct.origin = 1; ct.blocked = false; } }
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
    emit(DC_EVENT_CONTACTS_CHANGED, 0, 0);
  }

  // ---------------------------------------------------------------- groups and channels

  public int createGroupChat(String name) { return createMulti(DcChat.DC_CHAT_TYPE_GROUP, name); }

  public int createBroadcast(String name) { return createMulti(DcChat.DC_CHAT_TYPE_OUT_BROADCAST, name); }

  private synchronized int createMulti(int type, String name) {
    DcChat c = newChat(type, name);
    c.grpId = rnd(12);
    c.encrypted = true;
    noteE2ee(c);
    save();
    emit(DC_EVENT_MSGS_CHANGED, c.id, 0);
    return c.id;
  }

  /** An info message of our own that also goes to the members (once the group is known to them). */
  private DcMsg sysMsg(DcChat c, String sys, String text, int infoType, String extraTo) {
    DcMsg m = newMsg(c.id, DcContact.DC_CONTACT_ID_SELF, DcMsg.DC_MSG_TEXT, text);
    m.info = true;
    m.infoType = infoType;
    m.sys = sys;
    m.extraTo = extraTo;
    m.rfc = newRfc();
    m.state = DcMsg.DC_STATE_OUT_PENDING;
    emit(DC_EVENT_MSGS_CHANGED, c.id, m.id);
    return m;
  }

  private String newRfc() { return rnd(16) + "@" + getConfig("configured_addr").replaceFirst("^.*@", ""); }

  private void sendSys(DcChat c, String sys, String text, int infoType, String extraTo, boolean force) {
    if (!c.promoted && !force) return;
    DcMsg m = sysMsg(c, sys, text, infoType, extraTo);
    queueSend(m.id);
  }

  public boolean addContactToChat(int chatId, int contactId) { return addMember(chatId, contactId, false); }

  private synchronized boolean addMember(int chatId, int contactId, boolean force) {
    DcChat c = d.chats.get(chatId);
    DcContact ct = d.contacts.get(contactId);
    if (c == null || c.grpId == null || c.type == DcChat.DC_CHAT_TYPE_IN_BROADCAST || !c.selfIn) return false;
    if (contactId == DcContact.DC_CONTACT_ID_SELF) return true;
    if (ct == null) return false;
    if (c.members.contains(contactId) && !force) return true;
    if (!c.members.contains(contactId)) c.members.add(contactId);
    ct.origin = 1;
    sendSys(c, "added:" + ct.addr, stock(74, ct.getDisplayName()), 3, ct.addr, force);
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
    return true;
  }

  public synchronized boolean removeContactFromChat(int chatId, int contactId) {
    DcChat c = d.chats.get(chatId);
    if (c == null || c.grpId == null) return false;
    if (contactId == DcContact.DC_CONTACT_ID_SELF) {
      if (!c.selfIn) return false;
      boolean channel = c.type == DcChat.DC_CHAT_TYPE_IN_BROADCAST || c.type == DcChat.DC_CHAT_TYPE_OUT_BROADCAST;
      if (c.promoted && c.type != DcChat.DC_CHAT_TYPE_OUT_BROADCAST) {
        DcMsg m = sysMsg(c, "left", stock(channel ? 83 : 80), 4, null);
        c.selfIn = false;
        queueSend(m.id);
      } else {
        c.selfIn = false;
        addInfo(chatId, stock(channel ? 83 : 80), 4);
      }
    } else {
      DcContact ct = d.contacts.get(contactId);
      if (ct == null || !c.members.remove(Integer.valueOf(contactId))) return false;
      if (c.promoted) sendSys(c, "removed:" + ct.addr, stock(77, ct.getDisplayName()), 4, ct.addr, false);
      else addInfo(chatId, stock(77, ct.getDisplayName()), 4);
    }
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
    return true;
  }

  public synchronized boolean setChatName(int chatId, String name) {
    DcChat c = d.chats.get(chatId);
    if (c == null || c.grpId == null || name == null || name.trim().isEmpty() || !canSend(c)) return false;
    String old = c.name;
    if (old.equals(name.trim())) return true;
    c.name = name.trim();
    sendSys(c, "name:" + old, stock(70, old, c.name), 1, null, false);
    save();
    emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
    return true;
  }

  /** path null or empty removes the image. */
  public boolean setChatProfileImage(int chatId, String path) {
    String blob = path == null || path.isEmpty() ? null : importBlob(new File(path), "group" + ext(path));
    synchronized (this) {
      DcChat c = d.chats.get(chatId);
      if (c == null || c.grpId == null || !canSend(c)) return false;
      c.image = blob;
      sendSys(c, "img", stock(72), 2, null, false);
      save();
      emit(DC_EVENT_CHAT_MODIFIED, chatId, 0);
      return true;
    }
  }

  // ---------------------------------------------------------------- contacts

  private DcContact contact(int id) {
    if (id == DcContact.DC_CONTACT_ID_SELF) {
      DcContact s = new DcContact(DcContact.DC_CONTACT_ID_SELF, d.config.get("displayname"), getConfig("configured_addr").isEmpty() ? getConfig("addr") : getConfig("configured_addr"));
      s.image = getConfig("selfavatar").isEmpty() ? null : getConfig("selfavatar");
      s.status = getConfig("selfstatus");
      s.fpr = getSelfFingerprint();
      s.verified = true;
      return s;
    }
    if (id == DcContact.DC_CONTACT_ID_DEVICE) return new DcContact(id, stock(51), "device@localhost");
    DcContact c = d.contacts.get(id);
    if (c == null) return new DcContact(0, "", "");
    return c.copy();
  }

  public synchronized DcContact getContact(int contactId) { return contact(contactId); }

  public synchronized int lookupContactIdByAddr(String addr) {
    String a = lc(addr);
    if (a.isEmpty()) return 0;
    if (a.equals(lc(getConfig("configured_addr")))) return DcContact.DC_CONTACT_ID_SELF;
    for (DcContact c : d.contacts.values()) if (c.addr.equals(a)) return c.id;
    return 0;
  }

  public synchronized int createContact(String name, String addr) {
    if (!mayBeValidAddr(addr)) { lastError = "Bad address: " + addr; return 0; }
    int id = lookupContactIdByAddr(addr);
    if (id == DcContact.DC_CONTACT_ID_SELF) return DcContact.DC_CONTACT_ID_SELF;
    DcContact c = id != 0 ? d.contacts.get(id) : contactFor(addr, null);
    if (name != null && !name.trim().isEmpty()) c.name = name.trim();
    c.origin = 1;
    c.blocked = false;
    save();
    emit(DC_EVENT_CONTACTS_CHANGED, c.id, 0);
    return c.id;
  }

  /** flags: DC_GCL_ADD_SELF 2; query matches names and addresses. */
  public synchronized int[] getContacts(int flags, String query) {
    final String q = lc(query);
    List<DcContact> list = new ArrayList<DcContact>();
    for (DcContact c : d.contacts.values()) {
      if (c.origin == 0 || c.blocked) continue;
      if (!q.isEmpty() && !c.getDisplayName().toLowerCase(Locale.ROOT).contains(q) && !c.addr.contains(q)) continue;
      list.add(c);
    }
    Collections.sort(list, new Comparator<DcContact>() {
      public int compare(DcContact a, DcContact b) { return a.getDisplayName().compareToIgnoreCase(b.getDisplayName()); }
    });
    DcContact self = contact(DcContact.DC_CONTACT_ID_SELF);
    boolean addSelf = (flags & DC_GCL_ADD_SELF) != 0 && (q.isEmpty() || self.getDisplayName().toLowerCase(Locale.ROOT).contains(q)
        || self.addr.contains(q) || stock(2).toLowerCase(Locale.ROOT).contains(q));
    int[] r = new int[list.size() + (addSelf ? 1 : 0)];
    for (int i = 0; i < list.size(); i++) r[i] = list.get(i).id;
    if (addSelf) r[r.length - 1] = DcContact.DC_CONTACT_ID_SELF;
    return r;
  }

  public synchronized String getContactEncrInfo(int contactId) {
    DcContact c = contact(contactId);
    if (contactId != DcContact.DC_CONTACT_ID_SELF && c.fpr == null) return "No encryption.";
    DcContact s = contact(DcContact.DC_CONTACT_ID_SELF);
    return (c.verified ? "End-to-end encryption, verified." : "End-to-end encryption available.") + "\n\nFingerprints:\n\n"
        + "Me (" + s.addr + "):\n" + fmtFpr(s.fpr) + (contactId == DcContact.DC_CONTACT_ID_SELF ? "" : "\n\n" + c.getDisplayName() + " (" + c.addr + "):\n" + fmtFpr(c.fpr));
  }

  private static String fmtFpr(String f) { return f == null ? "" : f.replaceAll("(.{4})(?!$)", "$1 "); }

  // ---------------------------------------------------------------- messages

  public synchronized DcMsg getMsg(int msgId) {
    DcMsg m = d.msgs.get(msgId);
    return m == null ? new DcMsg(null, 0) : m.copy(this);
  }

  /**
   * flags and marker are ignored, so only message ids come back. There are no day markers or
   * marker entries, which the core inserts when these ask for them.
   */
  public synchronized int[] getChatMsgs(int chatId, int flags, int marker) {
    long now = System.currentTimeMillis();
    List<Integer> ids = new ArrayList<Integer>();
    for (DcMsg m : d.msgs.values()) if (m.chatId == chatId && (m.deadline == 0 || m.deadline > now)) ids.add(m.id);
    return toArray(ids);
  }

  private static int[] toArray(java.util.Collection<Integer> ids) {
    int[] r = new int[ids.size()];
    int i = 0;
    for (int id : ids) r[i++] = id;
    return r;
  }

  /** chatId 0 searches all chats. */
  public synchronized int[] searchMsgs(int chatId, String query) {
    String q = lc(query);
    List<Integer> ids = new ArrayList<Integer>();
    if (q.isEmpty()) return new int[0];
    for (DcMsg m : d.msgs.values()) {
      DcChat c = d.chats.get(m.chatId);
      if (c == null || c.blocked == 1 || (chatId != 0 && m.chatId != chatId)) continue;
      if (m.text.toLowerCase(Locale.ROOT).contains(q) || (m.filename != null && m.filename.toLowerCase(Locale.ROOT).contains(q))) ids.add(m.id);
    }
    return toArray(ids);
  }

  public synchronized int getFreshMsgCount(int chatId) {
    int n = 0;
    for (DcMsg m : d.msgs.values()) {
      if (m.state != DcMsg.DC_STATE_IN_FRESH || m.info) continue;
      DcChat c = d.chats.get(m.chatId);
      if (c == null || c.blocked == 1) continue;
      if (chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK ? c.visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED : m.chatId == chatId) n++;
    }
    return n;
  }

  /** Fresh incoming messages of chats that are not muted and not contact requests. */
  public synchronized int[] getFreshMsgs() {
    List<Integer> ids = new ArrayList<Integer>();
    for (DcMsg m : d.msgs.values()) {
      DcChat c = d.chats.get(m.chatId);
      if (m.state == DcMsg.DC_STATE_IN_FRESH && !m.info && c != null && c.blocked == 0 && !c.isMuted()) ids.add(m.id);
    }
    return toArray(ids);
  }

  private boolean markNoticed(DcChat c) {
    boolean changed = false;
    for (DcMsg m : d.msgs.values()) {
      if (m.chatId == c.id && m.state == DcMsg.DC_STATE_IN_FRESH) { m.state = DcMsg.DC_STATE_IN_NOTICED; changed = true; }
    }
    return changed;
  }

  public synchronized void marknoticedChat(int chatId) {
    boolean changed = false;
    for (DcChat c : d.chats.values()) {
      if ((chatId == DcChat.DC_CHAT_ID_ARCHIVED_LINK ? c.visibility == DcChat.DC_CHAT_VISIBILITY_ARCHIVED : c.id == chatId) && markNoticed(c)) {
        changed = true;
        emit(DC_EVENT_MSGS_NOTICED, c.id, 0);
      }
    }
    if (changed) save();
  }

  /** Marks incoming messages seen and sends read receipts to their senders. */
  public synchronized void markseenMsgs(int[] msgIds) {
    LinkedHashSet<Integer> chats = new LinkedHashSet<Integer>();
    long now = System.currentTimeMillis();
    for (int id : msgIds) {
      DcMsg m = d.msgs.get(id);
      if (m == null || (m.state != DcMsg.DC_STATE_IN_FRESH && m.state != DcMsg.DC_STATE_IN_NOTICED) || m.fromId == DcContact.DC_CONTACT_ID_SELF) continue;
      DcChat c = d.chats.get(m.chatId);
      if (c == null || c.blocked != 0) continue;
      m.state = DcMsg.DC_STATE_IN_SEEN;
      if (m.timer > 0 && m.deadline == 0) m.deadline = now + m.timer * 1000L;
      chats.add(m.chatId);
      DcContact ct = d.contacts.get(m.fromId);
      if (!m.info && m.rfc != null && ct != null) {
        // A read receipt goes to the sender each time such a message is marked seen. The core
        // sends read receipts only while the mdns_enabled setting is on.
        Properties p = envelope(null, "mdn");
        p.setProperty("ref", m.rfc);
        post(p, Collections.singletonList(ct.addr));
      }
    }
    if (chats.isEmpty()) return;
    save();
    for (int chatId : chats) emit(DC_EVENT_MSGS_NOTICED, chatId, 0);
  }

  public synchronized DcMsg getDraft(int chatId) {
    DcChat c = d.chats.get(chatId);
    return c == null || c.draft == null ? null : c.draft.copy(this);
  }

  /** null (or an empty message) removes the draft. */
  public synchronized void setDraft(int chatId, DcMsg msg) {
    DcChat c = d.chats.get(chatId);
    if (c == null) return;
    boolean empty = msg == null || (msg.text.isEmpty() && msg.blob == null && msg.quoteId == 0);
    if (empty && c.draft == null) return;
    if (empty) c.draft = null;
    else {
      DcMsg m = msg.copy(null);
      m.id = 0;
      m.chatId = chatId;
      m.fromId = DcContact.DC_CONTACT_ID_SELF;
      m.state = DcMsg.DC_STATE_OUT_DRAFT;
      m.ts = System.currentTimeMillis();
      c.draft = m;
    }
    save();
    emit(DC_EVENT_MSGS_CHANGED, chatId, 0);
  }

  /** Puts the message into the chat as pending; it is delivered to the members in the background. */
  public int sendMsg(int chatId, DcMsg msg) {
    if (msg == null) return 0;
    if (msg.type == DcMsg.DC_MSG_IMAGE && msg.blob != null && msg.ctx == this) recode(msg);
    synchronized (this) {
      DcChat c = d.chats.get(chatId);
      if (c == null || !canSend(c)) { lastError = "Cannot send to chat " + chatId; return 0; }
      DcMsg m = msg.copy(null);
      DcMsg n = newMsg(chatId, DcContact.DC_CONTACT_ID_SELF, m.type, m.text);
      m.id = n.id;
      m.chatId = chatId;
      m.fromId = DcContact.DC_CONTACT_ID_SELF;
      m.ts = n.ts;
      m.info = false;
      m.edited = false;
      m.rfc = newRfc();
      m.timer = c.ephemeral;
      m.deadline = c.ephemeral > 0 ? m.ts + c.ephemeral * 1000L : 0;
      boolean local = recipients(c).isEmpty();
      m.state = local ? DcMsg.DC_STATE_OUT_DELIVERED : DcMsg.DC_STATE_OUT_PENDING;
      d.msgs.put(m.id, m);
      for (int id : c.members) { DcContact ct = d.contacts.get(id); if (ct != null) ct.origin = 1; }
      save();
      emit(DC_EVENT_MSGS_CHANGED, chatId, m.id);
      if (!local) queueSend(m.id);
      else if (c.grpId != null) c.promoted = true;
      return m.id;
    }
  }

  /** Shrinks an image to the media_quality size (0 balanced: 1280 px, 1 worse: 640 px) as a JPEG. */
  private void recode(DcMsg m) {
    try {
      if ("image/gif".equals(m.mime)) return;
      int max = getConfigInt("media_quality") == 1 ? 640 : 1280;
      File f = new File(blobDir(), m.blob);
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(f.getPath(), o);
      if (o.outWidth <= 0 || o.outHeight <= 0 || Math.max(o.outWidth, o.outHeight) <= max) return;
      int sample = 1;
      while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= max) sample *= 2;
      o = new BitmapFactory.Options();
      o.inSampleSize = sample;
      Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
      if (b == null) return;
      float s = (float) max / Math.max(b.getWidth(), b.getHeight());
      if (s < 1) b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
      String base = m.blob.replaceFirst("\\.[^.]*$", "");
      File out = new File(blobDir(), base + "-" + max + ".jpg");
      try (OutputStream os = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.JPEG, 85, os); }
      m.blob = out.getName();
      m.mime = "image/jpeg";
      if (m.filename != null) m.filename = m.filename.replaceFirst("\\.[^.]*$", "") + ".jpg";
      m.bytes = out.length();
    } catch (Throwable t) {
      emit(DC_EVENT_WARNING, 0, "Image kept as it is: " + t);
    }
  }

  public void forwardMsgs(int[] msgIds, int chatId) {
    for (int id : msgIds) {
      DcMsg src;
      synchronized (this) { DcMsg m = d.msgs.get(id); if (m == null || m.info) continue; src = m; }
      DcMsg n = new DcMsg(this, src.type);
      n.text = src.text;
      n.duration = src.duration;
      if (src.blob != null) { n.blob = src.blob; n.filename = src.filename; n.mime = src.mime; n.bytes = src.bytes; }
      n.forwarded = true;
      sendMsg(chatId, n);
    }
  }

  public synchronized void saveMsgs(int[] msgIds) {
    DcChat self = singleChat(DcContact.DC_CONTACT_ID_SELF, true, 0);
    for (int id : msgIds) {
      DcMsg m = d.msgs.get(id);
      if (m == null || m.info) continue;
      DcMsg n = m.copy(null);
      DcMsg slot = newMsg(self.id, m.fromId, m.type, m.text);
      n.id = slot.id;
      n.chatId = self.id;
      n.ts = slot.ts;
      n.deadline = 0;
      n.state = m.fromId == DcContact.DC_CONTACT_ID_SELF ? DcMsg.DC_STATE_OUT_DELIVERED : DcMsg.DC_STATE_IN_SEEN;
      n.rfc = null;
      d.msgs.put(n.id, n);
      emit(DC_EVENT_MSGS_CHANGED, self.id, n.id);
    }
    save();
  }

  public synchronized void resendMsgs(int[] msgIds) {
    for (int id : msgIds) {
      DcMsg m = d.msgs.get(id);
      if (m == null || m.fromId != DcContact.DC_CONTACT_ID_SELF || m.state != DcMsg.DC_STATE_OUT_FAILED) continue;
      m.state = DcMsg.DC_STATE_OUT_PENDING;
      emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
      queueSend(m.id);
    }
    save();
  }

  public synchronized void deleteMsgs(int[] msgIds) {
    LinkedHashSet<Integer> chats = new LinkedHashSet<Integer>();
    // Messages are removed from this account's store only, whereas the core also deletes them from
    // the server.
    for (int id : msgIds) { DcMsg m = d.msgs.remove(id); if (m != null) chats.add(m.chatId); }
    if (chats.isEmpty()) return;
    save();
    for (int chatId : chats) emit(DC_EVENT_MSGS_CHANGED, chatId, 0);
  }

  /** Changes the text of one's own message here and at the members. */
  public synchronized void sendEditRequest(int msgId, String newText) {
    DcMsg m = d.msgs.get(msgId);
    if (m == null || m.fromId != DcContact.DC_CONTACT_ID_SELF || m.info || newText == null) return;
    m.text = newText;
    m.edited = true;
    DcChat c = d.chats.get(m.chatId);
    if (m.rfc != null && c != null) {
      Properties p = envelope(c, "edit");
      p.setProperty("ref", m.rfc);
      p.setProperty("text", newText);
      post(p, recipients(c));
    }
    save();
    emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
  }

  /** Fetches an attachment left on the relay because of download_limit. */
  public void downloadFullMsg(final int msgId) {
    final String relayName, name;
    synchronized (this) {
      DcMsg m = d.msgs.get(msgId);
      if (m == null || m.relayBlob == null || m.downloadState == DcMsg.DC_DOWNLOAD_DONE || m.downloadState == DcMsg.DC_DOWNLOAD_IN_PROGRESS) return;
      m.downloadState = DcMsg.DC_DOWNLOAD_IN_PROGRESS;
      relayName = m.relayBlob;
      name = m.filename;
      emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
    }
    new Thread(new Runnable() {
      public void run() {
        String blob = fetchBlob(relayName, name);
        synchronized (DcContext.this) {
          DcMsg m = d.msgs.get(msgId);
          if (m == null) return;
          if (blob != null) { m.blob = blob; m.relayBlob = null; m.downloadState = DcMsg.DC_DOWNLOAD_DONE; }
          else m.downloadState = DcMsg.DC_DOWNLOAD_FAILURE;
          save();
          emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
        }
      }
    }, "download-" + msgId).start();
  }

  public synchronized String getMsgInfo(int msgId) {
    DcMsg m = d.msgs.get(msgId);
    if (m == null) return "No message " + msgId + ".";
    DcMsg v = m.copy(this);
    DateFormat df = DateFormat.getDateTimeInstance();
    DcContact from = contact(m.fromId);
    StringBuilder s = new StringBuilder();
    s.append(m.fromId == DcContact.DC_CONTACT_ID_SELF ? "Sent: " : "Received: ").append(df.format(new Date(m.ts))).append('\n');
    if (!m.info) s.append("From: ").append(m.fromId == DcContact.DC_CONTACT_ID_SELF ? stock(2) : from.getDisplayName()).append(" (").append(from.addr).append(")\n");
    String[] states = { "10", "Fresh", "13", "Noticed", "16", "Seen", "18", "Preparing", "20", "Pending", "24", "Failed",
        "26", "Delivered", "28", "Read" };
    for (int i = 0; i < states.length; i += 2) if (states[i].equals(String.valueOf(m.state))) s.append("State: ").append(states[i + 1]).append('\n');
    if (m.forwarded) s.append("Forwarded\n");
    if (m.edited) s.append("Edited\n");
    if (m.deadline > 0) s.append("Disappears: ").append(df.format(new Date(m.deadline))).append('\n');
    if (v.hasFile()) s.append("File: ").append(v.getFilename()).append(", ").append(v.getFilebytes()).append(" bytes, ").append(v.getFilemime()).append('\n');
    if (m.duration > 0) s.append("Duration: ").append(m.duration).append(" ms\n");
    if (m.rfc != null) s.append("Message-ID: ").append(m.rfc).append('\n');
    return s.toString().trim();
  }

  // ---------------------------------------------------------------- secure join (invite links)

  /** https://i.gingerbread.invalid/#FPR&a=ADDR&n=NAME&i=INVITE&s=AUTH[&x=GROUPID&g=GROUPNAME[&b=1 for a channel]]; chatId 0 = contact invite. */
  public synchronized String getSecurejoinQr(int chatId) {
    if (!isConfigured()) { lastError = "Not configured."; return ""; }
    // The link prefix is this stub's own. Invite links made by the core are read by parseInvite
    // only in their OPENPGP4FPR: form.
    String s = INVITE_PREFIX + getSelfFingerprint() + "&a=" + enc(getConfig("configured_addr")) + "&n=" + enc(getConfig("displayname"))
        + "&i=" + d.config.get("sj_invite") + "&s=" + d.config.get("sj_auth");
    if (chatId != 0) {
      DcChat c = d.chats.get(chatId);
      if (c == null || c.grpId == null || c.type == DcChat.DC_CHAT_TYPE_IN_BROADCAST || !c.selfIn) { lastError = "No group " + chatId; return ""; }
      s += "&x=" + c.grpId + "&g=" + enc(c.name) + (c.type == DcChat.DC_CHAT_TYPE_OUT_BROADCAST ? "&b=1" : "");
    }
    return s;
  }

  private static HashMap<String, String> parseInvite(String qr) {
    String q = qr == null ? "" : qr.trim();
    String body;
    if (q.startsWith(INVITE_PREFIX)) body = q.substring(INVITE_PREFIX.length());
    else if (q.toUpperCase(Locale.ROOT).startsWith("OPENPGP4FPR:")) body = q.substring(12).replaceFirst("#", "&");
    else return null;
    int amp = body.indexOf('&');
    HashMap<String, String> p = params(amp < 0 ? "" : body.substring(amp + 1));
    p.put("fpr", (amp < 0 ? body : body.substring(0, amp)).toUpperCase(Locale.ROOT));
    return p.get("a") == null || p.get("i") == null || p.get("s") == null ? null : p;
  }

  /** Returns the chat of the invite at once; the handshake runs through the relay (events 2060/2061). */
  public int joinSecurejoin(String qr) {
    final HashMap<String, String> q = parseInvite(qr);
    if (q == null || !mayBeValidAddr(q.get("a"))) { lastError = "Not an invite code: " + qr; return 0; }
    final String addr = lc(q.get("a")), grp = q.get("x");
    final int contactId, chatId;
    final Properties p;
    synchronized (this) {
      if (!isConfigured() || addr.equals(lc(getConfig("configured_addr")))) { lastError = "Cannot join this invite here."; return 0; }
      contactId = createContact(q.get("n"), addr);
      if (grp != null) {
        DcChat c = chatByGrp(grp);
        if (c == null) {
          c = newChat(q.get("b") != null ? DcChat.DC_CHAT_TYPE_IN_BROADCAST : DcChat.DC_CHAT_TYPE_GROUP, q.get("g"));
          c.grpId = grp;
          c.members.add(contactId);
          c.encrypted = c.promoted = true;
          noteE2ee(c);
        }
        c.blocked = 0;
        chatId = c.id;
      } else {
        DcChat c = singleChat(contactId, true, 0);
        c.blocked = 0;
        chatId = c.id;
      }
      d.joins.put(addr, new String[] { q.get("fpr"), grp });
      save();
      p = envelope(null, "sj");
      // The joiner sends both invite secrets in its first message, and the inviter answers with a
      // single confirm. The core instead exchanges several handshake messages and checks keys
      // along the way.
      p.setProperty("step", "request");
      p.setProperty("i", q.get("i"));
      p.setProperty("s", q.get("s"));
      if (grp != null) p.setProperty("x", grp);
    }
    emit(DC_EVENT_MSGS_CHANGED, chatId, 0);
    emit(DC_EVENT_SECUREJOIN_JOINER_PROGRESS, contactId, 300);
    job(new Runnable() {
      public void run() {
        if (!deliver(p, Collections.singletonList(addr)).isEmpty()) {
          emit(DC_EVENT_ERROR, 0, "Cannot reach " + addr + ".");
          emit(DC_EVENT_SECUREJOIN_JOINER_PROGRESS, contactId, 0);
        }
      }
    });
    return chatId;
  }

  private void markVerified(DcContact ct, String fpr, boolean withChat) {
    ct.fpr = fpr;
    ct.verified = true;
    ct.origin = 1;
    ct.blocked = false;
    if (withChat) {
      DcChat c = singleChat(ct.id, true, 0);
      c.blocked = 0;
      c.encrypted = true;
      noteE2ee(c);
      addInfo(c.id, stock(63, ct.getDisplayName()), 0);
      emit(DC_EVENT_CHAT_MODIFIED, c.id, 0);
    }
    emit(DC_EVENT_CONTACTS_CHANGED, ct.id, 0);
  }

  private void sjReceive(DcContact ct, Properties p) {
    String step = p.getProperty("step", ""), fpr = p.getProperty("fpr");
    if (step.equals("request")) {
      String grp = p.getProperty("x");
      if (!d.config.get("sj_invite").equals(p.getProperty("i")) || !d.config.get("sj_auth").equals(p.getProperty("s")) || fpr == null) {
        emit(DC_EVENT_WARNING, 0, "Secure join: bad secret from " + ct.addr);
        emit(DC_EVENT_SECUREJOIN_INVITER_PROGRESS, ct.id, 0);
        return;
      }
      emit(DC_EVENT_SECUREJOIN_INVITER_PROGRESS, ct.id, 300);
      if (p.getProperty("fromname") != null) ct.authName = p.getProperty("fromname");
      markVerified(ct, fpr, grp == null);
      Properties r = envelope(null, "sj");
      r.setProperty("step", "confirm");
      if (grp != null) r.setProperty("x", grp);
      post(r, Collections.singletonList(ct.addr));
      DcChat g = grp == null ? null : chatByGrp(grp);
      if (g != null) addMember(g.id, ct.id, true);
      emit(DC_EVENT_SECUREJOIN_INVITER_PROGRESS, ct.id, 1000);
    } else if (step.equals("confirm")) {
      String[] j = d.joins.remove(ct.addr);
      if (j == null) return;
      // Only the fingerprint text from the envelope is compared with the one in the invite. Unlike
      // the core, no signature or key is checked.
      if (fpr == null || !fpr.equalsIgnoreCase(j[0])) {
        emit(DC_EVENT_ERROR, 0, "The key of " + ct.addr + " does not match the invite.");
        emit(DC_EVENT_SECUREJOIN_JOINER_PROGRESS, ct.id, 0);
        return;
      }
      markVerified(ct, fpr, j[1] == null);
      emit(DC_EVENT_SECUREJOIN_JOINER_PROGRESS, ct.id, 1000);
    }
  }

  // ---------------------------------------------------------------- calls (see Rpc)

  int placeCall(int chatId, String sdp, boolean hasVideo) {
    synchronized (this) {
      DcChat c = d.chats.get(chatId);
      if (c == null || c.type != DcChat.DC_CHAT_TYPE_SINGLE || isSelfChat(c) || !canSend(c)) return 0;
    }
    DcMsg m = new DcMsg(this, DcMsg.DC_MSG_CALL);
    m.text = stock(113);
    m.callSdp = sdp;
    return sendMsg(chatId, m);
  }

  /** Ends the call message: "Call ended" once accepted, else the stock text given (missed, declined, canceled). */
  private void callEnded(DcMsg m, int notAccepted) {
    m.text = stock(m.callState == 1 ? 114 : notAccepted);
    m.callState = 2;
  }

  /** "callacc" (with the answer) or "callend" for the call message msgId, sent to the peer; ending an ended call does nothing. */
  synchronized boolean callSignal(int msgId, String kind, String sdp) {
    DcMsg m = d.msgs.get(msgId);
    DcChat c = m == null ? null : d.chats.get(m.chatId);
    if (m == null || m.type != DcMsg.DC_MSG_CALL || c == null || m.rfc == null) return false;
    if (kind.equals("callacc")) m.callState = 1;
    else if (m.callState == 2) return true;
    else {
      callEnded(m, m.fromId == DcContact.DC_CONTACT_ID_SELF ? 112 : 111);
      emit(DC_EVENT_MSGS_CHANGED, m.chatId, m.id);
    }
    Properties p = envelope(c, kind);
    p.setProperty("ref", m.rfc);
    if (sdp != null) p.setProperty("sdp", sdp);
    post(p, recipients(c));
    save();
    return true;
  }

  // ---------------------------------------------------------------- backup and QR codes (Imex, QrCodes)

  public void imex(final int what, final String path) {
    // Only backup export and import are handled. Any other what value, such as the core's key
    // export and import codes, ends the thread without doing anything or sending an event.
    new Thread(new Runnable() {
      public void run() {
        if (what == DC_IMEX_EXPORT_BACKUP) Imex.exportBackup(DcContext.this, new File(path));
        else if (what == DC_IMEX_IMPORT_BACKUP) Imex.importBackup(DcContext.this, new File(path));
      }
    }, "imex-" + accountId).start();
  }

  public String imexHasBackup(String dir) { return Imex.hasBackup(new File(dir)); }

  public DcBackupProvider newBackupProvider() { return new DcBackupProvider(this); }

  public boolean receiveBackup(String qr) { return Imex.receiveBackup(this, qr); }

  public DcLot checkQr(String qr) { return QrCodes.check(this, qr); }

  public String getSecurejoinQrSvg(int chatId) { return QrCodes.svg(getSecurejoinQr(chatId)); }
}
