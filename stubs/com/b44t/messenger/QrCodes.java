// Part of the stand-in for the native messaging core, written from its callers: what checkQr makes of
// a scanned or pasted code, and the SVG of a QR code (real modules from zxing, one "M x,y h1v1" cell
// per dark module, as BitmapUtil.renderQrSvgToBitmap reads it).
package com.b44t.messenger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts a scanned or pasted code by testing its trimmed text in a fixed order: backup codes by
 * version, then fingerprint and invite links (parsed by invite into fingerprint, address, name and
 * group fields), web links, account and login codes, then a bare or mailto address, whose contact
 * is looked up or created, and plain text last. Each failure becomes a DcLot in the error state,
 * with the message as both texts. svg draws the zxing matrix with no margin as one unit square per
 * dark module, or returns null if encoding throws.
 */
final class QrCodes {
  private QrCodes() {}

  private static final Pattern FPR = Pattern.compile("[0-9A-Fa-f]{40}");
  private static final Pattern BACKUP = Pattern.compile("(?i)DCBACKUP([0-9]*):(.*)", Pattern.DOTALL);
  private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9]+");

  static DcLot check(DcContext ctx, String qr) {
    String s = qr == null ? "" : qr.trim();
    String low = s.toLowerCase(Locale.ROOT);
    Matcher m = BACKUP.matcher(s);
    if (m.matches()) {
      int version;
      try {
        version = m.group(1).isEmpty() ? 2 : Integer.parseInt(m.group(1)); // DCBACKUP: is this version's
      } catch (NumberFormatException e) {
        version = Integer.MAX_VALUE;
      }
      if (version > 2) return lot(DcContext.DC_QR_BACKUP_TOO_NEW, 0, null, null);
      if (version == 2 && backupToken(s) != null) return lot(DcContext.DC_QR_BACKUP2, 0, null, null);
      return error("This transfer code is not supported.");
    }
    if (low.startsWith("openpgp4fpr:")) {
      return invite(ctx, s.substring(12).replaceFirst("#", "&"));
    }
    if (s.startsWith(DcContext.INVITE_PREFIX)) return invite(ctx, s.substring(DcContext.INVITE_PREFIX.length()));
    if (low.startsWith("https://") || low.startsWith("http://")) return lot(DcContext.DC_QR_URL, 0, s, null);
    if (low.startsWith("dcaccount:")) { // the server as setConfigFromQr takes it
      String server = ctx.accountServer(s);
      if (server == null) return error("The account code names no server.");
      return lot(DcContext.DC_QR_ACCOUNT, 0, server, null);
    }
    if (low.startsWith("dclogin:")) {
      String addr = DcContext.decode(s.substring(8).replaceFirst("^//", "").replaceFirst("\\?.*$", ""));
      if (!ctx.mayBeValidAddr(addr)) return error("The login code holds no valid address.");
      return lot(DcContext.DC_QR_LOGIN, 0, addr, null);
    }
    String addr = low.startsWith("mailto:") ? DcContext.decode(s.substring(7).replaceFirst("\\?.*$", "")) : s;
    if (ctx.mayBeValidAddr(addr)) {
      int id = ctx.lookupContactIdByAddr(addr);
      if (id == 0) id = ctx.createContact(null, addr);
      return lot(DcContext.DC_QR_ADDR, id, addr, null);
    }
    if (low.startsWith("mailto:")) return error("The link holds no valid address.");
    return lot(DcContext.DC_QR_TEXT, 0, s, null);
  }

  /** params: "FPR&a=..&n=..&i=..&s=..[&x=..&g=..]" */
  private static DcLot invite(DcContext ctx, String params) {
    String[] parts = params.split("&");
    String fpr = parts[0].replace(" ", "");
    if (!FPR.matcher(fpr).matches()) return error("The invite code holds no valid fingerprint.");
    Map<String, String> p = new HashMap<String, String>();
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq > 0) p.put(parts[i].substring(0, eq), DcContext.decode(parts[i].substring(eq + 1)));
    }
    String addr = p.get("a");
    if (addr == null) return lot(DcContext.DC_QR_FPR_WITHOUT_ADDR, 0, fpr.toUpperCase(Locale.ROOT), null);
    if (!ctx.mayBeValidAddr(addr)) return error("The invite code holds no valid address.");
    if (isEmpty(p.get("i")) || isEmpty(p.get("s"))) return error("The invite code is incomplete.");
    int id = ctx.lookupContactIdByAddr(addr);
    if (id == 0) id = ctx.createContact(p.get("n"), addr);
    if (p.containsKey("x")) {
      if (isEmpty(p.get("x"))) return error("The invite code names no group.");
      return lot(DcContext.DC_QR_ASK_VERIFYGROUP, id, p.get("g") == null ? "" : p.get("g"), null);
    }
    return lot(DcContext.DC_QR_ASK_VERIFYCONTACT, id, addr, null);
  }

  /** The token of a DCBACKUP: (or DCBACKUP2:) code, or null. */
  static String backupToken(String qr) {
    Matcher m = BACKUP.matcher(qr == null ? "" : qr.trim());
    if (!m.matches() || !(m.group(1).isEmpty() || "2".equals(m.group(1)))) return null;
    String token = m.group(2).replaceFirst("&.*$", "");
    return TOKEN.matcher(token).matches() ? token : null;
  }

  static String svg(String text) {
    try {
      Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
      hints.put(EncodeHintType.MARGIN, 0);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
      BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
      int n = bits.getWidth();
      StringBuilder sb = new StringBuilder();
      sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ").append(n).append(' ').append(n)
          .append("\" shape-rendering=\"crispEdges\"><rect width=\"").append(n).append("\" height=\"").append(n)
          .append("\" fill=\"#fff\"/><path fill=\"#000\" d=\"");
      for (int y = 0; y < n; y++) {
        for (int x = 0; x < n; x++) {
          if (bits.get(x, y)) sb.append('M').append(x).append(',').append(y).append("h1v1h-1z");
        }
      }
      return sb.append("\"/></svg>").toString();
    } catch (Exception e) {
      return null;
    }
  }

  private static DcLot lot(int state, int id, String text1, String text2) {
    return new DcLot(state, id, text1, text2);
  }

  private static DcLot error(String msg) {
    return new DcLot(DcContext.DC_QR_ERROR, 0, msg, msg);
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
