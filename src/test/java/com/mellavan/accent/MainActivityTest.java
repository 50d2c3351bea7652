/*
 * Drives MainActivity end to end under Robolectric. A fake microphone fills every read with
 * SAMPLE, and a shadow AudioTrack collects each track's written samples in mPlayed. The tests
 * cover recording, saving, reporting and playing back; pausing and resuming; releasing a recorder
 * or player mid-work; low disk space; an unusable files directory; the player on its own; and the
 * help popup. Recording and playing finish asynchronously, so the tests poll with waitFor, which
 * also idles the main looper.
 */
package com.mellavan.accent;

import static com.mellavan.accent.TestDefaultApplication.awaitQueuedEvent;
import static com.mellavan.accent.TestDefaultApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavan.accent.dialog.HelpPopup;
import com.mellavan.accent.recorder.AudioRecorderWithVolumeUpdates;
import com.mellavan.accent.recorder.NullExceptionHandler;
import com.mellavan.accent.recorder.RawAudioPlayer;
import com.mellavan.accent.recorder.SmartTemporaryFileGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWritingShadowAudioTrack.class)
public class MainActivityTest {
	/**
	 * Every microphone read is filled with this value. The saved file, the volume in the progress
	 * bar and the played samples should therefore all equal 1000.
	 */
	private static final short SAMPLE = 1000;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> mController;
	/**
	 * Set by the source provider when an AudioRecord asks for its source. A test reads it later to
	 * check the record's state.
	 */
	private volatile AudioRecord mRecord;
	/**
	 * Concurrent because the listener is called by whichever thread writes to a track, while
	 * awaitPlayed iterates the keys from the test thread.
	 */
	private final Map<AudioTrack, ByteArrayOutputStream> mPlayed = new ConcurrentHashMap<>();
	/**
	 * Appends each write's bytes to its track's stream, so a track's whole output can be read back
	 * in order.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener mPlayedListener = (track, data, format) ->
			mPlayed.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);

	@After
	public void tearDown() {
		// The shadows keep the source and listeners in static state, so they are cleared to stop
		// them carrying into the next test.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(mPlayedListener);
	}

	/** Starts the activity that the manifest launches, with a microphone that hears SAMPLE. */
	private MainActivity launch() {
		final Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		// Confirms that the manifest's launcher entry is MainActivity before starting it.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				Arrays.fill(data, offset, offset + size, SAMPLE);
				try {
					// A short pause per read paces the fake microphone instead of returning data
					// in a tight loop.
					Thread.sleep(3);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			mRecord = record;
			return microphone;
		});
		ShadowAudioTrack.addAudioDataListener(mPlayedListener);
		// setup() takes the activity through create, start and resume.
		mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		return mController.get();
	}

	private Dialog clickRecord(final MainActivity activity) {
		activity.findViewById(R.id.record).performClick();
		// The dialog fragment is shown by a transaction, so it is committed and the looper idled
		// before the latest dialog is taken.
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until a player has released its track, as it does when playing ends, and gives what it played. */
	private ShortBuffer awaitPlayed() throws Exception {
		// A one-element array lets the lambda hand back the track it found.
		final AudioTrack[] released = new AudioTrack[1];
		waitFor(() -> {
			for (AudioTrack track : mPlayed.keySet()) {
				// A track becomes UNINITIALIZED once it is released, so only a player that has
				// finished is picked.
				if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
					released[0] = track;
				}
			}
			return released[0] != null;
		});
		// Native order matches how ShortWritingShadowAudioTrack packed the shorts into bytes.
		return ByteBuffer.wrap(mPlayed.get(released[0]).toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	@Test
	public void recordingIsSavedReportedAndPlayedBack() throws Exception {
		// Plenty of free blocks, so the low-space path never triggers.
		ShadowStatFs.registerStats(mApp.getFilesDir(), 100000, 100000, 100000);
		final MainActivity activity = launch();
		awaitQueuedEvent("events/AppOpened");
		final Dialog dialog = clickRecord(activity);
		assertTrue(dialog.isShowing());

		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressBar);
		final File file = new File(mApp.getFilesDir(), "com.mellavan.user_speech.raw");
		// Waits until at least one read has reached both the progress bar and the file.
		waitFor(() -> progress.getProgress() == SAMPLE && file.length() > 0);
		dialog.findViewById(R.id.finish_recording).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// The volume drops back to 0 once recording stops.
		waitFor(() -> progress.getProgress() == 0);
		final ByteBuffer recorded = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// ByteBuffer's default big-endian order matches the recorder's output. A trailing odd byte
		// would be left unread.
		while (recorded.remaining() >= 2) {
			assertEquals(SAMPLE, recorded.getShort());
		}
		final long reportedSize = Long.parseLong(awaitQueuedEvent("events/record")
				.getJSONObject("parameters").getJSONObject("dimensions").getString("File size"));
		// MainActivity reports recordedFile.length(), so the reported size must equal the file's
		// size.
		assertEquals(file.length(), reportedSize);
		final ShortBuffer played = awaitPlayed();
		// Two bytes per sample, so the whole file was played.
		assertEquals(file.length() / 2, played.remaining());
		while (played.hasRemaining()) {
			assertEquals(SAMPLE, played.get());
		}
	}

	@Test
	public void recordingStopsWhileAwayAndStartsAgainOnReturn() throws Exception {
		ShadowStatFs.registerStats(mApp.getFilesDir(), 100000, 100000, 100000);
		final Dialog dialog = clickRecord(launch());
		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressBar);
		waitFor(() -> progress.getProgress() == SAMPLE);
		// Leaving the screen must stop the recorder and reset the volume.
		mController.pause().stop();
		waitFor(() -> progress.getProgress() == 0);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, mRecord.getRecordingState());

		// Coming back starts recording again, and the volume returns to SAMPLE.
		mController.restart().resume();
		waitFor(() -> progress.getProgress() == SAMPLE);
		dialog.findViewById(R.id.finish_recording).performClick();
		assertTrue(awaitPlayed().remaining() > 0);
	}

	@Test
	public void releaseWhileRecordingEndsTheWriter() throws Exception {
		ShadowStatFs.registerStats(mApp.getFilesDir(), 100000, 100000, 100000);
		launch();
		final int[] volume = {-1};
		// Built directly at 44100 Hz, with callbacks delivered on the main looper.
		final AudioRecorderWithVolumeUpdates recorder = new AudioRecorderWithVolumeUpdates(44100,
				new NullExceptionHandler(), new SmartTemporaryFileGenerator(mApp), Looper.getMainLooper());
		recorder.setVolumeListener(new AudioRecorderWithVolumeUpdates.AudioRecorderListener() {
			public void onVolumeChanged(int newVolume) {
				volume[0] = newVolume;
			}

			public void onLowMemoryWarning() {
			}

			public void onStoppedDueToLowMemory() {
			}
		});
		recorder.startRecording();
		waitFor(() -> volume[0] == SAMPLE);
		recorder.release();
		// Releasing mid-recording still ends the writer, which reports a final volume of 0.
		waitFor(() -> volume[0] == 0);
	}

	@Test
	public void lowDiskSpaceWarnsThenStops() throws Exception {
		// Free space is 20 blocks, matching the free and available counts registered below.
		final long free = 20L * ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(mApp.getFilesDir(), 100, 20, 20);
		final Dialog dialog = clickRecord(launch());
		// The dialog closes by itself when recording stops for lack of space.
		waitFor(() -> !dialog.isShowing());
		// Each read writes two bytes a sample; the writer stops at the first read that leaves 10 KiB or less.
		final long lastRead = 2L * AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The file minus its final read must be under the 10 KiB margin, so the writer went at
		// most one read past it.
		assertTrue(new File(mApp.getFilesDir(), "com.mellavan.user_speech.raw").length() - lastRead < free - 10 * 1024);
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.low_disk_space)));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.recording_stops_due_to_lack_of_memory)));
		// What was recorded before the stop is still played back.
		assertTrue(awaitPlayed().remaining() > 0);
	}

	@Test
	public void fileThatCannotBeMadeClosesTheDialog() throws Exception {
		final File filesDir = mApp.getFilesDir();
		Files.delete(filesDir.toPath());
		// A plain file where the directory should be means the recording file cannot be created.
		assertTrue(filesDir.createNewFile());
		final Dialog dialog = clickRecord(launch());
		// The failure shows the error toast and dismisses the dialog.
		assertEquals(mApp.getString(R.string.error_record_file), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void playerPlaysTheSamplesAndTellsWhenDone() throws Exception {
		launch();
		final File file = new File(mApp.getFilesDir(), "play.raw");
		// An odd count, with values from -10000 up to 11000 (i = 3000), all fitting in a short and
		// distinct, so order is checked too.
		final short[] samples = new short[3001];
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (i * 7 - 10000);
			out.writeShort(samples[i]);
		}
		out.close();

		final RawAudioPlayer player = new RawAudioPlayer(44100);
		assertFalse(player.isPlaying());
		final AtomicBoolean playingWhenDone = new AtomicBoolean(true);
		player.play(file, () -> {
			// isPlaying must already be false when the callback runs.
			playingWhenDone.set(player.isPlaying());
			// Releasing in the callback, as MainActivity does, uninitializes the track so that
			// awaitPlayed finds it.
			player.release();
		});
		final ShortBuffer played = awaitPlayed();
		assertFalse(playingWhenDone.get());
		assertEquals(samples.length, played.remaining());
		for (short sample : samples) {
			assertEquals(sample, played.get());
		}
	}

	@Test
	public void releaseWhilePlayingLetsThePlayerStopAndTell() throws Exception {
		launch();
		final File file = new File(mApp.getFilesDir(), "long.raw");
		// 4,000,000 bytes is 2,000,000 samples, about 45 s at 44100 Hz, so the release lands
		// mid-play.
		Files.write(file.toPath(), new byte[4000000]);
		final RawAudioPlayer player = new RawAudioPlayer(44100);
		final AtomicBoolean finished = new AtomicBoolean();
		player.play(file, () -> finished.set(true));
		// Waits until playing has started writing.
		waitFor(() -> !mPlayed.isEmpty());
		player.release();
		// The finish callback still fires after an early release.
		waitFor(finished::get);
	}

	@Test
	public void helpShowsTheTipWithItsImage() throws Exception {
		final MainActivity activity = launch();
		activity.findViewById(R.id.help).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final Spanned text = (Spanned) ((TextView) popup.getContentView().findViewById(R.id.popup_text)).getText();
		// The text matches help_record rendered from HTML.
		assertEquals(Html.fromHtml(mApp.getString(R.string.help_record)).toString(), text.toString());
		final ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
		// Exactly one image span, created from the record icon.
		assertEquals(1, images.length);
		assertEquals(R.drawable.ic_action_record, shadowOf(images[0].getDrawable()).getCreatedFromResId());

		final AtomicBoolean dismissed = new AtomicBoolean();
		// A second popup with a dismiss callback, to check that dismissing runs it.
		new HelpPopup(activity).Show(R.string.help_record, activity.findViewById(R.id.record), () -> dismissed.set(true));
		shadowOf(mApp).getLatestPopupWindow().dismiss();
		assertTrue(dismissed.get());
	}
}
