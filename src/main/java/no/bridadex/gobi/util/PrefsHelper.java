package no.bridadex.gobi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

import timber.log.Timber;

/**
 * Helper class that stores application wide data
 */
public class PrefsHelper {
    /**
     * The key names are stored on the device, so renaming them loses existing values.
     */
    private static final String USER_IS_SIGNED_IN   = "signedIn";
    private static final String AUTH_TOKEN          = "token";
    private static final String USERNAME            = "username";

    /**
     * Check if a user is signed in
     * @param context Platform context to use
     * @return true if user is signed in
     */
    public static boolean isSignedIn(Context context) {
        final SharedPreferences preferences = PrefsHelper.getPrefs(context);
        if (preferences.contains(USER_IS_SIGNED_IN)) {
            return preferences.getBoolean(USER_IS_SIGNED_IN, false);
        }
        // The first call with no stored value writes false, so the key exists afterwards.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(USER_IS_SIGNED_IN, false);
        editor.apply();
        return false;
    }

    /**
     * Save that user is signed in
     * @param context Platform context to use
     */
    public static void saveSignIn(Context context, String username, String token) {
        // The flag, token and username go into one editor and one apply, so they are committed
        // together.
        final SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(USER_IS_SIGNED_IN, true);
        editor.putString(AUTH_TOKEN, token);
        editor.putString(USERNAME, username);
        editor.apply();
    }

    /**
     * Sign out user
     * @param context Platform context to use
     */
    public static void clearSignIn(Context context) {
        final SharedPreferences.Editor editor = getEditor(context);
        // Only the token is removed; the stored username stays.
        editor.putBoolean(USER_IS_SIGNED_IN, false);
        editor.remove(AUTH_TOKEN);
        editor.apply();
    }

    /**
     * Gets the auth token, returns null if not signed in
     * @param context Platform context to use
     * @return auth token to use for Gobi services
     */
    public static String getToken(Context context) {
        // Returns null if no token has been saved or it was cleared by clearSignIn.
        return getPrefs(context).getString(AUTH_TOKEN, null);
    }

    /**
     * Gets the username, returns null if not signed in
     * @param context Platform context to use
     * @return username of the signed in user
     */
    public static String getUsername(Context context) {
        return getPrefs(context).getString(USERNAME, null);
    }

    /**
     * Save string to shared preferences
     * @param context the context to write the preferences with
     * @param key used to store the value
     * @param value to store
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Save int to shared preferences
     * @param context the context to write the preferences with
     * @param key used to store the value
     * @param value to store
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        // The file name must match getPrefs, or writes and reads go to different files.
        final SharedPreferences preferences = context.getSharedPreferences("GobiPrefs", Context.MODE_PRIVATE);
        return preferences.edit();
    }

    /**
     * Gets the public preferences file
     * @param context platform dependant context
     * @return Shared preferences for the user
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("GobiPrefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserPrefs(Context context, String username) {
        if (TextUtils.isEmpty(username))
            throw new IllegalArgumentException("Username for shared preferences can not be empty: " + username);
        // The name is lowercased with a fixed locale, so "Ola" and "OLA" share a file on any
        // device locale. URL-safe Base64 keeps '/' out of the file name.
        return context.getSharedPreferences("GobiPrefs_" + StringUtils.base64Encode(username.toLowerCase(Locale.ENGLISH)), Context.MODE_PRIVATE);
    }

    /**
     * Get preferences for postfixName
     * @param context platform dependant context
     * @param username owner of the preferences
     * @param postfixName name appended to the preferences file
     * @return user preferences
     */
    public static SharedPreferences getUserPostfixPrefs(Context context, String username, String postfixName) {
        if (TextUtils.isEmpty(username))
            throw new IllegalArgumentException("Username for shared preferences can not be empty: " + username);
        if (TextUtils.isEmpty(postfixName))
            throw new IllegalArgumentException("Postfix name for shared preferences can not be empty: " + username);
        // Both parts are lowercased and encoded the same way as in getUserPrefs, joined by "_".
        return context.getSharedPreferences("GobiPrefs_" + StringUtils.base64Encode(username.toLowerCase(Locale.ENGLISH)) + "_" +
                        StringUtils.base64Encode(postfixName.toLowerCase(Locale.ENGLISH)),
                Context.MODE_PRIVATE);
    }

    public static void setNotifications(Context context, String username, boolean master, boolean enabled)  {
        if (username != null) {
            // Unlike the user files, this key is stored in the shared file with the username as
            // given, so case matters.
            String key = master ? "masterNotifications" + username : "customNotifications" + username;
            Timber.d("key: %s", key);
            PrefsHelper.putBoolean(context, key, enabled);
        } else {
            Timber.d("username is null");
        }
    }

    public static boolean getNotifications(Context context, String username, boolean master)  {
        if (username != null) {
            String key = master ? "masterNotifications" + username : "customNotifications" + username;
            // Notifications count as enabled until explicitly set to false.
            return getPrefs(context).getBoolean(key, true);
        } else {
            Timber.d("username is null");
            return true;
        }
    }
}
