package com.mellavan.accent.dialog;

import android.net.Uri;

/**
 * Implemented by the host to receive the content URI of the chosen audio.
 */
public interface OpenAudioDialogFragmentListener {
	/**
	 * When audio is selected in the dialog, the URI of the selected audio is
	 * passed to this call.
	 * 
	 * @param selectedFileUri
	 */
	public void OnMediaSelected(final Uri selectedFileUri);
}
