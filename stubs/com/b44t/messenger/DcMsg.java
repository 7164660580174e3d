// Part of a stand-in for the native messaging core, written from its callers: a message (new ones are
// built by the app; stored ones are copies taken from the account's store).
package com.b44t.messenger;

import java.io.File;
import java.io.Serializable;

public class DcMsg implements Serializable, Cloneable {
  public static final int DC_MSG_TEXT = 10;
  public static final int DC_MSG_IMAGE = 20;
  public static final int DC_MSG_GIF = 21;
  public static final int DC_MSG_STICKER = 23;
  public static final int DC_MSG_AUDIO = 40;
  public static final int DC_MSG_VOICE = 41;
  public static final int DC_MSG_VIDEO = 50;
  public static final int DC_MSG_FILE = 60;
  public static final int DC_MSG_CALL = 71;

  public static final int DC_STATE_IN_FRESH = 10;
  public static final int DC_STATE_IN_NOTICED = 13;
  public static final int DC_STATE_IN_SEEN = 16;
  public static final int DC_STATE_OUT_PREPARING = 18;
  public static final int DC_STATE_OUT_DRAFT = 19;
  public static final int DC_STATE_OUT_PENDING = 20;
  public static final int DC_STATE_OUT_FAILED = 24;
  public static final int DC_STATE_OUT_DELIVERED = 26;
  public static final int DC_STATE_OUT_MDN_RCVD = 28;

  public static final int DC_DOWNLOAD_DONE = 0;
  public static final int DC_DOWNLOAD_AVAILABLE = 10;
  public static final int DC_DOWNLOAD_FAILURE = 20;
  public static final int DC_DOWNLOAD_IN_PROGRESS = 1000;

  public static final int DC_INFO_INVALID_UNENCRYPTED_MAIL = 13;
  public static final int DC_INFO_CHAT_E2EE = 50;

  transient DcContext ctx;
  int id, chatId, fromId, type, state, infoType, duration, quoteId, downloadState;
  boolean info, forwarded, edited;
  String text = "", blob, filename, mime, quoteText, rfc, relayBlob, callSdp, sys, extraTo;
  long ts, bytes, deadline; // ts and deadline in ms
  int callState, timer; // call: 0 ringing, 1 accepted, 2 ended; timer: ephemeral seconds

  public DcMsg(DcContext context, int viewType) { this.ctx = context; this.type = viewType; }

  DcMsg copy(DcContext c) {
    try { DcMsg m = (DcMsg) clone(); m.ctx = c; return m; } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
  }

  public boolean isOk() { return id > 0 || ctx != null; }
  public int getId() { return id; }
  public int getChatId() { return chatId; }
  public int getFromId() { return fromId; }
  public int getType() { return type; }
  public int getState() { return state; }
  public int getInfoType() { return infoType; }
  public boolean isInfo() { return info; }
  public boolean isForwarded() { return forwarded; }
  public boolean isEdited() { return edited; }
  public int getDownloadState() { return downloadState; }
  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; }
  /** Milliseconds since 1970. */
  public long getTimestamp() { return ts; }
  public int getDuration() { return duration; }
  public void setDuration(int ms) { duration = ms; }
  public boolean hasFile() { return blob != null || relayBlob != null; }
  public String getFile() { return blob == null ? "" : (ctx != null ? new File(ctx.getBlobDir(), blob).getPath() : blob); }
  public String getFilename() { return filename == null ? "" : filename; }
  public String getFilemime() { return mime == null ? "" : mime; }
  public long getFilebytes() {
    if (blob != null && ctx != null) { File f = new File(ctx.getBlobDir(), blob); if (f.exists()) return f.length(); }
    return bytes;
  }
  /**
   * Always null in this stub, unlike the real core, which returns the sender name a message
   * overrides whenever one is set.
   */
  public String getOverrideSenderName() { return null; } // no sender overrides here
  public boolean canSave() { return !info && type != DC_MSG_CALL; }

  public String getSenderName(DcContact contact) { return contact != null ? contact.getDisplayName() : ""; }

  /** Copies the file into the blob folder (an equal file already there is reused). */
  public void setFileAndDeduplicate(String path, String name, String filemime) {
    if (path == null || path.isEmpty()) { blob = null; return; }
    File src = new File(path);
    filename = (name != null && !name.isEmpty()) ? name : src.getName();
    mime = (filemime != null && !filemime.isEmpty()) ? filemime : DcContext.guessMime(filename);
    blob = ctx != null ? ctx.importBlob(src, filename) : path;
    bytes = getFilebytes();
  }

  public void setQuote(DcMsg quote) {
    if (quote == null) { quoteId = 0; quoteText = null; return; }
    quoteId = quote.id;
    quoteText = quote.getSummaryText(false, true, 200);
  }

  public String getQuotedText() { return quoteText; }

  public DcMsg getQuotedMsg() {
    if (quoteId == 0 || ctx == null) return null;
    DcMsg m = ctx.getMsg(quoteId);
    return m.id > 0 ? m : null;
  }

  /** The text, or the kind of attachment with its text; sender prefix if asked; cut to about approxChars. */
  public String getSummaryText(boolean withSender, boolean withType, int approxChars) {
    String s = text == null ? "" : text;
    String label = ctx == null ? null : ctx.typeLabel(this);
    if (withType && label != null) s = s.isEmpty() ? label : label + " \u2013 " + s;
    if (withSender && ctx != null && !info) {
      s = (fromId == DcContact.DC_CONTACT_ID_SELF ? ctx.stock(2) : getSenderName(ctx.getContact(fromId))) + ": " + s;
    }
    s = s.replace('\n', ' ');
    return approxChars > 0 && s.length() > approxChars ? s.substring(0, approxChars) + "\u2026" : s;
  }
}
