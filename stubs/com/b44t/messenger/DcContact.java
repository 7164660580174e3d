// Part of a stand-in for the native messaging core, written from its callers: a contact (a copy taken
// from the account's store).
package com.b44t.messenger;

import java.io.Serializable;

public class DcContact implements Serializable, Cloneable {
  public static final int DC_CONTACT_ID_SELF = 1;
  public static final int DC_CONTACT_ID_INFO = 2;
  public static final int DC_CONTACT_ID_DEVICE = 5;

  int id;
  String name = "", authName = "", addr = "", status = "", fpr;
  String image; // absolute path of the self avatar (filled in copies); other contacts have none
  boolean verified, blocked;
  int origin; // 0 = only seen as an unknown sender, 1 = known

  DcContact(int id, String name, String addr) { this.id = id; this.name = name == null ? "" : name; this.addr = addr; }

  DcContact copy() {
    try { return (DcContact) clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
  }

  public int getId() { return id; }
  public String getName() { return !name.isEmpty() ? name : authName; }
  public String getDisplayName() { String n = getName(); return n.isEmpty() ? addr : n; }
  public String getAddr() { return addr; }
  public String getProfileImage() { return image; }
  public int getColor() { return DcContext.colorOf(addr); }
  public String getStatus() { return status; }
  public boolean isKeyContact() { return fpr != null; }
  public boolean isVerified() { return verified; }
}
