package com.mellavan.accent.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.mellavan.accent.OnPlayingFinishedListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Streams raw 16-bit mono PCM from a file through one stream-mode AudioTrack on a worker thread,
 * reading and writing chunk by chunk.
 */
public class RawAudioPlayer {

	private final Handler mHandler;

	private final AudioTrack mAudioTrack;
	private final int mBufferSize;
	private volatile boolean mStopRequested;
	private Thread mPlayingThread;

	public RawAudioPlayer(final int sampleRate) {

		// The same value sizes the short[] chunk in play(), so each chunk holds mBufferSize
		// samples.
		mBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				mBufferSize, AudioTrack.MODE_STREAM);
		// Binds to the constructing thread's looper; finish callbacks run there, so construct on a
		// looper thread.
		mHandler = new Handler();
	}

	/**
	 * Starts playback of the provided audio file on a new thread.
	 * 
	 * @param inputFile
	 *            file with the audio to be played
	 */
	public void play(final File inputFile,
			final OnPlayingFinishedListener listener) {

		// Reset before the thread starts so an earlier stop() does not end this playback at once.
		mStopRequested = false;

		mPlayingThread = new Thread(new Runnable() {
			public void run() {
				DataInputStream in = null;
				short[] buffer = new short[mBufferSize];
				int i = 0;

				try {
					in = new DataInputStream(
							new FileInputStream(inputFile));
					mAudioTrack.play();
					while (!mStopRequested) {

						// readShort reads big-endian pairs; hitting end of file mid-chunk leaves i
						// as the count already read.
						for (i = 0; i < mBufferSize; i++) {
							buffer[i] = in.readShort();
						}

						// Re-checked so a chunk read after stop() is not played.
						if (!mStopRequested) {
							mAudioTrack.write(buffer, 0, mBufferSize);
						}
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (EOFException e) {
					// Plays the partial last chunk of i samples; i of 0 means the file ended on a
					// chunk boundary.
					if (i > 0 && !mStopRequested) {
						mAudioTrack.write(buffer, 0, i);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit, including errors, so the listener is always notified
					// once.
					mAudioTrack.stop();
					executeNotification(listener);
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		mPlayingThread.start();
	}

	/**
	 * Requests the playing thread to stop the playback.
	 */
	public void stop() {
		mStopRequested = true;
	}

	/**
	 * @return true if the playback is in progress, otherwise false.
	 */
	public boolean isPlaying() {
		// The playing thread stops the track at the end of the file, on stop() and on errors.
		return mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	public void release() {
		stop();
		// Waits for the playing thread to leave the track, so that the track is not released under it.
		if (mPlayingThread != null) {
			try {
				mPlayingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
		}
	}

	private void executeNotification(final OnPlayingFinishedListener listener) {
		if (listener != null) {
			mHandler.post(new Runnable() {
				public void run() {
					listener.OnPlayingFinished();
				}
			});
		}
	}
}
