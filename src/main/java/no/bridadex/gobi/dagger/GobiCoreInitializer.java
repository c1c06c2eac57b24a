/*
 * Runs as a ContentProvider, so onCreate executes when the platform starts the provider. onCreate
 * initialises the Once library with the application context and stores a GobiComponent in a static
 * field that other code reads. Every data method returns null or 0.
 */
package no.bridadex.gobi.dagger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jonathanfinerty.once.Once;
import timber.log.Timber;

/**
 * Builds the core component when the process starts; serves no content.
 */
public class GobiCoreInitializer extends ContentProvider {
	/**
	 * Public and mutable. It stays null until onCreate runs, unless another caller assigns it
	 * first.
	 */
	public static GobiComponent component;

	@Override
	public boolean onCreate() {
		Once.initialise(getContext().getApplicationContext());

		// An existing component is kept, so a repeated onCreate or an earlier assignment does not
		// replace it.
		if (component == null) {
			component = DaggerGobiComponent.create();
		}

		Timber.d("Gobi core dagger initialized");

		return false;
	}

	@Override
	public Cursor query(final Uri uri, final String[] strings, final String s, final String[] strings1, final String s1) {
		return null;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues contentValues) {
		return null;
	}

	@Override
	public int update(final Uri uri, final ContentValues contentValues, final String s, final String[] strings) {
		return 0;
	}

	@Override
	public int delete(final Uri uri, final String s, final String[] strings) {
		return 0;
	}
}
