/*
 * Content provider used only as an early start hook. Android creates providers before calling
 * Application.onCreate, so this onCreate starts GobiApplication's initialization before the
 * Application's own onCreate.
 */
package no.bridadex.gobi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import timber.log.Timber;

public class MainProcessInitializer extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Uses the provider's context to reach the Application and initialize it
        GobiApplication.initializeFromContext(getContext());

        Timber.d("Initialized");

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This and the other data methods answer every call with null or 0. The provider serves no
        // data.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
