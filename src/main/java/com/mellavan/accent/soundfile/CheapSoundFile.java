package com.mellavan.accent.soundfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Raw 16-bit big-endian mono PCM, as the recorder writes it, cut into frames of SAMPLES_PER_FRAME
 * samples; the last frame may be shorter. A frame's gain is the root mean square of its samples.
 */
public class CheapSoundFile {
	static final int SAMPLES_PER_FRAME = 1024;

	private final int[] mFrameGains;

	public CheapSoundFile(final File file) throws IOException {
		final long numSamples = file.length() / 2;
		mFrameGains = new int[(int) ((numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME)];
		final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			for (int frame = 0; frame < mFrameGains.length; frame++) {
				final long samples = Math.min(SAMPLES_PER_FRAME, numSamples - (long) frame * SAMPLES_PER_FRAME);
				double sum = 0;
				for (int i = 0; i < samples; i++) {
					final short sample = in.readShort();
					sum += sample * sample;
				}
				mFrameGains[frame] = (int) Math.sqrt(sum / samples);
			}
		} finally {
			in.close();
		}
	}

	public int getNumFrames() {
		return mFrameGains.length;
	}

	public int[] getFrameGains() {
		return mFrameGains;
	}
}
