// Part of a stand-in for the native messaging core, written from its callers: one event of an account.
package com.b44t.messenger;

public class DcEvent {
  private final int id, accountId, data1, data2;
  private final String data2Str;

  DcEvent(int id, int accountId, int data1, int data2, String data2Str) {
    this.id = id; this.accountId = accountId; this.data1 = data1; this.data2 = data2; this.data2Str = data2Str;
  }

  public int getId() { return id; }
  public int getAccountId() { return accountId; }
  public int getData1Int() { return data1; }
  public int getData2Int() { return data2; }
  public String getData2Str() { return data2Str; }
}
