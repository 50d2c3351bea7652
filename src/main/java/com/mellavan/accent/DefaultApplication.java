/*
 * Application subclass that initializes Parse statistics once for the process, as soon as the
 * application object is created.
 */
package com.mellavan.accent;

import android.app.Application;

import com.mellavan.accent.statistics.ParseStatistics;

public class DefaultApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize of Parse statistics
		ParseStatistics.initialize(this);
	}
}
