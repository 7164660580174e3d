// Part of a stand-in for the native messaging core, written from its callers: a chat list, taken when
// it is asked for.
package com.b44t.messenger;

public class DcChatlist {
  private final DcContext ctx;
  private final int[] chatIds, msgIds;

  DcChatlist(DcContext ctx, int[] chatIds, int[] msgIds) { this.ctx = ctx; this.chatIds = chatIds; this.msgIds = msgIds; }

  public int getCnt() { return chatIds.length; }
  public int getChatId(int index) { return index >= 0 && index < chatIds.length ? chatIds[index] : 0; }
  private int getMsgId(int index) { return index >= 0 && index < msgIds.length ? msgIds[index] : 0; }
  public DcChat getChat(int index) { return ctx.getChat(getChatId(index)); }

  /** text1 = "Draft", "Me" or the sender in groups, text2 = the message text; state and timestamp of it. */
  public DcLot getSummary(int index, DcChat chat) {
    return ctx.summary(getChatId(index), getMsgId(index));
  }
}
