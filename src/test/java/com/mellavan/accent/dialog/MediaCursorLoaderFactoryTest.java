/*
 * Tests MediaCursorLoaderFactory's loaders against a fake "media" provider backed by an in-memory
 * SQLite table. setUp inserts five external rows and one internal row. The tests show which rows
 * the loaders keep: only the listed extensions, music or podcast rows, and nothing under the
 * scratch folder. They also show that the name filter matches the path, display name, title,
 * artist or album. Each returned row must end with a column naming its collection URI.
 */
package com.mellavan.accent.dialog;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaCursorLoaderFactoryTest {
	/**
	 * wav is not listed, so c.wav is dropped.
	 */
	private static final String[] EXTENSIONS = { "mp3", "ogg" };

	/** Stands in for the device's MediaStore: one SQLite table of audio rows, internal and external. */
	public static class AudioProvider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database.
			mDb = SQLiteDatabase.create(null);
			// The volume column holds the URI's first path segment, "internal" or "external", to
			// keep the two collections apart.
			mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, _display_name TEXT,"
					+ " title TEXT, title_key TEXT, artist TEXT, album TEXT, duration INTEGER, is_ringtone INTEGER,"
					+ " is_alarm INTEGER, is_notification INTEGER, is_music INTEGER, is_podcast INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// args must not be null. The collection name is appended as the last bound argument.
			final String[] allArgs = Arrays.copyOf(args, args.length + 1);
			allArgs[args.length] = uri.getPathSegments().get(0);
			// The parentheses keep any OR in the loader's selection from swallowing the added
			// volume test.
			return mDb.query("audio", projection, "(" + selection + ") AND volume = ?", allArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("volume", uri.getPathSegments().get(0));
			// Returns the collection URI with the new row id appended.
			return Uri.withAppendedPath(uri, Long.toString(mDb.insert("audio", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Context mContext = RuntimeEnvironment.getApplication();

	private void insert(Uri collection, String path, String name, String title, String artist, String album,
			int isMusic, int isPodcast) {
		final ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("_display_name", name);
		values.put("title", title);
		values.put("title_key", title);
		values.put("artist", artist);
		values.put("album", album);
		values.put("is_music", isMusic);
		values.put("is_podcast", isPodcast);
		mContext.getContentResolver().insert(collection, values);
	}

	@Before
	public void setUp() {
		// Registered under the "media" authority that MediaStore's audio URIs use.
		Robolectric.setupContentProvider(AudioProvider.class, "media");
		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// a is music and b is a podcast, so both pass. c fails on extension, d is neither music
		// nor podcast, and e sits in the scratch folder.
		insert(external, "/music/a.mp3", "a-display", "Alpha", "Someone", "First", 1, 0);
		insert(external, "/music/b.ogg", "b-display", "Beta", "Other", "Second", 0, 1);
		insert(external, "/music/c.wav", "c-display", "Gamma", "Someone", "First", 1, 0);
		insert(external, "/music/d.mp3", "d-display", "Delta", "Someone", "First", 0, 0);
		insert(external, "/espeak-data/scratch/e.mp3", "e-display", "Epsilon", "Someone", "First", 1, 0);
		insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "/system/f.mp3", "f-display", "Zeta", "Someone", "First", 1, 0);
	}

	/** The paths of the loaded rows; each row's last column must name the collection. */
	private Set<String> load(boolean external, String filter) {
		// loadInBackground runs the query synchronously on the test thread.
		final Cursor cursor = ((CursorLoader) (external
				? MediaCursorLoaderFactory.CreateExternalMediaCursor(mContext, filter, EXTENSIONS)
				: MediaCursorLoaderFactory.CreateInternalMediaCursor(mContext, filter, EXTENSIONS))).loadInBackground();
		final Uri collection = external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final Set<String> paths = new HashSet<String>();
		while (cursor.moveToNext()) {
			// The last column must be the collection URI string.
			assertEquals(collection.toString(), cursor.getString(cursor.getColumnCount() - 1));
			paths.add(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
		}
		cursor.close();
		return paths;
	}

	private static Set<String> paths(String... paths) {
		return new HashSet<String>(Arrays.asList(paths));
	}

	@Test
	public void loadersReturnListedMusicAndPodcastsOutsideScratch() {
		assertEquals(paths("/music/a.mp3", "/music/b.ogg"), load(true, null));
		assertEquals(paths("/system/f.mp3"), load(false, null));
	}

	@Test
	public void nameFilterMatchesAnyNamedField() {
		// Only a's path contains "a.mp3". d.mp3 and the scratch file are excluded anyway.
		assertEquals(paths("/music/a.mp3"), load(true, "a.mp3"));
		assertEquals(paths("/music/b.ogg"), load(true, "b-display"));
		assertEquals(paths("/music/a.mp3"), load(true, "Alpha"));
		assertEquals(paths("/music/b.ogg"), load(true, "Other"));
		// Among kept rows, only a has album "First"; b's album is "Second".
		assertEquals(paths("/music/a.mp3"), load(true, "First"));
		// An empty filter keeps the same rows as no filter.
		assertEquals(paths("/music/a.mp3", "/music/b.ogg"), load(true, ""));
	}
}
