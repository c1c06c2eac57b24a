/*
 * Provides values scoped to the user: Credentials read from the stored token and username,
 * SharedPreferences keyed by that username, and a directory for the user under the app files dir.
 * The credentials and directory methods are static, while the preferences method needs a module
 * instance.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import no.bridadex.gobi.auth.Credentials;
import no.bridadex.gobi.util.PrefsHelper;
import no.bridadex.gobi.util.StringUtils;

public class PreferencesModule {

    SharedPreferences providePreferences(Context context, Credentials credentials) {
        return PrefsHelper.getUserPrefs(context, credentials.username);
    }

    // Per-user directory inside the files dir, named after the encoded lower-case username
    static File provideUserDirectory(Context c, Credentials credentials) {
        // TextUtils.isEmpty is true for null as well as for "", so both cases fail here, before
        // toLowerCase could dereference a null.
        if (TextUtils.isEmpty(credentials.username)) {
            throw new IllegalArgumentException("Username can not be empty: " + credentials.username);
        }
        // Lower-casing first means usernames that differ only in case share one directory.
        final String encoded = StringUtils.base64Encode(credentials.username.toLowerCase());
        final File dir = new File(c.getFilesDir(), encoded);
        if (!dir.exists()) {
            // mkdir creates only the last level, so the files dir must already exist; an existing
            // path is left as it is.
            if (!dir.mkdir()) {
                throw new RuntimeException("Unable to create user directory: " + dir.getAbsolutePath());
            }
        }
        // An existing plain file with the encoded name cannot serve as the directory, so that case
        // fails as well.
        if (dir.isFile()) {
            throw new RuntimeException("User directory exists, but it's a file! " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * No emptiness check is done here; an empty username is caught only later, in
     * provideUserDirectory.
     */
    static Credentials provideUserInfo(Context context) {
        final String token = PrefsHelper.getToken(context);
        final String username = PrefsHelper.getUsername(context);
        return new Credentials(username, token);
    }
}
