/*
 * Reports app use to Parse Analytics. The static initialize turns on crash reporting before
 * setting up Parse with the app keys. Each report method sends in the background, either app-open
 * tracking from the activity's intent or a named event whose fields are strings.
 */
package com.mellavan.accent.statistics;

import android.app.Activity;
import android.content.Context;

import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseCrashReporting;

import java.util.HashMap;
import java.util.Map;

public class ParseStatistics implements Statistics {


	public static void initialize(Context context) {
		ParseCrashReporting.enable(context);
		Parse.initialize(context, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
	}

	@Override
	public void reportActivity(Activity activity) {
		ParseAnalytics.trackAppOpenedInBackground(activity.getIntent());
	}

	@Override
	public void reportLoadedAudioMetaData(String fileExtension,
			String artist, String lengthInSeconds, int sampleRate) {
		// Sample rate is the only number, so it is turned into text.
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("File extension", fileExtension);
		extras.put("Artist", artist);
		extras.put("Length in seconds", lengthInSeconds);
		extras.put("Sample rate", Integer.toString(sampleRate));
		ParseAnalytics.trackEventInBackground("load", extras);

	}

	@Override
	public void reportRecordedAudioMetaData(long fileSize) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("File size", Long.toString(fileSize));
		ParseAnalytics.trackEventInBackground("record", extras);		
	}
}
