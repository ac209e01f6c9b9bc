/*
 * Muxes H.264 frames, and optionally PCM, into an MP4 through jcodec. startRecording opens the
 * file and the muxer. The first I-frame with a parseable SPS creates the video track and starts
 * the clock; frames before it are dropped. Each video frame waits in mPending until the next one
 * arrives, so its duration is the gap between their timestamps. stopRecording flushes the last
 * frame and finishes the file, or deletes the file if no video frame was taken. Audio is taken
 * only after the first video frame, and its track is built on first use from setAudioEnvironment
 * or from a guess based on the first buffer.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records a channel's H.264 video (as received) and, when asked, its decoded PCM audio to an MP4
 * file. The video track starts at the first I-frame; the file is complete after stopRecording.
 */
public class LocalRecording {
	private static final String TAG = "LocalRecording";
	private final String mPath;
	private final boolean mWithAudio;
	/**
	 * Longest recording in ms; 0 or less means no limit.
	 */
	private final long mMaxMs;
	private SeekableByteChannel mOut;
	private MP4Muxer mMuxer;
	private MuxerTrack mVideoTrack;
	private PCMMP4MuxerTrack mAudioTrack;
	/**
	 * The last video frame, written only once the next frame or stopRecording gives its duration.
	 */
	private Packet mPending;
	/**
	 * Wall-clock time of the first accepted frame; packet timestamps count ms from here.
	 */
	private long mStartTime;
	/**
	 * Video frames accepted so far; 0 means recording has not really started.
	 */
	private int mFrameNo;
	private boolean mRecording = false;
	private boolean mInitEncode = false;
	/**
	 * Result of the last stopRecording, returned again by any later call.
	 */
	private boolean mWritten = false;
	private int mSampleRate, mChannels, mBits;

	public LocalRecording(String path, boolean withAudio, long maxMs) {
		mPath = path;
		mWithAudio = withAudio;
		mMaxMs = maxMs;
	}

	public synchronized boolean startRecording() {
		try {
			mOut = NIOUtils.writableChannel(new java.io.File(mPath));
			mMuxer = MP4Muxer.createMP4MuxerToChannel(mOut);
			mRecording = true;
		} catch (IOException e) {
			// mRecording stays false, so this returns false and every record call returns at once.
			LogUtils.E(TAG, "startRecording " + mPath + ": " + e);
			NIOUtils.closeQuietly(mOut);
		}
		return mRecording;
	}

	/** Ends the file (if the longest time did not end it already); false if no video was written. */
	public synchronized boolean stopRecording() {
		// Also reached after the time limit has already stopped the file, so the earlier result is
		// returned again.
		if (!mRecording) {
			return mWritten;
		}
		mRecording = false;
		// Read before the flush. With no frames the finish step is skipped and the file is deleted
		// below.
		boolean written = mFrameNo > 0;
		try {
			flushVideo(System.currentTimeMillis() - mStartTime);
			if (written) {
				// finish writes the MP4 index of all samples; a file left without it is not
				// playable.
				mMuxer.finish();
			}
		} catch (IOException e) {
			LogUtils.E(TAG, "stopRecording: " + e);
			// A failed flush or finish counts as nothing written, so the partial file is deleted
			// below.
			written = false;
		} finally {
			NIOUtils.closeQuietly(mOut);
		}
		if (!written) {
			new java.io.File(mPath).delete();
		}
		mWritten = written;
		return written;
	}

	public synchronized boolean isRecording() {
		return mRecording;
	}

	public synchronized boolean isInitEncode() {
		return mInitEncode;
	}

	public synchronized void setInitEncode(boolean initEncode) {
		mInitEncode = initEncode;
	}

	/** The latest I-frame received; its SPS gives the picture size. */
	public synchronized void setParserBuffer(byte[] iFrame) {
		// Only the first I-frame that yields a track during a recording has any effect; later
		// calls do nothing.
		if (mRecording && mVideoTrack == null && iFrame != null) {
			addVideoTrack(ByteBuffer.wrap(iFrame));
		}
	}

