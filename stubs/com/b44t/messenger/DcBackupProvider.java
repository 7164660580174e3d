// Part of the stand-in for the native messaging core, written from its callers: the sending side of
// moving an account to a second device. The backup waits in the shared relay folder as
// transfer/<token>.tar; a receiver (Imex.receiveBackup, in any process sharing the relay) claims it by
// renaming it to <token>.recv and reports the outcome in <token>.done.
package com.b44t.messenger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class DcBackupProvider {
  private final DcContext ctx;
  private String token;
  private String qr;

  DcBackupProvider(DcContext ctx) {
    this.ctx = ctx;
    ctx.clearOngoingStop();
    File part = null;
    try {
      if (!ctx.isConfigured()) throw new IOException("The account is not configured.");
      File dir = transferDir(ctx);
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot use the relay folder " + dir);
      String t = DcContext.rnd(24);
      part = new File(dir, t + ".part");
      Imex.progress(ctx, 1);
      ctx.save();
      Imex.writeTar(ctx, ctx.getDir(), part, 10, 990);
      if (!part.renameTo(new File(dir, t + ".tar"))) throw new IOException("Cannot write to the relay folder.");
      token = t;
      qr = "DCBACKUP:" + t // the prefix the welcome screen takes from the clipboard
          + "&a=" + URLEncoder.encode(ctx.getConfig("configured_addr"), "UTF-8");
    } catch (Exception e) {
      if (part != null) part.delete();
      Imex.fail(ctx, "Cannot prepare the transfer: " + e.getMessage(), false);
    }
  }

  static File transferDir(DcContext ctx) {
    return new File(ctx.getRelayDir(), "transfer");
  }

  public boolean isOk() {
    return token != null;
  }

  public String getQr() {
    return qr;
  }

  public String getQrSvg() {
    return qr == null ? null : QrCodes.svg(qr);
  }

  /** Blocks until a receiver has taken and imported the backup, or until stopOngoingProcess. */
  public void waitForReceiver() {
    if (token == null) return;
    File dir = transferDir(ctx);
    File offered = new File(dir, token + ".tar");
    File done = new File(dir, token + ".done");
    boolean claimed = false;
    while (true) {
      if (done.exists()) {
        String result = read(done);
        done.delete();
        if ("ok".equals(result)) {
          Imex.progress(ctx, 1000);
        } else {
          Imex.fail(ctx, result, true);
        }
        return;
      }
      if (!claimed && !offered.exists() && new File(dir, token + ".recv").exists()) {
        claimed = true;
        Imex.progress(ctx, 500);
      }
      if (ctx.isOngoingStopped()) {
        offered.delete();
        return;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        offered.delete();
        return;
      }
    }
  }

  /** Withdraws a backup nobody has taken yet. */
  public void unref() {
    if (token != null) new File(transferDir(ctx), token + ".tar").delete();
  }

  private static String read(File f) {
    try {
      return DcContext.readText(f);
    } catch (IOException e) {
      return "The transfer result cannot be read.";
    }
  }
}
