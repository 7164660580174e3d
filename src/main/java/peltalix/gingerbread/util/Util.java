/*
 * Static helpers with no shared state: an image picker opened through a chooser, an empty-string
 * test, main or background thread dispatch, clipboard text through the older text
 * ClipboardManager, stream and file copying, size, duration and timestamp formatting, a text
 * filter, and an active-network check. copyFile opens both files, hands them to copyStream and
 * always closes them through closeQuietly. The picker, clipboard reader and network check catch
 * every exception and fall back to a toast, "" or false rather than throwing.
 */
package peltalix.gingerbread.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import peltalix.gingerbread.R;

/**
 * Small helpers shared by the screens: text, threads, clipboard, files, formatting and network.
 */
public class Util {
    /** Asks for an image (an avatar); the result comes to the activity with requestCode. */
    public static void pickImage(Activity activity, int requestCode) {
        // Any failure to start the chooser ends in a short error toast instead of an exception
        // reaching the caller.
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.pref_profile_photo)), requestCode);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isEmpty(String s) {
        // Both null and "" count as empty; whitespace such as " " does not.
        return s == null || s.length() == 0;
    }

    /** Runs at once when already on the main thread, else posts to it. */
    public static void runOnMain(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread; there the runnable
        // runs inline before this returns, otherwise it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public static void runOnBackground(Runnable r) {
        // Each call starts a new thread; nothing here waits for it or keeps a reference to it.
        new Thread(r).start();
    }

    /** The clipboard's text, "" when there is none. */
    @SuppressWarnings("deprecation")
    public static String readTextFromClipboard(Context context) {
        try {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service gives null text, which ends as "".
            CharSequence text = cm != null ? cm.getText() : null;
            return text != null ? text.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static void writeTextToClipboard(Context context, String text) {
        android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Null text is written as "", and nothing happens when the service is missing.
        if (cm != null) cm.setText(text != null ? text : "");
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks and writes only the n bytes each read returned, so a final short
        // read of 100 bytes writes exactly 100.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        // Flushes but closes neither stream; the caller owns both.
        out.flush();
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copyStream(in, out);
        } finally {
            // Runs even when opening or copying throws; a stream that was never opened is still
            // null and is skipped, and close errors are swallowed so the copy's own exception is
            // the one that propagates.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception e) { }
    }

    /** 512 -> "512 B", 1536 -> "1.5 KB", 3145728 -> "3.0 MB". */
    public static String formatFileSize(long bytes) {
        // Values below 1024 are shown as whole bytes with no decimal.
        if (bytes < 1024) return bytes + " B";
        String[] units = { "KB", "MB", "GB", "TB" };
        double v = bytes / 1024.0;
        int u = 0;
        // Divides by 1024 until the value drops below 1024 but stops at TB, so 2^50 bytes gives
        // "1024.0 TB".
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long ms) {
        // Negative input clamps to 0 and integer division truncates, so 1999 ms is 1 s; 3725000 ms
        // is 3725 s, printed as "1:02:05".
        long s = Math.max(0, ms) / 1000;
        if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Time of day for today's timestamps, the date otherwise. */
    public static String getFormattedTimestamp(Context context, long ms) {
        // Both calendars use the default time zone; "today" means the same year and day of year,
        // so a timestamp from 23:59 yesterday shows the date.
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
            && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        // The time and date formats follow the device's locale and 12/24-hour setting.
        return (today ? DateFormat.getTimeFormat(context) : DateFormat.getDateFormat(context)).format(new Date(ms));
    }

    /**
     * Drops what a Gingerbread font cannot show and would draw as boxes: characters outside the
     * basic plane (emoji and the like), variation selectors, zero-width joiners/spaces, the keycap
     * mark and byte-order marks. The result is trimmed; null stays null.
     */
    public static String cleanText(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // codePointAt returns a lone surrogate unchanged, so the surrogate test drops unpaired
            // halves, while charCount advances past both chars of a supplementary code point.
            if (cp > 0xFFFF || Character.isSurrogate((char) cp)) continue;
            // Variation selectors FE00–FE0F, zero-width space, non-joiner and joiner 200B–200D,
            // word joiner 2060, combining keycap 20E3 and the byte-order mark FEFF.
            if ((cp >= 0xFE00 && cp <= 0xFE0F) || (cp >= 0x200B && cp <= 0x200D) || cp == 0x2060
                    || cp == 0x20E3 || cp == 0xFEFF) continue;
            // The cast loses nothing because cp is at most 0xFFFF here.
            sb.append((char) cp);
        }
        return sb.toString().trim();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing manager, no active network or a network that is not yet connected all give
            // false, as does any exception such as a missing permission.
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
