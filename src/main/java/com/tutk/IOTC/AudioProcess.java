/*
 * Keeps two AudioCodec records, one for listen decoding and one for talk encoding. Each holds a
 * codec id, sample rate, channel count and samples per frame, and derives buffer sizes from them.
 * The records only size buffers; they do no coding themselves.
 */
package com.tutk.IOTC;

/**
 * The formats and buffer sizes of the listen decoder and the talk encoder of a camera
 * (the coding itself is FFmpeg's). Frames are 20 ms of 16-bit PCM unless set otherwise.
 */
public class AudioProcess {
	public final AudioCodec mDecode = new AudioCodec(false);
	public final AudioCodec mEncode = new AudioCodec(true);

	public static class AudioCodec {
		private int mCodec = AVFrame.AUDIO_CODEC_PCM;
		private int mSampleRate = 8000;
		private int mChannels = 1;
		private int mSamplesPerFrame = 0;
		private final boolean mEncoder;

		AudioCodec(boolean encoder) {
			mEncoder = encoder;
		}

		public void init(int codec, int sampleRate, int databitsFlag, int channelFlag) {
			mCodec = codec;
			mSampleRate = sampleRate;
			// Only channelFlag 1 means stereo; any other value gives mono.
			mChannels = channelFlag == 1 ? 2 : 1;
		}

		/** The sample rate a sample-rate index stands for. */
		public int getAudioSampleRate(int sampleRateIndex) {
			// The index is shifted into the flag position so AVFrame.getSamplerate can read it
			// back. Index 3 gives 16000, and an index past the table gives 8000.
			return AVFrame.getSamplerate((byte) (sampleRateIndex << 2));
		}

		/** The sample-rate index as it goes into the frame flags. */
		public int getAudioSample(int sampleRateIndex) {
			// An index outside the table falls back to 0, which is 8000 Hz.
			return sampleRateIndex >= 0 && sampleRateIndex < AVFrame.SAMPLE_RATES.length ? sampleRateIndex : 0;
		}

		public void setAudioSizePCM(int samplesPerFrame, int frameCount) {
			mSamplesPerFrame = samplesPerFrame;
		}

		/** PCM bytes of one frame. */
		public int getInputBufferSize() {
			// Without a set frame size, one frame is 20 ms of audio. For example, 8000 Hz mono
			// gives 160 samples, or 320 bytes, and 16000 Hz stereo gives 1280 bytes.
			return (mSamplesPerFrame > 0 ? mSamplesPerFrame : mSampleRate / 50) * 2 * mChannels;
		}

		/** Bytes of one coded frame when encoding; PCM bytes of one decoded frame when decoding. */
		public int getOutputBufferSize() {
			boolean g711 = mCodec == AVFrame.AUDIO_CODEC_G711A || mCodec == AVFrame.AUDIO_CODEC_G711U;
			// G.711 codes each 16-bit sample as one byte, so an encoded frame is half its PCM
			// size: 320 PCM bytes become 160.
			return mEncoder && g711 ? getInputBufferSize() / 2 : getInputBufferSize();
		}
	}
}
