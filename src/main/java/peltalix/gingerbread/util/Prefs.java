/*
 * Wraps the default SharedPreferences. Each getter reads the stored value with its own default,
 * and each setter writes with commit(), which blocks until the write finishes. The database
 * passphrase is created on first request and then returned unchanged.
 */
package peltalix.gingerbread.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;

/**
 * Central preference helper. All app-level preferences are read/written
 * through SharedPreferences via this class.
 */
public class Prefs {
    private static final String PREF_NOTIFICATIONS   = "pref_notifications_enabled";
    private static final String PREF_VIBRATE         = "pref_vibrate_enabled";
    private static final String PREF_THEME           = "pref_theme";  // "light" or "dark"
    private static final String PREF_DB_PASSPHRASE   = "pref_database_unencrypted_secret";
    private static final String PREF_RELIABLE_SERVICE = "pref_reliable_service";
    private static final String PREF_ENTER_SENDS = "pref_enter_sends";

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the database passphrase, generating a random 32-byte hex
     * secret on first call and storing it in SharedPreferences.
     */
    public static synchronized String getDatabasePassphrase(Context context) {
        // Synchronized on the class so two first calls cannot each generate and store a different
        // secret.
        SharedPreferences prefs = getPrefs(context);
        String passphrase = prefs.getString(PREF_DB_PASSPHRASE, null);
        // An empty stored value is treated like a missing one and replaced.
        if (passphrase == null || passphrase.length() == 0) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hexBuilder = new StringBuilder(64);
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                // Pads single-digit values so each byte gives exactly two hex characters, 64 in
                // total; for example, 10 becomes "0a".
                if (v < 16) hexBuilder.append('0');
                hexBuilder.append(Integer.toHexString(v));
            }
            passphrase = hexBuilder.toString();
            // commit() stores the secret synchronously before it is returned, so the next call
            // reads the same value.
            prefs.edit().putString(PREF_DB_PASSPHRASE, passphrase).commit();
        }
        return passphrase;
    }

    public static boolean isNotificationsEnabled(Context context) {
        // Notifications, vibration and the reliable service default to on, and Enter-to-send
        // defaults to off.
        return getPrefs(context).getBoolean(PREF_NOTIFICATIONS, true);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(PREF_NOTIFICATIONS, enabled).commit();
    }

    public static boolean isVibrateEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_VIBRATE, true);
    }

    public static void setVibrateEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(PREF_VIBRATE, enabled).commit();
    }

    public static boolean isEnterSends(Context context) {
        return getPrefs(context).getBoolean(PREF_ENTER_SENDS, false);
    }

    public static void setEnterSends(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(PREF_ENTER_SENDS, enabled).commit();
    }

    public static boolean isDarkTheme(Context context) {
        // Any stored value other than "dark", including no value, means light.
        return "dark".equals(getPrefs(context).getString(PREF_THEME, "light"));
    }

    public static void setDarkTheme(Context context, boolean dark) {
        getPrefs(context).edit().putString(PREF_THEME, dark ? "dark" : "light").commit();
    }

    public static boolean isReliableService(Context context) {
        return getPrefs(context).getBoolean(PREF_RELIABLE_SERVICE, true);
    }
}
