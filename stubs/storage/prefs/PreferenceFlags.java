package storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the first-open flags library that the app calls (written from its callers):
 * a tag is marked to do once, reads true until it is marked done, and stays done. The flags live
 * in SharedPreferences, so they outlast the process.
 */
public final class PreferenceFlags {

    private static final String PREFERENCES = "first_open_flags";
    private static final int TO_DO = 1;
    private static final int DONE = 2;

    private static SharedPreferences preferences;

    private PreferenceFlags() {
    }

    public static void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Marks the tag to do, unless it is already to do or done. */
    public static void markToDo(String tag) {
        if (preferences != null && !preferences.contains(tag)) {
            preferences.edit().putInt(tag, TO_DO).apply();
        }
    }

    /** Whether the tag is to do and not yet done. */
    public static boolean getBoolean(String tag) {
        return preferences != null && preferences.getInt(tag, 0) == TO_DO;
    }

    public static void markDone(String tag) {
        if (preferences != null) {
            preferences.edit().putInt(tag, DONE).apply();
        }
    }
}
