// Part of a stand-in for the native messaging core, written from its callers: a chat (a copy taken from
// the account's store).
package com.b44t.messenger;

import java.io.Serializable;
import java.util.ArrayList;

public class DcChat implements Serializable, Cloneable {
  public static final int DC_CHAT_ID_ARCHIVED_LINK = 6;
  public static final int DC_CHAT_TYPE_SINGLE = 100;
  public static final int DC_CHAT_TYPE_GROUP = 120;
  public static final int DC_CHAT_TYPE_MAILINGLIST = 140;
  public static final int DC_CHAT_TYPE_OUT_BROADCAST = 160;
  public static final int DC_CHAT_TYPE_IN_BROADCAST = 165;
  public static final int DC_CHAT_VISIBILITY_NORMAL = 0;
  public static final int DC_CHAT_VISIBILITY_ARCHIVED = 1;
  public static final int DC_CHAT_VISIBILITY_PINNED = 2;

  int id, type = DC_CHAT_TYPE_SINGLE, visibility, ephemeral, blocked; // blocked: 0 no, 1 blocked, 2 contact request
  String name = "", grpId, image; // image: blob name (stored) / absolute path (copies)
  ArrayList<Integer> members = new ArrayList<Integer>(); // contact ids without self
  boolean selfIn = true, promoted, encrypted, e2eeNoted;
  long muteUntil, created; // muteUntil: 0 not muted, -1 forever, else epoch ms
  DcMsg draft;
  transient boolean self, device, canSend; // filled in copies

  DcChat(int id, int type, String name) { this.id = id; this.type = type; this.name = name; }

  DcChat copy() {
    try {
      DcChat c = (DcChat) clone();
      c.members = new ArrayList<Integer>(members);
      return c;
    } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
  }

  public int getId() { return id; }
  public String getName() { return name; }
  public boolean isMultiUser() { return type != DC_CHAT_TYPE_SINGLE; }
  public boolean isEncrypted() { return encrypted; }
  public boolean isOutBroadcast() { return type == DC_CHAT_TYPE_OUT_BROADCAST; }
  public boolean isInBroadcast() { return type == DC_CHAT_TYPE_IN_BROADCAST; }
  public boolean isMailingList() { return type == DC_CHAT_TYPE_MAILINGLIST; }
  public String getProfileImage() { return image; }
  public int getColor() { return DcContext.colorOf(grpId != null ? grpId : name); }
  public boolean isSelfTalk() { return self; }
  public boolean isDeviceTalk() { return device; }
  public boolean isContactRequest() { return blocked == 2; }
  public boolean isMuted() { return muteUntil == -1 || muteUntil > System.currentTimeMillis(); }
  public long getRemainingMuteDuration() { return muteUntil == -1 ? -1 : Math.max(0, (muteUntil - System.currentTimeMillis()) / 1000); }
  public int getVisibility() { return visibility; }
  public boolean canSend() { return canSend; }
}
