package com.mellavan.accent.statistics;

import android.app.Activity;

/**
 * Sink for usage events; implementations decide where and how they are sent.
 */
public interface Statistics {

	/**
	 * Reports that the given activity was opened.
	 */
	public void reportActivity(Activity activity);

	/*
	 * Reports about the fact that a user loaded a new audio file. 
	 * @fileExtension - file extension of the loaded audio file
	 * @artist - artist tag
	 * @lengthInSeconds - length of the audio in seconds
	 * @sampleRate - sample rate of the audio file
	 */
	public void reportLoadedAudioMetaData(String fileExtension, String artist, String lengthInSeconds, int sampleRate);
	
	/*
	 * Informs about the fact that a user recorded a new audio
	 * @fileSize - file size of the recorded audio file
	 */
	public void reportRecordedAudioMetaData(long fileSize);
}