	public synchronized void setAudioEnvironment(int sampleRate, int channels, int bits) {
		mSampleRate = sampleRate;
		mChannels = channels;
		mBits = bits;
	}

	public synchronized void recordVideoFrame(byte[] data, int length, boolean isIFrame) {
		if (!mRecording || data == null || length <= 0) {
			return;
		}
		// The packet is kept past this call as mPending, so it gets its own buffer rather than
		// sharing the caller's array.
		ByteBuffer frame = ByteBuffer.allocate(length);
		frame.put(data, 0, length).flip();
		// Until a frame has been accepted, a P-frame is dropped. An I-frame is also dropped when
		// no track exists yet and none of its NAL units is an SPS.
		if (mFrameNo == 0 && (!isIFrame || mVideoTrack == null && !addVideoTrack(frame.duplicate()))) {
			return;
		}
		if (mFrameNo == 0) {
			mStartTime = System.currentTimeMillis();
		}
		// Ms since the first frame; with timescale 1000 in createPacket, pts and duration are in
		// ms.
		long now = System.currentTimeMillis() - mStartTime;
		try {
			// The previous frame gets duration now minus its pts, at least 1. Frames at 0, 40 and
			// 40 ms get durations 40 and 1.
			flushVideo(now);
			mPending = Packet.createPacket(frame, now, 1000, 0, mFrameNo++,
					isIFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
		} catch (IOException e) {
			LogUtils.E(TAG, "recordVideoFrame: " + e);
		}
		// At the limit the file is finished from inside this call, and stopRecording flushes the
		// frame just placed in mPending.
		if (mMaxMs > 0 && now >= mMaxMs) {
			stopRecording();
		}
	}

	/** Decoded PCM of `duration` ms; without a known format it is taken as 16-bit mono. */
	public synchronized void recordAudioFrame(byte[] pcm, int length, int duration) {
		// Audio that arrives before the first accepted video frame is dropped.
		if (!mRecording || !mWithAudio || mFrameNo == 0 || pcm == null || length <= 0) {
			return;
		}
		try {
			if (mAudioTrack == null) {
				// With no format set, the rate is worked out as 16-bit mono: 640 bytes over 20 ms
				// gives 640 * 1000 / 20 / 2 = 16000 Hz.
				if (mSampleRate <= 0 && duration > 0) {
					setAudioEnvironment(length * 1000 / duration / 2, 1, 16);
				}
				// With neither a format nor a duration there is nothing to build the track from,
				// so this buffer is dropped.
				if (mSampleRate <= 0) {
					return;
				}
				// Signed little-endian PCM. The format is fixed once the track exists, so later
				// setAudioEnvironment calls do not change it.
				mAudioTrack = mMuxer.addPCMAudioTrack(new AudioFormat(mSampleRate, mBits, mChannels, true, false));
			}
			mAudioTrack.addSamples(ByteBuffer.wrap(pcm, 0, length));
		} catch (IOException e) {
			LogUtils.E(TAG, "recodeAudioFrame: " + e);
		}
	}

	private boolean addVideoTrack(ByteBuffer iFrame) {
		// Looks for a NAL unit whose header byte has 7 in its low five bits, which marks an SPS in
		// H.264.
		for (ByteBuffer nal : H264Utils.splitFrame(iFrame)) {
			if ((nal.get(nal.position()) & 0x1f) == 7) {
				ByteBuffer sps = nal.duplicate();
				// Skips the one-byte NAL header so that readSPS starts at the SPS payload.
				sps.position(sps.position() + 1);
				Size size = H264Utils.getPicSize(H264Utils.readSPS(sps));
				mVideoTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
				LogUtils.I(TAG, "recording " + size.getWidth() + "x" + size.getHeight() + " to " + mPath);
				return true;
			}
		}
		// This I-frame has no SPS, so the caller drops it and waits for the next one.
		return false;
	}

	private void flushVideo(long now) throws IOException {
		if (mPending != null) {
			// The floor of 1 ms means a repeated timestamp never gives a zero-length sample.
			mPending.setDuration(Math.max(1, now - mPending.getPts()));
			mVideoTrack.addFrame(mPending);
			mPending = null;
		}
	}
}
