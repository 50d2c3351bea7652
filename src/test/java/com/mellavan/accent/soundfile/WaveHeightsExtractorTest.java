/*
 * Writes raw files the way the recorder does and checks CheapSoundFile's frame count and per-frame
 * gains. It also checks WaveHeightsExtractor's heights: one per frame, each between 0 and 1, with
 * loud frames above quiet ones.
 */
package com.mellavan.accent.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WaveHeightsExtractorTest {
	private static final int FRAME = CheapSoundFile.SAMPLES_PER_FRAME;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** A raw file as the recorder writes it: big-endian shorts, a frame of each level, the last one lastSamples long. */
	private CheapSoundFile soundFile(int[] levels, int lastSamples) throws IOException {
		final File file = mFolder.newFile();
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		for (int frame = 0; frame < levels.length; frame++) {
			// Every frame is full except the last, which is lastSamples long.
			for (int i = 0; i < (frame == levels.length - 1 ? lastSamples : FRAME); i++) {
				// Alternating +level and -level makes the root mean square exactly level; for
				// example, 3000 squared averages to 9,000,000, whose root is 3000.
				out.writeShort(i % 2 == 0 ? levels[frame] : -levels[frame]);
			}
		}
		out.close();
		return new CheapSoundFile(file);
	}

	@Test
	public void loudFramesStandAboveQuietOnes() throws IOException {
		final int[] levels = new int[40];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = i < 20 ? 8000 : 100;
		}
		// One height per frame, 40 here, each scaled into the range 0 to 1.
		final double[] heights = new WaveHeightsExtractor(255).GetWaveSignal(soundFile(levels, FRAME));
		assertEquals(40, heights.length);
		for (double height : heights) {
			assertTrue(height >= 0 && height <= 1);
		}
		assertTrue(heights[5] > heights[30]);
	}

	@Test
	public void lastFrameMayBeShort() throws IOException {
		final CheapSoundFile soundFile = soundFile(new int[] { 0, 0, 3000 }, 10);
		assertEquals(3, soundFile.getNumFrames());
		// The last frame has only 10 samples, yet its gain is still 3000, because the mean divides
		// by the samples actually read.
		assertEquals(0, soundFile.getFrameGains()[1]);
		assertEquals(3000, soundFile.getFrameGains()[2]);
	}

	@Test
	public void oneHeightPerFrameForFewFrames() throws IOException {
		for (int frames = 0; frames <= 2; frames++) {
			// Counts 0, 1 and 2 are each checked, so an empty file gives an empty array.
			assertEquals(frames, new WaveHeightsExtractor(255).GetWaveSignal(soundFile(new int[frames], FRAME)).length);
		}
	}
}
