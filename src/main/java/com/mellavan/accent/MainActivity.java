/*
 * Main screen wiring: onCreate reports the activity to the statistics, then sets the record button
 * to open a RecordAudioFragment dialog and the help button to show a HelpPopup tip. When the
 * fragment hands back a recorded file, its size is reported and a RawAudioPlayer plays it. The
 * finish callback releases that player. mPlayer is the state shared by the two callbacks.
 */
package com.mellavan.accent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mellavan.accent.dialog.HelpPopup;
import com.mellavan.accent.fragment.RecordAudioFragment;
import com.mellavan.accent.recorder.RawAudioPlayer;
import com.mellavan.accent.statistics.ParseStatistics;

import java.io.File;

/**
 * The main screen: records the user's pronunciation, plays it back and shows the help tip.
 */
public class MainActivity extends Activity implements RecordAudioFragment.OnAudioRecordedListener,
		OnPlayingFinishedListener {

	private final ParseStatistics mStatistics = new ParseStatistics();

	private RawAudioPlayer mPlayer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mStatistics.reportActivity(this);

		final View recordButton = findViewById(R.id.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				RecordAudioFragment.newInstance().show(getFragmentManager(), "record");
			}
		});
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				// The tip is anchored on the record button, and the third argument is left null.
				new HelpPopup(MainActivity.this).Show(R.string.help_record, recordButton, null);
			}
		});
	}

	@Override
	public void onAudioRecorded(final File recordedFile) {
		mStatistics.reportRecordedAudioMetaData(recordedFile.length());
		// A fresh player is made for each recording. It is stored before play so that
		// OnPlayingFinished releases this same instance.
		mPlayer = new RawAudioPlayer(getResources().getInteger(R.integer.sample_rate));
		mPlayer.play(recordedFile, this);
	}

	@Override
	public void OnPlayingFinished() {
		mPlayer.release();
	}
}
