// Part of a stand-in for the native messaging core, written from its callers: a result of several values
// (chat list summaries and QR code checks).
package com.b44t.messenger;

public class DcLot {
  private final int state, id;
  private final String text1, text2;
  private final long timestamp;

  DcLot(int state, int id, String text1, String text2) { this(state, id, text1, text2, 0); }

  DcLot(int state, int id, String text1, String text2, long timestamp) {
    this.state = state; this.id = id; this.text1 = text1; this.text2 = text2; this.timestamp = timestamp;
  }

  public int getState() { return state; }
  public int getId() { return id; }
  public String getText1() { return text1; }
  public String getText2() { return text2; }
  public long getTimestamp() { return timestamp; }
}
