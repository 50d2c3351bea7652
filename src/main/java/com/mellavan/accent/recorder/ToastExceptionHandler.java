/*
 * Shows an exception's message to the user as a long toast, using the context given at
 * construction.
 */
package com.mellavan.accent.recorder;

import android.content.Context;
import android.widget.Toast;

public class ToastExceptionHandler implements ExceptionHandler {

	private final Context mContext;

	public ToastExceptionHandler(final Context context) {
		mContext = context;
	}
	
	public void handleException(Exception e) {
		Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
	}
}
