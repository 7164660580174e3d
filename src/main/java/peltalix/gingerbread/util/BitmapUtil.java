/*
 * Decodes images at reduced size, builds avatar bitmaps, and renders a QR code from SVG path text.
 * Two small LRU caches keyed by strings sit in front of thumbnail and avatar creation. Each cache
 * is locked on the map itself because lookups reorder it. getAvatarBitmap tries the cache first,
 * then a bundled drawable chosen by marker text in the path, then a file decoded and cropped to a
 * circle, and finally an initials circle. Most decoding and drawing steps catch OutOfMemoryError,
 * empty both caches through clearCaches, and return null or a fallback instead of throwing.
 */
package peltalix.gingerbread.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import peltalix.gingerbread.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared utility for bitmap processing and avatar creation.
 */
public class BitmapUtil {

    /**
     * Caps for the two caches; once a put pushes a cache past its cap, the least recently read
     * entry is evicted.
     */
    private static final int MAX_AVATAR_CACHE_ENTRIES = 48;
    private static final int MAX_THUMB_CACHE_ENTRIES = 24;

    /**
     * The third argument enables access order, so get() moves an entry to the end and
     * removeEldestEntry drops the least recently used one. Because get() changes the map, every
     * access synchronizes on it.
     */
    private static final Map<String, Bitmap> AVATAR_CACHE = new LinkedHashMap<String, Bitmap>(MAX_AVATAR_CACHE_ENTRIES + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_AVATAR_CACHE_ENTRIES;
        }
    };

    private static final Map<String, Bitmap> THUMB_CACHE = new LinkedHashMap<String, Bitmap>(MAX_THUMB_CACHE_ENTRIES + 1, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_THUMB_CACHE_ENTRIES;
        }
    };

    /**
     * Clears process-local bitmap caches so cached bitmaps can be
     * garbage-collected.
     */
    public static void clearCaches() {
        // Only drops references; bitmaps still shown elsewhere are not recycled, and a later
        // lookup decodes them again.
        synchronized (AVATAR_CACHE) {
            AVATAR_CACHE.clear();
        }
        synchronized (THUMB_CACHE) {
            THUMB_CACHE.clear();
        }
    }

    /**
     * Converts density-independent pixels to screen pixels.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel and never returns less than 1: 48 dp at density 1.5 is 72.5,
        // giving 72.
        return Math.max(1, (int) (dp * density + 0.5f));
    }

    /**
     * Returns the image reduced by a power of two, with both sides kept at or above the request,
     * or null for an empty path, a missing or non-regular file, an undecodable image, or lack of
     * memory.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null || path.length() == 0) return null;

        File file = new File(path);
        if (!file.exists() || !file.isFile()) return null;

        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four and drops alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            bmp = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError oom) {
            // Freeing cached bitmaps before hinting the collector gives later decodes a better
            // chance; this call still returns null.
            clearCaches();
            System.gc();
            bmp = null;
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;
    }

    public static Bitmap getCachedThumbnail(String path, int maxSizePx) {
        if (path == null || path.length() == 0) return null;
        // The size is part of the key, so one file cached at two sizes keeps two entries.
        String key = path + "_" + maxSizePx;
        synchronized (THUMB_CACHE) {
            Bitmap cached = THUMB_CACHE.get(key);
            // A bitmap recycled elsewhere is treated as absent and decoded again, which replaces
            // the stale entry.
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        // Decoding happens outside the lock, so two threads may decode the same file at once; the
        // later put wins.
        Bitmap decoded = decodeSampledBitmapFromFile(path, maxSizePx, maxSizePx);
        if (decoded != null) {
            synchronized (THUMB_CACHE) {
                THUMB_CACHE.put(key, decoded);
            }
        }
        return decoded;
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the requested
     * ones. For 4000 × 3000 and 800 × 800, the halves are 2000 and 1500, so factor 1 passes and
     * becomes 2. At factor 2, 750 < 800 fails, so 2 is returned and the image decodes to 2000 ×
     * 1500. An image no larger than requested gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Gets an avatar bitmap for the given contact info at the specified size.
     * Uses a built-in icon for special avatar paths, otherwise the file on
     * disk, and falls back to an initials-based avatar.
     * Results are cached in-memory for fast reuse.
     *
     * @param context Android context
     * @param avatarPath Path to the avatar file on disk, or null
     * @param name Display name for initials fallback
     * @param color Background color for initials avatar (ARGB without alpha)
     * @param sizeDp Desired size in dp (will be converted to px internally)
     * @return Bitmap avatar, or null if everything fails
     */
    public static Bitmap getAvatarBitmap(Context context, String avatarPath, String name,
                                         int color, int sizeDp) {
        // The cache key uses the pixel size, so the same dp on screens of different density yields
        // separate entries. A null path or name becomes empty text in the key.
        int sizePx = dpToPx(context, sizeDp);
        String cacheKey = (avatarPath != null ? avatarPath : "")
                + "|" + (name != null ? name : "")
                + "|" + color + "|" + sizePx;
        synchronized (AVATAR_CACHE) {
            Bitmap cached = AVATAR_CACHE.get(cacheKey);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }

        Bitmap avatar = null;

        if (avatarPath != null && avatarPath.length() > 0) {
            int resId = 0;
            // Marker text anywhere in the path selects a bundled drawable instead of reading a
            // file; the checks run in this order, so the first match wins.
            if (avatarPath.contains("icon-saved-messages")) {
                resId = R.drawable.ic_avatar_saved;
            } else if (avatarPath.contains("icon-device")) {
                resId = R.drawable.ic_avatar_device;
            } else if (avatarPath.contains("icon-unencrypted")) {
                resId = R.drawable.ic_avatar_unencrypted;
            } else if (avatarPath.contains("icon-archive")) {
                resId = R.drawable.ic_avatar_archive;
            }

            if (resId != 0) {
                try {
                    Bitmap resBmp = BitmapFactory.decodeResource(context.getResources(), resId);
                    if (resBmp != null) {
                        // Bundled icons are scaled to the exact square size but not
                        // circle-cropped. The source is recycled only when scaling produced a new
                        // bitmap, so the returned one stays valid.
                        if (resBmp.getWidth() != sizePx || resBmp.getHeight() != sizePx) {
                            Bitmap scaled = Bitmap.createScaledBitmap(resBmp, sizePx, sizePx, true);
                            if (scaled != resBmp) {
                                resBmp.recycle();
                            }
                            resBmp = scaled;
                        }
                        avatar = resBmp;
                    }
                } catch (OutOfMemoryError oom) {
                    clearCaches();
                    avatar = null;
                }
            } else {
                File file = new File(avatarPath);
                // A missing file or a failed decode also falls through to initials.
                if (file.exists()) {
                    Bitmap raw = decodeAvatarBitmapFromFile(avatarPath, sizePx);
                    if (raw != null) {
                        Bitmap circular = createCircularBitmap(raw, sizePx);
                        // createCircularBitmap hands back its input when out of memory, so the raw
                        // bitmap is recycled only when a distinct circle was made.
                        if (circular != raw) {
                            raw.recycle();
                        }
                        avatar = circular;
                    }
                }
            }
        }

        if (avatar == null) {
            avatar = createInitialsAvatar(name, color, sizePx);
        }

        // The initials avatar can itself be null on OOM; then nothing is cached and null is
        // returned.
        if (avatar != null) {
            synchronized (AVATAR_CACHE) {
                AVATAR_CACHE.put(cacheKey, avatar);
            }
        }

        return avatar;
    }

    /**
     * Decodes a bitmap file suitable for circular avatar rendering.
     */
    private static Bitmap decodeAvatarBitmapFromFile(String path, int targetSizePx) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Samples toward twice the target so the circle is later drawn from a larger source;
            // unlike decodeSampledBitmapFromFile, this decode keeps ARGB_8888.
            options.inSampleSize = calculateInSampleSize(options, targetSizePx * 2, targetSizePx * 2);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;

            bmp = BitmapFactory.decodeFile(path, options);
            if (bmp != null) {
                int minSide = Math.min(bmp.getWidth(), bmp.getHeight());
                // Halves further until the shorter side is at most twice the target, never going
                // below the target. For target 96 and a 1000 × 800 file, sampling by 4 gives 250 ×
                // 200. Since 200 > 192, it is scaled to 125 × 100 and the loop stops.
                while (minSide > targetSizePx * 2) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                            Math.max(targetSizePx, bmp.getWidth() / 2),
                            Math.max(targetSizePx, bmp.getHeight() / 2), true);
                    // createScaledBitmap may return its input, which must not be recycled.
                    if (scaled != bmp) {
                        bmp.recycle();
                    }
                    bmp = scaled;
                    minSide = Math.min(bmp.getWidth(), bmp.getHeight());
                }
            }
        } catch (OutOfMemoryError oom) {
            clearCaches();
            System.gc();
            bmp = null;
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;
    }

    /**
     * Crops a bitmap to a circle of the given diameter.
     */
    public static Bitmap createCircularBitmap(Bitmap source, int size) {
        Bitmap output;
        try {
            // Output is always size × size with alpha, whatever the source dimensions.
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            Rect rect = new Rect(0, 0, size, size);
            RectF rectF = new RectF(rect);

            canvas.drawARGB(0, 0, 0, 0);
            // The oval's colour does not matter as long as it is opaque. Under SRC_IN, the next
            // draw keeps source pixels only where the destination has alpha, which gives a
            // circular mask.
            paint.setColor(0xFF424242);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            // Centre-crops the largest square, which is then scaled into the output: a 300 × 200
            // source gives cropSize 200, left 50, top 0.
            int cropSize = Math.min(srcWidth, srcHeight);
            int left = (srcWidth - cropSize) / 2;
            int top = (srcHeight - cropSize) / 2;
            Rect srcRect = new Rect(left, top, left + cropSize, top + cropSize);
            canvas.drawBitmap(source, srcRect, rect, paint);
        } catch (OutOfMemoryError oom) {
            clearCaches();
            // On OOM the uncropped, unscaled source is returned; callers detect this by identity.
            output = source;
        }
        return output;
    }

    /**
     * Creates a circular initials avatar for a contact.
     *
     * @param name Display name
     * @param color Background color (without alpha)
     * @param sizePx Size in pixels
     * @return Bitmap with the avatar, or null on OOM
     */
    public static Bitmap createInitialsAvatar(String name, int color, int sizePx) {
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // Draw background circle
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (color != 0) {
                // Forces full opacity on the given colour; 0 selects a fixed default.
                bgPaint.setColor(0xFF000000 | color);
            } else {
                bgPaint.setColor(0xFF5288C1);
            }
            canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, bgPaint);

            String initials = getInitials(name);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Glyph height is 45% of the diameter.
            textPaint.setTextSize(sizePx * 0.45f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this shifts the baseline to centre the
            // glyph box. Ascent −40 and descent 10 give −15, placing the baseline 15 px below
            // centre.
            float textY = (sizePx / 2f) - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(initials, sizePx / 2f, textY, textPaint);
        } catch (OutOfMemoryError oom) {
            clearCaches();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Returns the first letter or digit of a display name, upper-cased.
     * Falls back to the first character, or "#" for a null or blank name.
     */
    public static String getInitials(String name) {
        if (name == null) return "#";
        name = name.trim();
        if (name.length() == 0) return "#";

        // Skips leading symbols and punctuation: "  @alice" gives "A".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                return String.valueOf(c).toUpperCase(Locale.getDefault());
            }
        }

        // When there is no letter or digit, offsetByCodePoints keeps a surrogate pair together, so
        // a name made only of an emoji returns the whole emoji rather than half of it.
        return name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
    }

    /**
     * Renders a QR SVG string to an RGB_565 bitmap by collecting the
     * "M x,y h1v1" module cells and drawing them with a quiet-zone margin.
     */
    public static Bitmap renderQrSvgToBitmap(String svg, int size) {
        if (svg == null || svg.length() == 0) return null;
        Bitmap bmp = null;
        try {
            // Quiet zone of 4 modules on each side; the grid starts at 29 modules and widens to
            // fit the largest coordinate found.
            int margin = 4;
            int gridSize = 29;
            List<int[]> cells = new ArrayList<int[]>();
            int pos = 0;
            while (true) {
                int mIdx = svg.indexOf('M', pos);
                if (mIdx == -1) break;
                // Only an 'M' followed within 15 characters by "h1v1" counts as a one-module cell;
                // anything else is skipped by resuming just past that 'M'.
                int end = svg.indexOf("h1v1", mIdx);
                if (end == -1 || end - mIdx > 15) {
                    pos = mIdx + 1;
                    continue;
                }
                String body = svg.substring(mIdx + 1, end).trim();
                int sep = body.indexOf(',');
                // Coordinates may be separated by a comma or a space.
                if (sep == -1) sep = body.indexOf(' ');
                if (sep == -1) {
                    pos = mIdx + 1;
                    continue;
                }
                try {
                    int cx = Integer.parseInt(body.substring(0, sep).trim());
                    int cy = Integer.parseInt(body.substring(sep + 1).trim());
                    cells.add(new int[]{ cx, cy });
                    if (cx + 1 > gridSize) gridSize = cx + 1;
                    if (cy + 1 > gridSize) gridSize = cy + 1;
                } catch (NumberFormatException ignored) {
                }
                pos = mIdx + 1;
            }
            if (cells.isEmpty()) return null;

            // Example: a largest coordinate of 32 gives 33 modules, plus 8 margin is 41; at size
            // 410 each module is 10 px.
            gridSize += 2 * margin;
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            float cellPx = (float) size / gridSize;
            for (int i = 0; i < cells.size(); i++) {
                int[] cell = cells.get(i);
                float x = (cell[0] + margin) * cellPx;
                float y = (cell[1] + margin) * cellPx;
                // The extra half pixel overlaps neighbouring cells so fractional module widths
                // leave no visible seams.
                c.drawRect(x, y, x + cellPx + 0.5f, y + cellPx + 0.5f, p);
            }
        } catch (Exception ignored) {
            // Any parsing or drawing failure yields null, as does input with no cells.
            bmp = null;
        }
        return bmp;
    }
}
