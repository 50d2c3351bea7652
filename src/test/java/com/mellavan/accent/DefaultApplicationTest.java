/*
 * Checks that Robolectric starts a DefaultApplication with Parse ready. Each ParseStatistics
 * report should end up as a Parse command queued on disk, with its dimensions stored as strings.
 */
package com.mellavan.accent;

import static com.mellavan.accent.TestDefaultApplication.awaitQueuedEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mellavan.accent.statistics.ParseStatistics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultApplicationTest {

	@Test
	public void startInitializesParse() throws Exception {
		// TestDefaultApplication extends DefaultApplication, so the instanceof check holds for the
		// application the tests start.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DefaultApplication);
		new ParseStatistics().reportRecordedAudioMetaData(1);
		// Finding a queued record event shows that the application's onCreate initialized Parse,
		// since a report only reaches the disk cache once Parse is set up.
		awaitQueuedEvent("events/record");
	}

	@Test
	public void reportsBecomeQueuedParseEvents() throws Exception {
		final ParseStatistics statistics = new ParseStatistics();
		statistics.reportLoadedAudioMetaData("mp3", "Someone", "42", 44100);
		statistics.reportRecordedAudioMetaData(1234);
		// reportActivity is what queues the events/AppOpened command checked below.
		statistics.reportActivity(Robolectric.buildActivity(Activity.class).create().get());

		final JSONObject load = awaitQueuedEvent("events/load").getJSONObject("parameters").getJSONObject("dimensions");
		assertEquals("mp3", load.getString("File extension"));
		assertEquals("Someone", load.getString("Artist"));
		assertEquals("42", load.getString("Length in seconds"));
		// Numeric inputs come back as text: the int 44100 becomes "44100", and the long 1234 below
		// becomes "1234".
		assertEquals("44100", load.getString("Sample rate"));
		final JSONObject record = awaitQueuedEvent("events/record").getJSONObject("parameters").getJSONObject("dimensions");
		assertEquals("1234", record.getString("File size"));
		assertEquals("POST", awaitQueuedEvent("events/AppOpened").getString("httpMethod"));
	}
}
