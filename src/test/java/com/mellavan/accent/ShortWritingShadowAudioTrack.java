package com.mellavan.accent;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Hands the samples of AudioTrack.write(short[]) on as bytes, so that audio data listeners see them. */
@Implements(AudioTrack.class)
public class ShortWritingShadowAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
		final ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(data, offset, size);
		native_write_byte(bytes.array(), 0, size * 2, format, isBlocking);
		return size;
	}
}
