/*
 * Turns a sound file's per-frame gains into heights from 0 to 1 for drawing a waveform.
 * GetWaveSignal smooths the gains and scales them so the largest fits the bin count. It then
 * builds a histogram whose low and high cut points, near 5% and 99% of the frames, become the
 * floor and ceiling. Each gain is mapped into that range, clamped and squared.
 */
package com.mellavan.accent.soundfile;

public class WaveHeightsExtractor {
	private int mNumberOfHistogramBins;

	public WaveHeightsExtractor(int numberOfHistogramBins) {
		mNumberOfHistogramBins = numberOfHistogramBins;
	}

	public double[] GetWaveSignal(CheapSoundFile soundFile) {
		double[] smoothedGains = GetSmoothedGains(soundFile);
		double min = 1.0;
		double max = FindMax(smoothedGains, min);
		// Shrinks gains only when they exceed the bin count; with 255 bins and a max of 510, the
		// scale is 0.5.
		double scaleFactor = max > mNumberOfHistogramBins ? mNumberOfHistogramBins
				/ max
				: 1;
		Histogram histogram = GetHistogram(smoothedGains, scaleFactor);
		double[] heights = new double[smoothedGains.length];

		double minGain = histogram.GetMinGain();
		double maxGain = histogram.GetMaxGain();
		double range = maxGain - minGain;
		// A short clip of equal small gains, such as silence, leaves no range; 1 keeps the heights numbers.
		if( range == 0.0 ) range = 1.0;
		for (int i = 0; i < smoothedGains.length; i++) {
			// With a floor of 10 and a ceiling of 110, a scaled gain of 60 gives 0.5, and squaring
			// makes it 0.25.
			double value = (smoothedGains[i] * scaleFactor - minGain) / range;
			if( value < 0.0 ) value = 0.0;
			if( value > 1.0 ) value = 1.0;
			heights[i] = value * value;
		}

		return heights;
	}

	private Histogram GetHistogram(double[] smoothedGains, double scaleFactor) {
		// Build histogram and figure out the new scaled max
		int[] gainHist;
		double minGain, maxGain;
		gainHist = new int[mNumberOfHistogramBins + 1];
		maxGain = 0;
		for (int i = 0; i < smoothedGains.length; i++) {
			// Truncating to int picks the bin; values past the bin count all land in the last bin.
			int smoothedGain = (int) (smoothedGains[i] * scaleFactor);
			if (smoothedGain < 0)
				smoothedGain = 0;
			if (smoothedGain > mNumberOfHistogramBins)
				smoothedGain = mNumberOfHistogramBins;
			if (smoothedGain > maxGain)
				maxGain = smoothedGain;

			gainHist[smoothedGain]++;
		}

		// Re-calibrate the min to be 5%
		minGain = 0;
		int sum = 0;
		// With fewer than 20 frames, length / 20 is 0, so the floor stays 0; otherwise it stops
		// one bin past the one reaching 5%.
		while (minGain < 255 && sum < smoothedGains.length / 20) {
			sum += gainHist[(int) minGain];
			minGain++;
		}

		// Re-calibrate the max to be 99%
		sum = 0;
		// With fewer than 100 frames, the ceiling stays at the highest bin used; it never drops
		// below 2.
		while (maxGain > 2 && sum < smoothedGains.length / 100) {
			sum += gainHist[(int) maxGain];
			maxGain--;
		}

		return new Histogram(gainHist, minGain, maxGain);
	}

	/**
	 * Averages each frame with its two neighbours, and each end frame with its one neighbour;
	 * gains 3, 6, 9 give 4.5, 6, 7.5.
	 */
	private double[] GetSmoothedGains(CheapSoundFile soundFile) {
		int numFrames = soundFile.getNumFrames();
		int[] frameGains = soundFile.getFrameGains();
		double[] smoothedGains = new double[numFrames];
		if (numFrames == 1) {
			smoothedGains[0] = frameGains[0];
		} else if (numFrames == 2) {
			smoothedGains[0] = frameGains[0];
			smoothedGains[1] = frameGains[1];
		} else if (numFrames > 2) {
			smoothedGains[0] = (frameGains[0] / 2.0) + (frameGains[1] / 2.0);
			for (int i = 1; i < numFrames - 1; i++) {
				smoothedGains[i] = (frameGains[i - 1] / 3.0)
						+ (frameGains[i] / 3.0) + (frameGains[i + 1] / 3.0);
			}
			smoothedGains[numFrames - 1] = (frameGains[numFrames - 2] / 2.0)
					+ (frameGains[numFrames - 1] / 2.0);
		}
		return smoothedGains;
	}

	/**
	 * Starts from minimumValue, so the result is never below it, even for an empty array.
	 */
	private double FindMax(double[] array, double minimumValue) {
		double max = minimumValue;
		for (int i = 0; i < array.length; i++) {
			if (array[i] > max)
				max = array[i];
		}
		return max;
	}

	private class Histogram {
		private int[] mGainHistogram;
		private double mMinGain;
		private double mMaxGain;

		public Histogram(int[] gainHistogram, double minGain, double maxGain) {
			mGainHistogram = gainHistogram;
			mMinGain = minGain;
			mMaxGain = maxGain;
		}

		public int[] GetGainHistogram() {
			return mGainHistogram;
		}

		public double GetMinGain() {
			return mMinGain;
		}

		public double GetMaxGain() {
			return mMaxGain;
		}
	}
}
