package com.mellavan.accent.dialog;

import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds a MediaStore selection with positional "?" placeholders. mArgs holds one value per
 * placeholder, in the same order.
 */
public class MediaSelectionCriteria {
	private String mSelection;
	private String[] mArgs;
	
	final String[] mFilterFields = {
			 FileColumns.DATA,
		     OpenableColumns.DISPLAY_NAME,
		     AudioColumns.TITLE,
		     AudioColumns.ARTIST,
		     AudioColumns.ALBUM
	};

	/**
	 * Initiates criteria fields
	 * 
	 * @param filenameFilter
	 *            The filename filter that filters out on any field of audio
	 *            file.
	 * @param extensions
	 *            The list of extensions to match.
	 */
	public MediaSelectionCriteria(final String filenameFilter, final String[] extensions) {
		// extensions must be non-null and non-empty; an empty array leaves an empty "()" group in
		// the selection. With {"mp3","ogg"} the args begin "%.mp3", "%.ogg",
		// "%espeak-data/scratch%".
		String extensionSelection = "";
		final ArrayList<String> args = new ArrayList<String>();
		for (int i = 0; i < extensions.length; ++i) {
			args.add("%." + extensions[i]);
			if (i > 0) {
				extensionSelection += " OR ";
			}
			extensionSelection += "(_DATA LIKE ?)";
		}
		
		// A path containing "espeak-data/scratch" does not contain a real data.
		final String exceptionTemporaryDataPrefix = "espeak-data/scratch";
		args.add("%" + exceptionTemporaryDataPrefix + "%");		
		mSelection = "(" + extensionSelection + ") AND (_DATA NOT LIKE ?)";

		// A null or empty filter adds no clause. '%' and '_' inside the filter act as LIKE
		// wildcards.
		if (filenameFilter != null && !TextUtils.isEmpty(filenameFilter)) {
			String filterSelection = "";
			final String arg = "%" + filenameFilter + "%";
			for (int i = 0; i < mFilterFields.length; ++i) {
				if (i > 0) {
					filterSelection += " OR ";
				}
				filterSelection += "(" + mFilterFields[i] + " LIKE ?)";
				args.add(arg);
			}	
			
			mSelection += " AND (" + filterSelection + ")";
		}

		// Only allow entries that are either music or podcasts.
		final String musicOnlySelection = String.format(" AND (%s LIKE ? OR %s LIKE ?)",
				AudioColumns.IS_MUSIC, AudioColumns.IS_PODCAST);
		mSelection += musicOnlySelection;
		// Each flag column is matched against "1"; one argument per placeholder above.
		args.add(Integer.toString(1));
		args.add(Integer.toString(1));

		// Form final selection arguments from the temporary array list.
		mArgs = new String[args.size()];
		mArgs = args.toArray(mArgs);
	}

	public String getSelection() {
		return mSelection;
	}

	public String[] getArgs() {
		return mArgs;
	}
}
