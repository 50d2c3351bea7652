/*
 * Stand-in for Parse's crash reporting, which no Parse SDK on Maven Central holds. It sends nothing
 * anywhere: a crash is logged and then handed on to the handler that was there before.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public final class ParseCrashReporting {

	public static void enable(final Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable e) {
				Log.e("ParseCrashReporting", "Crash in thread " + thread.getName(), e);
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
