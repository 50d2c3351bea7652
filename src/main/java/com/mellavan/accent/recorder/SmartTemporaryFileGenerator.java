/*
 * Creates a file with the given name, or returns the one already there, in the app's external
 * files directory when external storage is mounted and in its internal files directory otherwise.
 * createFile gets the directory from getDirectoryForTemporaryFile, which checks the storage state,
 * and both steps log under the ACCENT tag.
 */
package com.mellavan.accent.recorder;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SmartTemporaryFileGenerator implements TemporaryFileGenerator {

	private final Context mContext;

	public SmartTemporaryFileGenerator(Context context) {
		mContext = context;
	}

	public File createFile(String fileName) throws IOException {
		File dir = getDirectoryForTemporaryFile();
		File file = new File(dir, fileName);
		// An existing file is returned as it is, with its content kept.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	private File getDirectoryForTemporaryFile() {
		File dir;
		if (isExternalStorageAvailable()) {
			dir = mContext.getExternalFilesDir(null);

		} else {
			dir = mContext.getFilesDir();
		}
		Log.d("ACCENT", "Recording folder: " + dir.getAbsolutePath());
		return dir;
	}

	private boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		boolean isAvailable = Environment.MEDIA_MOUNTED.equals(state);
		Log.d("ACCENT", "External storage available: "  + Boolean.toString(isAvailable));
		return isAvailable;
	}
}
