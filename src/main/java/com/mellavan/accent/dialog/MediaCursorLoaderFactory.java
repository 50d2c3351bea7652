package com.mellavan.accent.dialog;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.OpenableColumns;

/**
 * A factory object to create cursor loaders to retrieve audio media.
 * 
 * Example of usage:
 * Loader<Cursor> loader = MediaCursorLoaderFactory.CreateExternalMediaCursor(getActivity(), null, new String[] {"mp3"});
 * @see MediaSelectionCriteria
 */
final public class MediaCursorLoaderFactory {
	/**
	 * The last entry is the quoted content URI, selected as a constant, so every row names the
	 * collection it came from. The two column arrays differ only in that entry.
	 */
	private static final String[] EXTERNAL_COLUMNS = {
			BaseColumns._ID,
			FileColumns.DATA,
			OpenableColumns.DISPLAY_NAME,
			AudioColumns.TITLE,
			AudioColumns.DURATION,
			AudioColumns.IS_RINGTONE,
			AudioColumns.IS_ALARM,
			AudioColumns.IS_NOTIFICATION,
			AudioColumns.IS_MUSIC,
			"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
	};

	private static final String[] INTERNAL_COLUMNS = {
			BaseColumns._ID,
			FileColumns.DATA,
			OpenableColumns.DISPLAY_NAME,
			AudioColumns.TITLE,
			AudioColumns.DURATION,
			AudioColumns.IS_RINGTONE,
			AudioColumns.IS_ALARM,
			AudioColumns.IS_NOTIFICATION,
			AudioColumns.IS_MUSIC,
			"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
	};

	/**
	 * Creates an instance of a cursor loader for the specified files.
	 * 
	 * @param context
	 *            The Context of the application.
	 * @param extensions
	 *            The extensions to filter out the media files.
	 * @param filenameFilter
	 *            The file name filter. It is an optional member.
	 * @return The new instance of the CursorLoader that can be used in a
	 *         LoaderManager.
	 */
	public static Loader<Cursor> CreateInternalMediaCursor(final Context context, final String filenameFilter,
			final String[] extensions) {
		// Selection and arguments come from one object, so placeholders and values stay in the
		// same order.
		final MediaSelectionCriteria criteria = new MediaSelectionCriteria(filenameFilter, extensions);
		// Rows come back in MediaStore's default audio sort order; the filter rules are those of
		// MediaSelectionCriteria.
		return new CursorLoader(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS,
				criteria.getSelection(), criteria.getArgs(), MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	}

	/**
	 * Creates an instance of a cursor loader for the specified files.
	 * 
	 * @param context
	 *            The Context of the application.
	 * @param extensions
	 *            The extensions to filter out the media files.
	 * @param filenameFilter
	 *            The file name filter. It is an optional member.
	 * @return The new instance of the CursorLoader that can be used in a
	 *         LoaderManager.
	 */
	public static Loader<Cursor> CreateExternalMediaCursor(final Context context, final String filenameFilter,
			final String[] extensions) {
		final MediaSelectionCriteria criteria = new MediaSelectionCriteria(filenameFilter, extensions);
		return new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS,
				criteria.getSelection(), criteria.getArgs(), MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	}
}
