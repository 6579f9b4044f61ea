/*
 * Holds one AudioTrack whose sample rate, channel layout and encoding are fixed at construction.
 * Every method except init works on the current track, so init must run first or those methods
 * throw NullPointerException.
 */
package com.nordatra.video;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM through a stream-mode AudioTrack; init() makes a new track, so it can follow release().
 */
public class VideoAudioTrack {

	private final int sampleRate, channelConfig, audioFormat;
	private AudioTrack track;

	public VideoAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
	}

	public void init() {
		// The buffer is the platform minimum for this format, the smallest size that stream mode
		// accepts.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
				AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat),
				AudioTrack.MODE_STREAM);
	}

	public void play() {
		track.play();
	}

	public void stop() {
		track.stop();
	}

	public void release() {
		track.release();
	}

	public void playAudioTrack(byte[] data, int offset, int size) {
		track.write(data, offset, size);
	}
}
