/*
 * Extends the platform AudioTrack with a synchronized FIFO of decoded PCM frames and a running
 * byte total, so the audio waiting to be played can be read as milliseconds. addAuFrame and
 * removeHead keep the total in step with the queue, and dataClear empties both together.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.LinkedList;

/**
 * The camera's speaker track with the queue of decoded frames waiting to be played.
 */
public class IOTCAudioTrack extends AudioTrack {

	public static class AuFrame {
		private final byte[] mPcm;
		private final int mLength;

		public AuFrame(byte[] pcm, int length) {
			mPcm = pcm;
			mLength = length;
		}

		public byte[] getPcmBytes() {
			return mPcm;
		}

		public int getPcmLength() {
			return mLength;
		}
	}

	private final LinkedList<AuFrame> mFrames = new LinkedList<>();
	/**
	 * Sum of getPcmLength over the queued frames, not of their array sizes.
	 */
	private int mQueuedBytes = 0;
	/**
	 * Bytes of PCM per second of playback, fixed at construction from the rate, the channel layout
	 * and the sample width.
	 */
	private final int mBytesPerSecond;

	public IOTCAudioTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
		// Only CHANNEL_OUT_STEREO counts as two channels and only ENCODING_PCM_8BIT as one byte
		// per sample; any other value is taken as mono with two bytes. At 8000 Hz mono 16-bit this
		// gives 16000 bytes per second.
		mBytesPerSecond = sampleRate * (channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1)
				* (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
	}

	public synchronized void addAuFrame(AuFrame frame) {
		mFrames.addLast(frame);
		mQueuedBytes += frame.getPcmLength();
	}

	public synchronized AuFrame removeHead() {
		AuFrame frame = mFrames.pollFirst();
		if (frame != null) {
			mQueuedBytes -= frame.getPcmLength();
		}
		return frame;
	}

	public synchronized void dataClear() {
		mFrames.clear();
		mQueuedBytes = 0;
	}

	/** Milliseconds of audio waiting in the queue. */
	public synchronized int getAudioBuffTime() {
		// Long arithmetic keeps mQueuedBytes * 1000 from overflowing. 32000 queued bytes at 16000
		// bytes per second gives 2000 ms.
		return mBytesPerSecond > 0 ? (int) (mQueuedBytes * 1000L / mBytesPerSecond) : 0;
	}
}
