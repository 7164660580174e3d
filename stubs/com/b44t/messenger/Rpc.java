// Part of a stand-in for the native messaging core, written from its callers: the call signalling
// requests (the offer and answer SDP travel through the relay like messages).
package com.b44t.messenger;

public class Rpc {
  public static class RpcException extends Exception {
    public RpcException(String msg) { super(msg); }
  }

  private final DcAccounts accounts;

  Rpc(DcAccounts accounts) { this.accounts = accounts; }

  private DcContext ctx(int accountId) throws RpcException {
    DcContext c = accounts.getAccount(accountId);
    if (c == null) throw new RpcException("no account " + accountId);
    return c;
  }

  /** Returns the id of the new call message in the chat. */
  public int placeOutgoingCall(int accountId, int chatId, String sdp, boolean hasVideo) throws RpcException {
    int id = ctx(accountId).placeCall(chatId, sdp, hasVideo);
    if (id == 0) throw new RpcException("cannot call in chat " + chatId);
    return id;
  }

  public void acceptIncomingCall(int accountId, int msgId, String sdp) throws RpcException {
    if (!ctx(accountId).callSignal(msgId, "callacc", sdp)) throw new RpcException("no call " + msgId);
  }

  public void endCall(int accountId, int msgId) throws RpcException {
    if (!ctx(accountId).callSignal(msgId, "callend", null)) throw new RpcException("no call " + msgId);
  }
}
