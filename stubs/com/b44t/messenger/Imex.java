// Part of the stand-in for the native messaging core, written from its callers: backup export and
// import as one plain tar file of the account folder, and the receiving side of the second-device
// transfer (see DcBackupProvider). Progress goes out as event 2051 in per mille (0 failed, 1000 done).
package com.b44t.messenger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Imex {
  private Imex() {}

  static void exportBackup(DcContext ctx, File dir) {
    ctx.clearOngoingStop();
    File part = null;
    try {
      progress(ctx, 1);
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
      String addr = ctx.getConfig("configured_addr");
      String base = "backup-" + (addr == null || addr.isEmpty() ? "account" : addr.replaceAll("[^A-Za-z0-9@._-]", "_"))
          + "-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
      File dest = new File(dir, base + ".tar");
      for (int i = 2; dest.exists(); i++) dest = new File(dir, base + "-" + i + ".tar");
      part = new File(dir, dest.getName() + ".part");
      ctx.save();
      writeTar(ctx, ctx.getDir(), part, 10, 990);
      if (!part.renameTo(dest)) throw new IOException("Cannot write " + dest);
      ctx.emit(DcContext.DC_EVENT_INFO, 0, "Backup written to " + dest.getAbsolutePath());
      progress(ctx, 1000);
    } catch (Exception e) {
      if (part != null) part.delete();
      fail(ctx, "Backup export failed: " + e.getMessage(), true);
    }
  }

  static boolean importBackup(DcContext ctx, File tar) {
    ctx.clearOngoingStop();
    return doImport(ctx, tar, 10);
  }

  private static boolean doImport(DcContext ctx, File tar, int from) {
    try {
      if (ctx.isConfigured()) throw new IOException("Cannot import a backup into an account in use.");
      if (!tar.isFile()) throw new IOException("No backup at " + tar);
      progress(ctx, from);
      int mid = from + (990 - from) / 3;
      readTar(ctx, tar, null, from, mid); // first pass only checks the whole file
      readTar(ctx, tar, ctx.getDir(), mid, 990);
      ctx.reload();
      if (!ctx.isConfigured()) throw new IOException("The backup holds no configured account.");
      progress(ctx, 1000);
      return true;
    } catch (Exception e) {
      fail(ctx, "Backup import failed: " + e.getMessage(), true);
      return false;
    }
  }

  /** The newest *.tar file in dir, or null. */
  static String hasBackup(File dir) {
    File[] files = dir.listFiles();
    File best = null;
    if (files != null) {
      for (File f : files) {
        if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".tar")
            && (best == null || f.lastModified() > best.lastModified())) best = f;
      }
    }
    return best == null ? null : best.getAbsolutePath();
  }

  /** Takes the transfer named by a DCBACKUP: code from the relay and imports it; blocks. */
  static boolean receiveBackup(DcContext ctx, String qr) {
    ctx.clearOngoingStop();
    String token = QrCodes.backupToken(qr);
    if (token == null) return fail(ctx, "This is no transfer code of this version.", false);
    if (ctx.isConfigured()) return fail(ctx, "Cannot receive an account into an account in use.", false);
    File dir = DcBackupProvider.transferDir(ctx);
    File offered = new File(dir, token + ".tar");
    File claimed = new File(dir, token + ".recv");
    if (!offered.renameTo(claimed)) {
      return fail(ctx, "The transfer code is no longer valid; create a new one on the other device.", false);
    }
    File copy = null;
    try {
      progress(ctx, 10);
      copy = File.createTempFile("transfer", ".tar");
      copyFile(ctx, claimed, copy, 10, 400);
    } catch (Exception e) {
      if (copy != null) copy.delete();
      claimed.renameTo(offered); // the code stays usable
      return fail(ctx, "Receiving failed: " + e.getMessage(), false);
    }
    boolean ok = doImport(ctx, copy, 400);
    copy.delete();
    claimed.delete();
    String result = ok ? "ok" : "The other device could not import the account: " + ctx.getLastError();
    // written aside and renamed, so the provider never reads half of it
    if (!DcContext.writeAtomic(new File(dir, token + ".done"), result.getBytes(StandardCharsets.UTF_8))) {
      ctx.emit(DcContext.DC_EVENT_WARNING, 0, "Cannot report the transfer.");
    }
    return ok;
  }

  static boolean fail(DcContext ctx, String msg, boolean progressZero) {
    ctx.emit(DcContext.DC_EVENT_ERROR, 0, msg);
    if (progressZero) progress(ctx, 0);
    return false;
  }

  static void progress(DcContext ctx, int permille) {
    ctx.emit(DcContext.DC_EVENT_IMEX_PROGRESS, permille, 0);
  }

  // ---- tar (ustar) ----

  private static class Progress {
    final DcContext ctx; final long total; final int from, to; long done; int last = -1;
    boolean stoppable = true;
    Progress(DcContext ctx, long total, int from, int to) { this.ctx = ctx; this.total = Math.max(total, 1); this.from = from; this.to = to; }
    void add(long n) throws IOException {
      if (stoppable && ctx.isOngoingStopped()) throw new IOException("Canceled.");
      done += n;
      int p = from + (int) ((to - from) * Math.min(done, total) / total);
      if (p >= last + 10 || (p == to && p != last)) { last = p; progress(ctx, p); }
    }
  }

  private static void copyFile(DcContext ctx, File src, File dst, int from, int to) throws IOException {
    Progress pr = new Progress(ctx, src.length(), from, to);
    InputStream in = new FileInputStream(src);
    OutputStream os = new FileOutputStream(dst);
    try {
      byte[] buf = new byte[65536];
      int r;
      while ((r = in.read(buf)) > 0) { os.write(buf, 0, r); pr.add(r); }
    } finally { in.close(); os.close(); }
  }

  private static void collect(File dir, List<File> out) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) collect(f, out); else if (f.isFile()) out.add(f);
    }
  }

  /** Writes every file below root into a tar file, names relative to root. */
  static void writeTar(DcContext ctx, File root, File out, int from, int to) throws IOException {
    List<File> files = new ArrayList<File>();
    collect(root, files);
    long total = 0;
    for (File f : files) total += f.length();
    Progress pr = new Progress(ctx, total, from, to);
    String rootPath = root.getAbsolutePath() + File.separator;
    OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
    try {
      byte[] buf = new byte[65536];
      for (File f : files) {
        String name = f.getAbsolutePath().substring(rootPath.length()).replace(File.separatorChar, '/');
        long len = f.length();
        os.write(header(name, len, f.lastModified() / 1000));
        InputStream in = new FileInputStream(f);
        try {
          long n = 0;
          int r;
          while (n < len && (r = in.read(buf, 0, (int) Math.min(buf.length, len - n))) > 0) {
            os.write(buf, 0, r);
            n += r;
            pr.add(r);
          }
          if (n < len) throw new IOException(name + " changed while being saved");
        } finally { in.close(); }
        os.write(new byte[(int) ((512 - len % 512) % 512)]);
      }
      os.write(new byte[1024]);
    } finally { os.close(); }
  }

  private static byte[] header(String name, long size, long mtime) throws IOException {
    byte[] h = new byte[512];
    byte[] nb = name.getBytes("UTF-8");
    int cut = -1; // split long names into prefix/name at a slash
    if (nb.length > 100) {
      for (int i = 0; i < nb.length && cut < 0; i++) {
        if (nb[i] == '/' && i <= 155 && nb.length - i - 1 <= 100) cut = i;
      }
      if (cut < 0) throw new IOException("Name too long: " + name);
      System.arraycopy(nb, 0, h, 345, cut);
      System.arraycopy(nb, cut + 1, h, 0, nb.length - cut - 1);
    } else {
      System.arraycopy(nb, 0, h, 0, nb.length);
    }
    octal(h, 100, 8, 0644);
    octal(h, 108, 8, 0);
    octal(h, 116, 8, 0);
    octal(h, 124, 12, size);
    octal(h, 136, 12, mtime);
    h[156] = '0';
    System.arraycopy("ustar\u000000".getBytes("US-ASCII"), 0, h, 257, 8);
    for (int i = 148; i < 156; i++) h[i] = ' ';
    long sum = 0;
    for (byte b : h) sum += b & 0xff;
    octal(h, 148, 7, sum);
    return h;
  }

  private static void octal(byte[] h, int off, int len, long v) {
    String s = Long.toOctalString(v);
    while (s.length() < len - 1) s = "0" + s;
    for (int i = 0; i < len - 1; i++) h[off + i] = (byte) s.charAt(i);
    h[off + len - 1] = 0;
  }

  private static String field(byte[] h, int off, int len) throws IOException {
    int end = off;
    while (end < off + len && h[end] != 0) end++;
    return new String(h, off, end - off, "UTF-8");
  }

  /** Reads a tar file; with root == null only checks it, else writes its regular files below root. */
  private static void readTar(DcContext ctx, File tar, File root, int from, int to) throws IOException {
    Progress pr = new Progress(ctx, tar.length(), from, to);
    pr.stoppable = root == null; // once files are written, the import runs to its end
    String rootPath = root == null ? null : root.getCanonicalPath() + File.separator;
    InputStream in = new BufferedInputStream(new FileInputStream(tar));
    try {
      byte[] h = new byte[512];
      byte[] buf = new byte[65536];
      int files = 0;
      while (true) {
        readFully(in, h, 512);
        pr.add(512);
        boolean zero = true;
        for (byte b : h) if (b != 0) { zero = false; break; }
        if (zero) break;
        long sum = 0;
        for (int i = 0; i < 512; i++) sum += (i >= 148 && i < 156) ? ' ' : h[i] & 0xff;
        long size;
        try {
          if (sum != Long.parseLong(field(h, 148, 8).trim(), 8)) throw new NumberFormatException();
          size = Long.parseLong(field(h, 124, 12).trim(), 8);
        } catch (NumberFormatException e) {
          throw new IOException("Not a backup file.");
        }
        String name = field(h, 0, 100);
        if ("ustar".equals(field(h, 257, 6)) && h[345] != 0) name = field(h, 345, 155) + "/" + name;
        char type = (char) h[156];
        OutputStream os = null;
        if (type == '0' || type == 0) {
          files++;
          if (root != null) {
            File f = new File(root, name);
            if (!f.getCanonicalPath().startsWith(rootPath)) throw new IOException("Bad entry " + name);
            f.getParentFile().mkdirs();
            os = new FileOutputStream(f);
          }
        }
        try {
          long left = (size + 511) / 512 * 512;
          long data = size;
          while (left > 0) {
            int n = (int) Math.min(buf.length, left);
            readFully(in, buf, n);
            if (os != null && data > 0) os.write(buf, 0, (int) Math.min(n, data));
            data -= n;
            left -= n;
            pr.add(n);
          }
        } finally { if (os != null) os.close(); }
      }
      if (files == 0) throw new IOException("The backup is empty.");
    } finally { in.close(); }
  }

  private static void readFully(InputStream in, byte[] b, int len) throws IOException {
    int off = 0;
    while (off < len) {
      int r = in.read(b, off, len - off);
      if (r < 0) throw new EOFException("The backup file is cut short.");
      off += r;
    }
  }
}
